/*
 * Keeps a client-side cache tree in step with a socket server, and serves path fetches, remote
 * calls and subscriptions from that cache. Construction opens a Client, feeds server "dirtyPaths"
 * packets into the cache, and requests a session on every connection state change; the session
 * reply handling ends in setState(READY), which flushes calls queued while offline. Public
 * operations pass through attemptOperation, which either runs them at once or parks them in
 * deferredQueue or authQueue, and retries connection errors with growing delays. Network work runs
 * on the shared single-thread executor, while results, state changes and listener calls are handed
 * to the caller's Dispatcher. fetchPaths asks the cache for a path set, loads what the server must
 * supply, waits on overlapping requests through pendingRequests, and calls itself again until
 * nothing is pending.
 */
package hamburg.appbase.lib.sync;

import io.socket.client.IO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;
import org.jdeferred.multiple.OneResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncStore {

    /**
     * Shared by every instance, with auth on and ref resolution and debug off as starting values;
     * each constructor calls merge on this one object with its own options and passes it to
     * RequestOptions.setDefaults.
     */
    private static final RequestOptions defaultOptions = RequestOptions.create().setAuth(true).setResolveRefs(false).setDebug(false);
    /**
     * log drops every entry while this is null.
     */
    private static MessageSink logger;
    /**
     * One thread shared by all stores, so session requests, fetch bookkeeping and subscription
     * assembly run one at a time in submission order; requestCounter relies on this for its
     * increments.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Upper bound on fetchPaths passes per request: the 31st pass rejects with an exception.
     */
    private static int maxIterations = 30;
    /**
     * Number of retries after the first attempt for connection errors, so an operation runs at
     * most four times.
     */
    private static int maxRetries = 3;
    /**
     * Base delay; the wait before retry n+1 is 2^n times this, giving 5, 10 and 20 seconds after
     * attempts 0, 1 and 2.
     */
    private static int retryDelaySeconds = 5;
    public Client connection;
    public TreeSync cache = new TreeSync();
    /**
     * Session id sent in each requestSession message and replaced by the sessionId field of the
     * server's reply.
     */
    public String id;
    /**
     * ALL enables both runIfAll and runIfMiddle blocks, MIDDLE enables only runIfMiddle, and NONE
     * and SMALL enable neither.
     */
    private Mode mode = Mode.ALL;
    /**
     * Server fetches still in flight, keyed by fetchPaths request id; other requests that the
     * cache names in its ids wait on these promises, and an entry is removed when its send
     * succeeds or fails.
     */
    private Map<Integer, Promise<Object, Exception, Object>> pendingRequests = new HashMap<>();
    /**
     * Written only inside setState's dispatched task, so listeners see each transition on the
     * dispatcher.
     */
    private State state = State.UNKNOWN;
    private Set<StateListener> stateListeners = new HashSet<>();
    /**
     * Incremented on the executor by fetchPathsAsync; each increment gives the id of one fetch.
     */
    private int requestCounter = 0;
    private Set<ReadyListener> readyListeners = new HashSet<>();
    /**
     * Cleared on disconnect and set by setSessionAuthenticated; while false, calls that need auth
     * wait in authQueue.
     */
    private boolean sessionAuthenticated = false;
    /**
     * Calls that need no auth and arrived while disconnected; they run when the state turns READY.
     */
    private List<QueuedCall> deferredQueue = new ArrayList<>();
    /**
     * Calls that need auth; only setSessionAuthenticated flushes this list.
     */
    private List<QueuedCall> authQueue = new ArrayList<>();
    /**
     * Receives every promise settlement, state change and subscription delivery made here, so
     * those run wherever the caller's dispatcher puts them.
     */
    final Dispatcher dispatcher;


    /**
     * Builds a store with logging off (Mode.NONE) and no socket options.
     */
    public SyncStore(String url, RequestOptions options, Dispatcher dispatcher) {
        this(url, Mode.NONE, options, dispatcher);
    }


    /**
     * Passes null socket options on to Client.
     */
    public SyncStore(String url, Mode mode, RequestOptions options, Dispatcher dispatcher){
        this(url,mode,null,options, dispatcher);
    }

    /**
     * Wires the cache, client and handlers; an exception while building the client is printed and
     * construction continues, and the first session request is queued on the executor in either
     * case.
     */
    private SyncStore(String url, Mode mode, final IO.Options socketOptions, final RequestOptions requestOptions,final Dispatcher dispatcher) {

        // Merges into the static defaults that all stores share, then installs them with
        // setDefaults.
        defaultOptions.merge(requestOptions);
        RequestOptions.setDefaults(defaultOptions);


        this.dispatcher = dispatcher;
        try {

            this.mode = mode;
            this.cache.setStore(this);

            this.connection = new Client(url,socketOptions);

            // Packets are JSON objects with a type: dirtyPaths carries a payload array of paths
            // for the cache, and cacheRequest returns the whole cache root when debug is set on
            // the request options, or an empty object otherwise. All other packets return null.
            connection.setPacketHandler(new Client.PacketHandler() {
                @Override
                public Object handle(Object packet) {
                    if(packet instanceof JSONObject){
                        final JSONObject obj = (JSONObject)packet;
                        final String type = obj.optString("type");
                        runIfMiddle(new Action() {
                            @Override
                            public void perform() {
                                log("new packet",type);
                            }
                        });
                        if(type.contentEquals("dirtyPaths")){
                            JSONArray paths = obj.optJSONArray("payload");
                            if (paths != null) {
                                applyDirtyPaths(paths);
                            }
                        }else if(type.contentEquals("cacheRequest")){
                            if(requestOptions.isDebug()) {
                                return cache.root.toJson();
                            }else{
                                return new JSONObject();
                            }
                        }
                    }
                    return null;
                }
            });

            // Each connection state change re-runs requestSession, which requests a session on
            // connect and marks the store UNAVAILABLE on disconnect.
            connection.setStateListener(new SocketClient.StateListener() {
                @Override
                public void onStateChanged() {
                    log("TESTING", "onConnectionChange" + connection.getConnectionState());
                    requestSession();
                }
            });

        }catch (Exception ex){
            ex.printStackTrace();
        }



        // The first session request runs on the executor. Later ones are driven by connection
        // state changes through the state listener.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                requestSession();
            }
        });
    }

    /**
     * Passes the shared defaultOptions as its own options and uses Mode.NONE through the
     * three-argument constructor.
     */
    public SyncStore(String url, Dispatcher dispatcher){
        this(url, defaultOptions, dispatcher);
    }



    /**
     * Log sink used throughout this class; entries are tagged HStore.
     */
    static void log(Object... entries) {
        if(logger == null) return;
        logger.emit("HStore", entries);
    }

    /**
     * Starts at attempt 0; a null auth lets the RequestOptions default decide.
     */
    private Promise scheduleOperation(Task operation, Boolean auth) {
        return attemptOperation(operation, auth, 0);
    }


    /**
     * Runs the operation now when connected and, if it needs auth, only when the session is
     * authenticated; otherwise it parks the operation in a queue and uses that queue entry's
     * promise. Either way the outcome is copied into a fresh deferred: success resolves it, a
     * connection error with attempt below maxRetries schedules attemptOperation again after
     * 2^attempt × retryDelaySeconds seconds, and any other failure rejects it. Example: failures
     * at attempts 0, 1 and 2 wait 5, 10 and 20 s, and a failure at attempt 3 rejects.
     */
    private Promise attemptOperation(final Task operation, final Boolean auth, final int attempt) {
        final boolean needsAuth;
        if (auth == null) {
            needsAuth = RequestOptions.create().isAuth();
        } else {
            needsAuth = auth;
        }
        Promise promise = null;

        // queued unless connected and, for authenticated calls, the session is authenticated
        if (!this.connection.connection.isConnected() || (needsAuth && !this.sessionAuthenticated)) {
            DeferredObject deferred = new DeferredObject();
            QueuedCall queuedCall = new QueuedCall();
            queuedCall.deferred = deferred;
            queuedCall.operation = operation;
            // Authenticated calls wait in authQueue, which only setSessionAuthenticated flushes.
            // Unauthenticated calls wait in deferredQueue, which is flushed when the state
            // becomes READY.
            List<QueuedCall> queue = needsAuth ? this.authQueue : this.deferredQueue;
            // The queues are flushed on other threads, under the same lock.
            synchronized (this) {
                queue.add(queuedCall);
            }
            promise = deferred.promise();
        } else {
            // operation.execute must return a Promise here, or the cast fails.
            promise = (Promise) operation.execute();
        }
        final DeferredObject result = new DeferredObject();
        promise.done(new DoneCallback() {
            @Override
            public void onDone(Object value) {
                result.resolve(value);
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception error) {
                // Only errors that SocketClient.isConnectionError accepts are retried; attempt
                // counts from 0.
                if (attempt < maxRetries && SocketClient.isConnectionError(error)) {

                    // connection errors are retried with exponential backoff
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The retry runs on the dispatcher, and its result or error settles
                            // the same outer deferred, so the caller keeps one promise across all
                            // attempts.
                            dispatcher.dispatch(new Runnable() {
                                @Override
                                public void run() {
                                    attemptOperation(operation, auth, attempt + 1).done(new DoneCallback() {
                                        @Override
                                        public void onDone(Object value) {
                                            result.resolve(value);
                                        }
                                    }).fail(new FailCallback<Exception>() {
                                        @Override
                                        public void onFail(Exception retryError) {
                                            result.reject(retryError);
                                        }
                                    });
                                }
                            });

                        }
                    }, (long) (Math.pow(2.0, attempt) * retryDelaySeconds * 1000.00));
                } else {
                    // Non-connection errors, and connection errors after the last retry, pass
                    // straight through.
                    result.reject(error);
                }
            }
        });

        return result.promise();

    }


    /**
     * Runs action only at Mode.ALL, for the most detailed logging.
     */
    private void runIfAll(Action action) {
        if (this.mode == Mode.ALL) {
            action.perform();
        }
    }

    /**
     * Runs action at Mode.MIDDLE or Mode.ALL.
     */
    private void runIfMiddle(Action action){
        if(this.mode == Mode.MIDDLE || this.mode == Mode.ALL){
            action.perform();
        }
    }

    // objects marked with "__refArray" are replaced by an array of their values
    private void resolveRefArrays(final JSONObject obj) {
        // Works bottom-up: each child object is converted before its parent checks it, so nested
        // marked objects become nested arrays. Keys to replace are gathered first and replaced
        // after the loop, so the walk over obj's keys is finished before obj is written to.
        Iterator<String> keys = obj.keys();
        List<String> resolved = new ArrayList<String>();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = obj.opt(key);
            // Only object values are visited; objects inside JSONArray values are left as they
            // are.
            if (value instanceof JSONObject) {

                JSONObject child = (JSONObject) value;
                resolveRefArrays(child);
                if (child.has("__refArray")) {
                    // The marker is removed before conversion, so it does not end up as an array
                    // element.
                    child.remove("__refArray");
                    resolved.add(key);
                }
            }
        }
        for (String key : resolved) {
            JSONObject child = obj.optJSONObject(key);
            if(child == null) continue;
            // Values are taken in whatever order child.keys() yields. Example:
            // {"a":{"__refArray":true,"x":1,"y":2}} becomes {"a":[1,2]} when the keys come as x
            // and then y.
            JSONArray arr = new JSONArray();
            Iterator<String> childKeys = child.keys();
            while (childKeys.hasNext()) {
                arr.put(child.opt(childKeys.next()));
            }
            try {
                obj.put(key, arr);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void applyDirtyPaths(JSONArray array) {
        // An empty list is ignored; otherwise each path is logged at MIDDLE or ALL, and the whole
        // list is handed to the cache's enqueue.
        final QueryList paths = Path.listFromJson(array);
        if (paths.size() > 0) {
            runIfMiddle(new Action() {
                @Override
                public void perform() {
                    for (Object entry : paths) {
                        log("dirtyPath:", (Path) entry);
                    }
                }
            });
            this.cache.enqueue(paths);
        }
    }

    /**
     * Schedules the change on the dispatcher and does nothing there if the state already equals
     * newState, so repeated READY signals notify and flush only once per transition. On a change,
     * every StateListener is told; entering READY also calls each ReadyListener and then flushes
     * deferredQueue, so calls queued offline run after the listeners hear of readiness.
     */
    private void setState(final State newState) {
        this.dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                if (state != newState) {
                    state = newState;

                    for (StateListener entry : stateListeners) {
                        entry.onStateChanged(state);
                    }
                    if (state == State.READY) {
                        for (ReadyListener entry : readyListeners) {
                            entry.onReady();
                        }
                        flushDeferred();
                    }
                }
            }
        });
    }

    /**
     * Acts on two connection states: CONNECTED sends a requestSession message with the current id,
     * and DISCONNECTED sets UNAVAILABLE and clears sessionAuthenticated; any other state does
     * nothing. A reply stores the server's sessionId. With hasOldSession true, the optional
     * dirtyTree is applied to the cache; otherwise the whole cache tree is sent as
     * diffDirtyTreeObject and the answer applied. Each reply branch ends with setState(READY), and
     * a non-object reply, a failed send or a failed diff request first reset the cache with
     * initRoot.
     */
    private void requestSession() {
        if (this.connection.getConnectionState() == SocketClient.ConnectionState.CONNECTED) {
            try {
                JSONObject message = new JSONObject();
                JSONObject data = new JSONObject();
                message.put("type", "requestSession");
                // putOpt skips a null value, so a request made while id is still null has no id
                // field.
                data.putOpt("id", this.id);
                message.put("data", data);


                this.connection.sendRaw(message).then(new DoneCallback<SocketClient.Reply>() {
                    @Override
                    public void onDone(SocketClient.Reply result) {


                        try {
                            if (result.payload instanceof JSONObject) {
                                JSONObject reply = (JSONObject) result.payload;
                                String sessionId = reply.optString("sessionId");
                                SyncStore.this.id = sessionId;

                                boolean sessionAvailable = reply.optBoolean("hasOldSession", false);


                                if (sessionAvailable) {
                                    final JSONObject dirtyTree = reply.optJSONObject("dirtyTree");
                                    runIfMiddle(new Action() {
                                        @Override
                                        public void perform() {
                                            log(" old session available", SyncStore.this.id, dirtyTree != null ? dirtyTree.toString() : "no dirtytree");
                                        }
                                    });

                                    if (dirtyTree != null) {

                                        cache.apply(dirtyTree);
                                    }
                                    setState(State.READY);
                                } else {
                                    final JSONObject diff = new JSONObject();
                                    try {
                                        diff.put("type", "diffDirtyTreeObject");
                                        diff.put("dirtyTreeObject", cache.toJson());

                                    } catch (JSONException ex1) {
                                        ex1.printStackTrace();
                                    }
                                    runIfMiddle(new Action() {
                                        @Override
                                        public void perform() {
                                            log("no old session available", SyncStore.this.id, diff.toString());
                                        }
                                    });
                                    connection.sendRaw(diff).then(new DoneCallback<SocketClient.Reply>() {
                                        @Override
                                        public void onDone(SocketClient.Reply result) {
                                            try {

                                                if (result.payload instanceof JSONObject) {
                                                    JSONObject reply = (JSONObject) result.payload;

                                                    cache.apply(reply);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            // READY is set even when the diff reply is not an
                                            // object or applying it throws.
                                            setState(State.READY);
                                        }
                                    }).fail(new FailCallback<Exception>() {
                                        @Override
                                        public void onFail(Exception result) {
                                            log("TESTING", "result; error");
                                            result.printStackTrace();
                                            cache.initRoot();
                                            setState(State.READY);
                                        }
                                    });
                                }
                            } else {
                                cache.initRoot();
                                setState(State.READY);
                                log("no valid json");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        result.printStackTrace();
                        cache.initRoot();
                        setState(State.READY);
                    }
                });
            } catch (JSONException ex1) {
                ex1.printStackTrace();
            }


        } else if (this.connection.getConnectionState() == SocketClient.ConnectionState.DISCONNECTED) {
            setState(State.UNAVAILABLE);
            // The session is no longer authenticated after a disconnect. Authenticated calls then
            // queue again until setSessionAuthenticated is called.
            this.sessionAuthenticated = false;
        }
    }

    /**
     * Runs unauthenticated calls queued while disconnected; setState calls this on entering READY.
     */
    private void flushDeferred() {
        flushQueue(this.deferredQueue);
    }

    /**
     * Runs calls that waited for authentication; only setSessionAuthenticated's helper thread
     * calls this.
     */
    private void flushAuthQueue() {
        flushQueue(this.authQueue);
    }

    /**
     * Executes each queued operation while holding this store's lock, then empties the list;
     * attemptOperation takes the same lock to add, so nothing can be added between the walk and
     * the clear.
     */
    private synchronized void flushQueue(List<QueuedCall> queue) {
        for (final QueuedCall entry : queue) {
            // An entry that returns a Cancellable only keeps that handle, and its deferred is left
            // untouched. For other entries, a result that is not a Promise also leaves the
            // deferred unsettled.
            if (entry.returnsCancellable) {
                entry.cancellable = (Cancellable) entry.operation.execute();
            } else {
                Object result = entry.operation.execute();
                // The tasks built in queryWith and fetchPathsAsync return promises, so their
                // entries' deferreds settle when those promises do.
                if (result instanceof Promise) {
                    try {
                        ((Promise) result).then(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {
                                entry.deferred.resolve(result);
                            }
                        }).fail(new FailCallback() {
                            @Override
                            public void onFail(Object result) {
                                entry.deferred.reject(result);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        queue.clear();
    }


    //############################################
    //  Public Interface Implementation
    //############################################

    //-- Public Methods

    public void disconnect() {
        // Acts on the socket held inside Client, and does nothing when construction left no
        // client.
        if(connection != null) {
            this.connection.connection.close();
        }
    }

    public void connect() {
        if(connection != null) {
            this.connection.connection.open();
        }
    }

    public State getState() {
        return this.state;
    }

    public void applyJson(JSONObject json){
        // Rewrites json in place; only ref-array markers are resolved, and nothing is written to
        // the cache.
        resolveRefArrays(json);
    }

    //-- Cache Management
    public void clearCache() {
        // Resets the cache tree; the session, state and queues stay as they are.
        this.cache.initRoot();
    }

    //-- RPC Interface
    public Promise<Object, Exception, Object> query(ListPath path, Object argument) {
        // Null options mean fresh RequestOptions.create() values, including their auth default.
        return queryWith(path, argument, null);
    }

    /**
     * Schedules a remote call on path with argument through attemptOperation, with
     * options.isAuth() deciding whether it waits for auth. When it runs, the send happens on the
     * executor: a reply object yields its result field, and anything else rejects with "not valid
     * json". Errors thrown while sending reject as well, and both outcomes reach the caller
     * through the dispatcher.
     */
    public Promise<Object, Exception, Object> queryWith(final ListPath path, final Object argument, RequestOptions options) {
        final RequestOptions resolvedOptions = options == null ? RequestOptions.create() : options;

        return scheduleOperation(new Task() {
            @Override
            public Object execute() {
                final DeferredObject deferred = new DeferredObject();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Promise result = null;
                        try {

                            result = connection.send(Operation.call(path, argument)).then(new DonePipe<SocketClient.Reply, Object, Exception, Object>() {

                                @Override
                                public Promise<Object, Exception, Object> pipeDone(SocketClient.Reply result) {
                                    if (result.payload instanceof JSONObject) {
                                        JSONObject reply = (JSONObject) result.payload;
                                        return new DeferredObject().resolve(reply.opt("result"));
                                    } else {
                                        return new DeferredObject().reject(new Exception("not valid json"));
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            result = new DeferredObject().reject(ex);
                        }
                        result.then(new DoneCallback<Object>() {
                            @Override
                            public void onDone(final Object result) {
                                dispatcher.dispatch(new Runnable() {
                                    @Override
                                    public void run() {
                                        deferred.resolve(result);
                                    }
                                });

                            }
                        }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(final Exception result) {
                                dispatcher.dispatch(new Runnable() {
                                    @Override
                                    public void run() {
                                        deferred.reject(result);
                                    }
                                });
                            }
                        });
                    }
                });

                return deferred.promise();
            }
        }, resolvedOptions.isAuth());
    }

    //-- Event Interface

    public void addStateListener(StateListener listener) {
        // Listeners sit in a HashSet: adding one twice keeps a single entry, and the call order is
        // unspecified.
        this.stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        this.stateListeners.remove(listener);
    }

    /**
     * Ready listeners run on every entry into READY, including after a reconnect that reaches
     * READY again.
     */
    public void addReadyListener(ReadyListener listener) {
        this.readyListeners.add(listener);
    }

    //-- Data Fetching

    public Cancellable subscribe(final ResultHandler handler, RequestOptions opts,List<ListPath>paths) {

        // Loads every watched path once, delivers the merged snapshot to the connection, then
        // registers the connection with the cache updater for later changes. Each watcher's fetch
        // stores its own result in watcher.data; when all succeed, the executor merges the
        // results, resolves ref arrays, subscribes and dispatches one JsonWrapper message. If any
        // fetch fails, onError is dispatched and the updater subscription is still made. The
        // cancel token is checked before and after subscribing, so a cancel that arrives midway
        // cancels the new subscription.
        final RequestOptions options = opts == null ? RequestOptions.create() : opts;
        final CancelToken cancelToken = new CancelToken();
        List<Promise> promises = new ArrayList<Promise>();

        // The paths are mapped unchanged from ListPath to Path to fit the Connection constructor;
        // the watchers used below come from conn.watchersById.
        final Connection conn = new Connection(new QueryList<>(paths).map(new QueryList.Transform<Path, ListPath>() {
            @Override
            public Path transform(ListPath entry) {
                return entry;
            }
        }),handler,options);
        for (final Watcher watcher : conn.watchersById.values()) {
            // Each fetch goes through fetchPathsAsync with conn.options, so it is queued or
            // retried like any other operation.
            promises.add(fetchPathsAsync(conn.options, QueryList.of(watcher.path)).then(new DonePipe<JSONObject, JSONObject, Exception, Object>() {
                @Override
                public Promise<JSONObject, Exception, Object> pipeDone(JSONObject result) {
                    watcher.data = result;
                    return new DeferredObject().resolve(result);
                }
            }));
        }

        DefaultDeferredManager manager = new DefaultDeferredManager();
        // manager.when waits for all fetch promises; the first rejection goes to the fail branch.
        manager.when(promises.toArray(new Promise[0])).then(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(final MultipleResults results) {
                executor.submit(new Callable<Object>() {
                    @Override
                    public Object call() {
                        if(!cancelToken.cancelled) {

                            final JSONObject collected = new JSONObject();

                            for (Iterator iterator = results.iterator(); iterator.hasNext();) {
                                OneResult entry = (OneResult) iterator.next();
                                SyncResult.mergeInto(collected, SyncResult.deepCopy((JSONObject) entry.getResult()));
                            }

                            // Ref arrays are resolved on the merged snapshot before it is
                            // delivered.
                            applyJson(collected);
                            if(!cancelToken.cancelled) {

                                final Cancellable c = cache.updater.subscribe(conn);
                                // A cancel can land between the check above and subscribe
                                // returning; this second check cancels the new subscription in
                                // that case.
                                if(cancelToken.cancelled){
                                    c.cancel();
                                }else {
                                    cancelToken.cancellable = c;

                                    // Delivery goes to the dispatcher, while the subscription was
                                    // made on the executor.
                                    dispatcher.dispatch(new Runnable() {
                                        @Override
                                        public void run() {
                                            JsonWrapper wrapper = new JsonWrapper(collected);
                                            conn.onMessage(wrapper);
                                        }
                                    });
                                }
                            }
                        }

                        return null;
                    }
                });



            }
        }).fail(new FailCallback<OneReject>() {
            @Override
            public void onFail(final OneReject failure) {
                dispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        if(!cancelToken.cancelled) {
                            // The error is reported only when not cancelled; the updater
                            // subscription below is attempted either way and checks the token
                            // itself.
                            conn.onError((Exception) failure.getReject());
                        }
                        executor.submit(new Callable<Void>() {
                            @Override
                            public Void call() {
                                if(!cancelToken.cancelled) {
                                    final Cancellable c = cache.updater.subscribe(conn);
                                    if(cancelToken.cancelled){
                                        c.cancel();
                                    }else {
                                        cancelToken.cancellable = c;
                                    }
                                }
                                return null;

                            }
                        });
                    }
                });

            }
        });

        // cancel hands off to the live subscription once one exists; before that it only sets the
        // flag, which the pending steps above read to skip or undo their subscribe.
        return new Cancellable() {
            @Override
            public void cancel() {
                if(cancelToken.cancellable != null){
                    cancelToken.cancellable.cancel();
                }else{
                    cancelToken.cancelled = true;
                }
            }
        };
    }

    /**
     * Varargs form of subscribe.
     */
    public Cancellable subscribeWith(ResultHandler handler, RequestOptions opts, ListPath... paths) {
        return subscribe(handler, opts, Arrays.asList(paths));
    }

    /**
     * Passes null options, which subscribe turns into RequestOptions.create().
     */
    public Cancellable subscribeDefault(ResultHandler handler, ListPath... paths){
        return subscribeWith(handler,null, paths);
    }


    /**
     * The flag is stored before the flush so that calls arriving during the 50 ms wait can run
     * directly. authQueue is flushed whatever value is passed, including false.
     */
    public void setSessionAuthenticated(boolean authenticated) {
        // The flush runs on a new thread after a 50 ms sleep, so this method returns at once; an
        // interrupted sleep is printed and the flush still runs.
        this.sessionAuthenticated = authenticated;

        (new Thread() {
            @Override
            public void run() {
                try {
                    sleep(50);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                flushAuthQueue();
            }
        }).start();

    }

    /**
     * Wraps fetchPaths in attemptOperation, so it waits for a connection and, when the options
     * require it, for authentication. On the executor it takes the next requestCounter value as
     * the request id and runs fetchPaths with no bench session. The merged JSON or the error
     * settles the returned promise on the dispatcher, and exceptions thrown while starting
     * fetchPaths are printed and rejected the same way.
     */
    public Promise<JSONObject, Exception, Object> fetchPathsAsync(RequestOptions opts, final QueryList<Path> paths) {

        final RequestOptions resolved;
        if(opts == null){
            resolved = RequestOptions.create();
        }else{
            resolved = opts;
        }
        return scheduleOperation(new Task() {
            @Override
            public Object execute() {
                final DeferredObject deferred = new DeferredObject();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // requestCounter is read right after the increment on the same single
                        // executor thread, so each call gets its own id, for example 1, 2 and 3
                        // for three calls.
                        requestCounter++;


                        try {

                            fetchPaths(paths, requestCounter, resolved,null).then(new DoneCallback<JSONObject>() {
                                @Override
                                public void onDone(final JSONObject result) {
                                    dispatcher.dispatch(new Runnable() {
                                        @Override
                                        public void run() {
                                            deferred.resolve(result);
                                        }
                                    });

                                }
                            }).fail(new FailCallback<Exception>() {
                                @Override
                                public void onFail(final Exception result) {
                                    dispatcher.dispatch(new Runnable() {
                                        @Override
                                        public void run() {
                                            deferred.reject(result);
                                        }
                                    });
                                }
                            });
                        }catch(final Exception ex){
                            ex.printStackTrace();
                            dispatcher.dispatch(new Runnable() {
                                @Override
                                public void run() {
                                    deferred.reject(ex);
                                }
                            });
                        }
                    }
                });

                return deferred.promise();
            }
        }, resolved.isAuth());
    }

    /**
     * Resolves paths in passes that all share one BenchSession, which holds the merged JSON and
     * the timings. Each pass asks the cache for every path under this request id and returns the
     * gathered JSON once nothing is pending. Otherwise the result's readyPaths are fetched from
     * the server, the other requests named in its ids are awaited through pendingRequests, and
     * fetchPaths calls itself on the pending paths with the same session. A pass beyond
     * maxIterations rejects, and a failed server call or awaited request rejects the whole chain.
     */
    public Promise<JSONObject, Exception, Object> fetchPaths(final QueryList<Path> paths, final int requestId, final RequestOptions options, BenchSession session){


        final RequestOptions resolvedOptions;
        if(options == null){
            resolvedOptions = RequestOptions.create();
        }else{
            resolvedOptions = options;
        }
        //debug
        final BenchSession active;
        // A null session marks the first pass of a request; later passes pass their session on, so
        // the JSON and iteration counts add up across passes.
        if(session == null) {
            active = new BenchSession(paths.size());


            runIfAll(new Action() {
                @Override
                public void perform() {
                    log("ID:", requestId, " | START GET PATHS");
                    log("ID:", requestId, " | resolveRefs:" + resolvedOptions.isResolveRefs());
                }
            });

        }else {

            active = session;
        }

        active.run.addIteration();
        // Example: with maxIterations at 30, passes 1 to 30 run, and the 31st addIteration makes
        // the size 31, which rejects.
        if(active.run.iterations.size() > maxIterations) return new DeferredObject().reject(new Exception("max interations reached"));
        runIfAll(new Action() {
            @Override
            public void perform() {
                log("ID:", requestId + "", " | START GET ITERATION ", (active.run.iterations.size()-1) + "");
            }
        });
        active.run.lastIteration().iterationTimer.start();
        runIfAll(new Action() {
            @Override
            public void perform() {
                log("ID:", requestId, " | GET PATHS FROM CACHE:");
                paths.eachIndexed(new QueryList.IndexedConsumer<Path>() {
                    @Override
                    public void accept(Path entry, int index) {
                        log("ID:", requestId, " | : ", entry.toString());
                    }
                });
            }
        });
        active.run.lastIteration().cacheTimer.start();
        final SyncResult result = SyncResult.merge(paths.map(new QueryList.Transform<SyncResult, Path>() {
            @Override
            public SyncResult transform(Path entry) {
                return cache.buildSync(entry, requestId);
            }
        }));

        // Each pass's JSON is merged into the session's JSON, so the final resolve returns
        // everything gathered across all passes.
        SyncResult.mergeInto(active.json,result.json);
        active.run.lastIteration().cacheTimer.stop();
        // No pending paths ends the recursion; timing totals are printed at ALL or MIDDLE.
        if (result.pendingPaths.size() == 0) {
            active.run.lastIteration().iterationTimer.stop();
            if(this.mode == Mode.ALL) {
                active.run.printSums();
            }else if(this.mode == Mode.MIDDLE) {
                active.run.printTotal();
            }
            return new DeferredObject().resolve(active.json);
        }else {

            // Starts resolved, so when nothing is fetched the wait below still has one settled
            // promise and moves straight on to the next pass.
            Deferred missingDeferred = new DeferredObject().resolve(null);
            final QueryList<Path> missing = result.readyPaths;
            if (missing.size() > 0) {
                // With no client, the ready paths are not fetched and only a log entry is made.
                if (this.connection != null) {
                    runIfAll(new Action() {
                        @Override
                        public void perform() {
                            log("ID:", requestId, " | GET MISSSING PATHS FROM SERVER: ");
                            for (Path entry : missing) {
                                log("ID:", requestId, " | ", entry.toString());
                            }
                        }
                    });
                    active.run.lastIteration().serverTimer.start();
                    final DeferredObject fetched = new DeferredObject();
                    missingDeferred = fetched;
                    // All ready paths go out in one sendAll as get operations with the resolved
                    // options; the reply is read as an array of patches, applied in turn.
                    connection.sendAll(missing.map(new QueryList.Transform<Operation, Path>() {
                        @Override
                        public Operation transform(Path entry) {
                            return Operation.get(entry, resolvedOptions);
                        }
                    })).then(new DoneCallback<SocketClient.Reply>() {
                        @Override
                        public void onDone(SocketClient.Reply result) {
                            active.run.lastIteration().serverTimer.stop();
                            if (result.payload instanceof JSONArray) {
                                active.run.lastIteration().serverRealTotal = result.latency;
                                JSONArray results = (JSONArray) result.payload;
                                for (int i = 0; i < results.length(); i++) {

                                    JSONObject patch = results.optJSONObject(i);
                                    if (patch != null) {
                                        JSONObject cache = patch.optJSONObject("cache");
                                        // Each patch's cache object is applied to the cache; array
                                        // entries that are not objects are skipped.
                                        SyncStore.this.cache.applyPatch(cache);
                                        JSONObject debug = patch.optJSONObject("debug");
                                        if (debug != null) {
                                            active.run.lastIteration().wsServerTime = patch.optDouble("time", 0);
                                        }
                                    }
                                }
                                // After all patches are applied, the fetched paths go to
                                // fulfillLazy, the entry is removed from pendingRequests, and
                                // fetched resolves.
                                cache.fulfillLazy(missing);
                                pendingRequests.remove(requestId);
                                fetched.resolve(null);
                            } else {
                                fetched.reject(new Exception("not valid json"));
                            }
                        }
                    }).fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception result) {
                            // On a failed send the paths go to fulfillEager instead, and the
                            // request stops being listed as pending before fetched rejects.
                            cache.fulfillEager(missing);
                            pendingRequests.remove(requestId);
                            fetched.reject(result);
                        }
                    });
                    // Registered once the send has started; later requests whose cache results
                    // name this id wait on fetched.
                    pendingRequests.put(requestId, fetched);
                } else {
                    log("no source is set");
                }
            }

            final Promise finalMissing = missingDeferred;
            // ids names other requests that this pass depends on; an id with no entry in
            // pendingRequests has already finished and is filtered out as null.
            final QueryList<Integer> pendingIds = new QueryList<Integer>(result.ids);
            runIfAll(new Action() {
                @Override
                public void perform() {
                    log("ID:", requestId, " | PENDING IDS", pendingIds.toString());
                }
            });
            QueryList pendingRequestsList = pendingIds.map(new QueryList.Transform<Promise<Object, Exception, Object>, Integer>() {
                @Override
                public Promise<Object, Exception, Object> transform(Integer id) {

                    return pendingRequests.get(id);
                }
            }).filter(new QueryList.IndexedPredicate<Promise<Object, Exception, Object>>() {
                @Override
                public boolean test(Promise<Object, Exception, Object> element, int index) {
                    return element != null;
                }
            });

            // This request's own fetch joins the list, so the next pass starts only after it and
            // every other awaited fetch are done.
            pendingRequestsList.add(finalMissing);
            DeferredManager manager = new DefaultDeferredManager();
            final Deferred deferred = new DeferredObject();
            // Any rejection rejects the whole fetch with the OneReject's text, without retrying
            // the pass.
            manager.when((Promise[]) pendingRequestsList.toArray(new Promise[0])).then(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    active.run.lastIteration().iterationTimer.stop();
                    try {
                        // The next pass takes only result.pendingPaths, with the same request id,
                        // options and session.
                        fetchPaths(result.pendingPaths, requestId, resolvedOptions,active).then(new DoneCallback<JSONObject>() {
                            @Override
                            public void onDone(JSONObject result) {

                                deferred.resolve(result);
                            }
                        }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception result) {
                                deferred.reject(result);
                            }
                        });
                    }catch(Exception ex){
                        deferred.reject(ex);
                    }
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject result) {
                    deferred.reject(new Exception(result.toString()));
                }
            });
            return deferred.promise();

        }
    }
    //-- Callback Interfaces

    public interface Dispatcher {
        /**
         * Every promise settlement, state change and subscription delivery in SyncStore is passed
         * here as a task.
         */
        public void dispatch(Runnable task);
    }

    private interface Action {
        /**
         * Body for runIfAll and runIfMiddle, so log arguments are built only when the mode allows.
         */
        public void perform();
    }

    public interface StateListener {
        /**
         * Called on the dispatcher with the new state after each change.
         */
        public void onStateChanged(State state);
    }

    public interface ReadyListener {
        /**
         * Called on the dispatcher each time the state becomes READY, before deferredQueue is
         * flushed.
         */
        public void onReady();
    }

    public interface Cancellable {
        /**
         * Returned by subscribe and by the cache updater's subscribe.
         */
        public void cancel();
    }

    //-- Data Types
    public enum Mode {
        /**
         * Only ALL and MIDDLE change behaviour here: they enable logging and choose printSums or
         * printTotal at the end of fetchPaths.
         */
        NONE, ALL, MIDDLE, SMALL
    }

    public enum State {
        /**
         * UNKNOWN until the first session step completes or the connection drops, READY after the
         * session reply handling, UNAVAILABLE after a disconnect.
         */
        READY, UNAVAILABLE, UNKNOWN
    }

    private interface Task {
        /**
         * Returns the operation's promise when run directly; flushQueue also accepts a Cancellable
         * result.
         */
        public Object execute();
    }

    private class QueuedCall {
        /**
         * operation runs only at flush time, and deferred is what the original caller's promise
         * follows.
         */
        public Task operation;
        public DeferredObject deferred;
        public Cancellable cancellable;
        public boolean returnsCancellable = false;
    }

    private class CancelToken {
        /**
         * cancellable is set once the updater subscription exists; cancel sets cancelled only
         * before that.
         */
        public Cancellable cancellable;
        public boolean cancelled = false;
    }


}
