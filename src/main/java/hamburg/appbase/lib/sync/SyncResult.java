/*
 * Carries the outcome of one tree traversal: ids gathered from pending nodes, two path lists, and
 * the collected JSON. merge folds several results into a fresh accumulator. mergeInto combines
 * their JSON, recursing into plain objects but replacing any object marked with a $node key as a
 * whole.
 */
package hamburg.appbase.lib.sync;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class SyncResult {
    public Set<Integer> ids;
    public QueryList<Path> pendingPaths;
    public QueryList<Path> readyPaths;
    public JSONObject json;

    public SyncResult(Set<Integer> ids, QueryList<Path> pendingPaths, QueryList<Path> readyPaths, JSONObject json) {
        this.ids = ids;
        this.pendingPaths = pendingPaths;
        this.readyPaths = readyPaths;
        this.json = json;
    }

    /**
     * Ids are unioned, path lists are appended without removing duplicates, and JSON is combined
     * with mergeInto.
     */
    static SyncResult merge(QueryList<SyncResult> results) {
        return results.reduce(
                new QueryList.Reducer<SyncResult, SyncResult>() {
                    @Override
                    public SyncResult fold(SyncResult res1, SyncResult res2) {
                        res1.ids.addAll(res2.ids);

                        res1.readyPaths.addAll(res2.readyPaths);
                        res1.pendingPaths.addAll(res2.pendingPaths);

                        mergeInto(res1.json, res2.json);

                        return res1;
                    }
                },
                new SyncResult(
                        new HashSet<Integer>(),
                        new QueryList<Path>(),
                        new QueryList<Path>(),
                        new JSONObject()));
    }

    /**
     * Only nested JSONObjects are copied recursively; arrays and other values are placed into the
     * copy as the same objects.
     */
    static JSONObject deepCopy(JSONObject o) {
        JSONObject result = new JSONObject();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject subObject = o.optJSONObject(k);
            try {
                result.put(k, subObject != null ? deepCopy(subObject) : o.opt(k));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    static void mergeInto(JSONObject target, final JSONObject partial) {
        Iterator<String> it = partial.keys();
        while (it.hasNext()) {
            String k1 = it.next();
            Object oldValue = target.opt(k1);
            Object newValue = partial.opt(k1);
            // Example: target {a:{x:1}} and partial {a:{y:2}} give {a:{x:1,y:2}}, but if either
            // side of a is a $node object, a is replaced by the partial value.
            boolean existsWhole = !SyncResult.isNodeObject(oldValue);
            boolean newWhole = !SyncResult.isNodeObject(newValue);
            boolean bothObjects = (oldValue instanceof JSONObject) && (newValue instanceof JSONObject);
            if (existsWhole && newWhole && bothObjects) {
                mergeInto(
                        (JSONObject) oldValue,
                        (JSONObject) newValue);
            } else {
                try {
                    target.put(k1, newValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Node objects are JSONObjects carrying a $node key; mergeInto never merges into or out of
     * them.
     */
    static boolean isNodeObject(Object o) {
        return (o instanceof JSONObject) && ((JSONObject) o).has("$node");
    }
}
