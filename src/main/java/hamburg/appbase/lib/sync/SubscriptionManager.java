/*
 * Keeps watcher subscriptions on the synced tree and pushes fresh data to their connections when
 * watchers become dirty. subscriptions maps each watcher id to its connection; subscribe fills it
 * and tags the tree nodes a watcher's path reaches, and the returned Cancellable undoes both on
 * SyncStore.executor. handleDirtySubscriptions groups dirty ids by connection and runs
 * buildFetches once per connection. buildFetches refetches the dirty watchers' paths, re-tags
 * nodes, applies the merged data to the store and delivers it through the store's dispatcher. The
 * store field must be set before dirty subscriptions are handled.
 */
package hamburg.appbase.lib.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.json.JSONObject;

public class SubscriptionManager {
    public TreeSync context;
    /**
     * Keyed by watcher id, so a connection with three watchers appears under three keys.
     */
    public Map<Integer, Connection> subscriptions = new HashMap<>();

    public SyncStore store = null;

    SubscriptionManager(TreeSync context) {
        this.context = context;
    }

    /**
     * ids are the dirty watcher ids of conn. Those watchers are refetched and their data cached in
     * w.data, while every other watcher contributes its cached data or an empty object, so the
     * merged message covers all watchers of the connection. Resolves with an empty string at once
     * when conn has no watchers, or after onMessage has run. Resolves with "no subscription
     * anymore" when some watcher was cancelled meanwhile, and rejects when a fetch fails.
     */
    private Promise<String, Exception, Object> buildFetches(final Connection conn, QueryList<Integer> ids) {
        final List<Promise> fetches = new ArrayList<>();
        for (final Watcher w : conn.watchersById.values()) {
            if (ids.contains(w.id)) {
                fetches.add(
                    store.fetchPathsAsync(conn.options, QueryList.of(w.path))
                    .then(new DonePipe<JSONObject, JSONObject, Exception, Object>() {
                        @Override
                        public Promise<JSONObject, Exception, Object> pipeDone(JSONObject json) {
                            w.data = json;
                            return new DeferredObject<JSONObject, Exception, Object>().resolve(json);
                        }
                    })
                );
            } else {
                if (w.data != null) {
                    fetches.add(new DeferredObject<JSONObject, Exception, Object>().resolve(w.data));
                } else {
                    fetches.add(new DeferredObject<JSONObject, Exception, Object>().resolve(new JSONObject()));
                }
            }
        }

        DeferredManager manager = new DefaultDeferredManager();
        final DeferredObject<String, Exception, Object> deferred = new DeferredObject<>();

        if (fetches.size() == 0) {
            deferred.resolve("");
        } else {
            manager.when(fetches.toArray(new Promise[0]))
                .then(new DoneCallback<MultipleResults>() {
                    @Override
                    public void onDone(MultipleResults results) {
                        // The follow-up work moves onto SyncStore.executor, where cancellation
                        // also removes subscriptions and node tags.
                        SyncStore.executor.submit(new Callable() {
                            @Override
                            public Object call() {
                                // Folds with && from true, so the block runs only if every watcher
                                // of conn is still in subscriptions; a connection cancelled during
                                // the fetch gets no update and no node changes.
                                if (new QueryList<Integer>(conn.watchersById.keySet()).reduce(new QueryList.Reducer<Boolean, Integer>() {
                                    @Override
                                    public Boolean fold(Boolean acc, Integer v) {
                                        return acc && subscriptions.containsKey(v);
                                    }
                                }, true)) {
                                    //update nodes for every watcher
                                    for (final Watcher w : conn.watchersById.values()) {
                                        // Sorted by id before being stored as w.nodes, the same
                                        // order reloadEntries keeps.
                                        QueryList<TreeNode> currentNodes = TreeNode.sortById(
                                                context.root.collectAll(w.path));
                                        // add subscription to all existing nodes
                                        currentNodes.eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
                                            @Override
                                            public void accept(TreeNode node, int i) {
                                                node.addSubscription(w.id);
                                            }
                                        });
                                        // nodes the watcher had before and no longer reaches
                                        TreeNode.subtract(w.nodes, currentNodes).eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
                                            @Override
                                            public void accept(TreeNode node, int i) {
                                                if (!node.getType().equals("pending"))
                                                    node.removeSubscription(w.id);
                                            }
                                        });
                                        // w.nodes is what releaseHandles later untags, so it must
                                        // track the latest set.
                                        w.nodes = currentNodes;
                                    }

                                    // merge all watcher-data
                                    final JSONObject json = new JSONObject();
                                    // Every watcher's data, cached or fresh, goes into one object,
                                    // which is applied to the store before the connection sees it.
                                    for (final Watcher w : conn.watchersById.values()) {
                                        SyncResult.mergeInto(json, SyncResult.deepCopy(w.data));
                                    }
                                    store.applyJson(json);
                                    // onMessage runs through the store's dispatcher; resolving
                                    // afterwards, back on the executor, means
                                    // handleDirtySubscriptions completes only after the connection
                                    // has received the data.
                                    store.dispatcher.dispatch(new Runnable() {
                                        @Override
                                        public void run() {
                                            conn.onMessage(new JsonWrapper(json));
                                            SyncStore.executor.submit(new Callable<Object>() {
                                                @Override
                                                public Object call() {
                                                    deferred.resolve("");
                                                    return null;
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    deferred.resolve("no subscription anymore");
                                }
                                return null;
                            }
                        });
                    }
                }).fail(new FailCallback<OneReject>() {
                    @Override
                    public void onFail(final OneReject e) {
                        // Same still-subscribed check as on success: a cancelled connection gets
                        // no error and the promise resolves instead of rejecting.
                        if (new QueryList<Integer>(conn.watchersById.keySet()).reduce(new QueryList.Reducer<Boolean, Integer>() {
                            @Override
                            public Boolean fold(Boolean acc, Integer v) {
                                return acc && subscriptions.containsKey(v);
                            }
                        }, true)) {
                            store.dispatcher.dispatch(new Runnable() {
                                @Override
                                public void run() {
                                    conn.onError(new Exception(e.toString()));
                                    SyncStore.executor.submit(new Callable<Object>() {
                                        @Override
                                        public Object call() {
                                            deferred.reject(new Exception(e.toString()));
                                            return null;
                                        }
                                    });
                                }
                            });

                        } else {
                            deferred.resolve("no subscription anymore");
                        }
                    }
                });
        }

        return deferred.promise();
    }

    /**
     * Tags every node reachable from each watcher's path with the watcher id and records them,
     * sorted, in w.nodes; runs synchronously on the caller's thread inside subscribe.
     */
    private void reloadEntries(Connection conn) {
        for (Watcher w : conn.watchersById.values()) {
            QueryList<TreeNode> nodes = context.root.collectAll(w.path);
            for (TreeNode n : nodes) {
                n.addSubscription(w.id);
            }
            w.nodes = TreeNode.sortById(nodes);
        }
    }

    /**
     * Runs on SyncStore.executor; the ids are removed before the nodes are untagged, so a later
     * still-subscribed check in buildFetches fails for this connection.
     */
    private void removeSubscription(final Connection conn) {
        SyncStore.executor.submit(new Runnable() {
            @Override
            public void run() {
                for (Watcher w : conn.watchersById.values()) {
                    subscriptions.remove(w.id);
                }
                releaseHandles(conn);

            }
        });
    }

    private void releaseHandles(Connection conn) {
        for (final Watcher w : conn.watchersById.values()) {
            w.nodes.eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
                @Override
                public void accept(TreeNode node, int i) {
                    node.removeSubscription(w.id);
                }
            });
        }
    }

