package co.talnotec.inapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * Both maps are keyed by SKU, so adding a second entry for the same SKU replaces the first.
     */
    Map<String, Purchase> purchases = new HashMap<>();
    Map<String, SkuDetails> skuDetails = new HashMap<>();

    Inventory() {

    }

    /**
     * Returns the purchase of a given SKU, or null if the SKU is not found.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Returns whether details for the given SKU are known.
     */
    public boolean hasSku(String sku) {
        return skuDetails.containsKey(sku);
    }

    /**
     * Returns the SKUs of all known details of the given item type.
     */
    List<String> getSkusOfType(String itemType) {
        // The order follows HashMap iteration and is not defined. The list is empty when no
        // details match.
        List<String> result = new ArrayList<>();
        for (SkuDetails s : skuDetails.values()) {
            // Every stored SkuDetails must have a non-null item type, or this throws.
            if (s.getItemType().equals(itemType)) {
                result.add(s.getSku());
            }
        }
        return result;
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }
}
