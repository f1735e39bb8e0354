/*
 * Runs CameraController.connect() on Robolectric cameras whose parameters report chosen preview
 * sizes and fps ranges, then reads back what connect set on the opened camera. Each connect call
 * clears the controller's static instance and initialized fields, and sets the aspect ratio and
 * texture limit, so every call builds a fresh controller from the current inputs.
 */
package co.talnotec.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import co.talnotec.encoding.DeviceInfo;
import co.talnotec.rica.AppStart;
import co.talnotec.rica.settings.AspectRatio;
import co.talnotec.rica.settings.CameraSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Preview size and fps choice, through connect() on a 720x960 (4:3) display area. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraControllerTest {

    private static final String SIZES = "1280x960,960x720,880x640,800x600,640x480,1280x720";
    private static final String FPS = "(15000,15000),(10000,30000)";

    private static Camera.Parameters connect(String sizes, String fps, int maxTexture) {
        AppStart.addCameras();
        // Both ids get the same lists, so the result does not depend on which facing connect
        // opens.
        for (int id = 0; id < 2; id++) {
            Camera.Parameters p = Camera.open(id).getParameters();
            p.set("preview-size-values", sizes);
            p.set("preview-fps-range-values", fps);
            p.set("focus-mode-values", "auto");
        }
        CameraSettings.INSTANCE.setAspectRatio(AspectRatio.R4_3);
        DeviceInfo.maxTextureSize = maxTexture;
        // Without this, getInstance would return the earlier controller and its camera, ignoring
        // the new lists and limit.
        ReflectionHelpers.setStaticField(CameraController.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraController.class, "initialized", false);
        CameraController cc = CameraController.getInstance();
        assertTrue(cc.connect());
        // The private camera field gives the Parameters that connect applied.
        return ReflectionHelpers.<Camera>getField(cc, "camera").getParameters();
    }

    private static String size(Camera.Parameters p) {
        return p.getPreviewSize().width + "x" + p.getPreviewSize().height;
    }

    private static int[] fps(String ranges) {
        int[] r = new int[2];
        // A limit of 4096 keeps the texture size out of play, so only the fps lists change the
        // outcome.
        connect(SIZES, ranges, 4096).getPreviewFpsRange(r);
        return r;
    }

    @Test
    public void previewSizeIsTheLargestWithinBoundsAndTextureLimitPreferringTheCloserRatio() {
        // 1280x960 is also 4:3 but is larger than the 960x720 display area, so 960x720 is chosen.
        assertEquals("960x720", size(connect(SIZES, FPS, 4096)));
        // 960x720 is over the texture limit; 880x640 is larger than 800x600 but farther from 4:3.
        assertEquals("800x600", size(connect(SIZES, FPS, 900)));
        // Nothing near 4:3: the largest size, whatever the bounds and limit.
        assertEquals("1920x1080", size(connect("1280x720,1920x1080", FPS, 900)));
    }

    /**
     * The first Camera object must be released before the other facing camera is opened; the
     * shadow records the release.
     */
    @Test
    public void flipReleasesTheOpenCameraBeforeOpeningTheOtherFacing() {
        connect(SIZES, FPS, 4096);
        CameraController cc = CameraController.getInstance();
        Camera first = ReflectionHelpers.getField(cc, "camera");
        boolean wasFront = cc.isFrontFacing();

        cc.flip();

        assertTrue(shadowOf(first).isReleased());
        assertTrue(cc.isFrontFacing() != wasFront && cc.isConnected());
    }

    @Test
    public void fpsRangeIsTheHighestVariableUpTo30ElseTheHighestMax() {
        // Among ranges with a maximum up to 30 fps and min below max, (24000,30000) wins over
        // (10000,30000) by its higher minimum. (30000,30000) is fixed and (15000,60000) is over
        // 30.
        assertArrayEquals(new int[]{24000, 30000},
                fps("(15000,15000),(24000,30000),(10000,30000),(30000,30000),(15000,60000)"));
        // No range here both varies and stays within 30 fps, so the highest maximum,
        // (15000,60000), is chosen.
        assertArrayEquals(new int[]{15000, 60000}, fps("(30000,30000),(15000,60000),(15000,15000)"));
    }
}
