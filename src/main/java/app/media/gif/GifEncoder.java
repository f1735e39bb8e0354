/*
 * Sets up an H.264 encoder with surface input at 13 frames per second and a zero keyframe
 * interval, and derives the bit rate from the frame size.
 */
package app.media.gif;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;

import codec.BaseEncoder;
import app.media.format.VideoFormatConfig;

import java.io.IOException;

@TargetApi(LOLLIPOP) public class GifEncoder extends BaseEncoder {

  public GifEncoder(int width, int height) throws IOException {
    // Bit rate example: 320x240 gives 0.07 * (320 * 80 * 240) = 430080.
    super(MediaCodec.createEncoderByType("video/avc"), new VideoFormatConfig("video/avc", width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, 13, (int) (0.07 * (width * 80 * height)), 0), true);
  }

  @Override public void onEndOfStream() {

  }
}
