/*
 * Supplies a MediaFormat that describes encoder settings.
 */
package app.media.format;

import android.media.MediaFormat;

public interface MediaFormatProvider {
  MediaFormat getMediaFormat();
}
