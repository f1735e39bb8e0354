/*
 * Rx action that casts each emitted object to a MediaSample and writes it to the muxer as a video
 * sample.
 */
package recorder;

import media.MediaSample;
import app.media.muxer.Muxer;

import rx.functions.Action1;

final class PacketOutput implements Action1 {
    private final Muxer muxer;

    private PacketOutput(Muxer muxer) {
        this.muxer = muxer;
    }

    static Action1 create(Muxer muxer) {
        return new PacketOutput(muxer);
    }

    @Override
    public void call(Object packet) {
        muxer.writeVideoSample((MediaSample) packet);
    }
}
