/*
 * Contract for a sink of per-track formats and encoded samples, with per-track completion flags, a
 * finished signal and a stop call.
 */
package app.media.muxer;

import android.media.MediaFormat;

import media.MediaSample;

import rx.Observable;

public interface Muxer {

    void onAudioFormat(MediaFormat format);
    void writeAudioSample(MediaSample sample);

    void onVideoFormat(MediaFormat format);
    void writeVideoSample(MediaSample sample);

    Observable<Void> getFinishedSignal();

    void stop();

    boolean isVideoDone();

    boolean isAudioDone();
}
