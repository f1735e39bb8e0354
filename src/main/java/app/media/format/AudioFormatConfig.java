/*
 * Holds fixed audio encoding settings and builds a new MediaFormat from them on each
 * getMediaFormat() call. Mime type, sample rate and channel count go through createAudioFormat,
 * and AAC profile, bit rate and maximum input size are set as extra keys.
 */
package app.media.format;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

import android.annotation.TargetApi;
import android.media.MediaFormat;

@TargetApi(JELLY_BEAN_MR2) public class AudioFormatConfig implements MediaFormatProvider {

  private final String mimeType;
  private final int bitrate;
  private final int maxInputSize;
  private final int sampleRate;
  private final int channelCount;
  private final int aacProfile;

  public AudioFormatConfig(final String mimeType, final int sampleRate, final int channelCount, final int bitrate, int maxInputSize, final int aacProfile) {
    this.mimeType = mimeType;
    this.sampleRate = sampleRate;
    this.channelCount = channelCount;
    this.bitrate = bitrate;
    this.maxInputSize = maxInputSize;
    this.aacProfile = aacProfile;
  }

  @Override public MediaFormat getMediaFormat() {
    MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
    // Bounds the size of each codec input buffer, so every queued read must fit within it.
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
    return format;
  }
}
