/*
 * Registers and unregisters this device's Firebase token with the app server for the logged-in
 * user. The token is read once at construction and can be replaced by setToken. The
 * tokenRegistered and registering flags stop registerToken from sending again while a request is
 * pending or after one has succeeded.
 */
package hamburg.appbase.datingmessenger.helper;

import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.sync.ListPath;

import com.google.firebase.iid.FirebaseInstanceId;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class PushHandler {

    private static void log(Object... parts) {
        AppConfig.logEvent("PushHandler", parts);
    }

    /**
     * Read once when the object is built; it can be null if no token exists yet, and then
     * registerToken does nothing until setToken supplies one.
     */
    private String token = FirebaseInstanceId.getInstance().getToken();
    private boolean tokenRegistered = false;
    private boolean registering = false;

    public void registerToken() {
        log("sendToken", token);
        // Also needs a user id other than -1.
        if (!tokenRegistered && !registering && token != null && Store.instance.userId != -1) {
            // Set before the query so that calls made while it is pending are skipped.
            registering = true;
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                Store.instance.server.query(new ListPath("androidAddRoute"), body)
                        .done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {
                                // Only success marks the token registered; failure just clears
                                // registering, so the next call tries again.
                                tokenRegistered = true;
                                registering = false;
                            }
                        }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception result) {
                                registering = false;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                // Also cleared when building or sending the request throws straight away, so later
                // calls are not blocked.
                registering = false;
            }
        }
    }

    /**
     * A token other than the stored one has to be registered again.
     */
    public void setToken(String token) {
        if (token != null && !token.equals(this.token)) tokenRegistered = false;
        this.token = token;
    }

    /**
     * Errors are only printed. The token counts as unregistered, so the next login registers it again.
     */
    public void unregisterToken() {
        if (token != null && Store.instance.userId != -1) {
            // Cleared before the request is sent, so the token counts as unregistered even if
            // removal fails.
            tokenRegistered = false;
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);

                Store.instance.server.query(new ListPath("androidRemoveRoute"), body).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        result.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
