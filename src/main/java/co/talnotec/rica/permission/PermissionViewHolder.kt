/*
 * Binds a Permission to a list row. Its title and description resources fill two text views, and
 * tapping the row shows or hides the description while turning the drop-down arrow. onBind passes
 * the item to showPermission, which does all of this work.
 */
package co.talnotec.rica.permission

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.util.ViewUtils
import co.talnotec.permission.Permission
import co.talnotec.rica.resources.ResourceIds
import co.talnotec.ui.BaseViewHolder

internal class PermissionViewHolder(itemView: View) : BaseViewHolder<Permission>(itemView) {

    override fun onBind(item: Permission) {
        showPermission(item)
    }

    /**
     * A null permission leaves the row unchanged. Each bind sets a new click listener, which
     * replaces the one set before.
     */
    protected fun showPermission(permission: Permission?) {
        if (permission != null) {
            val categoryView = itemView.findViewById< TextView>(ResourceIds.permissionCategory)
            categoryView.setText(permission.titleRes)

            val detailView = itemView.findViewById<TextView>(ResourceIds.permissionDetail)
            detailView.setText(permission.descRes)

            val layout = itemView.findViewById<FrameLayout>(ResourceIds.permissionLayout)
            layout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The views are looked up again from itemView at click time. GONE removes the
                    // description from the layout, so the row collapses. Over 300 ms the arrow
                    // turns to 180 degrees when the row opens and back to 0 when it closes.
                    if (ViewUtils.isVisible(itemView.findViewById<TextView>(ResourceIds.permissionDetail))) {
                        (itemView.findViewById<TextView>(ResourceIds.permissionDetail)).setVisibility(View.GONE)
                        (itemView.findViewById<ImageView>(ResourceIds.permissionDropDown)).animate().rotation(0f).setDuration(300L).start()
                    }
                    else {
                        (itemView.findViewById<TextView>(ResourceIds.permissionDetail)).setVisibility(View.VISIBLE)
                        (itemView.findViewById<ImageView>(ResourceIds.permissionDropDown)).animate().rotation(180f).setDuration(300L).start()
                    }
                }
            })
        }
    }
}
