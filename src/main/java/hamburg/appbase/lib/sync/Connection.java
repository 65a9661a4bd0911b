/*
 * Ties a result handler to the watched paths of one request: the constructor wraps each path in a
 * Watcher stored under that watcher's id, and messages and errors are forwarded unchanged to the
 * handler.
 */
package hamburg.appbase.lib.sync;

import java.util.HashMap;
import java.util.Map;

class Connection {
    public Map<Integer, Watcher> watchersById = new HashMap<>();
    public ResultHandler emitter;
    public RequestOptions options;
    public int id;
    private static int nextId = 0;

    Connection(QueryList<Path> paths, ResultHandler emitter, RequestOptions requestOptions) {
        this.emitter = emitter;
        this.options = requestOptions;
        // The counter is static and pre-incremented, so ids start at 1 and are drawn from one
        // sequence shared by all instances.
        this.id = ++nextId;

        paths.eachIndexed(new QueryList.IndexedConsumer<Path>() {
            @Override
            public void accept(Path path, int i) {
                Watcher watcher = new Watcher(path);
                watchersById.put(watcher.id, watcher);
            }
        });
    }

    public void onMessage(JsonWrapper jsonWrapper) {
        this.emitter.onSuccess(jsonWrapper);
    }

    public void onError(java.lang.Exception exception) {
        this.emitter.onError(exception);
    }
}
