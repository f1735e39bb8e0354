/*
 * AAC-LC settings: 44100 Hz mono at 128000 bit/s, with input buffers of up to 131072 bytes.
 */
package app.media.format;

import android.media.MediaCodecInfo;

public class DefaultAudioFormat extends AudioFormatConfig {

  public DefaultAudioFormat() {
    super("audio/mp4a-latm", 44100, 1, 128000, 131072, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
  }
}
