/*
 * Sends tagged messages to Android's log, splitting long ones into pieces of at most 1024
 * characters. Each LogLevel carries a priority, a tag and an on/off switch, and every public
 * method formats its arguments and hands the text to printChunked, which drops it when the level
 * is disabled. As declared, only EXCEPTION and ENCODER are enabled, so the other levels print
 * nothing.
 */
package co.talnotec.rica.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger {

    /**
     * Constructors chain down to the two-argument one: no argument means VERBOSE and disabled, a
     * boolean alone means VERBOSE with that switch, and a priority alone means disabled.
     */
    public enum LogLevel {
        LIFECYCLE(Log.DEBUG),
        EXCEPTION(Log.ERROR, true),
        CHECKLOG(Log.ERROR),
        DEVELOP(Log.ERROR),
        TAKE(Log.ERROR),
        WARN(Log.ERROR),
        REQUEST(Log.ERROR),
        RESPONSE(Log.ERROR),
        CAMERA(Log.ERROR),
        VIDEO(Log.ERROR, false),
        ENCODER(Log.ERROR, true),
        TOSS(Log.ERROR),
        NETWORK(Log.INFO),
        DB(Log.ERROR),
        EVENT_LOG(Log.ERROR),
        PICASSO(false),
        BUTTERKNIFE(false),
        OBSERVABLE(false),
        TEMP;

        final int priority;
        final boolean enabled;
        final String tag;

        LogLevel() {
            this(Log.VERBOSE);
        }

        LogLevel(boolean enabled) {
            this(Log.VERBOSE, enabled);
        }

        LogLevel(final int priority) {
            this(priority, false);
        }

        LogLevel(final int priority, final boolean enabled) {
            this.priority = priority;
            this.enabled = enabled;
            // The tag is the constant's name, for example EVENT_LOG; upper-casing with Locale.US
            // keeps it independent of the device locale.
            this.tag = name().toUpperCase(Locale.US);
        }
    }

    private static void printChunked(final LogLevel level, String message) {
        final int MAX_LOG_SIZE = 1024;
        // Disabled levels return before the empty check, so even an empty message on them goes
        // unreported.
        if (!level.enabled) { return; }
        if (TextUtils.isEmpty(message)) {
            // The empty-message notice goes out through Log.e under the CHECKLOG tag directly, so
            // it appears even though CHECKLOG itself is disabled.
            android.util.Log.e(LogLevel.CHECKLOG.tag,
                    String.format(Locale.US, "%s - Log message is empty.", level.tag));
            return;// quit when string has nothing to print
        }
        // Print the message in pieces of at most MAX_LOG_SIZE characters.
        final int length = message.length();
        // A 2500-character message gives the pieces [0,1024), [1024,2048) and [2048,2500), logged
        // in that order under the same tag.
        for (int start = 0; start < length; start += MAX_LOG_SIZE) {
            final int end = Math.min(start + MAX_LOG_SIZE, length);
            final String nextPiece = message.substring(start, end);
            // The priority picks the matching Log call, with ASSERT also sent through Log.e; a
            // priority outside these five cases would log nothing.
            switch (level.priority) {
                case Log.ASSERT:
                case Log.ERROR:
                    android.util.Log.e(level.tag, nextPiece);
                    break;
                case Log.WARN:
                    android.util.Log.w(level.tag, nextPiece);
                    break;
                case Log.INFO:
                    android.util.Log.i(level.tag, nextPiece);
                    break;
                case Log.DEBUG:
                    android.util.Log.d(level.tag, nextPiece);
                    break;
                case Log.VERBOSE:
                    android.util.Log.v(level.tag, nextPiece);
                    break;
            }
        }
    }

    public static void logFormatted(final LogLevel level, final String format, final Object... objects) {
        // Formatting happens before printChunked checks enabled, so a disabled level still pays
        // for String.format, and a format that does not fit its arguments still throws.
        printChunked(level, String.format(Locale.US, format, objects));
    }

    public static void logTake(final Object object) {
        logFormatted(LogLevel.TAKE, "%s", object);
    }

    public static void logDevelop(final Object object) {
        logFormatted(LogLevel.DEVELOP, "%s", object);
    }

    public static void logDevelopFormatted(final String format, final Object... objects) {
        logFormatted(LogLevel.DEVELOP, format, objects);
    }

    public static void logException(final Throwable throwable) {
        // The trace goes through the same chunking, so a long stack trace is split across several
        // log entries.
        printChunked(LogLevel.EXCEPTION, String.format("%s", android.util.Log.getStackTraceString(throwable)));
    }

    public static void log(final Object object) {
        logFormatted(LogLevel.DEVELOP, "%s", object);
    }

    public static void log(final String format, final Object... objects) {
        logFormatted(LogLevel.DEVELOP, format, objects);
    }

    public static void logUri(final android.net.Uri uri) {
        logFormatted(LogLevel.DEVELOP, "%s", uri);
    }

    public static void logError(final Throwable throwable) {
        logException(throwable);
    }

    public static void logError(final String format, final Object... objects) {
        logFormatted(LogLevel.EXCEPTION, format, objects);
    }

    public static void logExceptionWithMessage(final Throwable throwable, final String message) {
        printChunked(LogLevel.EXCEPTION, message + "\n" + android.util.Log.getStackTraceString(throwable));
    }
}
