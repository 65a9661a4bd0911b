package hamburg.appbase.datingmessenger.helper;

import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.sync.ListPath;

import org.a.i;
import org.a.k;
import org.json.JSONObject;

/**
 * Sends the push token to the server. tokenRegistered and registering stop repeated calls from
 * sending it twice.
 */
public class PushHandler {

    private static void log(Object... parts) {
        AppConfig.logEvent("PushHandler", parts);
    }

    private String token = null;
    private boolean tokenRegistered = false;
    private boolean registering = false;

    public void registerToken() {
        log("sendToken", token);
        // Needs a token and a user id other than -1; skipped while a request is in flight or after
        // one has succeeded.
        if (!tokenRegistered && !registering && token != null && Store.instance.userId != -1) {
            // Set before the request so a second call made during it returns early.
            registering = true;
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                Store.instance.server.request(new ListPath("androidAddRoute"), body)
                        .b(new i<Object>() {
                            @Override
                            public void a(Object result) {
                                tokenRegistered = true;
                                registering = false;
                            }
                        }).a(new k<Exception>() {
                            @Override
                            public void a(Exception result) {
                                // Failure leaves tokenRegistered false, so a later registerToken
                                // call sends again.
                                registering = false;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // Cleared when building or sending throws; otherwise every later call would return
                // early.
                registering = false;
            }
        }
    }

    /**
     * Only stores the value; tokenRegistered is left as it is.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Errors are only printed; neither registration flag is changed here.
     */
    public void unregisterToken() {
        if (token != null && Store.instance.userId != -1) {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);

                Store.instance.server.request(new ListPath("androidRemoveRoute"), body).a(new k<Exception>() {
                    @Override
                    public void a(Exception result) {
                        result.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
