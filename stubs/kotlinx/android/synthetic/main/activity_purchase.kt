@file:Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS") // findViewById is @Nullable in android-all
// Stand-in for the removed Kotlin Android Extensions plugin (synthetic view properties of layout activity_purchase).
package kotlinx.android.synthetic.main.activity_purchase

import android.app.Activity
import android.support.v7.widget.RecyclerView
import co.talnotec.rica.R

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
