/*
 * Rx action that casts each emitted object to a MediaFormat and hands it to the muxer as the audio
 * track format.
 */
package recorder;

import android.media.MediaFormat;

import app.media.muxer.Muxer;

import rx.functions.Action1;

final class FormatOutput implements Action1 {
    private final Muxer muxer;

    private FormatOutput(Muxer muxer) {
        this.muxer = muxer;
    }

    static Action1 create(Muxer muxer) {
        return new FormatOutput(muxer);
    }

    @Override
    public void call(Object format) {
        this.muxer.onAudioFormat(((MediaFormat) format));
    }
}
