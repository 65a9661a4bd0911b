/*
 * Holds the request flags auth, resolveRefs and debug. Each flag is looked up first among the
 * values set on this instance, then in a static defaults map shared by all instances, and is
 * otherwise false.
 */
package hamburg.appbase.lib.sync;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestOptions {

    /**
     * Shared by every instance and replaced as a whole by setDefaults.
     */
    private static Map<String, Object> defaults = new HashMap<>();
    private Map<String, Object> values = new HashMap<>();

    private RequestOptions() {
    }

    public static RequestOptions create() {
        return new RequestOptions();
    }

    public static void setDefaults(RequestOptions options) {
        // Stores the resolved values of the given options, so any flag not set on them copies the
        // previous default into the new map.
        defaults = options.toMap();
    }

    private Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("auth", isAuth());
        result.put("resolveRefs", isResolveRefs());
        result.put("debug", isDebug());
        return result;
    }

    public RequestOptions setAuth(boolean auth) {
        values.put("auth", auth);
        return this;
    }

    public RequestOptions setResolveRefs(boolean resolveRefs) {
        values.put("resolveRefs", resolveRefs);
        return this;
    }

    /**
     * Copies only the flags explicitly set on the other options, overwriting this instance's;
     * flags it leaves unset keep this instance's values or the defaults.
     */
    public void merge(RequestOptions options) {
        for (Map.Entry<String, Object> entry : options.values.entrySet())
            values.put(entry.getKey(), entry.getValue());
    }

    /**
     * Example: with defaults holding auth true, create().isAuth() is true and
     * create().setAuth(false).isAuth() is false.
     */
    public boolean isAuth() {
        Object result = values.get("auth");
        if (result == null) result = defaults.get("auth");
        return (result != null && (Boolean) result);
    }

    public RequestOptions setDebug(boolean debug) {
        values.put("debug", debug);
        return this;
    }

    public boolean isResolveRefs() {
        Object result = values.get("resolveRefs");
        if (result == null) result = defaults.get("resolveRefs");
        return (result != null && (Boolean) result);
    }

    public boolean isDebug() {
        Object result = values.get("debug");
        if (result == null) result = defaults.get("debug");
        return (result != null && (Boolean) result);
    }

    /**
     * Sends resolveRefs and auth as the "flags" object; debug is not included.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("resolveRefs", isResolveRefs());
            json.put("auth", isAuth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
