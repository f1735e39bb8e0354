// Stand-in for the Google Play billing service (the real IabHelper wraps IInAppBillingService).
// It always answers "not purchased"; only a test may make it answer paid, via setTestPurchase.
package co.talnotec.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    private static Purchase testPurchase;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook only: the purchase later flows and inventory queries answer with (null = unpaid). */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(() -> listener.onSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
                                    QueryInventoryListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(listener);
    }

    public void queryInventoryAsync(final QueryInventoryListener listener) throws IabAsyncInProgressException {
        final Inventory inventory = new Inventory();
        if (testPurchase != null) inventory.addPurchase(testPurchase);
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseFinishedListener listener) {
        final Purchase purchase = testPurchase;
        handler.post(() -> listener.onPurchaseFinished(purchase != null ? new IabResult(0, "Success")
                : new IabResult(3, "Billing unavailable"), purchase));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
    }
}
