package co.talnotec.inapp;

/** Store details of one SKU. */
public class SkuDetails {
    private final String itemType;
    private final String sku;

    public SkuDetails(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getItemType() {
        return itemType;
    }
}
