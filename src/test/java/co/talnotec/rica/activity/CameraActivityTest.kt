/*
 * Launches CameraActivity through the manifest's launcher intent on Robolectric cameras and drives
 * its controls: gestures on the overlay, button clicks and the texture's surface callback. It then
 * checks the lens, the stored settings and the parameters of the opened camera. setUp gives both
 * cameras a 16:9 and two 4:3 preview sizes, focus modes and one focus area, declares a flash, puts
 * the stored facing back to the rear camera and clears CameraController's singleton, so each test
 * connects afresh. Helpers let the main looper run 500 ms after each action so posted UI work
 * lands before the asserts.
 */
package co.talnotec.rica.activity

import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.TextView
import co.talnotec.camera.CameraController
import co.talnotec.encoding.DeviceInfo
import co.talnotec.encoding.Size
import co.talnotec.gfx.gl.TextureFrame
import co.talnotec.gfx.params.CameraLens
import co.talnotec.render.camera.CameraRenderer
import co.talnotec.rica.AppStart
import co.talnotec.rica.R
import co.talnotec.rica.analytics.SwipeDirection
import co.talnotec.rica.settings.AspectRatio
import co.talnotec.rica.settings.CameraSettings
import co.talnotec.rica.settings.CaptureMode
import co.talnotec.rica.view.CameraControlBottomView
import co.talnotec.rica.view.CameraOverlayView
import co.talnotec.rica.view.CameraShutterButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The camera screen's jobs, on a 720x1280 screen with a back and a front camera (16:9 and 4:3 preview sizes). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CameraActivityTest {

    @Before
    fun setUp() {
        AppStart.addCameras()
        // The preview widths asserted in the ratio test show that 1280x720 serves the full 16:9
        // screen and 960x720 serves the 4:3 and square ratios.
        for (id in 0..1) Camera.open(id).parameters.apply {
            set("preview-size-values", "1280x720,960x720,640x480")
            set("focus-mode-values", "auto,continuous-video")
            set("max-num-focus-areas", 1)
        }
        val app = RuntimeEnvironment.getApplication()
        // The flash feature is declared for the torch test, which expects the torch button to be
        // visible.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // Starts on the back camera whatever a previous test stored.
        CameraSettings.storedFrontCamera = false
        DeviceInfo.maxTextureSize = 4096
        ReflectionHelpers.setStaticField(CameraController::class.java, "instance", null)
        ReflectionHelpers.setStaticField(CameraController::class.java, "initialized", false)
    }

    /**
     * Read again on each access, because flip replaces the controller's Camera.
     */
    private val camera: Camera get() = ReflectionHelpers.getField(CameraController.getInstance(), "camera")

    private fun launch(): CameraActivity {
        AppStart.grantManifestPermissions()
        return AppStart.start(AppStart.launcherIntent()) as CameraActivity
    }

    /**
     * idleFor moves the looper clock 500 ms ahead, so delayed posts run as well as immediate ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun CameraActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun CameraActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A finger on the overlay through the points (x, y pairs), 10 ms apart: down, moves, up. */
    private fun CameraActivity.gesture(vararg xy: Float) {
        val v = findViewById<View>(R.id.overlayView)
        val t = SystemClock.uptimeMillis()
        val n = xy.size / 2
        for (i in 0 until n) {
            // The first point is the touch-down and the last the lift; any points between are
            // moves. Two points at the same place make a tap.
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == n - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, xy[2 * i], xy[2 * i + 1], 0))
        }
        idle()
    }

    @Test
    fun launcherOpensTheCameraScreenWithPermissionsElseThePermissionScreen() {
        // With all manifest permissions granted, the camera screen starts no other activity.
        assertNull(shadowOf(launch()).nextStartedActivity)

        // Denying only CAMERA is enough for the launcher to ask for PermissionActivity, for a
        // result with code 100.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA)
        val request = shadowOf(AppStart.start(AppStart.launcherIntent())).nextStartedActivityForResult
        assertEquals(PermissionActivity::class.java.name, request.intent.component!!.className)
        assertEquals(100, request.requestCode)
    }

    @Test
    fun cameraConnectsRendererStartsAndPreviewStartsWhenTheQueueIsReady() {
        AppStart.grantManifestPermissions()
        // Built directly instead of through AppStart.start, so no surface has been handed to the
        // TextureView yet.
        val a = Robolectric.buildActivity(CameraActivity::class.java, AppStart.launcherIntent()).setup().visible().get()
        AppStart.idle()
        // The full-screen ratio gives the 16:9 size.
        assertEquals(Size.of(1280, 720), Size.of(a.cameraManager.previewSize.width, a.cameraManager.previewSize.height))
        val renderer = a.renderer!!
        val st = renderer.surfaceTexture!!
        // The camera is connected and the renderer has its SurfaceTexture, but the preview waits
        // for the view's surface.
        assertFalse(shadowOf(camera).isPreviewing)

        // The surface arrives at the 720x1280 screen size, and only after that does the preview
        // run.
        a.findViewById<TextureView>(R.id.textureView).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        AppStart.idle()
        assertTrue(shadowOf(camera).isPreviewing)

        val drawn = CountDownLatch(1)
        var frame: TextureFrame? = null
        renderer.setFrameCallback(CameraRenderer.FrameCallback { _, f -> frame = f; drawn.countDown() })
        // The callback may come from another thread, so the latch waits for it instead of idling
        // the looper.
        renderer.onFrameAvailable(st)
        assertTrue(drawn.await(5, TimeUnit.SECONDS))
        // The drawn frame has the view's size, 720x1280, not the 1280x720 camera size.
        assertEquals(Size.of(720, 1280), frame!!.target.size)
        // The current lens's spot sampler ran on the frame (180 px wide).
        assertEquals(Size.of(180, 320), a.lens.blend.size)
    }

    @Test
    fun swipesStepThroughLensesWithHintStoredLensAndLockOnAPaidLens() {
        val a = launch()
        val lock = a.findViewById<View>(R.id.lockView)
        // A leftward drag from x 600 to x 200 moves one lens on, to 7free, the second of eight. It
        // is stored at once.
        a.gesture(600f, 400f, 400f, 400f, 200f, 400f)
        assertEquals("7free", a.lens.id)
        assertEquals("Bliss", a.text(R.id.cameraHUDFilter))
        assertEquals("2/8", a.text(R.id.hintTextView))
        assertEquals("7free", CameraSettings.recentLens.id)
        assertEquals(View.GONE, lock.visibility)

        val overlay = a.findViewById<CameraOverlayView>(R.id.overlayView).listener!!
        // The listener is called directly, skipping touch handling. A right swipe steps back, from
        // 2/8 to 1/8, then wraps to 8/8, the paid 1Pay, which shows the lock.
        overlay.onSwipe(SwipeDirection.RIGHT)
        overlay.onSwipe(SwipeDirection.RIGHT)
        idle()
        assertEquals("Tango", a.text(R.id.cameraHUDFilter))
        assertEquals("8/8", a.text(R.id.hintTextView))
        assertEquals("1Pay", CameraSettings.recentLens.id)
        assertEquals(View.VISIBLE, lock.visibility)
    }

    @Test
    fun dragStepsInsideTheRangeAndIntensityButtonCycles() {
        val a = launch()
        val overlay = a.findViewById<CameraOverlayView>(R.id.overlayView).listener!!
        // A fresh drag measures from its own touch-down: its first 2.1 step overshoots and is
        // dropped, not -0.1 from where the last drag ended.
        a.gesture(300f, 1000f, 300f, 780f, 300f, 780f)
        // Intensity after both drags is compared as it stands, 0.5, before onScroll is tried.
        a.gesture(300f, 1000f, 300f, 790f, 300f, 790f)
        assertEquals(0.5f, a.lens.getIntensity(), 1e-6f)
        // onScroll adds its delta: 0.5 + 0.3 = 0.8.
        overlay.onScroll(null, 0.3f)
        assertEquals(0.8f, a.lens.getIntensity(), 1e-6f)
        overlay.onScroll(null, 0.3f)
        // A step that would leave the range is dropped whole rather than clamped. 0.8 + 0.3 and
        // then 0.8 - 0.7 both leave intensity at 0.8.
        overlay.onScroll(null, -0.7f)
        assertEquals(0.8f, a.lens.getIntensity(), 1e-6f)

        val button = a.findViewById<View>(R.id.intensityButton)
        val bottom = a.findViewById<CameraControlBottomView>(R.id.bottomView)
        // From 0.8 the first press gives 0.25; each later press adds 0.25, and 1.0 wraps to 0.25.
        // The bottom view and the lens agree after every press.
        for (expected in floatArrayOf(0.25f, 0.5f, 0.75f, 1.0f, 0.25f)) {
            // Only ACTION_DOWN is sent, so the step happens on touch-down, without waiting for a
            // click.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            assertEquals(expected, bottom.intensity, 0f)
            assertEquals(expected, a.lens.getIntensity(), 0f)
        }
    }

    @Test
    fun ratioButtonCyclesFullFourThirdsSquareStoresItAndCropsTheLens() {
        val a = launch()
        assertEquals(AspectRatio.FULL, CameraSettings.aspectRatio)
        val square = CameraLens.CropRect(0f, 0.125f, 1f, 0.75f)
        // Clicks go FULL, then 4:3, then 1:1, then back to FULL. 4:3 and 1:1 share the 960-wide
        // preview, with the square cropping to 3/4 of the height, and FULL returns to 1280. The
        // preview keeps running after each switch.
        for ((ratio, crop, preview) in listOf(
            Triple(AspectRatio.R4_3, CameraLens.CropRect.UNIT, 960),
            Triple(AspectRatio.R1_1, square, 960),
            Triple(AspectRatio.FULL, CameraLens.CropRect.UNIT, 1280))) {
            a.click(R.id.ratioButton)
            assertEquals(ratio, CameraSettings.aspectRatio)
            assertEquals(crop, a.lens.getCrop().rect)
            assertEquals(preview, a.cameraManager.previewSize.width)
            assertTrue(shadowOf(camera).isPreviewing)
        }
    }

    @Test
    fun tapSetsTheFocusAreaAtThePoint() {
        val a = launch()
        val tv = a.findViewById<TextureView>(R.id.textureView)
        // Two points at one place make a tap; the focus area is a 100x100 square around the mapped
        // point.
        a.gesture(tv.width / 4f, tv.height / 2f, tv.width / 4f, tv.height / 2f)
        // Back camera at 90 degrees: x 0.25, y 0.5 maps to (0, 500) on the -1000..1000 grid.
        assertEquals(Rect(-50, 450, 50, 550), camera.parameters.focusAreas[0].rect)
        // A tap switches the focus mode to auto.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.parameters.focusMode)
    }

    @Test
    fun torchButtonTurnsTheTorchOnAndOff() {
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.torchButton).visibility)
        // Each click toggles the flash mode between torch and off.
        a.click(R.id.torchButton)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        a.click(R.id.torchButton)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
    }

    @Test
    fun flipSwitchesToTheFrontCameraAndStoresIt() {
        val a = launch()
        // Flip stores the front facing, opens camera id 1 and restarts the preview, and the
        // activity is no longer transitioning afterwards.
        a.click(R.id.flipButton)
        assertTrue(a.cameraManager.isFrontFacing)
        assertTrue(CameraSettings.storedFrontCamera)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(camera).isPreviewing)
        assertFalse(a.transitioning)
    }

    @Test
    fun modeStripSwitchesPhotoAndVideo() {
        val a = launch()
        val shutter = a.findViewById<CameraShutterButton>(R.id.shutterButton)
        // Each click stores the mode in CameraSettings and passes it to the shutter button.
        a.click(R.id.photoModeButton)
        assertEquals(CaptureMode.PHOTO, CameraSettings.captureMode)
        assertEquals(CaptureMode.PHOTO, shutter.mode)
        a.click(R.id.videoModeButton)
        assertEquals(CaptureMode.VIDEO, CameraSettings.captureMode)
        assertEquals(CaptureMode.VIDEO, shutter.mode)
    }
}
