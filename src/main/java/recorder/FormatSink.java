/*
 * Rx action that casts each emitted object to a MediaFormat and hands it to the muxer as the video
 * track format.
 */
package recorder;

import android.media.MediaFormat;

import app.media.muxer.Muxer;

import rx.functions.Action1;

final class FormatSink implements Action1 {
    private final Muxer muxer;

    private FormatSink(Muxer muxer) {
        this.muxer = muxer;
    }

    static Action1 create(Muxer muxer) {
        return new FormatSink(muxer);
    }

    @Override
    public void call(Object format) {
        muxer.onVideoFormat(((MediaFormat) format));
    }
}
