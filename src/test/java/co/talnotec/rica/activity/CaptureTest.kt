/*
 * Robolectric tests that drive the camera screen from end to end, first through a photo and then
 * through a video recording. Each test resets the shared singletons and launches the activity
 * through open. It then presses the shutter with click, pushes one camera frame through the
 * renderer with frame, and uses waitFor to poll for work that finishes off the main thread. The
 * tests check where the photo or video lands, its bytes and EXIF data, and the media scan. They
 * also check the recording lifecycle, the 15 s limit, and a run whose muxer cannot open its
 * output.
 */
package co.talnotec.rica.activity

import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.os.Build
import android.os.Looper
import android.view.View
import app.media.muxer.Muxer
import co.talnotec.camera.CameraController
import co.talnotec.encoding.DeviceInfo
import co.talnotec.imagetask.CaptureRequest
import co.talnotec.location.LocationCache
import co.talnotec.location.LocationProvider
import co.talnotec.recorder.RecorderListener
import co.talnotec.recorder.VideoRecorder
import co.talnotec.rica.AppStart
import co.talnotec.rica.R
import co.talnotec.storage.MediaFiles
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.util.ReflectionHelpers
import recorder.VideoEncoder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private lateinit var activity: CameraActivity

    private fun open(modeButton: Int) {
        DeviceInfo.maxTextureSize = 4096
        // Clearing these static fields makes the launch below build a new CameraController and
        // VideoEncoder instead of reusing ones left by an earlier test in the same JVM, so this
        // must happen before AppStart.start.
        ReflectionHelpers.setStaticField(CameraController::class.java, "instance", null)
        ReflectionHelpers.setStaticField(CameraController::class.java, "initialized", false)
        ReflectionHelpers.setStaticField(VideoEncoder::class.java, "instance", null)
        AppStart.addCameras()
        AppStart.grantManifestPermissions()
        activity = AppStart.start(AppStart.launcherIntent()) as CameraActivity
        click(modeButton)
    }

    private fun click(id: Int) {
        // The !! fails fast if the layout has no view with this id. Idling the main looper
        // afterwards runs whatever the click handler posted, so assertions see its effects.
        activity.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun frame() {
        val renderer = activity.renderer!!
        // Stands in for the camera delivering a frame. The empty runSync waits until everything
        // queued on the render queue before it has run, and the idle then drains main-thread work
        // that those tasks posted.
        renderer.onFrameAvailable(renderer.surfaceTexture)
        renderer.renderQueue.runSync {}
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls up to 400 times with 25 ms sleeps, about 10 s in all. It idles the main looper on
        // each pass so callbacks posted from background threads can run, and throws an
        // AssertionError naming the condition if time runs out.
        for (i in 0 until 400) {
            if (condition()) return
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("timed out: $what")
    }

    @Suppress("DEPRECATION")
    @Test
    fun photoIsSavedUnderDcimAsJpegWithExifAndLocationAndScanned() {
        LocationProvider.setLastLocation(null)
        // Clearing the cached location and the cache instance forces the app to read the fix from
        // the shadow LocationManager set up below.
        ReflectionHelpers.setStaticField(LocationCache::class.java, "instance", null)
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 37.5; longitude = -122.25 }
        // Both providers report the same fix, so whichever one the app asks, the EXIF GPS must
        // come out as 37.5, -122.25.
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            shadowOf(manager).setProviderEnabled(provider, true)
            shadowOf(manager).setLastKnownLocation(provider, fix)
        }
        open(R.id.photoModeButton)

        click(R.id.shutterButton)
        frame()
        // The media scan comes after the file is written, so a non-empty list of scanned paths
        // means the save is complete.
        waitFor("scan") { ShadowMediaScannerConnection.getSavedPaths().isNotEmpty() }

        val photo = File(ShadowMediaScannerConnection.getSavedPaths().single())
        assertEquals(MediaFiles.dcimAlbumDir, photo.parentFile)
        assertTrue(photo.name.endsWith(".jpg"))
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), photo.readBytes().copyOf(2))
        val exif = ExifInterface(photo.path)
        assertEquals(Build.BRAND, exif.getAttribute(ExifInterface.TAG_MAKE))
        assertEquals(Build.MODEL, exif.getAttribute(ExifInterface.TAG_MODEL))
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        val latLong = FloatArray(2)
        assertTrue(exif.getLatLong(latLong))
        // The tolerance covers the precision lost when coordinates are stored as EXIF rationals
        // and read back as floats.
        assertEquals(37.5f, latLong[0], 1e-4f)
        assertEquals(-122.25f, latLong[1], 1e-4f)
    }

    @Test
    fun recordingStartsAndStopsTheEncodersAndMuxerFinishesToGalleryAndAutoStopsAt15s() {
        open(R.id.videoModeButton)
        val recorder = activity.recorder!!
        val engine = VideoEncoder.getInstance()

        // The 15 s limit ends a recording as a second release does.
        click(R.id.shutterButton)
        assertTrue(activity.captureBlocked)
        recorder.listener.onProgress(recorder, 15_000L)
        assertFalse(activity.captureBlocked)
        frame()
        assertTrue(activity.cancelRequested) // no recording started: onStart would clear it

        // The next release starts a recording: encoders, both formats, then muxed samples.
        click(R.id.shutterButton)
        assertTrue(activity.captureBlocked)
        frame()
        waitFor("encoders started") { engine.isRecording }
        // The encoder's temp output gains bytes only once the muxer has started writing.
        val temp = engine.config.outputFile
        waitFor("muxer started after both formats") { temp.length() > 0 }

        click(R.id.shutterButton)
        assertFalse(activity.captureBlocked)
        frame()
        // The muxer is a private field of the encoder, so it is read through reflection.
        val muxer: Muxer = ReflectionHelpers.getField(engine, "muxer")
        waitFor("audio end of stream") { !engine.isRecording && muxer.isAudioDone }

        // Video never ends its stream on the shadows: the finish listener's call, made here.
        val request = engine.config.getExtra("takingStatus") as CaptureRequest
        val clip = MediaFiles.createTempVideoFile().apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Resetting the scanner lets single() below see only the path saved by this onFinish call.
        ShadowMediaScannerConnection.reset()
        recorder.listener.onFinish(recorder, clip, request)

        val saved = File(ShadowMediaScannerConnection.getSavedPaths().single())
        assertEquals(MediaFiles.dcimAlbumDir, saved.parentFile)
        assertTrue(saved.name.endsWith(".mp4"))
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.readBytes())
        // The three marker bytes turn up in the DCIM file and the temp clip is gone, so the finish
        // step moves the clip into the gallery.
        assertFalse(clip.exists())
    }

    @Test
    fun recordingWhoseOutputCannotBeOpenedEndsAtStopWithNothingSaved() {
        open(R.id.videoModeButton)
        val recorder = activity.recorder!!
        val app = recorder.listener
        var finishedFile: File? = null
        // Delegating to the app's listener keeps all of its callbacks. Only onFinish is wrapped,
        // to record the file it reports before passing the call on.
        recorder.listener = object : RecorderListener by app {
            override fun onFinish(recorder: VideoRecorder, videoFile: File?, request: CaptureRequest?) {
                finishedFile = videoFile
                app.onFinish(recorder, videoFile, request)
            }
        }
        // A file stands where the temp folder goes, so the muxer cannot open its output.
        val tempDir = MediaFiles.getTempDir().apply { deleteRecursively(); writeText("") }
        ShadowMediaScannerConnection.reset()

        click(R.id.shutterButton)
        frame()
        waitFor("encoders started") { VideoEncoder.getInstance().isRecording }
        click(R.id.shutterButton)
        frame()
        waitFor("finish reported") { finishedFile != null }

        // The reported file does not exist and nothing was scanned, so a failed muxer output ends
        // the recording without saving anything.
        assertFalse(finishedFile!!.exists())
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty())
        // Removes the blocking file so later tests can create the temp directory again.
        tempDir.delete()
    }
}
