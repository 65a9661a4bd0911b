/*
 * Pairs a Path with its matched nodes and data, and numbers each watcher from a static counter
 * that starts at 1.
 */
package hamburg.appbase.lib.sync;

import org.json.JSONObject;

public class Watcher {

    private static int counter = 0;

    Path path;
    QueryList<TreeNode> nodes = new QueryList<>();
    int id = 0;
    JSONObject data;

    public Watcher(Path path) {
        this.path = path;
        counter++;
        this.id = counter;
    }

}
