package hamburg.appbase.datingmessenger.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsResponseListener;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.sync.ListPath;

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

    /**
     * A purchase that went through is reported to the server, which keeps who has paid
     * (usersById/<me>/isPremium); ChatFragment's gate follows that value.
     */
    public void launchPurchase(String sku, String skuType) {
        int responseCode = billingClient.launchBillingFlow(activity, sku, skuType);
        log("launchPurchase", sku, skuType, responseCode);
        if (responseCode == BillingClient.BillingResponse.OK) {
            Store.instance.server.query(new ListPath("addPurchase"), sku).fail(e -> ((MainActivity) activity).handleError(R.string.main_error, e));
        }
    }
}
