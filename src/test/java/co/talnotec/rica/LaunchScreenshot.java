package co.talnotec.rica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app on Robolectric as Android would (the manifest's Application, then its
 * launcher activity, resumed) and saves a PNG of the resumed screen. The manifest's permissions are
 * granted unless -Dstart.permissions=none (a first run: the permission screen comes up).
 * Not matched by surefire's default includes: run `mvn -q -B test -Dtest=LaunchScreenshot`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreenshot {

    @Test
    public void launchAndScreenshot() throws Exception {
        AppStart.addCameras();
        // Any other value, or no property at all, grants every permission.
        if (!"none".equals(System.getProperty("start.permissions"))) {
            AppStart.grantManifestPermissions();
        }
        Activity activity = AppStart.start(AppStart.launcherIntent());
        // A screen the launcher activity opens (the permission screen) comes up on top of it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = AppStart.start(next);
        }

        View decor = activity.getWindow().getDecorView();
        // A width of 0 means no layout pass ran. 720x1280 is the 360x640 dp xhdpi screen in
        // pixels.
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 720, 1280);
        }
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File(System.getProperty("screenshot.out", "target/screenshots/launcher.png"));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Started " + activity.getClass().getName() + ", screenshot " + out.getAbsolutePath()
                + ", camera connected " + co.talnotec.camera.CameraController.getInstance().isConnected());
    }
}
