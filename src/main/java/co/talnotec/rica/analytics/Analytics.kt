/*
 * Records capture and locked-filter events to Firebase Analytics and keeps a running count of
 * takes in private preferences. init must run first, because both the Firebase instance and the
 * preferences are lateinit and any earlier log or count access throws. logTakeEvent builds a
 * bundle from the capture request, logs it, then increments the stored count.
 */
package co.talnotec.rica.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import co.talnotec.imagetask.CaptureRequest
import co.talnotec.gfx.params.CameraLens
import co.talnotec.rica.settings.CaptureMode
import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var prefs: SharedPreferences

    /**
     * Reads always come from preferences, so the count survives restarts. For example, 3 stored
     * becomes 4 after one logTakeEvent; commit writes synchronously.
     */
    var takeCount: Int = 0
        get() = prefs.getInt("TakeCount", 0)
        set(count) {
            field = count
            prefs.edit().putInt("TakeCount", count).commit()
        }

    fun init(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        prefs = context.getSharedPreferences("FirebaseLogManager", Context.MODE_PRIVATE)
    }

    fun incrementTakeCount() {
        takeCount = takeCount + 1
    }

    fun logTakeEvent(request: CaptureRequest) {
        val bundle = Bundle()
        // Only VIDEO mode logs TakeVideo; every other mode is reported as TakePhoto.
        val eventName = if (request.captureMode == CaptureMode.VIDEO) "TakeVideo" else "TakePhoto"
        bundle.putString("FilterName", request.filter.name)
        bundle.putString("IsFrontCamera", request.isFlipped.toString())
        bundle.putString("Ratio", request.aspectRatio.toString())
        firebaseAnalytics.logEvent(eventName, bundle)
        incrementTakeCount()
    }

    fun logLockedFilter(lens: CameraLens) {
        val bundle = Bundle()
        bundle.putString("FilterName", lens.name)
        firebaseAnalytics.logEvent("CLK_LockedFilter", bundle)
    }

    /** Photo take events, reported by ImageRequest once a capture is saved. */
    object LensHelper {
        /**
         * Forwards to logTakeEvent, which also bumps the take count; JvmStatic lets Java call it
         * as a static method.
         */
        @JvmStatic
        fun onCaptureSaved(request: CaptureRequest) = logTakeEvent(request)
    }
}
