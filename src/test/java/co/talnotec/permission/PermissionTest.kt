/*
 * Covers the Permission enum's bitmask and set helpers, PermissionHelper.requestIfNeeded's choice
 * to open PermissionActivity, and ActivityResult's builder and error path, each on a plain
 * Robolectric activity.
 */
package co.talnotec.permission

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.os.Parcel
import app.intent.ActivityResult
import co.talnotec.rica.activity.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.EnumSet

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun bitmaskHasOneBitPerGroupAndTheRequiredSetExcludesLocation() {
        // Two groups give two set bits, 0b1001, one per group. The location set alone maps to a
        // single bit.
        assertEquals(0b1001, Permission.toBitmask(EnumSet.of(Permission.LOCATION, Permission.CAMERA)))
        assertTrue(Permission.isSingleBit(Permission.toBitmask(Permission.getLocationSet())))
        // 0b0110 has two bits and 0 has none, so neither counts as a single bit.
        assertFalse(Permission.isSingleBit(0b0110))
        assertFalse(Permission.isSingleBit(0))
        assertEquals(EnumSet.of(Permission.CAMERA, Permission.MICROPHONE, Permission.STORAGE), Permission.getRequiredSet())
        // Manifest permission strings map to groups. Audio and storage count as required; coarse
        // location counts only as a location permission.
        assertTrue(Permission.isRequiredPermission(RECORD_AUDIO))
        assertTrue(Permission.isRequiredPermission(WRITE_EXTERNAL_STORAGE))
        assertFalse(Permission.isRequiredPermission(ACCESS_COARSE_LOCATION))
        assertTrue(Permission.isLocationPermission(ACCESS_COARSE_LOCATION))
        assertFalse(Permission.isLocationPermission(CAMERA))
    }

    @Test
    fun requestIfNeededAsksOnlyWhileARequiredGroupIsMissingAndNeverFromThePermissionScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        val caller = activity()
        // Storage is not granted, so the call returns false and starts PermissionActivity. The
        // request carries every group, not only the missing one.
        assertFalse(PermissionHelper.requestIfNeeded(caller, -1))
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(EnumSet.allOf(Permission::class.java), intent.getSerializableExtra(PermissionActivity.getRequestKey()))
        val screen = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
        // Called from PermissionActivity itself, it still returns false but starts nothing, so the
        // screen never opens over itself.
        assertFalse(PermissionHelper.requestIfNeeded(screen, 100))
        assertNull(shadowOf(screen).nextStartedActivity)

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // With camera, audio and storage granted it returns true and starts nothing, even though
        // location is still not granted.
        assertTrue(PermissionHelper.requestIfNeeded(caller, 100))
        assertNull(shadowOf(caller).nextStartedActivity)
    }

    @Test
    fun builderResultSetsOkAndFinishesButAKeylessResultThrows() {
        val done = activity()
        // An empty builder result still sets RESULT_OK and finishes, with an intent that has no
        // extras.
        ActivityResult.builder().setResultAndFinish(done)
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        assertNull(shadowOf(done).resultIntent.extras)
        assertTrue(done.isFinishing)

        // This result has no intentKey, so setResultWithCode throws before any result is set, and
        // the activity keeps RESULT_CANCELED.
        val keyless = object : ActivityResult() {
            override fun describeContents() = 0
            override fun writeToParcel(out: Parcel, flags: Int) {}
        }
        val other = activity()
        val error = runCatching { keyless.setResultWithCode(other, Activity.RESULT_OK) }.exceptionOrNull()
        assertEquals("Missing required properties: intentKey", error?.message)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
    }
}
