/*
 * Persists camera choices (aspect ratio, front camera, most recent lens) in private preferences
 * and adapts them to what the current camera preview supports. init must run before any persisted
 * property is used, because prefs is lateinit. The aspectRatio getter checks isRatioMismatched,
 * which reads preview sizes from the CameraController singleton, so the same stored value can read
 * differently once those sizes are known. torchOn and captureMode live only in memory and reset
 * when the process restarts.
 */
package co.talnotec.rica.settings

import android.content.Context
import android.content.SharedPreferences
import co.talnotec.camera.CameraController
import co.talnotec.encoding.DeviceInfo
import co.talnotec.gfx.params.CameraLens
import co.talnotec.rica.analytics.LensCatalog

object CameraSettings {

    private object Keys {

        val ratioKey = "RATIO"
        val useFrontKey = "USE_FRONT"
        val recentLensKey = "RECENT_LENS_ID"
    }

    private lateinit var prefs: SharedPreferences

    var aspectRatio: AspectRatio
        get() {
            val ratio = AspectRatio.fromValue(prefs.getInt(Keys.ratioKey, 0))
            // FULL is only offered when the preview ratios differ
            return if (!isRatioMismatched && ratio == AspectRatio.FULL) {
                AspectRatio.R4_3
            } else {
                ratio
            }
        }
        set(value) {
                    prefs.edit().putInt(Keys.ratioKey, value.value).commit()
        }

    // True when either preview size is unknown or the two preview ratios differ
    val isRatioMismatched: Boolean
        get() {
            val settings = CameraController.getInstance().settings
            val screenPreviewSize = settings?.screenPreviewSize ?: return true
            val fourThirdsPreviewSize = CameraController.getInstance().settings?.fourThirdsPreviewSize ?: return true
            val screenPreviewRatio =
                    Math.max(screenPreviewSize.width, screenPreviewSize.height).toFloat() /
                    Math.min(screenPreviewSize.width, screenPreviewSize.height)
            val fourThirdsPreviewRatio =
                    Math.max(fourThirdsPreviewSize.width, fourThirdsPreviewSize.height).toFloat() /
                    Math.min(fourThirdsPreviewSize.width, fourThirdsPreviewSize.height)

            // For example, 1920x1080 gives 1.78 and 1440x1080 gives 1.33, a gap of 0.44, so they
            // count as mismatched; ratios within 0.1 count as equal. Dividing the larger side by
            // the smaller makes orientation irrelevant.
            return Math.abs(screenPreviewRatio - fourThirdsPreviewRatio) >= 0.1
        }

    val isFullRatioAvailable: Boolean
        get() = if (isRatioMismatched) {
            // When the ratios differ, this is true only if FULL is the stored choice.
            aspectRatio == AspectRatio.FULL
        } else {
            true
        }

    var storedFrontCamera: Boolean
        get() {
            // Defaults to the front camera when nothing has been stored.
            return prefs.getBoolean(Keys.useFrontKey, true)
        }
        set(value) {
            prefs.edit().putBoolean(Keys.useFrontKey, value).commit()
        }

    var recentLens: CameraLens
        get() {
            val lensId = prefs.getString(Keys.recentLensKey, "default")
            // Unknown or removed lens ids fall through to defaultLensGroup instead of failing.
            val lens = LensCatalog.findLens(lensId)

            if (lens != null) {
                return lens
            }

            return LensCatalog.defaultLensGroup
        }
        set(value) {
            prefs.edit().putString(Keys.recentLensKey, value.id).commit()
        }

    var torchOn: Boolean = false
    var captureMode = CaptureMode.VIDEO
    private var enabled = true

    fun init(context: Context) {
        prefs = context.getSharedPreferences("CameraSetting", Context.MODE_PRIVATE)
        DeviceInfo.setContext(context)
    }
}
