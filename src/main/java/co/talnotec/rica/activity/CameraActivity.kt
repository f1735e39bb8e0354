/*
 * Runs the camera screen: it connects gesture, top-control and shutter listeners to a
 * CameraController, a CameraRenderer drawn through a RenderQueue, and a VideoRecorder built on top
 * of each renderer. onStart posts the camera start to the texture view. On the first start the
 * preview waits until the render queue is ready. onStop stops the preview and releases the
 * controller. Camera flips and aspect-ratio changes run inside a fade-out/fade-in animation while
 * `transitioning` is true, and that flag, together with `captureBlocked`, decides which gestures
 * and buttons are acted on. A finished recording is copied to media storage, announced to the
 * media scanner and confirmed with a snackbar.
 */
package co.talnotec.rica.activity

import android.animation.AnimatorSet
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.RelativeLayout
import app.util.AppHolder
import app.util.FileUtils
import co.talnotec.camera.CameraController
import co.talnotec.gfx.params.CameraLens
import app.display.Rotation
import co.talnotec.encoding.Size
import co.talnotec.render.camera.CameraRenderer
import co.talnotec.render.camera.RenderQueue
import co.talnotec.imagetask.CaptureRequest
import co.talnotec.location.LocationProvider
import co.talnotec.permission.Permission
import co.talnotec.permission.PermissionHelper
import co.talnotec.rica.R
import co.talnotec.rica.analytics.Analytics
import co.talnotec.rica.analytics.LensCatalog
import co.talnotec.rica.analytics.PurchaseManager
import co.talnotec.rica.analytics.SwipeDirection
import co.talnotec.rica.animation.AnimationHelper
import co.talnotec.rica.animation.ImageLayouter
import co.talnotec.rica.log.Logger
import co.talnotec.rica.settings.AspectRatio
import co.talnotec.rica.settings.CameraSettings
import co.talnotec.rica.settings.CaptureMode
import co.talnotec.rica.view.CameraControlBottomView
import co.talnotec.rica.view.CameraControlTopView
import co.talnotec.rica.view.CameraOverlayView
import co.talnotec.rica.view.CameraShutterButton
import co.talnotec.rica.view.ControlTopListener
import co.talnotec.rica.view.OverlayListener
import co.talnotec.rica.view.ShutterListener
import co.talnotec.storage.MediaFiles
import co.talnotec.recorder.VideoRecorder
import co.talnotec.recorder.RecorderListener
import com.airbnb.lottie.LottieAnimationView
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class CameraActivity : AppCompatActivity() {

    /**
     * While true, isCaptureAllowed returns false, so double tap, swipe, settings and ratio clicks
     * are ignored. The 15-second recording limit in onProgress clears it again.
     */
    internal var captureBlocked = false

    /**
     * Replaced on every setupRenderer call, which destroys the previous instance first.
     */
    internal var renderer: CameraRenderer? = null
    /**
     * Recreated together with each new renderer, so it always records from the renderer currently
     * drawing.
     */
    internal var recorder: VideoRecorder? = null
    /**
     * True from the start of beginSwitch or applyCropRatio until their rebuild finishes. While it
     * is set, taps, scrolls and torch clicks are ignored as well.
     */
    internal var transitioning = false
    internal var torchOn = false
    /**
     * Shared by every renderer built in createRenderer. It is attached to the texture view only
     * once, on the first start.
     */
    internal val renderQueue = RenderQueue()
    /**
     * Resolved on first access without synchronization.
     */
    internal val cameraManager: CameraController by lazy(LazyThreadSafetyMode.NONE) {
        CameraController.getInstance()
    }

    /**
     * Read and cleared inside the runnable that startCamera posts, so only the first run takes the
     * attach-and-wait path.
     */
    @Volatile
    internal var firstStart = true
    private var stateFlagS = true
    private var stateFlagT = true

    /**
     * Changed by vertical scrolls and kept within 0.2..1.0 by nextIntensity.
     */
    internal var intensity = 0.5f
    /**
     * The lens being drawn. applyLens copies this lens's intensity onto its replacement before
     * switching.
     */
    internal var lens: CameraLens = LensCatalog.defaultLensGroup

    /**
     * Cleared when a recording starts. Set once the time limit stops it, after which onProgress
     * does nothing.
     */
    @Volatile
    internal var cancelRequested = false

    private val overlayListener = object : OverlayListener {
        override fun onTap(event: MotionEvent?) {
            if (isNotTransitioning() && event != null) {
                // Normalizes the touch to fractions of the view size. For example, a tap at (540,
                // 960) on a 1080x1920 view gives (0.5, 0.5).
                val pointOfInterest = floatArrayOf(
                    event.x / findViewById<TextureView>(R.id.textureView).width,
                    event.y / findViewById<TextureView>(R.id.textureView).height
                )

                cameraManager.setFocusPoint(pointOfInterest)
                cameraManager.autoFocus()
            }
        }

        override fun onDoubleTap(event: MotionEvent?) {
            if (isCaptureAllowed()) {
                beginSwitch()
            }
        }

        override fun onScroll(event: MotionEvent?, distance: Float) {
            if (isNotTransitioning()) {
                // first is the new intensity and second is the same value clamped to 0.2..1.0,
                // used as the animation progress.
                val next = nextIntensity(distance)
                intensity = next.first

                findViewById<CameraControlBottomView>(R.id.bottomView)?.
                    findViewById<LottieAnimationView>(R.id.intensityButton)?.
                    progress = next.second

                lens.getFilter().setIntensity(intensity)
            }
        }

        // A left swipe moves to the next catalog lens and a right swipe to the previous one. Other
        // directions keep the lens but still store it.
        override fun onSwipe(dir: SwipeDirection) {
            if (isCaptureAllowed()) {
                when (dir) {
                    SwipeDirection.LEFT -> applyLens(LensCatalog.getNextLens(lens))
                    SwipeDirection.RIGHT -> applyLens(LensCatalog.getPreviousLens(lens))
                    else -> {}
                }
                // Stored so that onStart reapplies this lens through
                // applyLens(CameraSettings.recentLens).
                CameraSettings.recentLens = lens
            }
        }
    }

    private val topListener = object : ControlTopListener {
        override fun onSettingsClicked(topView: CameraControlTopView) {
            if (isCaptureAllowed()) {
                openSettings()
            }
        }

        override fun onTorchClicked(topView: CameraControlTopView) {
            if (isNotTransitioning()) {
                applyTorch(!torchOn)
            }
        }

        override fun onRatioClicked(topView: CameraControlTopView) {
            if (isCaptureAllowed()) {
                // Cycles the ratio through nextRatio, stores it, updates the button, then restarts
                // the camera with the new crop.
                val nextRatio = nextRatio()
                CameraSettings.aspectRatio = nextRatio
                topView.cameraRatio = nextRatio
                applyCropRatio()
            }
        }
    }

    /**
     * Shutter events go to ControlListener, which is given this activity.
     */
    private val bottomListener: ShutterListener = ControlListener(this)

    private val recordingListener = object : RecorderListener {
        override fun onStart(recorder: VideoRecorder) {
            findViewById<CameraOverlayView>(R.id.overlayView).showRecording()
            // Cleared here so that progress callbacks from the new recording are applied.
            cancelRequested = false
            findViewById<CameraControlBottomView>(R.id.bottomView).
                findViewById<CameraShutterButton>(R.id.shutterButton).resetFrames()
        }

        override fun onProgress(recorder: VideoRecorder, time: Long) {
            if (!cancelRequested) {
                findViewById<CameraOverlayView>(R.id.overlayView).setRecordingTime(time)
                // Recording is limited to 15 seconds
                if (TimeUnit.MILLISECONDS.toSeconds(time) >= 15.0f) {
                    // The limit is checked in whole seconds, so it fires once the elapsed time
                    // reaches 15000 ms. It ends the recording as a second release does, clearing
                    // captureBlocked. cancelRequested stops later progress callbacks from
                    // calling stop again or moving the bar past full.
                    captureBlocked = false
                    this@CameraActivity.recorder?.stop()
                    cancelRequested = true
                    Logger.log("didUpdateRecording requestCancel")
                }
                // The bar fills linearly over 15000 ms, so 7500 ms shows 0.5. In the call that
                // hits the limit, this line still runs once before later calls are skipped.
                findViewById<CameraControlBottomView>(R.id.bottomView).
                    findViewById<CameraShutterButton>(R.id.shutterButton).progress = time / 15000.0f
            }
        }

        // Without both a file and a request, it only restarts the shutter frames and hides the
        // recording overlay. Every path hides the overlay.
        override fun onFinish(recorder: VideoRecorder?, encodedFile: File?, request: CaptureRequest?) {
            findViewById<CameraControlBottomView>(R.id.bottomView).
                findViewById<CameraShutterButton>(R.id.shutterButton).startFrames()

            if (encodedFile != null && request != null) {
                // The destination file is named from the request's date. The encoded temporary
                // file is copied there.
                val storeTarget = MediaFiles.createVideoFile(request.getDate())
                // If the copy fails, the temporary file is removed and the method returns before
                // the scan or analytics.
                if (!FileUtils.copy(encodedFile, storeTarget)) {
                    FileUtils.delete(encodedFile)
                    findViewById<CameraOverlayView>(R.id.overlayView).hideRecording()
                    return
                }

                // The temporary file is only removed after a successful copy.
                FileUtils.delete(encodedFile)

                // The snackbar appears only after the scanner reports the saved Uri through this
                // callback.
                val notified = MediaFiles.notifyAdded(storeTarget, object : MediaFiles.UriCallback {
                    override fun onScanned(savedUri: Uri) {
                        showSavedSnackbar(request, savedUri)
                    }
                })
                // If the scan cannot be requested, the stored copy is deleted. Analytics below are
                // still logged.
                if (!notified) {
                    MediaFiles.deleteFile(storeTarget)
                }

                Analytics.logTakeEvent(request)

                findViewById<CameraOverlayView>(R.id.overlayView).hideRecording()
            } else {
                findViewById<CameraOverlayView>(R.id.overlayView).hideRecording()
            }
        }
    }

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        // Safe calls leave a view without its listener if the layout lacks that view.
        findViewById<CameraControlTopView>(R.id.topView)?.listener = topListener
        findViewById<CameraControlBottomView>(R.id.bottomView)?.listener = bottomListener
        findViewById<CameraOverlayView>(R.id.overlayView)?.listener = overlayListener

        // The bottom controls' margin is replaced by the navigation bar height, while the
        // overlay's own margin is increased by the same height.
        var lp = findViewById<CameraControlBottomView>(R.id.bottomView).layoutParams as RelativeLayout.LayoutParams
        lp.bottomMargin = AppHolder.getNavigationBarHeight()
        findViewById<CameraControlBottomView>(R.id.bottomView).layoutParams = lp

        lp = findViewById<CameraOverlayView>(R.id.overlayView).layoutParams as RelativeLayout.LayoutParams
        lp.bottomMargin += AppHolder.getNavigationBarHeight()
        findViewById<CameraOverlayView>(R.id.overlayView).layoutParams = lp
        // Request code 100 is the same code onActivityResult checks before restarting the camera.
        PermissionHelper.requestIfNeeded(this, 100)
    }

    override fun onStart() {
        super.onStart()
        // The location provider instance is only created when location permission is already held.
        if (PermissionHelper.hasAll(Permission.LOCATION)) LocationProvider.getInstance()
        // startCamera only posts its work, so applyLens below runs first. On the first start the
        // renderer is still null there, and createRenderer sets the lens later.
        startCamera()
        applyLens(CameraSettings.recentLens)
    }

    override fun onStop() {
        super.onStop()
        // Releasing here makes the next startCamera reconnect, because it checks isReleased.
        stopCamera()
    }

    override fun onResume() {
        super.onResume()
        // refreshControls also switches the torch off through applyTorch(false).
        refreshControls()
        updateShutterLock()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log(" requestCode $requestCode")
        // The camera only restarts for request code 100 with RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            startCamera()
        }
    }

    // Logic

    internal fun isNotTransitioning(): Boolean {
        return !transitioning
    }

    internal fun isCaptureAllowed(): Boolean {
        return isNotTransitioning() && !captureBlocked
    }

    internal fun applyTorch(on: Boolean) {
        torchOn = on
        updateTorch()
    }

    /**
     * The intensity carries over from the old lens. The crop for the stored aspect ratio is
     * applied before the lens is drawn and its label and lock are refreshed.
     */
    internal fun applyLens(newLens: CameraLens) {
        newLens.setIntensity(lens.getIntensity())
        lens = newLens
        newLens.update(CameraLens.LensUpdate(true, computeCrop(CameraSettings.aspectRatio)))

        refreshLens()
        updateWatermark()
    }

    private fun createRenderer(): CameraRenderer {
        // A missing preview size gives 0x0. The short side is always passed first, so a 1920x1080
        // preview becomes Size.of(1080, 1920).
        val pw = cameraManager.previewSize?.width ?: 0
        val ph = cameraManager.previewSize?.height ?: 0
        val pvMin = min(pw, ph)
        val pvMax = max(pw, ph)
        val cameraSize = Size.of(pvMin, pvMax)
        val viewSize = Size.of(textureView.width, textureView.height)

        val renderer = CameraRenderer(renderQueue, cameraSize, viewSize)
        renderer.setClearColor(floatArrayOf(1.0f, 0.87058824f, 0.0f, 1.0f))
        renderer.setLens(lens)
        return renderer
    }

    /**
     * Rendering is started before its surface texture is handed to the controller. The recorder is
     * rebuilt around the new renderer and takes over the listener.
     */
    internal fun setupRenderer() {
        renderer?.destroy()
        renderer = createRenderer()
        renderer?.let {
            recorder = VideoRecorder(it)
            recorder?.listener = recordingListener

            // Rotation follows the controller's orientation and the image is mirrored for the
            // front camera.
            it.setRotation(Rotation.fromDegrees(cameraManager.orientation))
            it.setMirrored(cameraManager.isFrontFacing)

            it.startRendering()
            cameraManager.setPreviewTexture(it.getSurfaceTexture())
        }
    }

    /**
     * Does nothing without camera permission. The body is posted to the texture view's message
     * queue, so it runs on the UI thread after work already queued there.
     */
    private fun startCamera() {
        if (PermissionHelper.hasAll(Permission.CAMERA)) {
            textureView.post {
                // firstStart is true only until the first start. The first path attaches the queue
                // and defers startPreview until the render queue reports it is ready. Later starts
                // reconnect only when the controller was released, rebuild the renderer and start
                // the preview at once.
                if (firstStart) {
                    firstStart = false
                    renderQueue.attach(textureView)
                    cameraManager.connect()

                    setupRenderer()
                    updateWatermark()
                    refreshControls()

                    renderQueue.setOnReadyCallback(object : RenderQueue.ReadyCallback {
                        override fun onReady() {
                            cameraManager.startPreview()
                        }
                    })
                } else {
                    if (cameraManager.isReleased) {
                        cameraManager.connect()
                    }
                    setupRenderer()
                    cameraManager.startPreview()
                }
            }
        }
    }

    private fun stopCamera() {
        cameraManager.stopPreview()
        cameraManager.release()
    }

    /**
     * In the fade-out's end callback, the preview, controller and renderer are released and the
     * camera is flipped. The rebuild is posted to the texture view, and transitioning is cleared
     * only after that posted runnable has run.
     */
    internal fun beginSwitch() {
        transitioning = true

        animateTransition(object : Runnable {
            override fun run() {
                cameraManager.stopPreview()
                cameraManager.release()
                renderer?.release()

                cameraManager.flip()
                // The new facing is stored in settings right after the flip.
                CameraSettings.storedFrontCamera = cameraManager.isFrontFacing

                textureView.post(object : Runnable {
                    override fun run() {
                        setupRenderer()
                        cameraManager.startPreview()
                        refreshControls()
                        updateWatermark()
                        transitioning = false
                    }
                })
            }
        })
    }

    private fun refreshLens() {
        renderer?.setLens(lens)
        updateLensLabel()
        updateShutterLock()
    }

    private fun updateTorch() {
        // The torch state is stored in settings and shown on the top view.
        CameraSettings.torchOn = torchOn
        findViewById<CameraControlTopView>(R.id.topView).useTorch = torchOn
        cameraManager.setFlash(!CameraSettings.torchOn)
    }

    /**
     * The shutter is locked whenever the catalog reports the current lens as unavailable.
     */
    private fun updateShutterLock() {
        findViewById<CameraControlBottomView>(R.id.bottomView).
            findViewById<CameraShutterButton>(R.id.shutterButton).
            lock = !LensCatalog.isAvailable(lens.id)
    }

    /**
     * Skipped while the controller has no preview size. The watermark is rendered for that size
     * and set on the current lens.
     */
    internal fun updateWatermark() {
        cameraManager.previewSize?.let {
            val watermark = ImageLayouter.render(it, "watermark.png")
            lens.setWatermark(watermark)
        }
    }

    internal fun applyCropRatio() {
        // The crop is computed before the animation starts, from the ratio stored at that moment.
        val crop = computeCrop(CameraSettings.aspectRatio)

        transitioning = true
        // Unlike beginSwitch, the full release, reconnect and rebuild happen directly in the
        // fade-out's end callback, without a post.
        animateTransition(object : Runnable {
            override fun run() {
                cameraManager.stopPreview()
                cameraManager.release()

                lens.update(CameraLens.LensUpdate(true, crop))

                cameraManager.connect()
                setupRenderer()
                cameraManager.startPreview()
                updateWatermark()

                transitioning = false
            }
        })
    }

    internal fun refreshControls() {
        findViewById<CameraControlTopView>(R.id.topView)?.refresh()
        applyTorch(false)
        findViewById<CameraControlBottomView>(R.id.bottomView)?.mode = CameraSettings.captureMode
    }

    /**
     * Fades the texture view out over 200 ms, runs the runnable when the fade-out ends, then fades
     * it in over another 200 ms, for 400 ms in all.
     */
    private fun animateTransition(runnable: Runnable) {
        val animatorSet = AnimatorSet()

        val fadeOut = AnimationHelper.
            fadeAnimator(textureView, 1f, 0f, 200L)
        fadeOut.addListener(AnimatorEndListener(runnable))

        val fadeIn = AnimationHelper.
            fadeAnimator(textureView, 0f, 1f, 200L)
        animatorSet.playSequentially(fadeOut, fadeIn)
        animatorSet.start()
    }

    internal fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun updateLensLabel() {
        // The index is shown starting from 1, so the third of ten lenses reads "3/10".
        val index = LensCatalog.indexOf(lens) + 1
        val total = LensCatalog.lensCount
        val hint = "$index/$total"
        findViewById<CameraOverlayView>(R.id.overlayView).showLensHint(lens.name, hint)
    }

    internal fun showSavedSnackbar(request: CaptureRequest, savedUri: Uri) {
        val snackbar = Snackbar.make(
            findViewById<CameraControlBottomView>(R.id.bottomView),
            R.string.common_saved,
            Snackbar.LENGTH_LONG
        )
        snackbar.setAction(R.string.common_show, object : View.OnClickListener {
            override fun onClick(view: View) {
                // A collection Uri is chosen from the capture mode, but the data line below
                // replaces it with the saved item's Uri.
                val mediaUri = if (request.captureMode == CaptureMode.PHOTO)
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    else
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                val showIntent = Intent(Intent.ACTION_VIEW, mediaUri)
                Logger.logUri(savedUri)
                showIntent.data = savedUri
                startActivity(showIntent)
            }
        })
        snackbar.show()
    }

    internal fun openLensPicker() {
        PurchaseManager.showPurchaseDialog(this, lens)
    }

    // Applies the step only while the result stays within 0.2..1.0
    internal fun nextIntensity(step: Float): Pair<Float, Float> {
        var next = intensity
        if (next + step >= 0.2 && next + step <= 1.0) {
            next += step
        }
        return Pair(next, max(0.2f, min(1.0f, next)))
    }

    /**
     * Returns the next preset level rather than an increment, cycling 0.25→0.5→0.75→1.0→0.25. For
     * example, 0.6 gives 1.0.
     */
    internal fun nextIntensityStep(): Float {
        if (intensity <= 0.25f) {
            return 0.5f
        }
        if (intensity <= 0.5f) {
            return 0.75f
        }
        if (intensity <= 0.75f) {
            return 1.0f
        }
        return 0.25f
    }

    /**
     * Cycles FULL → 4:3 → 1:1. From 1:1 it returns to FULL only when isRatioMismatched is set,
     * otherwise to 4:3.
     */
    internal fun nextRatio(): AspectRatio {
        return when (CameraSettings.aspectRatio) {
            AspectRatio.FULL -> AspectRatio.R4_3
            AspectRatio.R4_3 -> AspectRatio.R1_1
            AspectRatio.R1_1 -> if (CameraSettings.isRatioMismatched) AspectRatio.FULL else AspectRatio.R4_3
        }
    }

    /**
     * Both branches give the same rectangles: 1:1 gives (0, 0.125, 1, 0.75) and every other ratio
     * gives (0, 0, 1, 1).
     */
    private fun computeCrop(ratio: AspectRatio): CameraLens.CropRect {
        return if (CameraSettings.isRatioMismatched) {
            when (ratio) {
                AspectRatio.FULL -> CameraLens.CropRect(0f, 0f, 1f, 1f)
                AspectRatio.R4_3 -> CameraLens.CropRect(0f, 0f, 1f, 1f)
                AspectRatio.R1_1 -> CameraLens.CropRect(0f, 0.125f, 1f, 0.75f)
            }
        } else {
            when (ratio) {
                AspectRatio.R4_3 -> CameraLens.CropRect(0f, 0f, 1f, 1f)
                AspectRatio.R1_1 -> CameraLens.CropRect(0f, 0.125f, 1f, 0.75f)
                else -> CameraLens.CropRect(0f, 0f, 1f, 1f)
            }
        }
    }

    /**
     * The view is looked up again on every access, not cached.
     */
    private val textureView: TextureView
        get() = findViewById<TextureView>(R.id.textureView)
}
