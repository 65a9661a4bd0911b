/*
 * String storage for login data; remove returns the store for chaining.
 */
package hamburg.appbase.lib.auth;

public interface KeyValueStore {
    public String get(String key);
    public void put(String key, String val);
    public KeyValueStore remove(String key);
}
