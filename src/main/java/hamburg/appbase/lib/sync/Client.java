package hamburg.appbase.lib.sync;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a SocketClient and hands incoming packets and state changes to its own listeners on
 * Log2.executor.
 */
public class Client {

    SocketClient connection;
    private PacketHandler packetHandler = null;
    private SocketClient.StateListener closeListener;

    public Client(String uri, b.a.b.b_2.a_2 options) throws URISyntaxException {

        connection = new SocketClient(uri, options);
        connection.registerHandler("packet", new SocketClient.PacketHandler() {
            @Override
            public Object handle(final Object data) {
                final org.a.a.h deferred = new org.a.a.h<>();

                // The handler runs on Log2.executor, not on the socket's thread.
                Log2.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when no handler is set or the data is not a JSONObject.
                        if (packetHandler != null && data instanceof JSONObject) {
                            try {
                                deferred.a(packetHandler.handle(data));
                            } catch (Exception e) {
                                e.printStackTrace();
                                deferred.b(e);
                            }
                        }
                    }
                });

                return deferred.a();
            }
        });


        connection.registerHandler("connect", new SocketClient.PacketHandler() {
            @Override
            public Object handle(Object data) {
                Log2.log("self connect");
                return null;
            }
        });

        connection.registerHandler("disconnect", new SocketClient.PacketHandler() {
            @Override
            public Object handle(Object data) {
                Log2.log("self disconnect");
                return null;
            }
        });

        // closeListener is read when the task runs, so it can be set or replaced after
        // construction.
        connection.setStateListener(new SocketClient.StateListener() {
            @Override
            public void onStateChanged() {
                Log2.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (closeListener != null)
                            closeListener.onStateChanged();
                    }
                });
            }
        });
    }

    public SocketClient.ConnectionState getConnectionState() {
        return this.connection.getState();
    }


    /**
     * Sends a single operation. The reply payload must be a JSONArray, and its first element
     * becomes the payload; any other payload gives a "no valid json result" exception.
     */
    public org.a.o<SocketClient.Reply, Exception, Object> send(Operation operation) {
        ArrayList<Operation> ops = new ArrayList<>();
        ops.add(operation);
        return sendAll(ops).a(new org.a.j<SocketClient.Reply, SocketClient.Reply, Exception, Object>() {
            @Override
            public org.a.o<SocketClient.Reply, Exception, Object> a(SocketClient.Reply result) {
                if (result.payload instanceof JSONArray) {
                    return new org.a.a.h<SocketClient.Reply, Exception, Object>().a(
                            new SocketClient.Reply(result.latency, ((JSONArray) result.payload).opt(0))
                    );
                } else {
                    return new org.a.a.h<SocketClient.Reply, Exception, Object>().b(new Exception("no valid json result"));
                }
            }
        });
    }

    public org.a.o<SocketClient.Reply, Exception, Object> sendAll(List<Operation> operations) {
        final org.a.a.h<SocketClient.Reply, Exception, Object> deferred = new org.a.a.h<>();
        // Returns right away with an HCLIENT_INTERNAL_CONNECTION_ERROR exception; nothing is sent.
        if (!connection.isConnected()) {
            Log2.log("sendOperations | not connected");
            return new org.a.a.h<SocketClient.Reply, Exception, Object>().b(new Exception("HCLIENT_INTERNAL_CONNECTION_ERROR"));
        }
        JSONObject message = new JSONObject();
        JSONArray jops = new JSONArray();
        try {
            for (Operation op : operations) {
                jops.put(op.toJson());
            }
            message.put("operations", jops);
        } catch (JSONException e) {
            // The error is only logged, and whatever was built is still sent.
            e.printStackTrace();
        }
        connection.rejectPacket(message)
                .a(new org.a.i<SocketClient.Reply>() {
                    @Override
                    public void a(final SocketClient.Reply result) {
                        // Results and errors are passed on from Log2.executor, like incoming
                        // packets.
                        Log2.executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                deferred.a(result);
                            }
                        });
                    }
                })
                .a(new org.a.k<Exception>() {
                    @Override
                    public void a(final Exception result) {
                        Log2.executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                deferred.b(result);
                            }
                        });
                    }
                });
        return deferred.a();
    }

    /**
     * Sends as is, with no connection check and no move to Log2.executor.
     */
    public org.a.o<SocketClient.Reply, Exception, Object> sendRaw(JSONObject obj) {
        return connection.rejectPacket(obj);
    }

    public void setPacketHandler(PacketHandler handler) {
        packetHandler = handler;
    }

    public void setCloseListener(SocketClient.StateListener listener) {
        closeListener = listener;
    }

    public static interface PacketHandler {
        public Object handle(Object obj);
    }

}
