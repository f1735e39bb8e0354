/*
 * Shows a list of permissions the app needs and requests them when the confirm button is tapped.
 * Callers build the launching intent with createIntent, which stores an EnumSet of permissions
 * under the request key; onCreate reads it back and closes the screen at once if the intent or the
 * extra is missing or the set is empty. Grant results are passed on to PermissionHelper, and the
 * activity finishes as soon as it is restarted after being stopped.
 */
package co.talnotec.rica.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.LinearLayoutManager
import app.util.ActivityUtils
import app.util.AppHolder
import co.talnotec.permission.Permission
import co.talnotec.permission.PermissionHelper
import co.talnotec.rica.R
import co.talnotec.rica.adapter.PermissionAdapter
import kotlinx.android.synthetic.main.activity_permission.*
import java.util.EnumSet

class PermissionActivity : AppCompatActivity() {

    private var permissions: EnumSet<Permission>? = null

    companion object {

        /**
         * Key for the permission set extra; createIntent and onCreate both reach it through
         * getRequestKey, so they always agree.
         */
        private var requestKey = "PERMISSION_REQUEST_KEY"

        fun getRequestKey(): String = requestKey

        fun createIntent(context: Context, permissions: EnumSet<Permission>): Intent {
            return Intent(context, PermissionActivity::class.java)
                    .putExtra(getRequestKey(), permissions)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)

        if (intent == null) {
            ActivityUtils.finishActivity(this)
            return
        }

        // The safe cast gives null when the extra is absent or of another type; the element type
        // cannot be checked at run time because generics are erased.
        permissions = intent.getSerializableExtra(PermissionActivity.getRequestKey()) as? EnumSet<Permission>

        if (permissions == null) {
            ActivityUtils.finishActivity(this)
            return
        }

        if (permissions!!.isEmpty()) {
            ActivityUtils.finishActivity(this)
            return
        }

        permissionRecyclerView.layoutManager = LinearLayoutManager(this)
        permissionRecyclerView.adapter = PermissionAdapter(permissions!!)

        val params = permissionConfirm.layoutParams as LinearLayoutCompat.LayoutParams

        // The bottom margin is set to the navigation bar height, pushing the button up by that
        // amount.
        params.bottomMargin = AppHolder.getNavigationBarHeight()
        permissionConfirm.layoutParams = params
        // The listener reads the permissions field at tap time; by then it has been checked to be
        // non-null and non-empty.
        permissionConfirm.setOnClickListener  { PermissionHelper.requestPermissions(this, permissions) }
    }

    override fun onRestart() {
        super.onRestart()
        // Any return to this screen after it was stopped closes it rather than showing the list
        // again.
        ActivityUtils.finishActivity(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The activity does not look at grantResults itself; all handling is left to
        // PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
