/*
 * Makes a framework PreferenceActivity work with AppCompat by sending its calls to an
 * AppCompatDelegate. Lifecycle overrides call the framework method and then forward to the
 * delegate, so both sides see each step. Content-view, menu-inflater and menu-invalidation calls
 * go only to the delegate, and their framework versions are never called. The delegate must
 * install its view factory and get onCreate before the framework onCreate runs.
 */
package co.talnotec.rica.activity

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatDelegate
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

/**
 * A [PreferenceActivity] which implements and proxies the necessary calls to be used
 * with AppCompat.
 */
abstract class DelegatingPreferenceActivity : PreferenceActivity() {
  /**
   * Built on first access, which is in onCreate, so `this` is already an attached Activity; no
   * AppCompat callback is passed.
   */
  private val delegate: AppCompatDelegate by lazy {
    AppCompatDelegate.create(this, null)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Has to come before super.onCreate so that any inflation the framework does already goes
    // through AppCompat's view factory.
    delegate.installViewFactory()
    delegate.onCreate(savedInstanceState)
    super.onCreate(savedInstanceState)
  }

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    delegate.onPostCreate(savedInstanceState)
  }

  // AppCompat delegate methods
  fun getActionBarCompat(): ActionBar? {
    return delegate.getSupportActionBar()
  }

  override fun getMenuInflater(): MenuInflater {
    return delegate.getMenuInflater()
  }

  override fun setContentView(layoutResID: Int) {
    // Replaces the framework call instead of adding to it, so the layout ends up inside the
    // delegate's decor, under the compat action bar.
    delegate.setContentView(layoutResID)
  }

  override fun setContentView(view: View) {
    delegate.setContentView(view)
  }

  override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
    delegate.setContentView(view, params)
  }

  override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
    delegate.addContentView(view, params)
  }

  override fun onPostResume() {
    super.onPostResume()
    delegate.onPostResume()
  }

  override fun onTitleChanged(title: CharSequence, color: Int) {
    super.onTitleChanged(title, color)
    // Copies every title change to the delegate so the AppCompat action bar shows the same title.
    delegate.setTitle(title)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    delegate.onConfigurationChanged(newConfig)
  }

  override fun onStop() {
    super.onStop()
    delegate.onStop()
  }

  override fun onDestroy() {
    super.onDestroy()
    delegate.onDestroy()
  }

  override fun invalidateOptionsMenu() {
    // super is not called, so only the delegate rebuilds the options menu.
    delegate.invalidateOptionsMenu()
  }
}
