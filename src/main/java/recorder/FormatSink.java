package recorder;

import android.media.MediaFormat;

import app.media.muxer.Muxer;

import rx.a.b_2;

/**
 * Passes each format to the muxer as the video format; fed by the video encoder.
 */
final class FormatSink implements b_2 {
    private final Muxer muxer;

    private FormatSink(Muxer muxer) {
        this.muxer = muxer;
    }

    static b_2 create(Muxer muxer) {
        return new FormatSink(muxer);
    }

    @Override
    public void a(Object format) {
        muxer.onVideoFormat(((MediaFormat) format));
    }
}
