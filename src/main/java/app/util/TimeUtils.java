package app.util;

import java.util.concurrent.TimeUnit;

public final class TimeUtils {

    // formats as mm:ss, minutes wrap at one hour
    public static String formatDuration(long durationInMillis) {
        long second = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);
        // Shows minutes and seconds only, so 3,725,000 ms (1h 2m 5s) prints 02:05.
        return StringUtils.format("%02d:%02d", (second / 60) % 60, second % 60);
    }
}
