/*
 * Closes resources, skipping nulls and discarding any failure, so cleanup code in finally blocks
 * cannot throw.
 */
package app.util;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import java.io.Closeable;

public final class Closeables {

    public static void closeQuietly(Closeable closeable) {
        Optional.ofNullable(closeable).ifPresent(c -> {
            try { c.close(); } catch (Throwable e) { /* ignore */ }
        });
    }

    public static void closeAll(Closeable... closeables) {
        // Closes in argument order, and one failing does not stop the rest.
        Stream.of(closeables).forEach(Closeables::closeQuietly);
    }
}