    /**
     * Must run before its watchers can be refreshed, since handleDirtySubscriptions ignores ids
     * missing from subscriptions. A watcher id already registered is remapped to this connection.
     */
    public SyncStore.Cancellable subscribe(final Connection conn) {
        for(Watcher w : conn.watchersById.values()) {
            subscriptions.put(w.id, conn);
        }
        reloadEntries(conn);
        return new SyncStore.Cancellable() {
            @Override
            public void cancel() {
                removeSubscription(conn);
            }
        };
    }

    /**
     * Example: dirty ids {3, 4, 9}, with 3 and 4 watched by connection A and 9 unknown, give one
     * group A: [3, 4]; 9 is dropped and one buildFetches call runs. Resolves with an empty string
     * when nothing matches or all fetches end, including those that end with no subscription
     * anymore. Rejects with a generic message if any fetch rejects, discarding its cause.
     */
    public Promise<String, Exception, MasterProgress> handleDirtySubscriptions(Set<Integer> dirtyIds) {

        Map<Object, QueryList<Integer>> filtered = new HashMap<>();
        for (Integer id : dirtyIds) {
            Connection conn = subscriptions.get(id);
            if (conn != null) {
                QueryList<Integer> existingIds = filtered.get(conn.id);
                if (existingIds == null)
                    existingIds = new QueryList<>();
                existingIds.add(id);
                filtered.put(conn.id, existingIds);
            }
        }

        DeferredManager manager = new DefaultDeferredManager();
        List<Promise> fetches = new ArrayList<>();
        for (QueryList<Integer> ids : filtered.values()) {
            // Looks the connection up again through the group's first id; every id in a group was
            // grouped under that connection's id.
            Connection conn = subscriptions.get(ids.get(0));
            if (conn != null) {
                fetches.add(buildFetches(conn, ids));
            }
        }
        if (fetches.size() > 0) {
            return manager.when(fetches.toArray(new Promise[0]))
                .then(new DonePipe<MultipleResults, String, Exception, MasterProgress>() {
                    @Override
                    public Promise<String, Exception, MasterProgress> pipeDone(MultipleResults results) {
                        return new DeferredObject<String, Exception, MasterProgress>().resolve("");
                    }
                }, new FailPipe<OneReject, String, Exception, MasterProgress>() {
                    @Override
                    public Promise<String, Exception, MasterProgress> pipeFail(OneReject e) {
                        return new DeferredObject<String, Exception, MasterProgress>().reject(new Exception("FAILED: handleDirtySubscriptionIds"));
                    }
                });
        } else {
            return new DeferredObject<String, Exception, MasterProgress>().resolve("");
        }

    }
}
