/*
 * Formats strings with Locale.US by default, so numbers print the same under every device locale.
 */
package app.util;

import java.util.Locale;

public final class StringUtils {
    public static String format(String format, Object... args) {
        return format(Locale.US, format, args);
    }

    public static String format(Locale locale, String format, Object... args) {
        return String.format(locale, format, args);
    }
}
