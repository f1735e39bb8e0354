package co.talnotec.rica.activity

import android.graphics.Bitmap
import co.talnotec.camera.render.CameraRenderer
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

    override fun onShutterPressed() {
        // Each press steps the intensity and pushes it to both the bottom bar and the current lens
        // filter so they stay in agreement.
        if (activity.isInteractive) {
            activity.intensity = activity.nextIntensityStep()

            val bottomView = activity.findViewById<CameraControlBottomView>(R.id.bottomView)
            if (bottomView != null) {
                bottomView.setIntensity(activity.intensity)
            }

            activity.lens.filter.intensity = activity.intensity
        }
    }

    override fun onShutterReleased() {
        if (activity.isInteractive) {
            val catalog = LensCatalog.instance
            val lens = activity.lens

            // A locked lens never captures; the picker opens instead and the release ends here.
            if (!catalog.isAvailable(lens.id)) {
                Analytics.logLockedFilter(lens)
                activity.openLensPicker()
                return
            }

            // In photo mode every release takes one picture; in video mode releases alternate
            // between starting and stopping recording, tracked by isCaptureBlocked.
            if (CameraSettings.getCaptureMode() == CaptureMode.PHOTO) {
                val shutterFlickerView = activity.findViewById<ShutterFlickerView>(R.id.shutterFlickerView)
                if (shutterFlickerView != null) {
                    shutterFlickerView.flicker()
                }

                val renderer = activity.renderer
                if (renderer != null) {
                    renderer.capture(object : CameraRenderer.BitmapCallback {
                        override fun onBitmapCaptured(bitmap: Bitmap) {
                            // fails when no recorder is attached
                            activity.recorder!!

                            val takingStatus = CaptureRequest.Builder()
                                    .setFrontFacing(activity.cameraManager.isFrontFacing())
                                    .setBitmap(bitmap)
                                    .setTimestamp(Date())
                                    .setLens(activity.lens)
                                    .setLocation(LocationCache.getCurrentLocation(activity.applicationContext))
                                    .setAspectRatio(CameraSettings.getAspectRatio())
                                    .setMode(CaptureMode.PHOTO)
                                    .build()

                            // The snackbar appears only on success; failures are dropped silently.
                            ImageTaskExecutor.getInstance().submit(takingStatus) { task, isSuccessful ->
                                if (isSuccessful) {
                                    activity.showSavedSnackbar(takingStatus, task.savedUri)
                                }
                            }
                        }
                    })
                    return
                }
                return
            } else if (!activity.isCaptureBlocked) {
                // Set before starting so the next release takes the stop branch.
                activity.isCaptureBlocked = true

                val takingStatus = CaptureRequest.Builder()
                        .setFrontFacing(activity.cameraManager.isFrontFacing())
                        .setTimestamp(Date())
                        .setAspectRatio(CameraSettings.getAspectRatio())
                        .setLens(lens)
                        .setLocation(LocationCache.getCurrentLocation(activity.applicationContext))
                        .setMode(CaptureMode.VIDEO)
                        .build()

                // Recording starts at offset 0 before the request is handed over; with no recorder
                // both calls are skipped but the flag stays set.
                activity.recorder?.start(0L)

                activity.recorder?.record(takingStatus)
                return
            } else {
                // Cleared even when no recorder exists, so the next release starts a new
                // recording.
                activity.isCaptureBlocked = false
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
        // Mode changes are ignored while capture is not allowed, so the stored mode stays as it
        // was.
        if (activity.isCaptureAllowed) {
            CameraSettings.setCaptureMode(mode)
        }
    }

    override fun onRecordingStopped() {
        if (activity.isCaptureAllowed) {
            activity.beginSwitch()
        }
    }
}
