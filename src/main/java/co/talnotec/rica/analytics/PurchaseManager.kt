/*
 * Decides which lenses are locked behind in-app purchases and stores bought item ids in private
 * preferences. Each entry in items maps an item id to the lens ids it unlocks, and a lens listed
 * in no item counts as free. init must run before any lookup or mark, since prefs is lateinit.
 * showPurchaseDialog asks the user to confirm and opens the purchase screen on the positive
 * button.
 */
package co.talnotec.rica.analytics

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import co.talnotec.gfx.params.CameraLens
import co.talnotec.rica.R
import co.talnotec.rica.activity.PurchaseActivity

object PurchaseManager {

    val publicKey: String
        get() = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnPATSqIEJk+ptp+1DktBWKXEYTSlu5bw+KtASUjMN5JrlZZtsyR+aUR2LSPLkqExCxLmyVSfInr/lLIr3brjUoGlxvgzaBJMuslftKthSFos0B98AKY+6BGUfT4hORYWtyGV84GEJC+/4BnMsSLqPj5mW+2MwjSvJriXYMFEkU/Ukwrvnx6TBOduwwsv79o2sabQERxiXptoKMHpaidHUJHl54gj5KSF57hV3JKPkbp+51G652K7HtiVOAe8HbhULh4twNGECgkavd1f5CyTWfXQoqT7+LE7uXn73Svhoo0RoLZmbM/ReCdwfWTXyZVQaeVNiFqtXzWbnuC4ZzKk1wIDAQAB"

    private lateinit var prefs: SharedPreferences

    val items: ArrayList<PurchaseItem> = arrayListOf(
                PurchaseItem("com.talnotec.rica.item1",
                        arrayOf("2Pay", "1Pay"),
                        PurchaseItem.PurchaseType.PURCHASE))

    private fun getPurchasedItemIds(): List<String> {
        // Falls back to an empty set when nothing has been bought yet.
        val purchasedItemIds = prefs.getStringSet("purchasedItemIds", emptySet())
        return purchasedItemIds.toList()
    }

    private fun savePurchasedItemIds(itemIds: List<String>) {
        // Stored as a set, so order is not kept.
        prefs.edit().putStringSet("purchasedItemIds", itemIds.toSet()).commit()
    }

    fun markItemPurchased(itemId: String) {
        val purchasedItemIds = getPurchasedItemIds().toMutableList()
        // Marking the same item twice leaves the stored ids unchanged.
        if (!purchasedItemIds.contains(itemId)) {
            purchasedItemIds.add(itemId)
        }
        savePurchasedItemIds(purchasedItemIds.toList())
    }

    fun isLensUnlocked(lensId: String): Boolean {
        // For example, "1Pay" belongs to com.talnotec.rica.item1 and unlocks only once that id is
        // stored; a lens id found in no item returns true.
        val purchaseItem = findItemForLens(lensId) ?: return true
        return getPurchasedItemIds().contains(purchaseItem.itemId)
    }

    fun findItemForLens(lensId: String): PurchaseItem? {
        // Returns the first item that lists the lens, so if two items shared a lens only the
        // earlier one would decide its lock.
        for (item in items) {
            if (lensId in item.lensIds) {
                return item
            }
        }
        return null
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("InAppPurchaseManager", Context.MODE_PRIVATE)
    }

    fun showPurchaseDialog(activity: Activity, lens: CameraLens) {
        AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(R.string.purchase_filters_title)
                .setMessage(R.string.purchase_filters_desc)
                .setPositiveButton(R.string.common_purchase) { _, _ ->
                    startPurchaseActivity(activity, lens)
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
    }

    private fun startPurchaseActivity(activity: Activity, lens: CameraLens) {
        val intent = PurchaseActivity.createIntent(activity)
        activity.startActivity(intent)
    }
}
