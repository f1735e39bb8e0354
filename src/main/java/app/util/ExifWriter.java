/*
 * Writes camera metadata into a saved image file: device brand and model, a fixed upright
 * orientation and the current time as the original date. When the capture request has a location,
 * it also writes GPS coordinates as degree-minute-second rationals with hemisphere letters. Save
 * failures are logged rather than thrown, but opening the file can still throw IOException.
 */
package app.util;

import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;

import co.talnotec.imagetask.CaptureRequest;
import co.talnotec.rica.log.Logger;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExifWriter {

    /**
     * Locale.ROOT keeps the digits ASCII regardless of the device locale, matching the EXIF date
     * layout.
     */
    private static final DateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT);
    public  static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    public static void writeExif(File imageFile, CaptureRequest captureRequest) throws IOException {
        writeExif(imageFile.getPath(), captureRequest);
    }

    private static void writeExif(String path, CaptureRequest captureRequest) throws IOException {
        final int exifOrientation = ExifInterface.ORIENTATION_NORMAL; // pixels are saved upright (Orientation.NONE)
        final Location loc = captureRequest.getLocation();

        // The timestamp is the moment of writing, not of capture.
        String dateTime = exifDateFormat.format(System.currentTimeMillis());

        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute("Make", Build.BRAND);
        exif.setAttribute("Model", Build.MODEL);
        exif.setAttribute("Orientation", String.valueOf(exifOrientation));
        exif.setAttribute("DateTimeOriginal", dateTime);

        if (loc != null) {
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            exif.setAttribute("GPSLatitude", toDmsString(latitude));
            exif.setAttribute("GPSLatitudeRef", latitudeRef(latitude));
            exif.setAttribute("GPSLongitude", toDmsString(longitude));
            exif.setAttribute("GPSLongitudeRef", longitudeRef(longitude));
        }

        // save
        try {
            // Only saving is guarded; a failure here is logged and the method returns normally.
            exif.saveAttributes();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    private static String latitudeRef(double latitude) {
        // Zero counts as north, and in longitudeRef as east. The hemisphere letter carries the
        // sign that toDmsString drops.
        return latitude < 0 ? "S" : "N";
    }

    private static String longitudeRef(double longitude) {
        return longitude < 0 ? "W" : "E";
    }

    public static String toDmsString(double coordinate) {
        // Example: 10.515625 gives 10 degrees, then 30.9375 minutes truncated to 30, then 56.25
        // seconds, written as "10/1,30/1,56250/1000". Seconds are truncated to thousandths.
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        coordinate *= 60;
        coordinate -= (degrees * 60);
        int minutes = (int) coordinate;
        coordinate *= 60;
        coordinate -= (minutes * 60);
        int seconds = (int) (coordinate * 1000);

        // The return string is num/denom, num/denom,num/denom (degrees, minutes, and seconds)
        // The constant here is a denomiator of 1000 for seconds
        StringBuilder sb = new StringBuilder(20);
        sb.setLength(0);
        sb.append(degrees);
        sb.append("/1,");
        sb.append(minutes);
        sb.append("/1,");
        sb.append(seconds);
        sb.append("/1000");
        return sb.toString();
    }

}
