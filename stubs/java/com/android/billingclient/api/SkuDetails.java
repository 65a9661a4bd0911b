// A stand-in for Play Billing (com.android.billingclient:billing), which no registry serves: a product's details.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;

    SkuDetails(String sku, String type, String price) {
        this.sku = sku;
        this.type = type;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    /** The formatted price, e.g. "3,99 €". */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + type + ", " + price + "}";
    }
}
