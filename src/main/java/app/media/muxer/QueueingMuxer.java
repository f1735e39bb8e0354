/*
 * Writes encoded audio and video samples into an MPEG-4 file through MediaMuxer. Samples that
 * arrive before both track formats are registered are copied into per-track queues. Once
 * onVideoFormat and onAudioFormat have both added tracks, flushQueues starts the muxer and replays
 * each queue through the same write methods. A video sample whose timestamp is not greater than
 * the last written one is dropped. An end-of-stream flag marks its track done and emits on that
 * track's subject, and the finished signal fires once both subjects have emitted.
 */
package app.media.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import media.MediaSample;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import rx.Observable;
import rx.subjects.PublishSubject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class QueueingMuxer implements Muxer {
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * Starts at -1 so that a first video sample at time 0 still passes the strictly increasing
     * check.
     */
    private long lastVideoTimeUs = -1;

    private boolean started = false;
    private MediaMuxer muxer;

    private boolean audioDone = false;
    private boolean videoDone = false;

    private final PublishSubject<Void> videoFinished = PublishSubject.create();
    private final PublishSubject<Void> audioFinished = PublishSubject.create();

    private LinkedList<MediaSample> videoPending = new LinkedList<MediaSample>();
    private LinkedList<MediaSample> audioPending = new LinkedList<MediaSample>();

    public QueueingMuxer(File outPath) throws IOException {
        this.muxer = new MediaMuxer(
                outPath.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        );
    }

    @Override
    public void writeVideoSample(MediaSample sample) {
        if (!started) {
            // Queued as a copy: the encoder reuses its buffer and info once this returns.
            videoPending.add(sample.copy());
        } else {
            long presentationTimeUs = sample.getInfo().presentationTimeUs;
            // For example, with a last time of 33000, a sample at 33000 is skipped and one at
            // 66000 is written.
            if (lastVideoTimeUs < presentationTimeUs) {
                lastVideoTimeUs = presentationTimeUs;
                writeSample(videoTrack, sample);
            }
            // The end-of-stream flag is checked even when the sample itself was dropped, so the
            // track can still finish.
            if ((sample.getInfo().flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                videoDone = true;
                videoFinished.onNext(null);
            }
        }
    }

    @Override
    public void writeAudioSample(MediaSample sample) {
        if (!started) {
            audioPending.add(sample.copy());
        } else {
            writeSample(audioTrack, sample);
            if ((sample.getInfo().flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                audioDone = true;
                audioFinished.onNext(null);
            }
        }
    }

    private void writeSample(int trackIndex, MediaSample sample) {
        int flags = sample.getInfo().flags;
        ByteBuffer buffer = sample.getBuffer();
        MediaCodec.BufferInfo info = sample.getInfo();
        // Codec-config samples get size 0, which skips the write below; this changes the caller's
        // BufferInfo in place.
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            info.size = 0;
        }

        if (info.size != 0) {
            // Bounds the buffer to the sample bytes, e.g. offset 0 and size 1200 give position 0
            // and limit 1200, since writeSampleData reads from position to limit.
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            muxer.writeSampleData(trackIndex, buffer, info);
        }
    }

    @Override
    public void onVideoFormat(MediaFormat format) {
        addVideoTrack(format);
        flushQueues();
    }

    private void addVideoTrack(MediaFormat format) {
        videoTrack = muxer.addTrack(format);
    }

    @Override
    public void onAudioFormat(MediaFormat format) {
        addAudioTrack(format);
        flushQueues();
    }

    private void addAudioTrack(MediaFormat format) {
        audioTrack = muxer.addTrack(format);
    }

    public void flushQueues() {
        // Starts at most once and only after both tracks exist, because MediaMuxer needs every
        // track added before start.
        if (!started && videoTrack != -1 && audioTrack != -1) {
            startMuxer();
            MediaSample sample;
            // A muxer that did not start drains nothing: each sample would be queued again.
            while (started && (sample = videoPending.poll()) != null) {
                // started is now true, so writeVideoSample takes the write branch. Queued samples
                // go out in arrival order, with all video before audio.
                writeVideoSample(sample);
            }
            while (started && (sample = audioPending.poll()) != null) {
                writeAudioSample(sample);
            }
        }
    }

    @Override
    public Observable<Void> getFinishedSignal() {
        // zip pairs the first emission of each subject, so this emits after both tracks end.
        // PublishSubject does not replay, so subscribe before the end-of-stream samples arrive.
        return Observable.zip(videoFinished, audioFinished, (videoResult, audioResult) -> null);
    }

    public void startMuxer() {
        if (muxer == null) {
            throw new IllegalStateException("Can't start muxing without media muxer.");
        }

        try {
            muxer.start();
            started = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAudioDone() {
        return audioDone;
    }

    @Override
    public boolean isVideoDone() {
        return videoDone;
    }

    @Override
    public void stop() {
        // Try to stop the muxer and release the resources
        // as best as we can.
        this.started = false;
        if (this.muxer != null) {
            try {
                muxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // release runs even when stop throws.
                muxer.release();
            }
        }
    }
}
