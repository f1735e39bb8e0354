/*
 * Feeds QueueingMuxer and ReversingMuxer samples built from one reused buffer and info, then reads
 * the output file to check which bytes were written and in what order. The finished signal is
 * counted through an AtomicInteger subscriber. Because the buffer is refilled for each sample, the
 * expected bytes only appear if the muxer copied each sample before the next refill. A further
 * case checks the I-frame interval VideoFormatConfig puts in its MediaFormat for different Build
 * models.
 */
package app.media.muxer;

import static android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;
import app.media.format.VideoFormatConfig;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import media.MediaSample;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** ShadowMediaMuxer appends each sample's raw bytes to the file: the bytes show what was written, in order. */
@RunWith(RobolectricTestRunner.class)
public class MuxerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // As an encoder does: one buffer and one info, refilled for every sample.
    private final ByteBuffer shared = ByteBuffer.allocate(16);
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /**
     * clear() resets the position to 0 and the limit to the capacity. The absolute puts fill the
     * first size bytes without moving the position, and the info's offset 0 and size say how much
     * to read. Every call overwrites the bytes of the previous sample.
     */
    private MediaSample sample(int value, int size, long ptsUs, int flags) {
        shared.clear();
        for (int i = 0; i < size; i++) shared.put(i, (byte) value);
        info.set(0, size, ptsUs, flags);
        return new MediaSample(shared, info);
    }

    private static MediaFormat video() {
        return MediaFormat.createVideoFormat("video/avc", 64, 64);
    }

    @Test
    public void queueingMuxerHoldsOwnCopiesUntilBothTracksThenSignalsAfterBothEnd() throws Exception {
        File out = tmp.newFile("q.mp4");
        QueueingMuxer muxer = new QueueingMuxer(out);
        AtomicInteger finished = new AtomicInteger();
        muxer.getFinishedSignal().subscribe(v -> finished.incrementAndGet());

        // Audio sample 1 and video sample 2 come before any format, and video sample 3 comes after
        // the video format only. None may reach the file until the audio format is also known, as
        // the zero-length check shows.
        muxer.writeAudioSample(sample(1, 2, 100, 0));
        muxer.writeVideoSample(sample(2, 3, 100, 0));
        muxer.onVideoFormat(video());
        muxer.writeVideoSample(sample(3, 1, 200, 0));
        assertEquals(0, out.length());

        muxer.onAudioFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        muxer.writeAudioSample(sample(4, 1, 300, 0));
        // End of stream on video alone must not signal. The count goes to 1 only once audio ends
        // too.
        muxer.writeVideoSample(sample(5, 0, 300, BUFFER_FLAG_END_OF_STREAM));
        assertEquals(0, finished.get());
        muxer.writeAudioSample(sample(6, 0, 400, BUFFER_FLAG_END_OF_STREAM));
        assertEquals(1, finished.get());
        muxer.stop();

        // Video 2 (size 3) and 3 (size 1), then audio 1 (size 2) and 4 (size 1). The two
        // end-of-stream samples have size 0 and add no bytes.
        assertArrayEquals(new byte[]{2, 2, 2, 3, 1, 1, 4}, Files.readAllBytes(out.toPath()));
    }

    /**
     * The timeout bounds the replay, which writes far more samples than it was given.
     */
    @Test(timeout = 20000)
    public void reversingMuxerReplaysBackAndForthToThreeSecondsFromOwnCopies() throws Exception {
        File out = tmp.newFile("r.mp4");
        ReversingMuxer muxer = new ReversingMuxer(out);
        AtomicInteger finished = new AtomicInteger();
        muxer.getFinishedSignal().subscribe(v -> finished.incrementAndGet());

        // Two samples arrive before the format and one after; all three values reappear in the
        // replay, so early ones must be kept as copies too.
        muxer.writeVideoSample(sample(1, 2, 0, 0));
        muxer.writeVideoSample(sample(2, 2, 800_000, 0));
        muxer.onVideoFormat(video());
        muxer.writeVideoSample(sample(3, 2, 1_600_000, 0));
        // Value 9 has size 0, so it never appears in the output; this sample only marks the end.
        muxer.writeVideoSample(sample(9, 0, 1_700_000, BUFFER_FLAG_END_OF_STREAM));
        muxer.stop();

        // pts/1.6: 0, 0.5, 1 s; mirrored: 1.5, 2 | 2.5, 3 | 3.5, 4 s, then it stops.
        assertArrayEquals(new byte[]{1, 1, 2, 2, 3, 3, 2, 2, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1},
                Files.readAllBytes(out.toPath()));
        // The signal fires once for the whole replay, not once per sample written.
        assertEquals(1, finished.get());
    }

    /**
     * Each assert builds a new VideoFormatConfig after setting the model, so each one sees the
     * model that is current at that moment.
     */
    @Test
    public void gifFormatAsksANexusForIntervalMinusOneInsteadOfZero() {
        ShadowBuild.setModel("Nexus 5X");
        assertEquals(-1, gifFormat().getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        ShadowBuild.setModel("Pixel 5");
        assertEquals(0, gifFormat().getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
    }

    private static MediaFormat gifFormat() {
        return new VideoFormatConfig("video/avc", 64, 64, COLOR_FormatSurface, 13, 1000, 0).getMediaFormat();
    }

    /**
     * With zero samples or one there is nothing to mirror. The file holds exactly the written
     * bytes, and finishing is still signalled once. Each count gets its own file and muxer.
     */
    @Test(timeout = 20000)
    public void reversingMuxerFinishesAClipOfOneOrNoSampleAsWritten() throws Exception {
        for (int samples = 0; samples <= 1; samples++) {
            File out = tmp.newFile("short" + samples + ".mp4");
            ReversingMuxer muxer = new ReversingMuxer(out);
            AtomicInteger finished = new AtomicInteger();
            muxer.getFinishedSignal().subscribe(v -> finished.incrementAndGet());

            muxer.onVideoFormat(video());
            if (samples == 1) muxer.writeVideoSample(sample(1, 2, 0, 0));
            muxer.writeVideoSample(sample(9, 0, 100_000, BUFFER_FLAG_END_OF_STREAM));
            muxer.stop();

            assertArrayEquals(samples == 1 ? new byte[]{1, 1} : new byte[0], Files.readAllBytes(out.toPath()));
            assertEquals(1, finished.get());
        }
    }
}
