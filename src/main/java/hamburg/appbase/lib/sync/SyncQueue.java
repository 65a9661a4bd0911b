package hamburg.appbase.lib.sync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A path being processed sits in readyPaths. Scheduling it again meanwhile parks it once in
 * blockedPaths, and it runs once more when the current run ends; more repeats while parked add
 * nothing.
 */
public class SyncQueue {
    private List<Path> readyPaths = new ArrayList<>();
    private List<Path> blockedPaths = new ArrayList<>();
    private TreeSync owner;

    public SyncQueue(TreeSync parent) {
        owner = parent;
    }

    private void process(final Path path) {
        readyPaths.add(path);
        final HashSet<Integer> ids = new HashSet<>();
        final List<TreeNode> nodes = new ArrayList<>();
        owner.root
                .listAll(path)
                .eachIndexed(new QueryList.IndexedConsumer<TreeNode>() {
                    @Override
                    public void accept(TreeNode node, int i) {
                        // All subscription ids are gathered before any node is marked removed.
                        for (Integer id : node.getSubscriptionIds()) ids.add(id);
                        nodes.add(node);
                    }
                });
        for (TreeNode node : nodes) {
            node.markRemoved();
        }
        owner.updater
                .handleDirtySubscriptions(ids)
                .then(new org.jdeferred.DoneCallback<String>() {
                    @Override
                    public void onDone(String s) {
                        // Both callbacks release the path the same way, so a parked rerun starts
                        // whichever one fires. Removal relies on Path.equals.
                        readyPaths.remove(path);
                        if (blockedPaths.remove(path)) {
                            process(path);
                        }
                    }
                })
                .fail(new org.jdeferred.FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        readyPaths.remove(path);
                        if (blockedPaths.remove(path)) {
                            process(path);
                        }
                    }
                });
    }

    public void schedule(QueryList<Path> todo) {
        todo
                .filter(new QueryList.IndexedPredicate<Path>() {
                    @Override
                    public boolean test(Path path, int i) {
                        return !blockedPaths.contains(path);
                    }
                })
                .eachIndexed(new QueryList.IndexedConsumer<Path>() {
                    @Override
                    public void accept(Path path, int i) {
                        if (readyPaths.contains(path)) {
                            blockedPaths.add(path);
                        } else {
                            process(path);
                        }
                    }
                });
    }
}
