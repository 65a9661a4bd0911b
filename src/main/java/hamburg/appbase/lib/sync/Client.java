/*
 * Connects to a socket server through SocketClient and sends batches of Operation objects as one
 * JSON message with an "operations" array, handing replies back as promises. Incoming "packet"
 * events, replies to sendAll and connection state changes are all moved onto SyncStore.executor
 * before they reach the packet handler, the returned promise or the state listener. The packet
 * handler and state listener are plain fields read when each task runs, so they may be set after
 * construction; until a packet handler is set, every packet's promise is rejected. send is sendAll
 * for one operation that unwraps the first reply entry, and sendRaw emits an object untouched.
 */
package hamburg.appbase.lib.sync;

import io.socket.client.IO;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a SocketClient and hands incoming packets and state changes to its own listeners on
 * SyncStore.executor.
 */
public class Client {

    /**
     * The underlying socket; it is package-private, so other classes in this package can reach it
     * directly.
     */
    SocketClient connection;
    /**
     * Null until setPacketHandler is called, and while it is null every incoming packet's promise
     * is rejected.
     */
    private PacketHandler packetHandler = null;
    private SocketClient.StateListener stateListener;

    public Client(String uri, IO.Options options) throws URISyntaxException {

        connection = new SocketClient(uri, options);
        // The promise is returned at once and settles later: resolved with whatever
        // packetHandler.handle returns, or rejected with the exception it throws.
        connection.registerHandler("packet", new SocketClient.PacketHandler() {
            @Override
            public Object handle(final Object data) {
                final DeferredObject deferred = new DeferredObject<>();

                // The handler runs on SyncStore.executor, not on the socket's thread.
                SyncStore.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Rejected when no handler is set or the data is not a JSONObject.
                        if (packetHandler != null && data instanceof JSONObject) {
                            try {
                                deferred.resolve(packetHandler.handle(data));
                            } catch (Exception e) {
                                e.printStackTrace();
                                deferred.reject(e);
                            }
                        } else {
                            deferred.reject(new Exception("packet not handled"));
                        }
                    }
                });

                return deferred.promise();
            }
        });


        // Connect and disconnect events are only logged and return null.
        connection.registerHandler("connect", new SocketClient.PacketHandler() {
            @Override
            public Object handle(Object data) {
                SyncStore.log("self connect");
                return null;
            }
        });

        connection.registerHandler("disconnect", new SocketClient.PacketHandler() {
            @Override
            public Object handle(Object data) {
                SyncStore.log("self disconnect");
                return null;
            }
        });

        // stateListener is read when the task runs, so it can be set or replaced after
        // construction.
        connection.setStateListener(new SocketClient.StateListener() {
            @Override
            public void onStateChanged() {
                SyncStore.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (stateListener != null)
                            stateListener.onStateChanged();
                    }
                });
            }
        });
    }

    public SocketClient.ConnectionState getConnectionState() {
        return this.connection.getState();
    }


    /**
     * Sends one operation through sendAll and narrows the reply: a JSONArray payload such as [X]
     * becomes a Reply with the same latency and payload X, or null if the array is empty since
     * opt(0) returns null. Any other payload rejects with "no valid json result".
     */
    public Promise<SocketClient.Reply, Exception, Object> send(Operation operation) {
        ArrayList<Operation> ops = new ArrayList<>();
        ops.add(operation);
        return sendAll(ops).then(new DonePipe<SocketClient.Reply, SocketClient.Reply, Exception, Object>() {
            @Override
            public Promise<SocketClient.Reply, Exception, Object> pipeDone(SocketClient.Reply result) {
                if (result.payload instanceof JSONArray) {
                    return new DeferredObject<SocketClient.Reply, Exception, Object>().resolve(
                            new SocketClient.Reply(result.latency, ((JSONArray) result.payload).opt(0))
                    );
                } else {
                    return new DeferredObject<SocketClient.Reply, Exception, Object>().reject(new Exception("no valid json result"));
                }
            }
        });
    }

    public Promise<SocketClient.Reply, Exception, Object> sendAll(List<Operation> operations) {
        final DeferredObject<SocketClient.Reply, Exception, Object> deferred = new DeferredObject<>();
        // When not connected, the rejected promise is returned at once on the caller's thread, not
        // through the executor.
        if (!connection.isConnected()) {
            SyncStore.log("sendOperations | not connected");
            return new DeferredObject<SocketClient.Reply, Exception, Object>().reject(new Exception("HCLIENT_INTERNAL_CONNECTION_ERROR"));
        }
        // The message takes the form {"operations": [op1, op2, ...]}, with one entry per operation
        // in list order.
        JSONObject message = new JSONObject();
        JSONArray jops = new JSONArray();
        try {
            for (Operation op : operations) {
                jops.put(op.toJson());
            }
            message.put("operations", jops);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connection.emit(message)
                .then(new DoneCallback<SocketClient.Reply>() {
                    @Override
                    public void onDone(final SocketClient.Reply result) {
                        // Results and errors are passed on from SyncStore.executor, like incoming
                        // packets.
                        SyncStore.executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                deferred.resolve(result);
                            }
                        });
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(final Exception result) {
                        SyncStore.executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                deferred.reject(result);
                            }
                        });
                    }
                });
        // Callers get this deferred's promise, not the emit promise, so their callbacks run only
        // after an executor task settles it.
        return deferred.promise();
    }

    /**
     * Sends as is, with no connection check and no move to SyncStore.executor.
     */
    public Promise<SocketClient.Reply, Exception, Object> sendRaw(JSONObject obj) {
        return connection.emit(obj);
    }

    public void setPacketHandler(PacketHandler handler) {
        packetHandler = handler;
    }

    /**
     * Later state changes go to this listener; a null listener means they are dropped.
     */
    public void setStateListener(SocketClient.StateListener listener) {
        stateListener = listener;
    }

    /**
     * Receives each incoming "packet" event whose data is a JSONObject. Its return value resolves
     * that packet's promise, and any exception it throws rejects it.
     */
    public static interface PacketHandler {
        public Object handle(Object obj);
    }

}
