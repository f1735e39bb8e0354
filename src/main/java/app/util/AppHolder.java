/*
 * Static shortcuts that look up the application object through the application class's getInstance
 * on each call. Through it they reach private and external directories, system services and the
 * default display's metrics.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import co.talnotec.rica.RicaApplication;

import java.io.File;

public final class AppHolder {

    public static <T extends RicaApplication> T getApp(Class<T> klass) {
        return RicaApplication.getInstance(klass);
    }

    public static Application getApplication() {
        return getApp(RicaApplication.class);
    }

    public static Context getAppContext() {
        return getApplication().getApplicationContext();
    }

    //
    // GetDir methods
    //

    public static File getDir(String name) {
        // Creates the directory if needed; MODE_PRIVATE keeps it to this app.
        return getDir(name, Context.MODE_PRIVATE);
    }

    public static File getDir(String name, int mode) {
        return getApplication().getDir(name, mode);
    }

    //
    // GetExternalFilesDir methods
    //

    public static File getExternalFilesDir() {
        // A null type asks for the root of the app's external files directory rather than a typed
        // subfolder.
        return getExternalFilesDir(null);
    }

    public static File getExternalFilesDir(String type) {
        return getApplication().getExternalFilesDir(type);
    }

    //
    // Device methods
    //

    public static WindowManager getWindowManager() {
        return getSystemService(Context.WINDOW_SERVICE);
    }

    @SuppressWarnings({"unchecked"})
    public static <T> T getSystemService(String name) {
        // Unchecked cast: the caller's target type must match the service's class, or a
        // ClassCastException occurs at the assignment.
        return (T) getAppContext().getSystemService(name);
    }

    public static Display getDefaultDisplay() {
        return getWindowManager().getDefaultDisplay();
    }

    private static DisplayMetrics getDisplayMetrics(boolean real) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system decorations and need API 17. On older versions both variants
        // return the same usable-area metrics.
        if (real && Sdk.isAtLeastJellyBeanMr1()) {
            getDefaultDisplay().getRealMetrics(metrics);
        } else {
            getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return getDisplayMetrics(false);
    }

    public static DisplayMetrics getRealDisplayMetrics() {
        return getDisplayMetrics(true);
    }

    public static int getNavigationBarHeight() {
        DisplayMetrics metrics = getRealDisplayMetrics();

        // Example: 1920 real minus 1794 usable gives 126. Below API 17 both heights match, so the
        // result is 0.
        return metrics.heightPixels - getDisplayMetrics().heightPixels;
    }
}
