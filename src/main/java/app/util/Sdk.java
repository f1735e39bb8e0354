/*
 * Reports whether the device runs API level 17 or newer.
 */
package app.util;

import android.os.Build;

public final class Sdk {
    public static boolean isAtLeastJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
