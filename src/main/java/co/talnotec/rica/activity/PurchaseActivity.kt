package co.talnotec.rica.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import co.talnotec.inapp.CallbackReceiver
import co.talnotec.inapp.IabHelper
import co.talnotec.inapp.IabResult
import co.talnotec.inapp.Inventory
import co.talnotec.inapp.Purchase
import co.talnotec.rica.R
import co.talnotec.rica.adapter.PurchaseAdapter
import co.talnotec.rica.analytics.PurchaseManager
import co.talnotec.rica.log.Logger
import kotlinx.android.synthetic.main.activity_purchase.*

class PurchaseActivity : AppCompatActivity() {

  // Request code passed to launchPurchaseFlow; the helper uses it to recognise the purchase result
  // in onActivityResult.
  companion object {
    val requestCode = 1000

    private val ITEM_KEY = "PurchaseItemKey"

    fun createIntent(context: Context): Intent {
      return Intent(context, PurchaseActivity::class.java)
    }
  }

  private var helper: IabHelper? = null
  private var receiver: CallbackReceiver? = null
  private var items: List<PurchaseItem> = emptyList()

  // Display state for one row. The "..." text stays until an inventory query finds store details
  // for the item.
  class PurchaseItem {
    var product: co.talnotec.rica.analytics.PurchaseItem? = null
    var title: String = "..."
    var description: String = "..."
    var price: String = "..."
    var purchased: Boolean = false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_purchase)

    // Enable the back button.
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // Create the helper, passing it our context and the public key to verify signatures with
    helper = IabHelper(this, PurchaseManager.publicKey)

    // Debug logging stays off.
    helper?.enableDebugLogging(false)

    // Start setup; the listener is called once setup completes.
    helper?.startSetup(object : IabHelper.SetupFinishedListener {
      override fun onSetupFinished(result: IabResult) {
        if (result.isSuccess.not()) {
          reportError("Problem setting up in-app billing: " + result)
        } else {
          if (helper == null) {
            // Have we been disposed of in the meantime? If so, quit.
            return
          }

          // Dynamically register for broadcast messages about updated purchases.
          receiver = CallbackReceiver(broadcastListener)
          // Registered only after setup succeeds, so receiver stays null if setup fails or never
          // finishes.
          val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
          registerReceiver(receiver, filter)

          Logger.logDevelopFormatted("Setup successful. Querying inventory.")
          try {
            // Queries only the ids listed by PurchaseManager.items, so only those items can
            // get store details.
            helper?.queryInventoryAsync(true, PurchaseManager.items.map { it.itemId }, null, inventoryListener)
          } catch (e: IabHelper.IabAsyncInProgressException) {
            reportError("Error querying inventory. Another async operation in progress.")
          }
        }
      }
    })

    // Setup our RecyclerView.
    items = PurchaseManager.items.map {
      val item = PurchaseItem()
      item.product = it
      item.purchased = false
      item
    }
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = PurchaseAdapter(items, object : PurchaseAdapter.PurchaseItemListener {
      override fun onPurchaseSelected(item: PurchaseItem) {
        // Launch purchase flow.
        launchPurchase(item)
      }
    })
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    return if (item == null) {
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

  override fun onDestroy() {
    super.onDestroy()

    // Null when setup failed or had not finished, because no receiver was registered then.
    if (receiver != null) {
      unregisterReceiver(receiver)
    }

    // Release the billing helper.
    helper?.dispose()
    // Setting this to null is what the setup and inventory listeners check to stop work after
    // dispose.
    helper = null
  }

  private fun reportError(message: String) {
    Logger.logDevelopFormatted("Error :" + message)
    showAlert(message)
  }

  private fun showAlert(message: String) {
    AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.common_ok, null)
        .create()
        .show()
  }

  private fun launchPurchase(item: PurchaseItem) {
    // Does nothing if the item has no product or the product has no id.
    val product = item.product ?: return

    val productId = product.itemId ?: return
    val requestCode = PurchaseActivity.requestCode
    helper?.launchPurchaseFlow(this, productId, requestCode, purchaseListener)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    Logger.logDevelopFormatted("onActivityResult(" + requestCode + ", " + resultCode + ", " + data)

    // Pass on the activity result to the helper for handling
    helper?.let {
      // Returns false for results that did not come from the purchase flow.
      if (!it.handleActivityResult(requestCode, resultCode, data)) {
        // Not handled, so handle it ourselves (here's where you'd
        // perform any handling of activity results not related to in-app
        // billing...
        super.onActivityResult(requestCode, resultCode, data)
      } else {
        Logger.logDevelopFormatted("onActivityResult handled by IABUtil.")
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Creating Cutom Listener
  //--------------------------------------------------------------------------------------------------------------------

  private val broadcastListener = object : CallbackReceiver.Callback {

    override fun onComplete() {
      Logger.logDevelopFormatted("Received broadcast notification. Querying inventory.")
      try {
        // Re-query after a purchase update broadcast. A concurrent query is reported rather than
        // queued.
        helper?.queryInventoryAsync(inventoryListener)
      } catch (e: IabHelper.IabAsyncInProgressException) {
        reportError("Error querying inventory. Another async operation in progress.")
      }
    }
  }

  private val inventoryListener: IabHelper.QueryInventoryListener = object : IabHelper.QueryInventoryListener {

    override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory) {
      Logger.logDevelopFormatted("Query inventory finished.")

      // Have we been disposed of in the meantime? If so, quit.
      if (helper == null) return

      // Is it a failure?
      if (result.isFailure) {
        reportError("Failed to query inventory: " + result)
        return
      }

      Logger.logDevelopFormatted("Query inventory was successful.")
      for (item in items) {
        val itemId = item.product?.itemId
        // If the inventory has no purchase for this id, the item keeps its previous title,
        // description and price.
        val purchase = inventory.getPurchase(itemId)
        if (purchase != null) {
          // Copy the store details into the item.
          item.title = purchase.title
          item.description = purchase.description
          item.price = purchase.price
        }
        // Recomputed on every query, so an item can go back to not purchased.
        item.purchased = inventory.hasSku(itemId)
      }
      recyclerView.adapter.notifyDataSetChanged()
    }
  }

  // Purchase listener
  private val purchaseListener = object : IabHelper.PurchaseFinishedListener {

    override fun onPurchaseFinished(result: IabResult?, purchase: Purchase?) {
      // If either value is null, the listener returns without a message, even when the purchase
      // failed.
      if (result == null || purchase == null) return

      Logger.logDevelopFormatted("Purchase finished: " + result + ", purchase: " + purchase)

      // Is it a failure?
      if (result.isFailure) {
        reportError("Error purchasing: " + result)
        return
      }

      // Iterate all items, find matching item, mark purchased.
      items.find {
        it.product?.itemId == purchase.sku
      }?.let {
        it.purchased = true
      }

      // Update the UI.
      recyclerView.adapter.notifyDataSetChanged()

      // Mark purchased.
      PurchaseManager.markItemPurchased(purchase.sku)

      // Show upgraded message.
      val message = getResources().getString(R.string.downloaded)
      showAlert(message)

      Logger.logDevelopFormatted("Purchase successful.")
    }
  }
}
