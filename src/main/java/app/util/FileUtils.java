/*
 * Deletes and copies files, reporting failure as false instead of throwing. Before a copy it
 * checks that the source exists and is not a directory and that the destination differs from it
 * and can be written. It then copies through NIO channels in bounded chunks, verifies the length
 * and optionally copies the modification time.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public final class FileUtils {

    public static boolean delete(File file) {
        return file != null && file.delete();
    }

    private static boolean canCopy(File src, File dst) {
        // need src and dst
        if (src == null || dst == null) {
            return false;
        }

        // check not same
        try {
            // Canonical paths catch the same file reached through different relative paths or
            // links; opening the output stream would otherwise truncate the source.
            if (ObjectUtils.equal(src.getCanonicalPath(), dst.getCanonicalPath())) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }

        // check source
        if (!src.exists() || src.isDirectory()) {
            return false;
        }

        // check destination
        File parent = dst.getParentFile();
        // mkdirs returns false when the folder already exists, so isDirectory decides whether the
        // parent is usable.
        if (parent != null && !parent.mkdirs() && !parent.isDirectory()) {
            return false;
        }
        if (dst.exists() && (!dst.canWrite() || dst.isDirectory())) {
            return false;
        }

        return true;
    }

    public static boolean copy(File src, File dst) {
        return copy(src, dst, true);
    }

    public static boolean copy(File src, File dst, boolean sync) {
        // check argument
        if (!canCopy(src, dst)) {
            return false;
        }

        FileInputStream  fis = null; FileOutputStream fos = null;
        FileChannel     fcin = null; FileChannel     fcout = null;
        try {
            fis = new FileInputStream(src); fos = new FileOutputStream(dst);
            fcin = fis.getChannel();        fcout = fos.getChannel();
            long size = fcin.size();

            long pos = 0; final long maxBuffer = 30 * 1024 * 1024;
            while (pos < size) {
                // Example: a 70 MiB file moves as 30, 30 and 10 MiB chunks. A zero-byte transfer
                // ends the loop early, and the length check below catches the shortfall.
                long count = ((size - pos) > maxBuffer) ? maxBuffer : (size - pos);
                long trans = fcout.transferFrom(fcin, pos, count);
                if (trans == 0) {
                    break;
                }
                pos += trans;
            }
        } catch (Throwable ignored) {
            return false;
        } finally {
            // Runs before the return in the catch, so channels and streams are closed on every
            // path.
            Closeables.closeAll(fcout, fos, fcin, fis);
        }

        // check copy
        if (src.length() != dst.length()) {
            delete(dst);
            return false;
        }

        // set modified
        if (sync) {
            dst.setLastModified(src.lastModified());
        }

        return true;
    }
}
