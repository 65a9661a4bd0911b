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

    private org.a.o<String, Exception, Object> buildFetches(final Connection conn, QueryList<Integer> ids) {
        final List<org.a.o> fetches = new ArrayList<>();
        for (final Watcher w : conn.nodesById.values()) {
            if (ids.contains(w.id)) {
                fetches.add(
                    dispatcher.fetchPathsAsync(conn.source, QueryList.of(w.path))
                    .a(new org.a.j<JSONObject, JSONObject, Exception, Object>() {
                        @Override
                        public org.a.o<JSONObject, Exception, Object> a(JSONObject json) {
                            w.data = json;
                            return new org.a.a.h<JSONObject, Exception, Object>().a(json);
                        }
                    })
                );
            } else {
                if (w.data != null) {
                    fetches.add(new org.a.a.h<JSONObject, Exception, Object>().a(w.data));
                } else {
                    fetches.add(new org.a.a.h<JSONObject, Exception, Object>().a(new JSONObject()));
                }
            }
        }

        org.a.g when = new org.a.a.g();
        final org.a.a.h<String, Exception, Object> deferred = new org.a.a.h<>();

        if (fetches.size() == 0) {
            deferred.a("");
        } else {
            when.a(fetches)
                .a(new org.a.i<org.a.b.c_2>() {
                    @Override
                    public void a(org.a.b.c_2 results) {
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
                                        TreeNode.subtract(oldNodes, w.nodes).eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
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
                                    dispatcher.options.post2(new Runnable() {
                                        @Override
                                        public void run() {
                                            conn.onMessage(new JsonWrapper(json));
                                            SyncStore.executor.submit(new Callable<Object>() {
                                                @Override
                                                public Object call() {
                                                    deferred.a("");
                                                    return null;
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    deferred.a("no subscription anymore");
                                }
                                return null;
                            }
                        });
                    }
                }).a(new org.a.k<org.a.b.e_2>() {
                    @Override
                    public void a(final org.a.b.e_2 e) {
                        if (new QueryList<Integer>(conn.nodesById.keySet()).reduce(new QueryList.Reducer<Boolean, Integer>() {
                            @Override
                            public Boolean fold(Boolean acc, Integer v) {
                                return acc && subscriptions.containsKey(v);
                            }
                        }, true)) {
                            dispatcher.options.post2(new Runnable() {
                                @Override
                                public void run() {
                                    conn.onError(new Exception(e.toString()));
                                    SyncStore.executor.submit(new Callable<Object>() {
                                        @Override
                                        public Object call() {
                                            deferred.b(new Exception(e.toString()));
                                            return null;
                                        }
                                    });
                                }
                            });

                        } else {
                            deferred.a("no subscription anymore");
                        }
                    }
                });
        }

        return deferred.a();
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

    public org.a.o<String, Exception, org.a.b.b_2> handleDirtySubscriptions(Set<Integer> dirtyIds) {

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

        org.a.g when = new org.a.a.g();
        List<org.a.o> fetches = new ArrayList<>();
        for (QueryList<Integer> ids : filtered.values()) {
            Connection conn = subscriptions.get(ids.get(0));
            if (conn != null) {
                fetches.add(buildFetches(conn, ids));
            }
        }
        if (fetches.size() > 0) {
            return when.a(fetches)
                .a(new org.a.j<org.a.b.c_2, String, Exception, org.a.b.b_2>() {
                    @Override
                    public org.a.o<String, Exception, org.a.b.b_2> a(org.a.b.c_2 results) {
                        return new org.a.a.h<String, Exception, org.a.b.b_2>().a("");
                    }
                }, new org.a.l<org.a.b.e_2<?>, String, Exception, org.a.b.b_2>() {
                    @Override
                    public org.a.o<String, Exception, org.a.b.b_2> a(org.a.b.e_2<?> e) {
                        return new org.a.a.h<String, Exception, org.a.b.b_2>().b(new Exception("FAILED: handleDirtySubscriptionIds"));
                    }
                });
        } else {
            return new org.a.a.h<String, Exception, org.a.b.b_2>().a("");
        }

    }
}
