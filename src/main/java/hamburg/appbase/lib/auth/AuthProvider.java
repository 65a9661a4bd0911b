/*
 * Contract for a login method: reports whether stored login data exists, logs in or out with it,
 * and receives shared store and storage.
 */
package hamburg.appbase.lib.auth;

import hamburg.appbase.lib.sync.SyncStore;

import org.jdeferred.Promise;
import org.json.JSONObject;

public interface AuthProvider {
    public Promise<Object, Exception, Object> login(final JSONObject customData);
    public void logout();
    public boolean isLoggedIn();
    public String getProviderName();

    public void setStore(SyncStore store);
    public void setStorage(KeyValueStore storage);
}
