package recorder;

import media.MediaSample;
import app.media.muxer.Muxer;

import rx.a.b_2;

/**
 * Writes each packet to the muxer as a video sample; fed by the video encoder.
 */
final class PacketOutput implements b_2 {
    private final Muxer muxer;

    private PacketOutput(Muxer muxer) {
        this.muxer = muxer;
    }

    static b_2 create(Muxer muxer) {
        return new PacketOutput(muxer);
    }

    @Override
    public void a(Object packet) {
        muxer.writeVideoSample((MediaSample) packet);
    }
}
