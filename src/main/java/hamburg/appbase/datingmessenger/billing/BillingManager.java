package hamburg.appbase.datingmessenger.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsResponseListener;

import hamburg.appbase.datingmessenger.model.AppConfig;

import java.util.Collections;
import java.util.List;

/**
 * The app's Play Billing client: names the products the app sells, asks Play for their details
 * and starts the purchase of one.
 */
public class BillingManager {
    private final Activity activity;
    private final BillingClient billingClient = new BillingClient();

    public BillingManager(Activity activity) {
        this.activity = activity;
    }

    private static void log(Object... parts) {
        AppConfig.logEvent("BillingManager", parts);
    }

    /**
     * The skus the app sells of this type: the premium account as a one-time purchase ("inapp");
     * null for any other type.
     */
    public List<String> getSkuList(String skuType) {
        return BillingClient.SkuType.INAPP.equals(skuType) ? Collections.singletonList("premium_user_399") : null;
    }

    /**
     * The listener is called on the main thread with the details (price, type) of the skus.
     */
    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(skuType, skuList, listener);
    }

    public void launchPurchase(String sku, String skuType) {
        int responseCode = billingClient.launchBillingFlow(activity, sku, skuType);
        log("launchPurchase", sku, skuType, responseCode);
    }
}
