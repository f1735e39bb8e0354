/*
 * Sets up an H.264 surface-input encoder from the caller's size, frame rate, bit rate and keyframe
 * interval. It passes true as the third BaseEncoder argument, as the other Lollipop encoders do,
 * and EncoderFactory uses it from Lollipop on.
 */
package app.media.video;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;

import codec.BaseEncoder;
import app.media.format.VideoFormatConfig;

import java.io.IOException;

@TargetApi(LOLLIPOP) public class VideoEncoderApi21 extends BaseEncoder {

  public VideoEncoderApi21(int width, int height, int frameRate, int bitRate, int iFrameInterval) throws IOException {
    super(MediaCodec.createEncoderByType("video/avc"), new VideoFormatConfig("video/avc", width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, frameRate, bitRate, iFrameInterval), true);
  }

  @Override public void onEndOfStream() {

  }
}
