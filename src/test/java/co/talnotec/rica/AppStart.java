package co.talnotec.rica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the app's screens on Robolectric as Android does, playing only the device's part: a back
 * and a front camera, the manifest's permissions, and the SurfaceTexture a window hands a TextureView.
 */
public final class AppStart {

    private AppStart() {
    }

    /** Registers a back (id 0) and a front (id 1) camera. */
    public static void addCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static void grantManifestPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly what the manifest requests, nothing more.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The launcher activity's intent, as the home screen sends it. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Throws NullPointerException if the manifest declares no launcher activity.
        ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        return launch.setClassName(info.packageName, info.name);
    }

    /** Starts the activity the intent resolves to, resumed and visible, with its TextureView's surface. */
    public static Activity start(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        // The manifest's resolution picks the class, as the system would for this intent.
        Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        // Run the posted work first, so the layout holding the TextureView is in place.
        shadowOf(Looper.getMainLooper()).idle();
        TextureView texture = find(activity.getWindow().getDecorView(), TextureView.class);
        // Robolectric never gives a TextureView a surface, so the listener is called by hand with
        // SurfaceTexture(0) at the view's laid-out size.
        if (texture != null && texture.getSurfaceTextureListener() != null) {
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(
                    new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        }
        idle();
        return activity;
    }

    /** Lets the main looper and the background threads (GL, saving) finish what was posted. */
    public static void idle() throws InterruptedException {
        // Three rounds, because work finished on a background thread can post more to the main
        // looper, and the next round runs it.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first, in child order. Returns the first match, or null if there is none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // CameraActivityTest's focus-area mapping assumes a 90 degree back camera.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        // A device's camera reports its focus modes (Robolectric's default parameters have none).
        Camera camera = Camera.open(id);
        camera.getParameters().set("focus-mode-values", "auto,continuous-video");
        // Released so that the app's own open of this id succeeds.
        camera.release();
    }
}
