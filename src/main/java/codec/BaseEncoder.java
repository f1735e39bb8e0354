/*
 * Wraps a MediaCodec configured as an encoder and republishes its encoded samples and output
 * formats through Rx subjects that callers subscribe to. Output arrives either through an
 * EncoderCallback (async mode) or by polling drainOutput on the caller's thread. The order of
 * calls is configure in the constructor, then getInputSurface if a surface is used, then start.
 * signalEndOfInputStream and drainOutput come after that, and stop comes last. The started and
 * stopped flags make start and stop act at most once each, and a stopped encoder can't be started
 * again.
 */
package codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import app.media.callback.EncoderCallback;
import app.media.format.MediaFormatProvider;

import media.InputBuffer;
import media.MediaSample;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BaseEncoder implements MediaEncoder {
    /**
     * Subjects are hot: a subscriber sees only items emitted after it subscribes, so subscriptions
     * must exist before start.
     */
    private final PublishSubject<InputBuffer> rawFrames = PublishSubject.create();
    private final PublishSubject<MediaSample> packets = PublishSubject.create();
    private final PublishSubject<MediaFormat> formats = PublishSubject.create();
    protected final List<Subscription> subscriptions = new ArrayList<>();
    private MediaCodec codec;
    private Surface inputSurface;
    /**
     * hasInputSurface picks how end of input is signalled. endOfStreamRequested switches
     * drainOutput from a single pass to waiting for the final buffer.
     */
    private boolean started = false, stopped = false, hasInputSurface = false, endOfStreamRequested = false, async = false;

    protected BaseEncoder(MediaCodec encoder, MediaFormatProvider formatProvider) {
        this(encoder, formatProvider, false);
    }

    /** withCallback: output comes through EncoderCallback, which must be set before configure. */
    protected BaseEncoder(MediaCodec encoder, MediaFormatProvider formatProvider, boolean withCallback) {
        this.codec = encoder;
        if (withCallback) setCallback(new EncoderCallback(this));
        // The format comes from the provider, with no output surface and no crypto, and the encode
        // flag set.
        this.codec.configure(formatProvider.getMediaFormat(), null,
                null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    protected void setCallback(MediaCodec.Callback callback) {
        codec.setCallback(callback);
        // Marks async mode so drainOutput returns at once instead of competing with the callback
        // for output buffers.
        async = true;
    }

    public Observable<MediaSample> getPackets() {
        return packets.asObservable();
    }

    public Observable<MediaFormat> getFormats() {
        return formats.asObservable();
    }

    @Override
    public void feedInputBuffer(InputBuffer buffer) {
        rawFrames.onNext(buffer);
    }

    @Override
    public void onOutputSample(MediaSample sample) {
        packets.onNext(sample);
        // The sample is emitted before end-of-stream handling, so subscribers receive the final
        // buffer first.
        if ((sample.getInfo().flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) onEndOfStream();
    }

    @Override
    public void onOutputFormat(MediaFormat format) {
        formats.onNext(format);
    }

    public void onEndOfStream() {
    }

    /** Called when end of input is requested on an encoder without an input surface. */
    public void signalEndOfStream() {
    }

    @Override
    public void onError(MediaCodec.CodecException error) {
    }

    protected MediaCodec getCodec() {
        return codec;
    }

    public void start() {
        // Once stop has run, the codec is released, so start is refused even if it never ran.
        if (!started && !stopped) {
            started = true;
            codec.start();
        }
    }

    public void stop() {
        // A configured encoder that never started is released too.
        if (!stopped) {
            stopped = true;
            // Subscriptions are cut before the codec is released, so no subscriber reads a buffer
            // the release has freed.
            unsubscribeAll();
            release();
        }
    }

    public void release() {
        codec.stop();
        codec.release();
    }

    public Surface getInputSurface() {
        if (stopped) {
            throw new IllegalStateException("Start media codec first");
        }

        // The surface is created once and cached. MediaCodec only allows this after configure and
        // before start, which is why it isn't created lazily later.
        if (inputSurface == null) {
            inputSurface = codec.createInputSurface();
            hasInputSurface = true;
        }

        return inputSurface;
    }

    /**
     * Before end of stream is requested, this returns on the first 10 ms timeout (10000 µs).
     * Afterwards it loops until the end-of-stream buffer arrives. A codec with a callback is not
     * drained here: its output arrives through the callback.
     */
    public void drainOutput() {
        if (async) return;
        // Uses the buffer-array API. The array must be refetched whenever the codec reports that
        // its output buffers changed.
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            // Waits at most 10000 µs per dequeue.
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);

            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // after end of stream was requested, keep waiting for the final buffer
                if (endOfStreamRequested) {
                    continue;
                } else {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
                continue;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onOutputFormat(codec.getOutputFormat());
                continue;
            } else if (encoderStatus < 0) {
                // Any other negative status is ignored and the loop polls again.
                continue;
            }

            ByteBuffer buffer = encoderOutputBuffers[encoderStatus];

            if (buffer == null) {
                throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
            }

            // Narrows the view to the valid payload. For example, offset 16 and size 4096 give
            // position 16 and limit 4112.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            // The sample refers to the codec's own buffer and to the single bufferInfo reused on
            // every pass. A subscriber that keeps data past this call must take
            // MediaSample.copy().
            onOutputSample(new MediaSample(buffer, bufferInfo));

            try {
                // Returns the buffer to the codec, whose contents may be overwritten after this.
                // An IllegalStateException is only printed, and the loop still checks the
                // end-of-stream flag below.
                codec.releaseOutputBuffer(encoderStatus, false);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;      // out of while
            }
        }
    }

    public void signalEndOfInputStream() {
        // Does nothing before start or after stop. Setting endOfStreamRequested makes later
        // drainOutput calls block until the end-of-stream buffer arrives.
        if (started && !stopped) {
            endOfStreamRequested = true;
            // Without an input surface the encoder queues the end-of-stream buffer itself.
            if (hasInputSurface) {
                codec.signalEndOfInputStream();
            } else {
                signalEndOfStream();
            }
        }
    }

    protected void unsubscribeAll() {
        // The list is not cleared, so a second call would unsubscribe the same entries again.
        if (subscriptions.size() > 0) {
            for (Subscription s : subscriptions) {
                s.unsubscribe();
            }
        }
    }
}
