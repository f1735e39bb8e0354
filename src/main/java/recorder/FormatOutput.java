package recorder;

import android.media.MediaFormat;

import app.media.muxer.Muxer;

import rx.a.b_2;

/**
 * Passes each format to the muxer as the audio format; fed by the audio encoder.
 */
final class FormatOutput implements b_2 {
    private final Muxer muxer;

    private FormatOutput(Muxer muxer) {
        this.muxer = muxer;
    }

    static b_2 create(Muxer muxer) {
        return new FormatOutput(muxer);
    }

    @Override
    public void a(Object format) {
        this.muxer.onAudioFormat(((MediaFormat) format));
    }
}
