package recorder;

import media.MediaSample;
import app.media.muxer.Muxer;

import rx.a.b_2;

/**
 * Writes each packet to the muxer as an audio sample; fed by the audio encoder.
 */
final class PacketSink implements b_2 {
    private final Muxer muxer;

    private PacketSink(Muxer muxer) {
        this.muxer = muxer;
    }

    static b_2 create(Muxer muxer) {
        return new PacketSink(muxer);
    }

    @Override
    public void a(Object packet) {
        muxer.writeAudioSample(((MediaSample) packet));
    }
}
