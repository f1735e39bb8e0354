/*
 * Rx action that casts each emitted object to a MediaSample and writes it to the muxer as an audio
 * sample.
 */
package recorder;

import media.MediaSample;
import app.media.muxer.Muxer;

import rx.functions.Action1;

final class PacketSink implements Action1 {
    private final Muxer muxer;

    private PacketSink(Muxer muxer) {
        this.muxer = muxer;
    }

    static Action1 create(Muxer muxer) {
        return new PacketSink(muxer);
    }

    @Override
    public void call(Object packet) {
        muxer.writeAudioSample(((MediaSample) packet));
    }
}
