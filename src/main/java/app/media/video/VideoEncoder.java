/*
 * Sets up an H.264 encoder that takes frames through a surface and uses the caller's size, frame
 * rate, bit rate and keyframe interval; EncoderFactory uses it below Lollipop. Unlike
 * VideoEncoderApi21, it calls the two-argument BaseEncoder constructor.
 */
package app.media.video;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;

import codec.BaseEncoder;
import app.media.format.VideoFormatConfig;

import java.io.IOException;

@TargetApi(JELLY_BEAN_MR2) public class VideoEncoder extends BaseEncoder {

  public VideoEncoder(int width, int height, int frameRate, int bitRate, int iFrameInterval) throws IOException {
    super(MediaCodec.createEncoderByType("video/avc"), new VideoFormatConfig("video/avc", width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, frameRate, bitRate, iFrameInterval));
  }
}
