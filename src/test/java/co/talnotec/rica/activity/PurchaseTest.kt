/*
 * Robolectric tests for locked lenses and purchases. The first test launches the camera screen and
 * applies a paid lens, so the shutter is locked. It then follows the tap through the analytics
 * event, the purchase dialog and the purchase screen, whose buy button leaves everything unpaid.
 * The second test checks directly how PurchaseManager's purchased items decide LensCatalog
 * availability.
 */
package co.talnotec.rica.activity

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import co.talnotec.camera.CameraController
import co.talnotec.encoding.DeviceInfo
import co.talnotec.rica.AppStart
import co.talnotec.rica.R
import co.talnotec.rica.analytics.LensCatalog
import co.talnotec.rica.analytics.PurchaseManager
import co.talnotec.rica.view.CameraShutterButton
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    @Test
    fun lockedLensShutterOpensPurchaseDialogThenScreenWhoseBuyAnswersUnpaid() {
        AppStart.addCameras()
        DeviceInfo.maxTextureSize = 4096
        // These resets make the launch below build a new camera controller rather than reuse one
        // from an earlier test.
        ReflectionHelpers.setStaticField(CameraController::class.java, "instance", null)
        ReflectionHelpers.setStaticField(CameraController::class.java, "initialized", false)
        AppStart.grantManifestPermissions()
        val camera = AppStart.start(AppStart.launcherIntent()) as CameraActivity
        // Clears recorded events so the assertion below sees only what the shutter tap logs.
        FirebaseAnalytics.events.clear()
        camera.applyLens(LensCatalog.findLens("2Pay")!!)
        val shutter = camera.findViewById<CameraShutterButton>(R.id.shutterButton)
        assertTrue(shutter.lock)
        shutter.performClick()
        AppStart.idle()
        // A tap on a locked shutter starts no capture. It logs a single CLK_LockedFilter event
        // naming the lens "Jive" and opens the purchase dialog.
        assertFalse(camera.captureBlocked)
        assertEquals(listOf("CLK_LockedFilter"), FirebaseAnalytics.events.map { it.first })
        assertEquals("Jive", FirebaseAnalytics.events[0].second.getString("FilterName"))

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(camera.getString(R.string.purchase_filters_title), shadowOf(dialog).title.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.idle()
        val intent = shadowOf(camera).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, intent.component!!.className)

        val purchase = AppStart.start(intent) as PurchaseActivity
        val rows = purchase.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(1, rows.childCount)
        val row = rows.getChildAt(0)
        assertEquals("...", row.findViewById<TextView>(R.id.titleTextView).text.toString())
        // Keeps the dialog shown before the buy tap, so assertSame can prove the tap opens no new
        // dialog.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        row.findViewById<Button>(R.id.purchaseButton).performClick()
        AppStart.idle()
        assertEquals("...", row.findViewById<Button>(R.id.purchaseButton).text.toString())
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
        // After the unanswered buy, both paid lenses stay locked.
        assertFalse(LensCatalog.isAvailable("2Pay"))
        assertFalse(LensCatalog.isAvailable("1Pay"))
    }

    @Test
    fun freeLensIsOpenAndPaidLensesOnlyAfterTheirItemIsMarkedPurchased() {
        assertTrue(LensCatalog.isAvailable(LensCatalog.defaultLensGroup.id))
        assertFalse(LensCatalog.isAvailable("2Pay"))
        // Marking an unrelated item unlocks nothing, while item1 unlocks both paid lenses.
        PurchaseManager.markItemPurchased("com.talnotec.rica.other")
        assertFalse(LensCatalog.isAvailable("1Pay"))
        PurchaseManager.markItemPurchased("com.talnotec.rica.item1")
        assertTrue(LensCatalog.isAvailable("2Pay"))
        assertTrue(LensCatalog.isAvailable("1Pay"))
    }
}
