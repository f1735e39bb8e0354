/*
 * Turns shutter-bar events into camera actions on the owning CameraActivity, which holds all the
 * state read and written here: intensity, lens, renderer, recorder and the captureBlocked flag.
 * Intensity and shutter events are dropped while the activity reports a transition, whereas mode
 * and flip changes are gated on isCaptureAllowed instead. A photo release grabs a bitmap from the
 * renderer asynchronously, wraps it in a CaptureRequest and submits it to ImageTaskExecutor, which
 * reports back so a saved snackbar can be shown. A video release hands a request to the recorder
 * or stops it.
 */
package co.talnotec.rica.activity

import android.graphics.Bitmap
import co.talnotec.render.camera.CameraRenderer
import co.talnotec.imagetask.CaptureRequest
import co.talnotec.imagetask.ImageTaskExecutor
import co.talnotec.location.LocationCache
import co.talnotec.rica.R
import co.talnotec.rica.analytics.Analytics
import co.talnotec.rica.analytics.LensCatalog
import co.talnotec.rica.settings.CameraSettings
import co.talnotec.rica.settings.CaptureMode
import co.talnotec.rica.view.CameraControlBottomView
import co.talnotec.rica.view.ShutterListener
import co.talnotec.ui.view.ShutterFlickerView
import java.util.Date

class ControlListener internal constructor(activity: CameraActivity) : ShutterListener {

    private val activity: CameraActivity

    init {
        this.activity = activity
    }

    override fun onIntensityPressed() {
        if (activity.isNotTransitioning()) {
            // The new value is stored on the activity first, so the bottom view and the filter
            // below both read that same value.
            activity.intensity = activity.nextIntensityStep()

            val bottomView = activity.findViewById<CameraControlBottomView>(R.id.bottomView)
            // The bottom view may be absent from the layout; the filter is updated either way.
            if (bottomView != null) {
                bottomView.intensity = activity.intensity
            }

            activity.lens.getFilter().setIntensity(activity.intensity)
        }
    }

    override fun onShutterReleased() {
        if (activity.isNotTransitioning()) {
            val lens = activity.lens

            // A lens that LensCatalog reports unavailable is never captured with: the release is
            // logged and the picker opens instead, with no flicker, photo or recording.
            if (!LensCatalog.isAvailable(lens.id)) {
                Analytics.logLockedFilter(lens)
                activity.openLensPicker()
                return
            }

            // In photo mode every release takes one picture; in video mode releases alternate
            // between starting and stopping recording, tracked by captureBlocked.
            if (CameraSettings.captureMode == CaptureMode.PHOTO) {
                // The flicker gives feedback at once, before the asynchronous capture finishes,
                // and it runs even when there is no renderer.
                val shutterFlickerView = activity.findViewById<ShutterFlickerView>(R.id.shutterFlickerView)
                if (shutterFlickerView != null) {
                    shutterFlickerView.startFlicker()
                }

                val renderer = activity.renderer
                // With no renderer nothing is captured, and the release ends after the flicker.
                if (renderer != null) {
                    renderer.capture(object : CameraRenderer.BitmapCallback {
                        override fun onBitmapCaptured(bitmap: Bitmap) {
                            // fails when no recorder is attached
                            activity.recorder!!

                            // activity.lens and the location are read again here, when the bitmap
                            // arrives, so the request carries the values current at that moment
                            // rather than the lens checked above.
                            val request = CaptureRequest.CaptureRequestBuilder()
                                    .setFlipped(activity.cameraManager.isFrontFacing())
                                    .setBitmap(bitmap)
                                    .setDate(Date())
                                    .setFilter(activity.lens)
                                    .setLocation(LocationCache.getCurrentLocation(activity.applicationContext))
                                    .setAspectRatio(CameraSettings.aspectRatio)
                                    .setCaptureMode(CaptureMode.PHOTO)
                                    .build()

                            // Only a successful task has its output URI shown; a failed task
                            // produces no message.
                            ImageTaskExecutor.getInstance().submit(request) { task, isSuccessful ->
                                if (isSuccessful) {
                                    activity.showSavedSnackbar(request, task.getOutputUri())
                                }
                            }
                        }
                    })
                    return
                }
                return
            } else if (!activity.captureBlocked) {
                // The flag is set before the recorder is touched, so the next release takes the
                // stop branch.
                activity.captureBlocked = true

                // Unlike the photo request this one carries no bitmap, and it uses the lens read
                // at release time.
                val request = CaptureRequest.CaptureRequestBuilder()
                        .setFlipped(activity.cameraManager.isFrontFacing())
                        .setDate(Date())
                        .setAspectRatio(CameraSettings.aspectRatio)
                        .setFilter(lens)
                        .setLocation(LocationCache.getCurrentLocation(activity.applicationContext))
                        .setCaptureMode(CaptureMode.VIDEO)
                        .build()

                // Recording starts with the request handed over; with no recorder the call is
                // skipped but the flag stays set.
                activity.recorder?.start(request)
                return
            } else {
                // Clearing the flag first means the next release starts a new recording even when
                // there was no recorder to stop.
                activity.captureBlocked = false
                val recorder = activity.recorder
                if (recorder != null) {
                    recorder.stop()
                    return
                }
                return
            }
        }
    }

    override fun onModeChanged(mode: CaptureMode) {
        // Mode and flip use isCaptureAllowed rather than isNotTransitioning; a change that is not
        // allowed is ignored, not queued.
        if (activity.isCaptureAllowed()) {
            CameraSettings.captureMode = mode
        }
    }

    override fun onFlipClicked() {
        if (activity.isCaptureAllowed()) {
            activity.beginSwitch()
        }
    }
}
