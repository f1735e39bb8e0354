/*
 * Shows the app's settings headers, using two panes only on extra-large screens. It builds on the
 * AppCompat-delegating base, so the Up button is set on the compat action bar after the base
 * onCreate has created the delegate. Header clicks get the normal handling first, and then two
 * headers, matched by id, also start a rating page or a share chooser. Up behaves like Back, and
 * fragment launching is limited to one class name.
 */
package co.talnotec.rica.activity

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.view.MenuItem
import co.talnotec.rica.R

class SettingsActivity : DelegatingPreferenceActivity() {
  companion object {
    private fun isLargeScreen(context: Context): Boolean {
      // Keeps only the size bits of screenLayout, so only XLARGE or larger passes; a SIZE_LARGE
      // screen returns false despite the name.
      return (context.getResources().getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Must follow super.onCreate, because the base onCreate is where the delegate and its action
    // bar are set up.
    setupActionBar()
  }

  override fun onIsMultiPane(): Boolean {
    return isLargeScreen(this)
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  override fun onBuildHeaders(target: List<PreferenceActivity.Header>) {
    loadHeadersFromResource(R.xml.pref_headers, target);
  }

  override fun isValidFragment(fragmentName: String): Boolean {
    // Exact string match, so only plain PreferenceFragment is allowed; subclasses and any other
    // fragment named in the headers are refused.
    return PreferenceFragment::class.java.name.equals(fragmentName)
  }

  override fun onHeaderClick(header: PreferenceActivity.Header?, position: Int) {
    // A null header gives a null id, which matches neither branch, so only the default handling
    // runs.
    super.onHeaderClick(header, position)
    when (header?.id) {
      // Header ids are Long while resource ids are Int, so each is widened before comparing.
      R.id.pref_rate_us.toLong() -> rateApp()
      R.id.pref_tell_a_friend.toLong() -> tellFriend()
    }
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    return if (item == null) {
      // A null item is reported as not handled.
      false;
    } else {
      // For the back button.
      if (item.itemId == android.R.id.home) {
        onBackPressed()
        true
      } else {
        super.onOptionsItemSelected(item)
      }
    }
  }

  private fun setupActionBar() {
    // Show the Up button in the action bar.
    getActionBarCompat()?.setDisplayHomeAsUpEnabled(true)
  }

  private fun rateApp() {
    val packageName = getApplicationContext().getPackageName();
    try {
      // Tries the store app's market: link first; if no app can open it, the
      // ActivityNotFoundException leads to the web page for the same package.
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (e: ActivityNotFoundException) {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
  }

  private fun tellFriend() {
    val intent = Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    val dynamicLink = getResources().getString(R.string.dynamic_link)
    // The share text is the share_body template filled in with the dynamic link string.
    val text = getResources().getString(R.string.share_body, dynamicLink)
    intent.putExtra(Intent.EXTRA_TEXT, text)
    // If no app can take plain-text sends, nothing is started and the tap does nothing.
    if (intent.resolveActivity(getPackageManager()) != null) {
      startActivity(intent)
    }
  }
}
