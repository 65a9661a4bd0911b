/*
 * Holds the synced state as a TreeNode tree rooted at root and shares it with a
 * SubscriptionManager and a SyncQueue, both given this instance after the root exists. Incoming
 * data enters through applyPatch, which writes JSON into the tree, and through apply, which marks
 * the nodes under the patch's non-object values removed and passes their subscription ids on.
 * buildSync walks a path from the root with collectNode, which recurses level by level. At ref and
 * refArray nodes, collectNode calls collectPaths to follow the referenced paths. Unknown, removed
 * and pending nodes are recorded in per-segment label sets that become the returned paths.
 */
package hamburg.appbase.lib.sync;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the application state as a tree of {@link TreeNode}s, much like a JSON object. Nodes are
 * of type standard, atom, ref, refArray, pending or removed. Paths can be collected from the tree
 * into JSON, following refs; nodes which are unknown or still pending are reported so that they
 * can be loaded.
 */
public class TreeSync {
    TreeNode root;
    public SubscriptionManager updater;
    public SyncQueue queue;

    public TreeSync() {
        this.initRoot();
        this.updater = new SubscriptionManager(this);
        this.queue = new SyncQueue(this);
    }


    /**
     * Steps depth - 1 levels down, each time into the value of the first key, and returns the
     * values found there under the given labels.
     */
    static QueryList<Object> descend(JSONObject obj, int depth, QueryList<String> labels) {
        // Example: for obj {users:{7:{name:x}}}, depth 2 and labels [7], one step enters users and
        // the result is [{name:x}]; with depth 1 the labels are read from obj itself. Only the
        // first key at each level is followed.
        Object e = obj;
        for (int i = 0; i < depth - 1; i++) {
            if (e instanceof JSONObject) {
                JSONObject o = (JSONObject) e;
                Iterator<String> it = o.keys();
                if (it.hasNext()) {
                    e = o.opt(it.next());
                } else {
                    e = null;
                }
            } else {
                e = null;
            }
        }
        if (e instanceof JSONObject) {
            final JSONObject container = (JSONObject) e;
            return labels.map(
                    new QueryList.Transform<Object, String>() {
                        @Override
                        public Object transform(String lastSub) {
                            Object found = container.opt(lastSub);
                            if (found != null) {
                                return found;
                            } else {
                                // A missing label yields an empty object, so the result keeps one
                                // entry per label in label order.
                                return new JSONObject();
                            }
                        }
                    });
        } else  {// dead end, nothing to collect
            return new QueryList<Object>();
        }
    }

