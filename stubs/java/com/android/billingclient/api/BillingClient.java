// A stand-in for Play Billing (com.android.billingclient:billing), which no registry serves: the
// members the app's BillingManager calls. Nothing can be paid here, so every purchase ends unpaid
// unless a test has set it with setPurchasedForTest.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    // The products on sale, as the store's console lists them for this app.
    private static final List<SkuDetails> PRODUCTS = Collections.singletonList(
            new SkuDetails("premium_user_399", SkuType.INAPP, "3,99 \u20ac"));
    private static final Set<String> purchases = new HashSet<>();

    /** For tests only: records sku as bought, as if its price had been paid. */
    public static void setPurchasedForTest(String sku) {
        purchases.add(sku);
    }

    /** Answers on the main thread, as Play does, with the details of the skus on sale. */
    public void querySkuDetailsAsync(String skuType, List<String> skus, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (SkuDetails product : PRODUCTS) {
            if (product.getType().equals(skuType) && skus.contains(product.getSku())) {
                details.add(product);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /** Returns OK when sku is bought, otherwise USER_CANCELED: nobody pays here. */
    public int launchBillingFlow(Activity activity, String sku, String skuType) {
        return purchases.contains(sku) ? BillingResponse.OK : BillingResponse.USER_CANCELED;
    }
}
