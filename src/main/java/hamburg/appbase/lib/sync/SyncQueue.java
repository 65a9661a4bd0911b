/*
 * Invalidates the parts of the TreeSync tree named by paths, with one run per equal path at a
 * time. A run lists the nodes under the path, marks them removed, and passes their subscription
 * ids to the owner's SubscriptionManager. Whichever way the returned promise settles, the path
 * leaves runningPaths and runs again once if it was parked meanwhile. Path equality, not identity,
 * decides what counts as the same path.
 */
package hamburg.appbase.lib.sync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * A path being processed sits in runningPaths. Scheduling it again meanwhile parks it once in
 * parkedPaths, and it runs once more when the current run ends; more repeats while parked add
 * nothing.
 */
public class SyncQueue {
    private List<Path> runningPaths = new ArrayList<>();
    private List<Path> parkedPaths = new ArrayList<>();
    private TreeSync owner;

    public SyncQueue(TreeSync parent) {
        owner = parent;
    }

    private void process(final Path path) {
        runningPaths.add(path);
        final HashSet<Integer> ids = new HashSet<>();
        final List<TreeNode> nodes = new ArrayList<>();
        owner.root
                .listAll(path)
                .eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
                    @Override
                    public void accept(TreeNode node, int i) {
                        for (Integer id : node.getSubscriptionIds()) ids.add(id);
                        nodes.add(node);
                    }
                });
        // Marking starts only after the listing has gathered every node and id.
        for (TreeNode node : nodes) {
            node.markRemoved();
        }
        owner.updater
                .handleDirtySubscriptions(ids)
                .then(new DoneCallback<String>() {
                    @Override
                    public void onDone(String s) {
                        runningPaths.remove(path);
                        if (parkedPaths.remove(path)) {
                            process(path);
                        }
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        // The failure handler repeats the done handler, so a failed update still
                        // frees the path and runs a parked repeat.
                        runningPaths.remove(path);
                        if (parkedPaths.remove(path)) {
                            process(path);
                        }
                    }
                });
    }

    public void schedule(QueryList<Path> todo) {
        // The filter runs over the whole list before any path is processed, so parked state is
        // read as it stood on entry.
        todo
                .filter(new QueryList.IndexedPredicate<Path>() {
                    @Override
                    public boolean test(Path path, int i) {
                        return !parkedPaths.contains(path);
                    }
                })
                .eachIndexed(new QueryList.IndexedConsumer<Path>() {
                    @Override
                    public void accept(Path path, int i) {
                        if (runningPaths.contains(path)) {
                            parkedPaths.add(path);
                        } else {
                            process(path);
                        }
                    }
                });
    }
}