    /**
     * Collects into json the values under target for segment depth of path. Labels that lead to
     * unknown, removed or pending nodes are recorded in blockedPathSets and missingPathSets, which
     * are indexed by segment. The returned flags report whether any such node was found at or
     * below this level.
     */
    private TraversalFlags collectNode(
            final Path path,
            final QueryList<Set<String>> blockedPathSets,
            final QueryList<Set<String>> missingPathSets,
            JSONObject json,
            TreeNode target,
            int depth,
            TraversalContext ctx) {
        int sub = depth;
        boolean hasBlockedChildren = false;
        boolean hasMissingChildren = false;
        for (String k : path.segment(sub).labels) {
            TreeNode child = target.getChild(k);
            if (child == null || child.getType().equals("removed")) {
                // unknown or removed node: the rest of the path is both blocked and missing
                try {
                    this.addKey(path, sub, blockedPathSets, k);
                    this.addKey(path, sub, missingPathSets, k);
                    blockedPathSets.get(sub).add(k);
                    missingPathSets.get(sub).add(k);
                    target.putAtPath(k, path, sub + 1, ctx.callId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                hasBlockedChildren = true;
                hasMissingChildren = true;
            } else if (child.getType().equals("atom")) {
                try {
                    json.put(k, child.state.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (child.state.getType().equals("standard") ||
                    child.state.getType().equals("pending")) {
                int size = path.size();
                // At the last segment a standard node must hold a primitive value, while a pending
                // one contributes its value as an id instead of data.
                if ((size - 1) == sub) {
                    if (child.state.getType().equals("standard")) {
                        Object value = child.state.value;
                        if (value != null && value.equals(JSONObject.NULL)) {
                            try {
                                // With org.json, putOpt ignores a null value, so a stored JSON
                                // null leaves k absent from json.
                                json.putOpt(k, null);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else if (
                                value instanceof String ||
                                        value instanceof Float ||
                                        value instanceof Double ||
                                        value instanceof Long ||
                                        value instanceof Integer ||
                                        value instanceof Boolean) {
                            try {
                                json.put(k, value);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                // Other value types are only reported with a stack trace; k is
                                // left out and the traversal goes on.
                                throw new Exception("found no atom as endpoint: " + path.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The pending node's value is cast to Integer and collected for the
                        // caller; only the current label is recorded, unlike addKey for unknown
                        // nodes.
                        ctx.ids.add((Integer) child.state.value);
                        missingPathSets.get(sub).add(k);
                        hasMissingChildren = true;
                    }
                } else {
                    // Deeper levels write into a fresh object that is attached only if it received
                    // any key, so branches with nothing collected leave no empty entry.
                    JSONObject targetField = new JSONObject();
                    TraversalFlags flags = this.collectNode(
                            path, blockedPathSets, missingPathSets, targetField, child, sub + 1, ctx);
                    hasMissingChildren = hasMissingChildren || flags.pending;
                    hasBlockedChildren = hasBlockedChildren || flags.blocked;
                    // Only k is added at this level; the deeper labels were already recorded by
                    // the recursive call.
                    if(flags.pending) missingPathSets.get(sub).add(k);
                    if(flags.blocked) blockedPathSets.get(sub).add(k);
                    if (targetField.length() > 0) {
                        try {
                            json.put(k, targetField);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (child.state.getType().equals("ref")) {
                // The ref's target path is followed with the rest of this path appended.
                // collectPaths adds its blocked sets to ctx.blocked, while here only the missing
                // state is noted.
                TraversalResult treeVal = this.collectPaths(
                        QueryList.of(child.state.getRef()), path.tail(sub + 1), ctx);
                hasMissingChildren = hasMissingChildren || treeVal.missing;
                if (treeVal.missing) {
                    this.addKey(path, sub, missingPathSets, k);
                } else {
                    try {
                        // A ref yielding no value is written as an empty object.
                        json.put(
                                k, treeVal.values.size() > 0 ? treeVal.values.get(0) : new JSONObject());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (child.state.getType().equals("refArray")) {
                TraversalResult treeVal = this.collectPaths(
                        child.state.getRefArray(), path.tail(sub + 1), ctx);
                hasMissingChildren = hasMissingChildren || treeVal.missing;
                if (treeVal.missing) {
                    this.addKey(path, sub, missingPathSets, k);
                } else {
                    // Example: two referenced values A and B are written as {__refArray: true, 0:
                    // A, 1: B}.
                    final JSONObject refArray = new JSONObject();
                    try {
                        refArray.put("__refArray", true);
                        treeVal.values.eachIndexed(new QueryList.IndexedConsumer<Object>() {
                            @Override
                            public void accept(Object val, int i) {
                                try {
                                    refArray.put(String.valueOf(i), val);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        json.put(k, refArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return new TraversalFlags(hasMissingChildren, hasBlockedChildren);
    }

    /**
     * collects a set of paths from the tree, each extended by a relative path
     *
     * @param paths   list of absolute paths to retrieve from the tree
     * @param ownPath path relative to the absolute paths, which shall be retrieved
     * @return whether any node is still missing, and otherwise the collected values
     */
    private TraversalResult collectPaths(QueryList<Path> paths, final Path ownPath, final TraversalContext ctx) {
        final TraversalResult result = new TraversalResult();

        paths.eachIndexed(new QueryList.IndexedConsumer<Path>() {
            @Override
            public void accept(Path thisPath, int i) {
                // Each referenced path gets fresh per-segment sets sized to the joined path and is
                // walked from the root.
                final Path targetPath = thisPath.concat(ownPath);
                JSONObject json = new JSONObject();
                final QueryList<Set<String>> missing = targetPath.map(new QueryList.Transform<Set<String>, TreePathSegment>() {
                    @Override
                    public HashSet<String> transform(TreePathSegment i) {
                        return new HashSet<String>();
                    }
                });
                final QueryList<Set<String>> blocked = targetPath.map(new QueryList.Transform<Set<String>, TreePathSegment>() {
                    @Override
                    public HashSet<String> transform(TreePathSegment i) {
                        return new HashSet<String>();
                    }
                });

                TraversalFlags flags = collectNode(targetPath, blocked, missing, json, root, 0, ctx);
                // Only blocked sets are kept in ctx; missing sets found through refs are dropped
                // and survive only as the missing flag.
                if (!TreeSync.isEmpty(blocked)) { ctx.blocked.add(blocked); }
                result.missing = result.missing || flags.pending;
                // The missing flag is sticky, so after the first missing path no later values are
                // added, and collectNode then writes no value for this ref.
                if (!result.missing) {
                    // json starts at the root, so descend walks down the referenced path's own
                    // length and picks its last segment's labels. Example: ref [users][7] with
                    // ownPath [name] gives json {users:{7:{name:x}}} and the value {name:x}.
                    result.values.addAll(descend(json, thisPath.size(), thisPath.segment(thisPath.size() - 1).labels));
                }
            }
        }
        );
        return result;
    }

    /**
     * Builds a version tree: each leaf reports its version, and inner nodes become objects keyed
     * by child key. A branch whose children all yield null is itself null and is dropped by its
     * parent. A childless node without a parent yields an empty object.
     */
    private Object buildJson(TreeNode node) {
        if (!node.hasChildren()) {
            if (node.parent == null)
                return new JSONObject();
            else
                return node.getVersion();
        }

        JSONObject res = new JSONObject();
        boolean deep = false;
        for (TreeNode child : node.children.values()) {

            Object value = this.buildJson(child);
            if (value != null) {
                deep = true;
                try {
                    res.put(child.getKey(), value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return deep ? res : null;
    }

    /**
     * Writes a JSON patch into the tree below n: existing children are updated unless removed, and
     * unknown keys get new children. Nested plain objects are applied recursively, even under a
     * removed child.
     */
    private void applyJson(TreeNode n, JSONObject v) {
        Iterator<String> it = v.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object value = v.opt(k);
            boolean isObject = TreeNode.isPlainObject(value);
            Long versionId = null;
            // versioned keys look like __version__<version>__<key>
            if (!isObject && k.contains("__version__")) {
                // Example: __version__12__name splits into an empty string, version, 12 and name,
                // giving key name with version 12; a non-numeric version throws.
                String[] parts = k.split("__");
                k = parts[3];
                versionId = Long.valueOf(parts[2]);
            }
            TreeNode nChild = n.getChild(k);
            if (nChild != null) {
                if (!(nChild.getType().equals("removed")))
                    nChild.update(value, versionId);
            } else {
                nChild = n.putChild(k, value, versionId);
            }
            if (isObject) {
                this.applyJson(nChild, (JSONObject) value);
            }
        }
    }

    /**
     * Marks label k at currentIndex and resets every later segment's set to a copy of all that
     * segment's labels, so the whole remainder of the path is covered. Example: path [a][b,c][d],
     * index 0, k a gives {a}, {b,c}, {d}.
     */
    public static void addKey(Path path, int currentIndex, QueryList<Set<String>> sets, String k) {
        for (int i = currentIndex + 1; i < path.size(); i++)
            sets.set(i, new HashSet<String>(path.segment(i).labels));
        sets.get(currentIndex).add(k);
    }

    /**
     * Walks the tree along the given path and marks every pending node reached as removed (when
     * removing) or as unset.
     */
    private void notifyNodes(final Path path, final TreeNode node, final int index, final boolean removing) {
        // Recursion stops at a childless node or past the last segment, and never goes below a
        // pending node.
        if (node.children.size() == 0 || path.size() == index) return;
        path.segment(index).labels.eachIndexed(new QueryList.IndexedConsumer<String>() {
            @Override
            public void accept(String k, int i) {
                TreeNode nChild = node.getChild("" + k);
                if (nChild != null && nChild.getType().equals("pending")) {
                    if (removing) nChild.markRemoved();
                    else nChild.markUnset();
                } else if (nChild != null) {
                    notifyNodes(path, nChild, index + 1, removing);
                }
            }
        });

    }

    /**
     * Walks the patch JSON alongside the tree from boundary, ignoring keys with no matching node.
     * Where the patch holds a non-object value, the node there has its subscription ids added to
     * ids and is then marked removed. The ids set is shared by the whole recursion, so the call
     * made with the parentless node hands all of them to handleDirtySubscriptions in one go.
     */
    private void markSubtree(Object json, final Set<Integer> ids, final TreeNode boundary) {
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                String key = it.next();
                TreeNode node = boundary.getChild(key);
                if (node != null) {
                    this.markSubtree(obj.opt(key), ids, node);
                }
            }
        } else {
            ids.addAll(boundary.getSubscriptionIds());
            boundary.markRemoved();
        }
        if (boundary.parent == null) {
            this.updater.handleDirtySubscriptions(ids);
        }
    }

    /**
     * True when every per-segment set is empty; the fold starts from true.
     */
    static boolean isEmpty(final QueryList<Set<String>> paths) {
        return paths.reduce(new QueryList.Reducer<Boolean, Set<String>>() {
                                public Boolean fold(Boolean acc, Set<String> current) {
                                    return acc && (current.size() == 0);
                                }
                            },
                true);
    }

    /**
     * builds a json object which represents the given path, together with the paths which are
     * still missing or blocked and the ids of the pending nodes met on the way
     */
    SyncResult buildSync(final Path targetPath, int callId) {
        JSONObject json = new JSONObject();
        TraversalContext ctx = new TraversalContext(callId);
        final QueryList<Set<String>> missing = targetPath.map(new QueryList.Transform<Set<String>, TreePathSegment>() {
            @Override
            public Set<String> transform(TreePathSegment i) {
                return new HashSet<String>();
            }
        });
        final QueryList<Set<String>> blocked = targetPath.map(new QueryList.Transform<Set<String>, TreePathSegment>() {
            @Override
            public Set<String> transform(TreePathSegment i) {
                return new HashSet<String>();
            }
        });
        collectNode(targetPath, blocked, missing, json, root, 0, ctx);

        // The top-level sets are added to ctx only when non-empty. ctx.missing receives nothing
        // else, while ctx.blocked may already hold sets from followed refs.
        if (!TreeSync.isEmpty(blocked)) { ctx.blocked.add(blocked); }
        if (!TreeSync.isEmpty(missing)) { ctx.missing.add(missing); }

        // Each list of sets becomes a Path with one segment per set, through the Path constructor
        // that takes components.
        QueryList<QueryList<Object>> blockedPaths = ctx.blocked.map(new QueryList.Transform<QueryList<Object>, QueryList<Set<String>>>() {
            @Override
            public QueryList<Object> transform(QueryList<Set<String>> i) {
                return i.map(new QueryList.Transform<Object, Set<String>>() {
                    @Override
                    public Object transform(Set<String> j) {
                        return new QueryList(j);
                    }
                });
            }
        });

        QueryList<Path> blockedPathList = blockedPaths.map(
                new QueryList.Transform<Path, QueryList<Object>>() {
                    @Override
                    public Path transform(QueryList<Object> i) {
                        return new Path(i);
                    }
                }
        );

        QueryList<QueryList<Object>> missingPaths = ctx.missing.map(new QueryList.Transform<QueryList<Object>, QueryList<Set<String>>>() {
            @Override
            public QueryList<Object> transform(QueryList<Set<String>> i) {
                return i.map(new QueryList.Transform<Object, Set<String>>() {
                    @Override
                    public Object transform(Set<String> j) {
                        return new QueryList(j);
                    }
                });
            }
        });

        QueryList<Path> missingPathList = missingPaths.map(
                new QueryList.Transform<Path, QueryList<Object>>() {
                    @Override
                    public Path transform(QueryList<Object> i) {
                        return new Path(i);
                    }
                }
        );

        // Blocked paths are merged with Path.distinct and passed as readyPaths, and missing paths
        // are passed unmerged as pendingPaths.
        return new SyncResult(ctx.ids, missingPathList, Path.distinct(blockedPathList), json);
    }

    /**
     * Replaces the whole tree with a new root built from a rootnode descriptor; the queue reads
     * owner.root on each run, so it sees the new root.
     */
    public void initRoot() {
        JSONObject rootObj = new JSONObject();
        try {
            rootObj.put("type", "rootnode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.root = new TreeNode(rootObj);
    }

    public void setStore(SyncStore store) {
        this.updater.store = store;
    }

    public void apply(Object patch) {
        this.markSubtree(patch, new HashSet<Integer>(), this.root);
    }

    /**
     * Any exception in applyJson is printed and stops the rest of the patch, while changes already
     * made stay in the tree.
     */
    public void applyPatch(JSONObject json) {
        try {
            this.applyJson(this.root, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        Object result = this.buildJson(this.root);
        return (result != null) ? (JSONObject) result : new JSONObject();
    }

    /**
     * fulfillLazy marks the pending nodes along each path unset, whereas fulfillEager marks them
     * removed.
     */
    public void fulfillLazy(QueryList<Path> paths) {
        for (int j = 0; j < paths.size(); j++) {
            this.notifyNodes(paths.get(j), this.root, 0, false);
        }
    }

    public void fulfillEager(QueryList<Path> paths) {
        paths.eachIndexed(new QueryList.IndexedConsumer<Path>() {
                              @Override
                              public void accept(Path path, int index) {
                                  notifyNodes(path, root, 0, true);
                              }
                          }
        );
    }

    public void enqueue(QueryList<Path> paths) {
        this.queue.schedule(paths);
    }

    /**
     * Shared by one buildSync call and every collectPaths call it triggers: blocked and missing
     * hold per-segment label sets, ids holds values of pending endpoints, and callId is passed to
     * putAtPath.
     */
    private class TraversalContext {
        QueryList<QueryList<Set<String>>> missing = new QueryList<>();
        QueryList<QueryList<Set<String>>> blocked = new QueryList<>();
        Set<Integer> ids = new HashSet<>();
        public int callId;

        TraversalContext(int callId) {
            this.callId = callId;
        }
    }

    /**
     * Result of collecting paths: whether any node is still missing, and the values found.
     */
    private class TraversalResult {
        public boolean done = false;
        boolean missing = false;
        QueryList<Object> values = new QueryList<>();
    }

    /**
     * pending reports missing data below the node, and blocked reports unknown or removed nodes.
     */
    private class TraversalFlags {
        boolean pending = false;
        boolean blocked = false;

        TraversalFlags(boolean pending, boolean blocked) {
            this.pending = pending;
            this.blocked = blocked;
        }
    }
}
