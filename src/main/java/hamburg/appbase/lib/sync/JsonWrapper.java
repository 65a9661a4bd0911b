/*
 * Reads typed values out of nested JSONObjects by following a chain of keys, where every key but
 * the last selects a sub-object and the last selects the value. Missing or mistyped steps yield a
 * caller-given default, -1, false or null rather than throwing. Model getters create a
 * Deserializer through its no-argument constructor and let it populate itself from a new
 * JsonWrapper over the sub-object, so models can run further lookups of their own. The instance
 * methods apply the static ones to the wrapped json field.
 */
package hamburg.appbase.lib.sync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWrapper {

    public interface Deserializer {
        public void populate(JsonWrapper wrapper);
    }

    public JSONObject json;

    public JsonWrapper(JSONObject json) {
        this.json = json;
    }

    /**
     * Follows every key except the last through optJSONObject and returns the object that should
     * hold the last key, or null as soon as a step is missing or is not an object. Non-String keys
     * are looked up by String.valueOf, so Integer 3 reads the key "3".
     */
    private static JSONObject findContainer(JSONObject object, Object... keys) {
        if(object == null) {
            return null;
        }
        for(int i = 0; i < (keys.length-1); i++) {
            object = object.optJSONObject((keys[i] instanceof String)? (String)keys[i] : String.valueOf(keys[i]));
            if(object == null) {
                return null;
            }
        }
        return object;
    }

    /**
     * Walks the same way as findContainer, then returns the raw value under the last key, or null
     * if it is absent.
     */
    private static Object findValue(JSONObject object, Object... keys) {
        if(object == null) {
            return null;
        }
        for(int i = 0; i < (keys.length-1); i++) {
            object = object.optJSONObject((keys[i] instanceof String)? (String)keys[i] : String.valueOf(keys[i]));
            if(object == null) {
                return null;
            }
        }
        return object.opt((keys[keys.length-1] instanceof String)? (String)keys[keys.length-1] : String.valueOf(keys[keys.length-1]));
    }

    /**
     * The default applies only when the container path breaks, and a null default then gives -1.
     * If the container exists but the last key is missing or not readable as an int, optInt's
     * fallback -1 comes back instead. Example: getInt(5, {"a":{}}, "a", "b") gives -1, while
     * getInt(5, {}, "a", "b") gives 5.
     */
    public static int getInt(Integer defaultValue, JSONObject object, Object... keys) {
        JSONObject container = findContainer(object, keys);
        if(container == null) {
            if(defaultValue != null) {
                return defaultValue;
            }
            return -1;
        }
        return container.optInt((keys[keys.length-1] instanceof String)? (String)keys[keys.length-1] : String.valueOf(keys[keys.length-1]), -1);
    }

    /**
     * Follows the same rules as getInt: the default covers only a broken container path, and a
     * missing last key gives -1.
     */
    public static long getLong(Long defaultValue, JSONObject object, Object... keys) {
        JSONObject container = findContainer(object, keys);
        if(container == null) {
            if(defaultValue != null) {
                return defaultValue;
            }
            return -1;
        }
        return container.optLong((keys[keys.length-1] instanceof String)? (String)keys[keys.length-1] : String.valueOf(keys[keys.length-1]), -1);
    }

    /**
     * Returns null if the keys do not lead to a JSONObject, or if creating or populating the model
     * throws, in which case the exception is printed.
     */
    public static <T extends Deserializer> T getModel(Class<T> modelType, JSONObject object, Object... keys) {
        JSONObject sub = getObject(object, keys);
        if(sub == null) {
            return null;
        }

        try {
            T model = modelType.newInstance();
            model.populate(new JsonWrapper(sub));
            return model;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A broken path with a null default gives null, whereas a missing last key in an existing
     * container gives false.
     */
    public static Boolean getBoolean(Boolean defaultValue, JSONObject object, Object... keys) {
        JSONObject container = findContainer(object, keys);
        if(container == null) {
            if(defaultValue != null) {
                return defaultValue;
            }
            return null;
        }
        return container.optBoolean((keys[keys.length-1] instanceof String)? (String)keys[keys.length-1] : String.valueOf(keys[keys.length-1]), false);
    }

    /**
     * Only a String value counts, so a number or boolean under the key gives the default, not its
     * text.
     */
    public static String getString(String defaultValue, JSONObject object, Object... keys) {
        Object value = findValue(object, keys);
        if(value == null || !(value instanceof String)) {
            return defaultValue;
        }
        return (String) value;
    }

    /**
     * The default is returned if the keys do not lead to an array, if any element is not a
     * JSONObject, or if any model fails to build or populate; an empty array gives an empty list.
     * Example: [{...}, 7] yields the default because element 1 is not an object.
     */
    public static <T extends Deserializer> List<T> getModelList(List<T> defaultValue, Class<T> modelType, JSONObject object, Object... keys) {
        JSONArray array = getArray(object, keys);
        List<T> list = new ArrayList<T>();
        boolean success = true;
        if(array != null) {
            for(int i = 0; i < array.length(); i++) {
                try {
                    JSONObject sub = array.optJSONObject(i);
                    if(sub == null) {
                        // we need all or nothing
                        success = false;
                        break;
                    } else {
                        T model = modelType.newInstance();
                        model.populate(new JsonWrapper(sub));
                        list.add(model);
                    }
                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();
                    break;
                }
            }
        } else {
            success = false;
        }

        if(success) {
            return list;
        } else {
            return defaultValue;
        }
    }

    /**
     * Collects the sub-objects whose keys are digit strings, so {"0":{...},"1":{...},"name":"x"}
     * gives two objects. Their order is whatever container.keys() yields, and a non-object value
     * under a digit key adds null.
     */
    public static List<JSONObject> getIndexedObjects(JSONObject object, Object... keys) {
        JSONObject container = getObject(object, keys);
        if(container == null) {
            return null;
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        Iterator<String> en = container.keys();
        while(en.hasNext()) {
            String next = en.next();
            if(isIndex(next)) {
                result.add(container.optJSONObject(next));
            }
        }
        return result;
    }

    // true if every character of the key is a decimal digit
    private static boolean isIndex(String value){
        for(int i = 0; i < value.length(); i++) {
            // A lone "-" is rejected here. Any other string with a non-digit, including a leading
            // minus as in "-1", fails the digit test below, and an empty key passes because the
            // loop never runs.
            if(i == 0 && value.charAt(i) == '-' && value.length() == 1) {
                return false;
            }
            if(Character.digit(value.charAt(i),10) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any model that cannot be built or populated makes the whole call return the default instead
     * of a partial list.
     */
    public static <T extends Deserializer> List<T> getIndexedModels(List<T> defaultValue, Class<T> modelType, JSONObject object, Object... keys) {
        List<JSONObject> sub = getIndexedObjects(object, keys);
        if(sub == null) {
            return defaultValue;
        }
        List<T> list = new ArrayList<T>();
        for(JSONObject item : sub) {
            try {
                T model = modelType.newInstance();
                model.populate(new JsonWrapper(item));
                list.add(model);
            } catch (Exception e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
        return list;
    }

    /**
     * Returns null when the value is missing or is not an object; no default is offered.
     */
    public static JSONObject getObject(JSONObject object, Object... keys) {
        Object value = findValue(object, keys);
        if(value == null || !(value instanceof JSONObject)) {
            return null;
        }
        return (JSONObject) value;
    }

    /**
     * Returns null when the value is missing or is not an array; no default is offered.
     */
    public static JSONArray getArray(JSONObject object, Object... keys) {
        Object value = findValue(object, keys);
        if(value == null || !(value instanceof JSONArray)) {
            return null;
        }
        return (JSONArray) value;
    }

    /**
     * Elements that cannot be read as ints become -1, so the list keeps the array's length and
     * positions.
     */
    public static List<Integer> getIntList(JSONObject object, Object... keys) {
        Object value = findValue(object, keys);
        if(value == null || !(value instanceof JSONArray)) {
            return null;
        }

        List<Integer> result = new ArrayList<Integer>();
        JSONArray array = (JSONArray) value;
        for(int i = 0; i < array.length(); i++) {
            result.add(array.optInt(i, -1));
        }
        return result;
    }

    /**
     * The deprecated instance forms pass the wrapped json as the root object; getDefaultString is
     * getString with a null default.
     */
    @Deprecated
    public int getInt(int defaultValue, Object... keys) {
        return getInt(defaultValue, this.json, keys);
    }

    @Deprecated
    public long getLong(long defaultValue, Object... keys) {
        return getLong(defaultValue, this.json, keys);
    }

    @Deprecated
    public <T extends Deserializer> T getModel(Class<T> modelType, Object... keys) {
        return getModel(modelType, this.json, keys);
    }

    @Deprecated
    public Boolean getBoolean(boolean defaultValue, Object... keys) {
        return getBoolean(defaultValue, this.json, keys);
    }

    @Deprecated
    public String getString(String defaultValue, Object... keys) {
        return getString(defaultValue, this.json, keys);
    }

    @Deprecated
    public String getDefaultString(Object... keys) {
        return getString(null, this.json, keys);
    }

    @Deprecated
    public <T extends Deserializer> List<T> getModelList(List<T> defaultValue, Class<T> modelType, Object... keys) {
        return getModelList(defaultValue, modelType, this.json, keys);
    }

    @Deprecated
    public <T extends Deserializer> List<T> getIndexedModels(List<T> defaultValue, Class<T> modelType, Object... keys) {
        return getIndexedModels(defaultValue, modelType, this.json, keys);
    }

    @Deprecated
    public JSONObject getObject(Object... keys) {
        return getObject(this.json, keys);
    }

    public List<Integer> getIntList(Object... keys) {
        return getIntList(this.json, keys);
    }

    @Override
    public String toString() {
        // A null json prints as marker text, so toString also works on a wrapper that holds no
        // json.
        if(this.json == null) {
            return "NO JSONOBJECT";
        }
        return this.json.toString();
    }

}
