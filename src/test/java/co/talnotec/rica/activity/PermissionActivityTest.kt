/*
 * Robolectric tests for the permission screen. It is opened either as the result request the
 * camera screen starts when nothing is granted, or directly through createIntent with a set of
 * Permission values. The tests cover the rows and their expansion, the system request that Confirm
 * makes, and how results are handled. A granted request returns RESULT_OK. A denied camera
 * permission gives a non-cancellable dialog that leads to app settings. A denied location
 * permission is let through in a group but not when asked alone. An empty or missing request
 * closes the screen.
 */
package co.talnotec.rica.activity

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import co.talnotec.permission.Permission
import co.talnotec.rica.AppStart
import co.talnotec.rica.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.EnumSet

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {

    /** The permission screen as the camera screen opens it when nothing is granted. */
    private fun open(): PermissionActivity {
        // Robolectric only records the start-for-result, so the test checks its request code and
        // launches the recorded intent itself.
        val request = shadowOf(AppStart.start(AppStart.launcherIntent())).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        return AppStart.start(request.intent) as PermissionActivity
    }

    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test
    fun listsRowsExpandsOneAsksForTheMissingAndReturnsOkWhenAllGranted() {
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.permissionRecyclerView)
        // There are four rows, while the request below asks for five platform permissions.
        assertEquals(4, list.childCount)
        val row = list.getChildAt(0)
        assertEquals(activity.getString(R.string.aos_start_permission_camera),
                row.findViewById<TextView>(R.id.permissionCategory).text.toString())
        val detail = row.findViewById<TextView>(R.id.permissionDetail)
        assertEquals(View.GONE, detail.visibility)
        row.findViewById<View>(R.id.permissionLayout).performClick()
        // Idling for 400 ms lets the expand animation finish, so the detail visibility and the
        // 180° arrow rotation have reached their final values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE, detail.visibility)
        assertEquals(activity.getString(R.string.aos_start_permission_desc01), detail.text.toString())
        assertEquals(180f, row.findViewById<View>(R.id.permissionDropDown).rotation, 0f)

        activity.findViewById<View>(R.id.permissionConfirm).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(0b1111, asked.requestCode)
        assertEquals(listOf(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
                asked.requestedPermissions.toList())
        // Granting in the shadow package manager keeps the activity's own permission checks
        // consistent with the grant results passed next.
        AppStart.grantManifestPermissions()
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(5) { PERMISSION_GRANTED })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedRequiredPermissionShowsAFixedDialogLeadingToAppSettings() {
        val activity = open()
        // Camera is denied while location is granted, and that alone brings up the blocking
        // dialog.
        activity.onRequestPermissionsResult(0b1001, arrayOf(ACCESS_FINE_LOCATION, CAMERA),
                intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        assertFalse(dialog().isCancelable)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's own package details page.
        assertEquals("package:co.talnotec.rica", settings.dataString)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deniedLocationPassesInAGroupRequestButAloneShowsACancellableDialog() {
        val group = open()
        group.onRequestPermissionsResult(0b1001, arrayOf(CAMERA, ACCESS_FINE_LOCATION),
                intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        // A denied location permission does not hold back RESULT_OK when it is part of a group
        // request.
        assertEquals(Activity.RESULT_OK, shadowOf(group).resultCode)

        val alone = AppStart.start(PermissionActivity.createIntent(RuntimeEnvironment.getApplication(),
                EnumSet.of(Permission.LOCATION))) as PermissionActivity
        alone.findViewById<View>(R.id.permissionConfirm).performClick()
        val asked = shadowOf(alone).lastRequestedPermission
        // The same denial for a location-only request keeps the screen open behind a dialog that
        // can be dismissed.
        alone.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PERMISSION_DENIED })
        assertTrue(dialog().isCancelable)
        assertFalse(alone.isFinishing)
    }

    @Test
    fun missingOrEmptyRequestClosesTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        // Covers both an explicitly empty permission set and an intent that carries no set at all.
        for (intent in listOf(PermissionActivity.createIntent(app, EnumSet.noneOf(Permission::class.java)),
                android.content.Intent(app, PermissionActivity::class.java))) {
            assertTrue((AppStart.start(intent)).isFinishing)
        }
    }
}
