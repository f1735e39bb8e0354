/*
 * Picks encoder classes by platform level. From Lollipop on it uses the callback-driven
 * AudioEncoder and VideoEncoderApi21, and below it RxAudioEncoder and VideoEncoder. GIF encoding
 * is offered only from Lollipop.
 */
package app.media.encoder;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.os.Build;

import codec.BaseEncoder;
import app.media.gif.GifEncoder;
import app.media.video.VideoEncoder;
import app.media.video.VideoEncoderApi21;

import java.io.IOException;

public class EncoderFactory {

  public BaseEncoder createAudioEncoder() throws IOException {
    return Build.VERSION.SDK_INT >= LOLLIPOP ? new AudioEncoder() : new RxAudioEncoder();
  }

  public BaseEncoder createVideoEncoder(final int width, final int height, final int frameRate, final int bitRate, final int iFrameInterval) throws IOException {
    return Build.VERSION.SDK_INT >= LOLLIPOP ?
        new VideoEncoderApi21(width, height, frameRate, bitRate, iFrameInterval) : new VideoEncoder(width, height, frameRate, bitRate, iFrameInterval);
  }

  public BaseEncoder createGifEncoder(int width, int height) throws IOException {
    if (Build.VERSION.SDK_INT < LOLLIPOP) {
      // Older devices get an IllegalStateException instead of an encoder.
      throw new IllegalStateException("GIF mode not supported in pre-lollipop yet.");
    }
    return new GifEncoder(width, height);
  }
}
