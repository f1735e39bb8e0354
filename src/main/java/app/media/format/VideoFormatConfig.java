/*
 * Holds video encoding settings and builds a MediaFormat from them on each call. It creates the
 * format from mime type and frame size, then sets color format, frame rate, bit rate and keyframe
 * interval. The keyframe interval is adjusted once, in the constructor.
 */
package app.media.format;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

import android.annotation.TargetApi;
import android.media.MediaFormat;

import app.device.DeviceChecks;

@TargetApi(JELLY_BEAN_MR2) public class VideoFormatConfig implements MediaFormatProvider {

  private final String mimeType;
  private final int width;
  private final int height;
  private final int colorFormat;
  private final int frameRate;
  private final int bitrate;
  private final int iFrameInterval;

  public VideoFormatConfig(final String mimeType, final int width, final int height, final int colorFormat, final int frameRate, final int bitrate, final int iFrameInterval) {
    this.mimeType = mimeType;
    this.width = width;
    this.height = height;
    this.colorFormat = colorFormat;
    this.frameRate = frameRate;
    this.bitrate = bitrate;
    // A zero interval becomes -1 when the DeviceChecks test returns true; any other value, or a
    // device that fails the test, keeps the given interval.
    this.iFrameInterval = DeviceChecks.isNexusDevice() && iFrameInterval == 0 ? -1 : iFrameInterval;
  }

  @Override public MediaFormat getMediaFormat() {
    MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
    return format;
  }
}
