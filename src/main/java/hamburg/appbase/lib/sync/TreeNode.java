/*
 * Keeps a local tree of synced data in which each node has string-keyed children and a NodeState
 * holding its type, value, version, key, subscription ids and an id from a global counter. Types
 * set here include standard, ref, refArray, pending, removed and unset; ref and refArray nodes
 * hold a Path or a list of Paths as value, and update clears their children. Lookups walk a Path
 * segment by segment, where one segment may name several labels, and a ref met before the last
 * segment restarts the walk at the root along the referenced path. update reads server data that
 * may be wrapped in a "$node" object, putAtPath marks nodes pending along a path, and removal
 * marks nodes, their subtrees and emptied ancestors removed.
 */
package hamburg.appbase.lib.sync;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeNode {

    public NodeState state = new NodeState();
    /**
     * Keyed by each child's key. The new*Child helpers do not insert into it; putChild and
     * putAtPath do.
     */
    public Map<String,TreeNode> children = new HashMap<String,TreeNode>();
    public TreeNode parent = null;

    /**
     * Only a JSONObject "value" is kept, because optJSONObject gives null for other kinds; the
     * type stays standard unless "type" is present.
     */
    public TreeNode(JSONObject data) {
        if(data != null) {
            if (data.has("type"))
                state.setType(data.optString("type", "standard"));
            if (data.has("value"))
                state.value = data.optJSONObject("value");
        }
    }

    /**
     * Each constructor call takes the next value of the static counter, 1 for the first, so every
     * TreeNode built here gets a distinct id that grows with creation order. sortById, subtract
     * and collectNodes identify nodes by this id.
     */
    public static class NodeState {
        public static int count = 0;
        public Object value = null;
        public Set<Integer> subscriptionIds = new HashSet<Integer>();
        public String key = "";
        /**
         * update replaces this only when it is given a non-null version.
         */
        public Long version = 1L;
        public boolean isRef = false;
        public boolean isRefArray = false;
        public int id = 0;

        NodeState() {
            count++;
            id = count;
        }

        private String type = "standard";

        public String getType() {
            return type;
        }

        /**
         * Setting the type also resets both flags, so turning a ref into pending clears isRef.
         */
        public void setType(String type) {
            this.type = type;
            this.isRef = type.equals("ref");
            this.isRefArray = type.equals("refArray");
        }

        /**
         * Valid only while the value holds a Path, which update stores for ref data.
         */
        public Path getRef() {
            return (Path) value;
        }

        public QueryList<Path> getRefArray() {
            return (QueryList<Path>) value;
        }

        /**
         * Ref values are written as their Path text and refArray values as an array of such texts;
         * other values are written unchanged, and version is left out when it is null.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("type", getType());
                result.put("key", key);
                if (version!=null)
                    result.put("version", version);
                JSONArray subIds = new JSONArray();
                for(Integer i : subscriptionIds)
                    subIds.put(i.intValue());
                result.put("id", id);
                result.put("subscriptionIds", subIds);
                if (getType().equals("ref"))
                    result.put("value", getRef().toString());
                else if (getType().equals("refArray")) {
                    final JSONArray items = new JSONArray();
                    getRefArray().eachIndexed(new QueryList.IndexedConsumer<Path>() {
                        @Override
                        public void accept(Path value, int index) {
                            items.put(value.toString());
                        }
                    });
                    result.put("value", items);
                } else
                    result.put("value", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

    }

    /**
     * Sorts the list in place, ascending by id, and returns the same list, which is the order
     * subtract requires.
     */
    public static QueryList<TreeNode> sortById(QueryList<TreeNode> list) {
        Collections.sort(list, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode o1, TreeNode o2) {
                return o1.state.id - o2.state.id;
            }
        });
        return list;
    }

    // both lists are expected to be sorted by id
    static QueryList<TreeNode> subtract(QueryList<TreeNode> aList, QueryList<TreeNode> bList) {
        QueryList<TreeNode> result = new QueryList<>();
        int apos = 0;
        int asize = aList.size();
        int bpos = 0;
        int bsize = bList.size();
        // Walks both lists once in step. With a = ids [1,3,5] and b = ids [3,5,7], the result is
        // [1]; with a = ids [1,3,9] and b = ids [3], it is [1,9].
        while (apos < asize && bpos < bsize) {
            // Matching uses ids only, so an entry counts as present in b when b holds a node with
            // the same id.
            if (aList.get(apos).state.id == bList.get(bpos).state.id) {
                apos++;
                bpos++;
            } else if (aList.get(apos).state.id < bList.get(bpos).state.id) {
                result.add(aList.get(apos));
                apos++;
            } else {
                bpos++;
            }
        }
        // Once b has run out, the rest of a is not in b.
        while (apos < asize) {
            result.add(aList.get(apos));
            apos++;
        }
        return result;
    }



    /**
     * Adds every node met along the path, intermediate ones included, into nodes keyed by id, so a
     * node reached twice through different refs appears once. For each label of the current
     * segment the matching child is added. If more segments follow, a ref or refArray child sends
     * the search back to the root along each referenced path joined with path.tail(pathpos + 1),
     * and any other child continues one segment deeper. A ref on the last segment is added but not
     * followed, and missing labels are skipped.
     */
    private void collectNodes(final Path path, final int pathpos, final TreeNode from, final Map<Number, TreeNode> nodes) {
        if (path.size() > pathpos) {
            path.segment(pathpos).labels.eachIndexed(new QueryList.IndexedConsumer<String>() {
                @Override
                public void accept(String value, int index) {
                    TreeNode child = from.getChild(value);
                    if (child != null) {
                        nodes.put(child.state.id, child);
                        if (path.size() - 1 > pathpos) {
                            if (child.state.isRef || child.state.isRefArray) {
                                QueryList<Path> refs = (child.state.isRef) ? QueryList.of(child.state.getRef()) : child.state.getRefArray();
                                refs.eachIndexed(new QueryList.IndexedConsumer<Path>() {
                                    @Override
                                    public void accept(Path value, int index) {
                                        // ref to different tree
                                        collectNodes(value.concat(path.tail(pathpos + 1)), 0, getRoot(), nodes);
                                    }
                                });
                            } else {
                                // we are still inside our own tree
                                collectNodes(path, pathpos + 1, child, nodes);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * True for a JSONObject with no "$node" entry, which is the form resolveValue turns into a
     * null value.
     */
    public static boolean isPlainObject(Object obj) {
        return (obj instanceof JSONObject) && !((JSONObject)obj).has("$node");
    }

    /**
     * Reads the type from a "$node" wrapper such as {"$node":{"type":"ref","value":[...]}};
     * anything else counts as standard.
     */
    static String typeOf(Object data) {
        String type = "standard";
        if (data instanceof JSONObject) {
            JSONObject dataObj = (JSONObject) data;
            if (dataObj.has("$node")) {
                type = dataObj.optJSONObject("$node").optString("type", "standard");
            }
        }
        return type;
    }

    /**
     * Unwraps server data: a "$node" of type refArray is parsed by Path.listFromJson, ref by
     * Path.fromJson, and any other type yields its raw value. Without "$node", non-object data
     * such as a string, number or array is kept as is, and a plain JSONObject gives null.
     */
    static Object resolveValue(Object data) {
        Object value = null;
        boolean resolved = false;
        if (data instanceof JSONObject) {
            JSONObject dataObj = (JSONObject) data;
            if (dataObj.has("$node")) {
                String type = dataObj.optJSONObject("$node").optString("type", "standard");
                Object nodeValue = dataObj.optJSONObject("$node").opt("value");
                switch (type) {
                    case "refArray":
                        value = Path.listFromJson((JSONArray) nodeValue);
                        resolved = true;
                        break;
                    case "ref":
                        value = Path.fromJson((JSONArray) nodeValue);
                        resolved = true;
                        break;
                    default:
                        value = nodeValue;
                        resolved = true;
                }
            }
        }
        if (!resolved) {
            value = (!(data instanceof JSONObject)) ? data : null;
        }
        return value;
    }



    /**
     * Unlike listAll, this returns each node once and includes the nodes along the way, not only
     * those at the last segment; the order comes from a HashMap and is not defined.
     */
    public QueryList<TreeNode> collectAll(Path path) {
        Map<Number, TreeNode> nodes = new HashMap<Number, TreeNode>();
        collectNodes(path, 0, this, nodes);
        return new QueryList<>(nodes.values());
    }

    /**
     * Order matters here: setType runs first, so the ref flags checked below match the new data,
     * and a ref or refArray node then gets an empty children map. A null version keeps the old
     * one. Returning this lets newChild chain the call.
     */
    public TreeNode update(Object data, Long version) {
        state.setType(typeOf(data));
        state.value = resolveValue(data);
        if (version != null) {
            state.version = version;
        }
        if(state.isRef || state.isRefArray)
            children = new HashMap<>();
        return this;
    }

    public TreeNode getChild(String key) {
        return children.get(key);
    }

    /**
     * Builds a detached child: its parent is set, but it is not added to children, which putChild
     * does.
     */
    public TreeNode newChild(String key, Object data, Long version) {
        TreeNode child = new TreeNode(null).update(data, version);
        child.state.key = key;
        child.parent = this;
        return child;
    }

    /**
     * The pending node's value holds the version number that made it pending.
     */
    public TreeNode newPendingChild(String key, final int version) {
        TreeNode child = new TreeNode(null);
        child.state.setType("pending");
        child.state.value = version;
        child.state.key = key;
        child.parent = this;
        return child;
    }

    /**
     * Walks one branch per label and creates nodes as needed. At pathpos == path.size() the node
     * under key becomes pending with the version. Otherwise an existing node under key is marked
     * pending, or a missing one is created as standard, and each label of segment pathpos is
     * handled one level down. Example: for a two-segment path [a][b], putAtPath("a", path, 1, v)
     * on the root creates or marks a, then calls a.putAtPath("b", path, 2, v), which makes b
     * pending.
     */
    public void putAtPath(final String key, final Path path, final int pathpos, final int version) {
        if (pathpos == path.size()) {
            TreeNode pathNode = getChild(key);
            if (pathNode != null) {
                pathNode.markPending(version);
            } else {
                this.children.put(key, newPendingChild(key, version));
            }
        } else {
            TreeNode pathNode = getChild(key);
            if (pathNode == null) {
                pathNode = newStandardChild(key);
                this.children.put(key, pathNode);
            } else {
                pathNode.markPending(version);
            }
            final TreeNode next = pathNode;
            path.segment(pathpos).labels.eachIndexed(new QueryList.IndexedConsumer<String>() {
                @Override
                public void accept(String value, int index) {
                    next.putAtPath(value, path, pathpos + 1, version);
                }
            });
        }
    }

    public String getType() {
        return state.getType();
    }

    /**
     * Overwrites the value with the version, so a node's data is dropped while it is pending.
     */
    public void markPending(int version) {
        this.state.setType("pending");
        this.state.value = version;
    }

    /**
     * Gathers only the nodes matched by the last segment and appends them to a list, so a node
     * reached through several refs appears more than once. A ref or refArray child before the last
     * segment redirects the walk to the root along each referenced path joined with
     * path.tail(pathpos + 1); at the last segment a ref node is added itself.
     */
    public void collectInto(final Path path, final int pathpos, final TreeNode from, final QueryList<TreeNode> nodes) {
        if (path.size() > pathpos) {
            path.segment(pathpos).labels.eachIndexed(new QueryList.IndexedConsumer<String>() {
                @Override
                public void accept(String key, int i) {
                    TreeNode child = from.getChild(key);
                    if (child != null) {
                        if (path.size() - 1 == pathpos) {
                            nodes.add(child);
                        } else if (child.state.isRef || child.state.isRefArray) {
                            QueryList<Path> refs = (child.state.isRef) ? QueryList.of(child.state.getRef()) : child.state.getRefArray();
                            refs.eachIndexed(new QueryList.IndexedConsumer<Path>() {
                                @Override
                                public void accept(Path value, int index) {
                                    // ref to different tree
                                    collectInto(value.concat(path.tail(pathpos + 1)), 0, getRoot(), nodes);
                                }
                            });
                        } else {
                            // we are still inside our own tree
                            collectInto(path, pathpos + 1, child, nodes);
                        }
                    }
                }
            });
        }
    }

    /**
     * The walk starts at this node, but a ref met on the way still jumps to the real root found by
     * getRoot.
     */
    public QueryList<TreeNode> listAll(final Path path) {
        final QueryList<TreeNode> nodes = new QueryList<>();
        collectInto(path, 0, this, nodes);
        return nodes;
    }

    public TreeNode newStandardChild(String key) {
        TreeNode child = new TreeNode(null);
        child.state.setType("standard");
        child.state.key = key;
        child.parent = this;
        return child;
    }

    /**
     * Replaces any existing child under the same key, dropping that child's subtree.
     */
    public TreeNode putChild(String key, Object data, Long version) {
        TreeNode child = newChild(key, data, version);
        this.children.put(key, child);
        return child;
    }

    public Set<Integer> getSubscriptionIds() {
        return state.subscriptionIds;
    }

    /**
     * Adds the id to this node and every ancestor up to the root, so a parent's set covers all
     * subscriptions below it.
     */
    public void addSubscription(int value) {
        state.subscriptionIds.add(value);
        if (parent != null) {
            parent.addSubscription(value);
        }
    }

    public Long getVersion() {
        return state.version;
    }

    /**
     * Removes the id from this node only; ancestors keep it.
     */
    public void removeSubscription(int id) {
        state.subscriptionIds.remove(id);
    }

    public String getKey() {
        return state.key;
    }

    /**
     * Marks this node, then any ancestors whose children are now all removed, then every
     * descendant.
     */
    public void markRemoved() {
        state.setType("removed");
        pruneRemoved();
        markSubtreeRemoved();
    }

    /**
     * Climbs while every child of the parent, this node included, is removed. It never climbs onto
     * the root, because the check needs a grandparent, so the walk stops at the root's direct
     * children. Example: if B is already removed and A, its only sibling under P, is pruned, P is
     * marked removed and P's own siblings are checked next.
     */
    public void pruneRemoved() {
        state.setType("removed");
        if (parent != null && parent.parent != null) {
            QueryList<TreeNode> children = new QueryList<>(parent.children.values());
            boolean siblingsRemoved = children.reduce(
                    new QueryList.Reducer<Boolean, TreeNode>() {
                        @Override
                        public Boolean fold(Boolean memo, TreeNode item) {
                            return memo && item.getType().equals("removed");
                        }
                    },
                    true);
            if (siblingsRemoved) {
                parent.pruneRemoved();
            }
        }
    }

    /**
     * Marks the whole subtree removed but keeps the nodes in place.
     */
    public void markSubtreeRemoved() {
        state.setType("removed");
        for (TreeNode child : children.values()) {
            child.markSubtreeRemoved();
        }
    }

    /**
     * Marks this node and all its descendants unset and returns this for chaining.
     */
    public TreeNode markUnset() {
        state.setType("unset");
        for (TreeNode child : children.values()) {
            child.markUnset();
        }
        return this;
    }

    public TreeNode getRoot() {
        TreeNode root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }

    /**
     * Produces {"data": state JSON, "children": [...]} recursively, with the children in the map's
     * iteration order.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("data", this.state.toJson());
            JSONArray children = new JSONArray();
            for(TreeNode child : this.children.values()) {
                children.put(child.toJson());
            }
            result.put("children", children);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean hasChildren() {
        return this.children.size() > 0;
    }

}
