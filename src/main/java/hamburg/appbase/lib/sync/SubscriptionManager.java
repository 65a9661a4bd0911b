package hamburg.appbase.lib.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SubscriptionManager {
    public TreeSync context;
    public Map<Integer, Connection> subscriptions = new HashMap<>();

    public SyncStore dispatcher = null;

    SubscriptionManager(TreeSync context) {
        this.context = context;
    }

    private org.jdeferred.Promise<String, Exception, Object> buildFetches(final Connection conn, QueryList<Integer> ids) {
        final List<org.jdeferred.Promise> fetches = new ArrayList<>();
        for (final Watcher w : conn.nodesById.values()) {
            if (ids.contains(w.id)) {
                fetches.add(
                    dispatcher.fetchPathsAsync(conn.source, QueryList.of(w.path))
                    .then(new org.jdeferred.DonePipe<JSONObject, JSONObject, Exception, Object>() {
                        @Override
                        public org.jdeferred.Promise<JSONObject, Exception, Object> pipeDone(JSONObject json) {
                            w.data = json;
                            return new org.jdeferred.impl.DeferredObject<JSONObject, Exception, Object>().resolve(json);
                        }
                    })
                );
            } else {
                if (w.data != null) {
                    fetches.add(new org.jdeferred.impl.DeferredObject<JSONObject, Exception, Object>().resolve(w.data));
                } else {
                    fetches.add(new org.jdeferred.impl.DeferredObject<JSONObject, Exception, Object>().resolve(new JSONObject()));
                }
            }
        }

        org.jdeferred.DeferredManager when = new org.jdeferred.impl.DefaultDeferredManager();
        final org.jdeferred.impl.DeferredObject<String, Exception, Object> deferred = new org.jdeferred.impl.DeferredObject<>();

        if (fetches.size() == 0) {
            deferred.resolve("");
        } else {
            when.when(fetches.toArray(new org.jdeferred.Promise[0]))
                .then(new org.jdeferred.DoneCallback<org.jdeferred.multiple.MultipleResults>() {
                    @Override
                    public void onDone(org.jdeferred.multiple.MultipleResults results) {
                        SyncStore.executor.submit(new Callable() {
                            @Override
                            public Object call() {
                                if (new QueryList<Integer>(conn.nodesById.keySet()).reduce(new QueryList.Reducer<Boolean, Integer>() {
                                    @Override
                                    public Boolean fold(Boolean acc, Integer v) {
                                        return acc && subscriptions.containsKey(v);
                                    }
                                }, true)) {
                                    //update nodes for every watcher
                                    for (final Watcher w : conn.nodesById.values()) {
                                        QueryList<TreeNode> oldNodes = TreeNode.sortByHash(
                                                context.root.collectAll(w.path));
                                        // add subscription to all existing nodes
                                        oldNodes.eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
                                            @Override
                                            public void accept(TreeNode node, int i) {
                                                node.addSubscription(w.id);
                                            }
                                        });
                                        // nodes the watcher had before and no longer reaches
                                        TreeNode.subtract(w.nodes, oldNodes).eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
                                            @Override
                                            public void accept(TreeNode node, int i) {
                                                if (!node.getType().equals("pending"))
                                                    node.removeSubscription(w.id);
                                            }
                                        });
                                        w.nodes = oldNodes;
                                    }

                                    // merge all watcher-data
                                    final JSONObject json = new JSONObject();
                                    for (final Watcher w : conn.nodesById.values()) {
                                        SyncResult.mergeInto(json, SyncResult.deepCopy(w.data));
                                    }
                                    dispatcher.applyJson(json);
                                    dispatcher.dispatcher.dispatch(new Runnable() {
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
                }).fail(new org.jdeferred.FailCallback<org.jdeferred.multiple.OneReject>() {
                    @Override
                    public void onFail(final org.jdeferred.multiple.OneReject e) {
                        if (new QueryList<Integer>(conn.nodesById.keySet()).reduce(new QueryList.Reducer<Boolean, Integer>() {
                            @Override
                            public Boolean fold(Boolean acc, Integer v) {
                                return acc && subscriptions.containsKey(v);
                            }
                        }, true)) {
                            dispatcher.dispatcher.dispatch(new Runnable() {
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

    private void reloadEntries(Connection conn) {
        for (Watcher w : conn.nodesById.values()) {
            QueryList<TreeNode> nodes = context.root.collectAll(w.path);
            for (TreeNode n : nodes) {
                n.addSubscription(w.id);
            }
            w.nodes = TreeNode.sortByHash(nodes);
        }
    }

    private void removeSubscription(final Connection conn) {
        SyncStore.executor.submit(new Runnable() {
            @Override
            public void run() {
                for (Watcher w : conn.nodesById.values()) {
                    subscriptions.remove(w.id);
                }
                releaseHandles(conn);

            }
        });
    }

    private void releaseHandles(Connection conn) {
        for (final Watcher w : conn.nodesById.values()) {
            w.nodes.eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
                @Override
                public void accept(TreeNode node, int i) {
                    node.removeSubscription(w.id);
                }
            });
        }
    }

    public SyncStore.Cancellable subscribe(final Connection conn) {
        for(Watcher w : conn.nodesById.values()) {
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

    public org.jdeferred.Promise<String, Exception, org.jdeferred.multiple.MasterProgress> handleDirtySubscriptions(Set<Integer> dirtyIds) {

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

        org.jdeferred.DeferredManager when = new org.jdeferred.impl.DefaultDeferredManager();
        List<org.jdeferred.Promise> fetches = new ArrayList<>();
        for (QueryList<Integer> ids : filtered.values()) {
            Connection conn = subscriptions.get(ids.get(0));
            if (conn != null) {
                fetches.add(buildFetches(conn, ids));
            }
        }
        if (fetches.size() > 0) {
            return when.when(fetches.toArray(new org.jdeferred.Promise[0]))
                .then(new org.jdeferred.DonePipe<org.jdeferred.multiple.MultipleResults, String, Exception, org.jdeferred.multiple.MasterProgress>() {
                    @Override
                    public org.jdeferred.Promise<String, Exception, org.jdeferred.multiple.MasterProgress> pipeDone(org.jdeferred.multiple.MultipleResults results) {
                        return new org.jdeferred.impl.DeferredObject<String, Exception, org.jdeferred.multiple.MasterProgress>().resolve("");
                    }
                }, new org.jdeferred.FailPipe<org.jdeferred.multiple.OneReject, String, Exception, org.jdeferred.multiple.MasterProgress>() {
                    @Override
                    public org.jdeferred.Promise<String, Exception, org.jdeferred.multiple.MasterProgress> pipeFail(org.jdeferred.multiple.OneReject e) {
                        return new org.jdeferred.impl.DeferredObject<String, Exception, org.jdeferred.multiple.MasterProgress>().reject(new Exception("FAILED: handleDirtySubscriptionIds"));
                    }
                });
        } else {
            return new org.jdeferred.impl.DeferredObject<String, Exception, org.jdeferred.multiple.MasterProgress>().resolve("");
        }

    }
}
