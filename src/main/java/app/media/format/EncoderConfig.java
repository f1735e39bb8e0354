/*
 * An immutable set of encoder settings built through ConfigBuilder: output file, frame size, frame
 * rate, bit rate, keyframe interval, an enabled flag and a map of extra values. The builder has
 * setters only for the file, the size and the extras, so frame rate, interval and enabled keep
 * their defaults of 24, 1 and false.
 */
package app.media.format;

import java.io.File;
import java.util.HashMap;

public class EncoderConfig {

  private final File outputFile;
  private final int width;
  private final int height;
  private final int frameRate;
  private final int bitrate;
  private final int iFrameInterval;
  private final boolean enabled;
  private final HashMap<String, ?> extras;

  private EncoderConfig(ConfigBuilder configBuilder) {
    this.outputFile = configBuilder.outputFile;
    this.width = configBuilder.width;
    this.height = configBuilder.height;
    this.frameRate = configBuilder.frameRate;
    this.bitrate = configBuilder.bitrate;
    this.iFrameInterval = configBuilder.iFrameInterval;
    this.enabled = configBuilder.enabled;
    this.extras = configBuilder.extras;
  }

  public File getOutputFile() {
    return outputFile;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getFrameRate() {
    return frameRate;
  }

  public int getBitrate() {
    return bitrate;
  }

  public int getIFrameInterval() {
    return iFrameInterval;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Object getExtra(String key) {
    // A missing key gives null, the same result as a key stored with a null value.
    return extras.containsKey(key) ? extras.get(key) : null;
  }

  public static class ConfigBuilder {
    private File outputFile;
    private int width;
    private int height;
    private int frameRate = 24;
    private int bitrate = 4000000;
    private int iFrameInterval = 1;
    private boolean enabled = false;
    /**
     * The built config receives this same map, so extras put after build() are visible through it.
     */
    private final HashMap<String, Object> extras = new HashMap<>();

    public ConfigBuilder setOutputFile(File outputFile) {
      this.outputFile = outputFile;
      return this;
    }

    public ConfigBuilder setHeight(int height) {
      this.height = height;
      return this;
    }

    public ConfigBuilder setWidth(int width) {
      this.width = width;
      return this;
    }

    public ConfigBuilder putExtra(String key, Object value) {
      this.extras.put(key, value);
      return this;
    }

    public EncoderConfig build() {
      // Replaces the default with frameRate * width * height * 3 / 8; at 24 fps and 1280x720 that
      // is 24 * 1280 * 720 * 3 / 8 = 8294400 bits per second.
      this.bitrate = frameRate * width * height * 3 / 8;
      return new EncoderConfig(this);
    }
  }
}
