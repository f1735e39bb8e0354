/*
 * Robolectric tests for the settings screen and the stored aspect ratio. The first test checks
 * that the screen lists exactly the Rate Us and Tell a Friend headers. It then clicks each one and
 * checks the intent it starts: a Play Store market link for this package, and a text/plain share
 * whose body contains the dynamic link. The second test round-trips each AspectRatio through its
 * stored value.
 */
package co.talnotec.rica.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.preference.PreferenceActivity
import co.talnotec.rica.AppStart
import co.talnotec.rica.R
import co.talnotec.rica.settings.AspectRatio
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun showsBothHeadersAndRateUsAndTellAFriendSendTheirIntents() {
        val app = RuntimeEnvironment.getApplication()
        // Registers a receiver for a text/plain ACTION_SEND, so a share target exists when Tell a
        // Friend builds its intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "share"; name = "share.Send" } })
        val activity = AppStart.start(Intent(app, SettingsActivity::class.java)) as SettingsActivity
        val list = activity.listView
        assertEquals(listOf(activity.getString(R.string.pref_rate_us), activity.getString(R.string.pref_tell_a_friend)),
                (0 until list.adapter.count).map {
                    (list.adapter.getItem(it) as PreferenceActivity.Header).getTitle(activity.resources).toString()
                })

        // The first header opens the market page for this app's package.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=" + app.packageName, market.dataString)

        list.performItemClick(list.getChildAt(1), 1, 1)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.share_body, activity.getString(R.string.dynamic_link)),
                share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun storedRatioValuesMapBackAndUnknownOnesFallBackToFull() {
        // Each ratio maps back from its own value. The value 7 is asserted to give FULL.
        assertEquals(AspectRatio.values().toList(), AspectRatio.values().map { AspectRatio.fromValue(it.value) })
        assertEquals(AspectRatio.FULL, AspectRatio.fromValue(7))
    }
}
