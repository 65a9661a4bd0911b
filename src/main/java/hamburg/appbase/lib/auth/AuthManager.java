/*
 * Logs a user in by trying registered auth providers in a fixed order, skipping any that report no
 * stored login and falling back to the next when a login fails. The constructor gives every
 * provider the shared sync store and key-value storage and indexes them by name. login copies the
 * order list and hands it to tryProviders, which consumes it. logoutAll and isAnyLoggedIn cover
 * every provider but do nothing, or report false, when no storage was given.
 */
package hamburg.appbase.lib.auth;

import hamburg.appbase.lib.sync.SyncStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

public class AuthManager {
    private KeyValueStore storage;
    private Map<String, AuthProvider> providers = new HashMap<>();
    /**
     * Names tried by login, first to last; names with no registered provider are skipped.
     */
    private List<String> providerOrder = Arrays.asList("default", "facebook", "google");

    public AuthManager(SyncStore store, KeyValueStore storage, List<AuthProvider> authProviders) {
        this.storage = storage;
        for (AuthProvider p : authProviders) {
            p.setStore(store);
            p.setStorage(storage);
            // A later provider with the same name replaces an earlier one.
            providers.put(p.getProviderName(), p);
        }
    }

    /**
     * Removes every name it inspects from the list, up to and including the first registered
     * provider that is logged in, so each retry starts after the one that failed. Example: with
     * default and google logged in and default failing, the first call takes default and the retry
     * drops facebook and takes google. If google also fails, the next call finds the list empty
     * and rejects with the generic message, so the providers' own errors are only printed.
     */
    public Promise<Object, Exception, Object> tryProviders(final List<String> providers, final JSONObject customData) {
        String nextProvider = null;
        for (Iterator<String> iterator = providers.iterator(); iterator.hasNext();) {
            String provider = iterator.next();
            iterator.remove();
            if (this.providers.containsKey(provider) && this.providers.get(provider).isLoggedIn()) {
                nextProvider = provider; break;
            }
        }
        if (nextProvider != null) {
            final DeferredObject<Object, Exception, Object> deferred = new DeferredObject<>();
            this.providers.get(nextProvider).login(customData)
                .done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        deferred.resolve(result);
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        error.printStackTrace();
                        //just try next
                        tryProviders(providers, customData)
                            .done(new DoneCallback<Object>() {
                                @Override
                                public void onDone(Object result) {
                                    deferred.resolve(result);
                                }
                            })
                            .fail(new FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception e) {
                                    deferred.reject(e);
                                }
                            });
                    }
                });
            return deferred.promise();
        } else {
            return new DeferredObject<Object, Exception, Object>().reject(new Exception("no valid authProvider set or no stored login data found!"));
        }
    }

    public Promise<Object, Exception, Object> login(final JSONObject customData) {
        if (storage == null) {
            return new DeferredObject<Object, Exception, Object>().reject(new Exception("no sharedPreferences set"));
        } else {
            // Copied because Arrays.asList gives a fixed-size list, on which the iterator.remove
            // in tryProviders would throw.
            return tryProviders(new ArrayList<>(providerOrder), customData);
        }
    }
    public void logoutAll() {
        if (storage != null) {
            for (AuthProvider provider : providers.values()) {
                provider.logout();
            }
        }
    }

    /**
     * Casts whatever is registered as default, so a provider of another class under that name
     * throws ClassCastException.
     */
    public PasswordAuthProvider getDefaultProvider() {
        if (providers.containsKey("default"))
            return (PasswordAuthProvider) providers.get("default");
        else
            return null;
    }

    public boolean isAnyLoggedIn() {
        if (storage != null) {
            for (AuthProvider provider : providers.values()) {
                if (provider.isLoggedIn())
                    return true;
            }
        }
        return false;
    }
}
