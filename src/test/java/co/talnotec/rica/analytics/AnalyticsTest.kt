/*
 * A Robolectric test that photo and video captures become take events for FirebaseAnalytics. A
 * shadow MediaScannerConnection answers scans at once, so a photo submitted to ImageTaskExecutor
 * reports its result through the callback. The video event is logged straight through
 * Analytics.logTakeEvent. Both share one request builder, so their lens, flip and ratio settings
 * match.
 */
package co.talnotec.rica.analytics

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import co.talnotec.imagetask.CaptureRequest
import co.talnotec.imagetask.ImageTaskExecutor
import co.talnotec.rica.AppStart
import co.talnotec.rica.settings.AspectRatio
import co.talnotec.rica.settings.CaptureMode
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnalyticsTest.Scanner::class])
class AnalyticsTest {

    /** The system media scanner's part: it answers each scan with the file's Uri. */
    @Implements(MediaScannerConnection::class)
    class Scanner {
        companion object {
            @JvmStatic @Implementation
            fun scanFile(c: Context, paths: Array<String>, types: Array<String>?, l: MediaScannerConnection.OnScanCompletedListener?) {
                // The listener is called synchronously for each path, so the save callback runs
                // without a real scanner.
                paths.forEach { l?.onScanCompleted(it, Uri.fromFile(File(it))) }
            }
        }
    }

    @Test
    fun savedPhotoAndFinishedVideoReachTheStandInAsTakeEventsAndCount() {
        AppStart.grantManifestPermissions()
        FirebaseAnalytics.events.clear()
        // One builder serves both captures, changing only the mode and bitmap between the two
        // build calls.
        val request = CaptureRequest.CaptureRequestBuilder().setFilter(LensCatalog.findLens("2Pay")!!)
                .setFlipped(true).setAspectRatio(AspectRatio.R1_1).setDate(Date())
        val told = mutableListOf<Boolean>()
        ImageTaskExecutor.getInstance().submit(request.setCaptureMode(CaptureMode.PHOTO)
                .setBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)).build()) { _, ok -> told.add(ok) }
        // Idles at most 100 times, stopping once the callback has reported.
        for (i in 0 until 100) if (told.isEmpty()) AppStart.idle()
        assertEquals(listOf(true), told) // once, with the result
        Analytics.logTakeEvent(request.setCaptureMode(CaptureMode.VIDEO).setBitmap(null).build())

        assertEquals(listOf("TakePhoto", "TakeVideo"), FirebaseAnalytics.events.map { it.first })
        val params = FirebaseAnalytics.events[0].second
        // The flipped flag is reported as IsFrontCamera "true", R1_1 as "1:1", and the "2Pay" lens
        // by the name "Jive".
        assertEquals(listOf("Jive", "true", "1:1"), listOf("FilterName", "IsFrontCamera", "Ratio").map { params.getString(it) })
        // Each take event is counted, the photo and the video.
        assertEquals(2, Analytics.takeCount)
    }
}
