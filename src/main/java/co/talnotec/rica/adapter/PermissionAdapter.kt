/*
 * Lists a set of permissions in a RecyclerView, one PermissionViewHolder row each. The set is
 * copied into a list at construction, so rows follow the set's iteration order (enum declaration
 * order for an EnumSet) and later changes to the passed set do not show up.
 */
package co.talnotec.rica.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import co.talnotec.permission.Permission
import co.talnotec.rica.R
import co.talnotec.rica.permission.PermissionViewHolder
import java.util.ArrayList
import java.util.EnumSet

class PermissionAdapter(permissionSet: EnumSet<Permission>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var permissions: List<Permission> = ArrayList(permissionSet)

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder  =
            createPermissionHolder(parent, viewType)

    /**
     * Every holder is made by createPermissionHolder, so the cast to PermissionViewHolder holds; a
     * null holder is skipped in bindPermissionHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) =
            bindPermissionHolder(holder as PermissionViewHolder?, position)

    internal fun createPermissionHolder(group: ViewGroup?, viewType: Int) : PermissionViewHolder {
        val view = LayoutInflater.from(group?.context).inflate(R.layout.item_view_permission, group, false)
        return PermissionViewHolder(view)
    }

    internal fun bindPermissionHolder(holder: PermissionViewHolder?, position: Int) {
        holder?.bind(permissions[position])
    }

    override fun getItemCount(): Int = permissions.size

}
