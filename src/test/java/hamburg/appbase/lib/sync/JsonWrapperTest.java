/*
 * Checks how JsonWrapper walks a key path to an int, and how it builds models from the numerically
 * keyed entries of an object. The tests run under Robolectric with a plain Application.
 */
package hamburg.appbase.lib.sync;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonWrapperTest {

    /**
     * A minimal model for getIndexedModels: populate reads its one field from the wrapper of each
     * entry.
     */
    public static class Item implements JsonWrapper.Deserializer {
        String name;
        public void populate(JsonWrapper wrapper) {
            name = wrapper.getString(null, "name");
        }
    }

    @Test
    public void readsAlongKeyPathsWithTheirDefaults() throws Exception {
        JSONObject json = new JSONObject("{\"usersById\":{\"5\":{\"age\":30}}}");
        // The int 5 finds the string key "5", so path steps may be numbers.
        assertEquals(30, new JsonWrapper(json).getInt(7, "usersById", 5, "age"));
        // the default applies only when a container is missing; a missing last key gives -1
        assertEquals(7, new JsonWrapper(json).getInt(7, "usersById", 6, "age"));
        assertEquals(-1, new JsonWrapper(json).getInt(7, "usersById", 5, "height"));
    }

    @Test
    public void indexedModelsTakeOnlyNumericKeys() throws Exception {
        JSONObject json = new JSONObject("{\"list\":{\"0\":{\"name\":\"a\"},\"count\":{\"name\":\"x\"},\"1\":{\"name\":\"b\"}}}");
        List<String> names = new ArrayList<>();
        for (Item item : JsonWrapper.getIndexedModels(null, Item.class, json, "list")) {
            names.add(item.name);
        }
        // Sorted so the check holds whatever order the entries are visited in; "count" is absent
        // because its key is not numeric.
        names.sort(null);
        assertEquals(List.of("a", "b"), names);
    }
}
