@file:Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS") // findViewById is @Nullable in android-all
// Stand-in for the removed Kotlin Android Extensions plugin (synthetic view properties of layout activity_permission).
package kotlinx.android.synthetic.main.activity_permission

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import co.talnotec.rica.R

val Activity.permissionRecyclerView: RecyclerView get() = findViewById(R.id.permissionRecyclerView)
val Activity.permissionConfirm: View get() = findViewById(R.id.permissionConfirm)
