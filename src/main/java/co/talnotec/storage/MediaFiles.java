/*
 * Resolves the app's storage folders, builds timestamped photo and video files in them, and tells
 * the media scanner about added or deleted files. The album folders under public Pictures and
 * DCIM, the temp folder and the prepared folder are computed once, at class load. Files are named
 * from a millisecond timestamp. The create methods return null when the DCIM album folder can't be
 * made. Deletion removes the file first, then rescans its path and reports through an optional
 * callback.
 */
package co.talnotec.storage;

import app.util.AppHolder;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import co.talnotec.rica.log.Logger;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaFiles {
    // Pictures
    private static final File picturesDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    public static final File picturesAlbumDir = new File(picturesDir, "RicaRica");

    // Camera
    private static final File dcimDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    public static final File dcimAlbumDir = new File(dcimDir, "RicaRica");

    // App directories
    private static final File tempDir = new File(AppHolder.getExternalFilesDir(), "temp");
    private static final File resourcesDir = new File(AppHolder.getExternalFilesDir(), "resources_system");

    public static final File preparedDir = AppHolder.getDir("~prepared");

    // Album directories
    private static final File[] albumDirs = {picturesAlbumDir, dcimAlbumDir};


    // Returns true if the album directory is missing and could not be created.
    private static boolean ensureDcimDir() {
        // When the folder exists, mkdir is never tried. mkdir creates only the last path segment,
        // so it fails if the DCIM parent is missing.
        return !dcimAlbumDir.exists() && !dcimAlbumDir.mkdir();
    }


    public static File getTempDir() {
        // The folder is created on demand, and its path is returned whether or not mkdir
        // succeeded.
        if (!tempDir.exists()) tempDir.mkdir();

        return tempDir;
    }


    /**
     * The pattern yields eight date digits, an underscore and nine time digits including
     * milliseconds, so files made in the same millisecond share a name.
     */
    private static String formatTimestamp(Date date) {
        return String.format(Locale.US,
                "%s", new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(date)
        );
    }

    public static String buildPhotoPath(File dir, Date date) {
        return String.format(Locale.US, "%s/IMG_%s.jpg", dir.getPath(), formatTimestamp(date));
    }

    public static File createPhotoFile(Date date) {
        // A null result means the album folder is missing and could not be created; callers must
        // check for it.
        if (ensureDcimDir()) return null;
        return new File(buildPhotoPath(dcimAlbumDir, date));
    }

    public static String buildVideoPath(File dir, Date date) {
        return String.format(Locale.US, "%s/IMG_%s.mp4", dir.getPath(), formatTimestamp(date));
    }

    public static File createVideoFile(Date date) {
        if (ensureDcimDir()) return null;
        return new File(buildVideoPath(dcimAlbumDir, date));
    }

    public static File createTempVideoFile() {
        // The temp folder skips ensureDcimDir, so this never returns null.
        return new File(buildVideoPath(getTempDir(), new Date()));
    }


    public static boolean saveBitmap(File f, Bitmap bm) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            // The result is true as soon as the stream opens; only FileNotFoundException yields
            // false.
            bm.compress(Bitmap.CompressFormat.JPEG, 95, fos);

            return true;
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            // closeQuietly accepts the null stream left when opening failed.
            IOUtils.closeQuietly(fos);
        }
    }


    public interface UriCallback {
        void onScanned(Uri uri);
    }

    public static boolean notifyAdded(File f, UriCallback callback) {
        // Null, missing and empty files are rejected. A true result only means a scan was
        // requested; the callback runs later.
        if (f == null || !f.exists() || f.length() <= 0) return false;

        MediaScannerConnection.scanFile(
                AppHolder.getAppContext(), new String[]{f.getPath()}, null, (path, uri) -> {
                    Logger.log("Scan Add path: %s -> uri: %s", path, uri);
                    if (callback != null)
                        callback.onScanned(uri);
                }
        );
        return true;
    }


    public interface DeleteCallback {
        void onDeleted();
    }

    @Deprecated public static boolean notifyDeleted(File f, DeleteCallback callback) {
        // Accepts only a file that no longer exists, since the scan is meant to report its
        // removal.
        if (f == null || f.exists()) return false;

        MediaScannerConnection.scanFile(
                AppHolder.getAppContext(), new String[]{f.getPath()}, null, (path, uri) -> {
                    Logger.log("Scan Delete path: %s -> uri: %s", path, uri);
                    if (callback != null)
                        callback.onDeleted();
                }
        );
        return true;
    }

    public static boolean deleteFile(File f) {
        return deleteAndNotify(f, null);
    }

    public static boolean deleteAndNotify(File f, DeleteCallback callback) {
        // Short-circuits, so the scan runs only when the delete succeeded; a failure at either
        // step gives false.
        return f != null && f.delete() && notifyDeleted(f, callback);
    }
}
