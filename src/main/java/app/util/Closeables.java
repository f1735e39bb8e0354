package app.util;

import com.b.a.d_2;

import java.io.Closeable;

public final class Closeables {

    public static void closeQuietly(Closeable closeable) {
        // Null closeables are skipped and close errors are swallowed.
        d_2.b(closeable).a(c -> {
            try { c.close(); } catch (Throwable e) { /* ignore */ }
        });
    }

    public static void closeAll(Closeable... closeables) {
        com.b.a.e.b(closeables).a((com.b.a.a.a_2<Closeable>) Closeables::closeQuietly);
    }
}
