package co.talnotec.encoding;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.util.AppHolder;
import co.talnotec.rica.settings.AspectRatio;

/**
 * Static device facts: display sizes and rotation, features, GL limits, and the stored camera
 * choices.
 */
public final class DeviceInfo {

    private static Context context;

    /** GL_MAX_TEXTURE_SIZE, read once through a throwaway 1x1 pbuffer context. */
    public static int maxTextureSize = queryMaxTextureSize();

    private DeviceInfo() {}

    public static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    static Context getContext() {
        return context != null ? context : AppHolder.getAppContext();
    }

    private static DisplayMetrics metrics(boolean real) {
        DisplayMetrics m = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (real) wm.getDefaultDisplay().getRealMetrics(m);
        else wm.getDefaultDisplay().getMetrics(m);
        return m;
    }

    public static int getScreenWidth() { return metrics(true).widthPixels; }

    public static int getScreenHeight() { return metrics(true).heightPixels; }

    /** Long side over short side of the whole screen, at least 1. */
    public static float getAspectRatio() {
        DisplayMetrics m = metrics(true);
        return (float) Math.max(m.widthPixels, m.heightPixels) / Math.min(m.widthPixels, m.heightPixels);
    }

    public static int getDisplayWidth() { return metrics(false).widthPixels; }

    public static int getFourThirdsHeight() { return getDisplayWidth() * 4 / 3; }

    /** A Surface.ROTATION_* value. */
    public static int getDisplayRotation() {
        return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    public static boolean hasSystemFeature(String feature) {
        return getContext().getPackageManager().hasSystemFeature(feature);
    }

    public static long getCurrentTimeMillis() { return System.currentTimeMillis(); }

    /** Start on the front camera: the choice CameraSettings.storedFrontCamera stores. */
    public static boolean isRicaFrontCamera() {
        return getContext().getSharedPreferences("CameraSetting", Context.MODE_PRIVATE).getBoolean("USE_FRONT", true);
    }

    /** The FULL (screen) ratio is chosen, as CameraSettings.aspectRatio stores it. */
    public static boolean isRicaFullRatio() {
        return AspectRatio.Companion.fromValue(getContext().getSharedPreferences("CameraSetting", Context.MODE_PRIVATE)
                .getInt("RATIO", 0)) == AspectRatio.FULL;
    }

    public static boolean isBelowGlEs30() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion < 0x30000;
    }

    /** Before Lollipop the encoder surface reads from the renderer's surface (EglHelper.makeCurrent). */
    public static boolean usesLegacyGlPath() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    private static int queryMaxTextureSize() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] v = new int[2];
        EGL14.eglInitialize(display, v, 0, v, 1);
        EGLConfig[] cfg = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0, cfg, 0, 1, v, 0);
        EGLContext ctx = EGL14.eglCreateContext(display, cfg[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, cfg[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, ctx);
        int[] max = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, ctx);
        return max[0];
    }
}
