package app.media.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Pair;

import media.MediaSample;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.annimon.stream.Stream;
import com.jakewharton.rxrelay.PublishRelay;

import rx.Observable;

/**
 * Writes the video track forward and then reversed, repeatedly, so the output plays back and
 * forth; audio is ignored.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ReversingMuxer implements Muxer {
    private final MediaMuxer muxer;

    private final LinkedList<MediaSample> pendingSamples = new LinkedList<MediaSample>();
    private final LinkedList<Pair<MediaCodec.BufferInfo, ByteBuffer>> bufferedSamples
            = new LinkedList<Pair<MediaCodec.BufferInfo, ByteBuffer>>();

    private int trackIndex = -1;
    private boolean started = false;
    /**
     * Never read or changed.
     */
    private int frameCount = 1;
    private long lastPresentationTimeUs = -1;
    private boolean drained = false;

    public ReversingMuxer(File outputFile) throws IOException {
        muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public void writeVideoSample(MediaSample sample) {
        // Samples can arrive before the format; bytes and info are copied because the caller
        // reuses them.
        if (!started) {
            // The muxer has not started yet, so keep a copy of the sample
            // until the track has been added.
            pendingSamples.add(sample.copy());
            return;
        }

        // Last sample?
        final int flags = sample.getInfo().flags;
        // The end-of-stream sample carries no data; it triggers the back-and-forth replay and the
        // finished signal instead of being written.
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Keep writing the buffered samples back and forth
            // until at least three seconds have been written.
            // Each flush mirrors every buffered timestamp, so lastPresentationTimeUs keeps growing
            // until it reaches 3,000,000 us (three seconds). With fewer than two samples nothing
            // can be mirrored, so the clip is finished as written.
            if (bufferedSamples.size() > 1) {
                flushBuffered();
                while (lastPresentationTimeUs < 3000000L) {
                    Stream.range(0, 2).forEach(index -> {
                        flushBuffered();
                    });
                }
            }

            // Clears each buffered copy and then drops the list, so nothing is kept after the
            // replay.
            Stream.of(bufferedSamples)
                    .map(pair -> pair.second)
                    .forEach(Buffer::clear);
            bufferedSamples.clear();
            drained = true;
            finished.call(null);
            return;
        }

        // Write the sample, and keep a copy of it so that it
        // can be written again in reverse order later.

        final ByteBuffer buffer = sample.getBuffer();
        final MediaCodec.BufferInfo info = sample.getInfo();

        // Speed up the timestamps by a factor of 1.6.
        info.presentationTimeUs /= 1.6f;
        lastPresentationTimeUs = info.presentationTimeUs;

        muxer.writeSampleData(trackIndex, buffer, info);
        final MediaSample copy = sample.copy();
        // The copy is stored in writing order; flushBuffered replays it from the newest sample
        // back to the oldest.
        bufferedSamples.add(new Pair<
                MediaCodec.BufferInfo, ByteBuffer>(copy.getInfo(),
                copy.getBuffer()
        ));
    }

    /**
     * Writes the buffered samples in reverse order with mirrored timestamps, then stores them
     * newest-first, so the next call plays them forward again. For example, with last=1000 and
     * samples at 800 and 600, they get 1200 and 1400. The newest sample is not written again,
     * which avoids a duplicate timestamp.
     */
    private void flushBuffered() {
        final List<Pair<MediaCodec.BufferInfo, ByteBuffer>>
                flushed = new ArrayList<Pair<MediaCodec.BufferInfo, ByteBuffer>>();

        flushed.add(bufferedSamples.removeLast());
        long latestPts = lastPresentationTimeUs;

        while (bufferedSamples.size() > 0) {
            final Pair<MediaCodec.BufferInfo, ByteBuffer> entry = bufferedSamples.removeLast();
            final MediaCodec.BufferInfo info = entry.first;
            final ByteBuffer buffer = entry.second;

            // Mirror the timestamp around the last written one.
            latestPts = info.presentationTimeUs =
                    (lastPresentationTimeUs + (lastPresentationTimeUs - info.presentationTimeUs));

            muxer.writeSampleData(trackIndex, buffer, info);

            flushed.add(entry);
        }

        // The order is flipped, so the following flush plays in the opposite direction.
        bufferedSamples.addAll(flushed);
        lastPresentationTimeUs = latestPts;
    }

    @Override
    public void writeAudioSample(MediaSample sample) {
        // Audio samples are ignored.
    }

    @Override
    public void onVideoFormat(MediaFormat format) {
        // Adding the track and starting must happen before any queued sample is written, because
        // writeVideoSample keeps queueing until started is true.
        trackIndex = muxer.addTrack(format);
        startMuxer();
        drainPending();
    }

    private void drainPending() {
        MediaSample sample;
        // Nothing is drained when the muxer did not start: each sample would be queued again.
        while (started && (sample = pendingSamples.poll()) != null) {
            writeVideoSample(sample);
            // Each copy is written, and buffered again, before its buffer is cleared.
            sample.getBuffer().clear();
        }
    }

    @Override
    public void onAudioFormat(MediaFormat format) {
        // Audio is ignored - NO OP
    }

    @Override
    public Observable<Void> getFinishedSignal() {
        return finished;
    }

    private final PublishRelay<Void> finished = PublishRelay.create();

    public void startMuxer() {
        if (muxer == null) {
            throw new IllegalStateException("Can't start muxing without media muxer.");
        }

        // If start fails, started stays false and later samples keep queueing.
        try {
            muxer.start();
            started = true;
        } catch (Exception e) {
            // The muxer might not actually start
            e.printStackTrace();
        }
    }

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
                muxer.release();
            }
        }
    }

    @Override
    public boolean isAudioDone() {
        return true;
    }

    @Override
    public boolean isVideoDone() {
        return drained;
    }
}
