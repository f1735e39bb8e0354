/*
 * Forwards asynchronous MediaCodec events to a MediaEncoder that is held only through a weak
 * reference, so the callback never keeps the encoder alive. Input buffers are cleared and handed
 * over with their index. Output buffers are wrapped with their BufferInfo and then released back
 * to the codec. Format changes and errors are passed on, and once the encoder has been collected
 * each event is dropped.
 */
package app.media.callback;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodec.Callback;
import android.media.MediaCodec.CodecException;
import android.media.MediaFormat;

import codec.MediaEncoder;
import media.InputBuffer;
import media.MediaSample;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

@TargetApi(LOLLIPOP) public class EncoderCallback extends Callback {

  final WeakReference<MediaEncoder> encoderRef;

  public EncoderCallback(final MediaEncoder mediaEncoder) {
    encoderRef = new WeakReference<>(mediaEncoder);
  }

  @Override public void onInputBufferAvailable(MediaCodec codec, int index) {
    final ByteBuffer buffer = codec.getInputBuffer(index);
    // Resets position and limit, so the encoder writes from offset 0 over the whole capacity.
    buffer.clear();
    MediaEncoder encoder = encoderRef.get();
    if (encoder != null) {
      encoder.feedInputBuffer(new InputBuffer(buffer, index));
    }
  }

  @Override public void onOutputBufferAvailable(MediaCodec codec, int index, BufferInfo info) {
    final ByteBuffer buffer = codec.getOutputBuffer(index);
    MediaEncoder encoder = encoderRef.get();
    if (encoder != null) {
      encoder.onOutputSample(new MediaSample(buffer, info));
    }
    // Runs even when the encoder is gone, so the codec always gets its buffer back; the
    // IllegalStateException covers a codec that is no longer executing.
    try {
      codec.releaseOutputBuffer(index, false);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  @Override public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    final MediaEncoder encoder = encoderRef.get();
    if (encoder != null) {
      // Reads the format from the codec itself instead of using the format argument.
      encoder.onOutputFormat(codec.getOutputFormat());
    }
  }

  @Override public void onError(MediaCodec codec, CodecException e) {
    MediaEncoder encoder = encoderRef.get();
    if (encoder != null) {
      encoder.onError(e);
    }
  }
}
