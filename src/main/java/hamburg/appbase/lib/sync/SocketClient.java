/*
 * Turns a Socket.IO connection into id-matched request and reply traffic. emit registers a Job
 * under its id in pendingPackets and sends {id, packet} as "event". The peer's "response" or
 * "response_error" with the same id settles that Job's promise, either with a Reply carrying
 * latency and payload or with an error. Incoming "event" messages go the other way: they are
 * passed to the "packet" handler, and its outcome is sent back under the same id. Lifecycle
 * listeners update the connected flag and the state, notify the StateListener, and forward to
 * handlers registered by event name. A disconnect rejects every pending request. Callers register
 * handlers and then call open.
 */
package hamburg.appbase.lib.sync;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {
    public enum ConnectionState {
        UNKNOWN, CONNECTED, DISCONNECTED
    };

    /**
     * emit checks this flag; the socket listeners set it separately from state.
     */
    private boolean connected = false;
    private boolean autoReconnect= true;
    private StateListener stateListener = null;
    private ConnectionState state = ConnectionState.UNKNOWN;

    private Socket socket = null;
    // Emitting threads and the socket's thread change it at the same time.
    private Map<Integer, Job> pendingPackets = new ConcurrentHashMap<Integer, Job>();

    /**
     * Keys are socket event names such as "connect" or "disconnect", plus "packet" for incoming
     * requests; registering the same key again replaces the earlier handler.
     */
    private Map<String, PacketHandler> handlers = new HashMap<String, PacketHandler>();

    private Cancelable reconnectTask = null;
    /**
     * Blocks repeated connect calls from open until close clears it.
     */
    private boolean opening = false;

    /**
     * Null options are replaced with defaults. forceNew gives this client its own manager instead
     * of sharing one for the same URL. A malformed url throws URISyntaxException.
     */
    public SocketClient(String url, IO.Options options) throws URISyntaxException {
        if(options == null) {
            options = new IO.Options();
        }
        options.forceNew = true;
        socket = IO.socket(new URI(url), options);

        autoReconnect = true;
        state = ConnectionState.UNKNOWN;

        // register basic socket listeners
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SyncStore.log("connect");
                connected = true;
                setState(ConnectionState.CONNECTED);
                try {
                    invokeHandler("connect", new JSONObject());
                } catch(Exception e) {
                    SyncStore.log(e.getMessage());
                }
                // The first successful connect switches autoReconnect off, which also cancels
                // reconnectTask if one is set.
                if(autoReconnect) {
                    setAutoReconnect(false);
                }

            }
        });

        socket.on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SyncStore.log("connect_timeout");
                // Socket.IO passes the timeout as the first argument; it is expected to be a Long.
                Long timeout = (Long) args[0];

                connected = false;
                setState(ConnectionState.DISCONNECTED);
                try {
                    invokeHandler("connect_timeout", timeout);
                } catch(Exception e) {
                    // On a handler failure the timeout value is logged here, not the exception.
                    SyncStore.log("er EVENT_CONNECT_TIMEOUT: ", timeout);
                }
                if(autoReconnect) {
                    setAutoReconnect(false);
                }
            }
        });

        socket.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SyncStore.log("connect_error");
                Exception error = (Exception) args[0];
                SyncStore.log(error.getMessage());

                connected = false;
                setState(ConnectionState.DISCONNECTED);
                try {
                    invokeHandler("connect_error", error);
                } catch(Exception e) {
                    SyncStore.log(e.getMessage());
                }
                if(autoReconnect) {
                    setAutoReconnect(false);
                }
            }
        });

        socket.on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SyncStore.log("error");
                EngineIOException error = (EngineIOException) args[0];
                SyncStore.log(error.getMessage());

                connected = false;
                setState(ConnectionState.DISCONNECTED);
                try {
                    invokeHandler("error", error);
                } catch(Exception e) {
                    SyncStore.log(e.getMessage());
                }

            }
        });

        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SyncStore.log("disconnect");
                String reason = (String) args[0];
                connected = false;

                if(state != ConnectionState.DISCONNECTED) {
                    setState(ConnectionState.DISCONNECTED);
                }
                // Every pending request is rejected with the message isConnectionError matches,
                // then the map is cleared.
                for (Job packet :  pendingPackets.values()) {
                    packet.getDeferred().reject(new Exception("HCLIENT_INTERNAL_CONNECTION_ERROR"));
                }
                pendingPackets.clear();
                try {
                    invokeHandler("disconnect", reason);
                } catch(Exception e) {
                    SyncStore.log(e.getMessage());
                }
            }
        });

        socket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SyncStore.log("reconnect");
                // The first argument is the attempt number, which is passed to the handler as an
                // int.
                int attempt = (Integer) args[0];
                connected = true;
                setState(ConnectionState.CONNECTED);
                try {

                    invokeHandler("reconnect", attempt);
                } catch(Exception e) {
                    SyncStore.log(e.getMessage());
                }
            }
        });

        socket.on("reconnect_attempt", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SyncStore.log("reconnect_attempt");
                int attempt = (Integer) args[0];
                try {
                    invokeHandler("reconnect_attempt", attempt);
                } catch(Exception e) {
                    SyncStore.log(e.getMessage());
                }
            }
        });

        // register response/event listeners
        socket.on("response_error", new Emitter.Listener() {
            @Override
            public void call(Object... packet) {
                // The error body carries the id and, under "packet", optional error and stack
                // text.
                JSONObject json = (JSONObject) packet[0];
                rejectPacket(json);
            }
        });

        socket.on("response", new Emitter.Listener() {
            @Override
            public void call(Object... response) {
                JSONObject data = (JSONObject) response[0];
                // When the sender asked for an acknowledgement, the last argument is an Ack; it is
                // called before the request is resolved.
                Object last = response[response.length -1];
                if(last != null && last instanceof Ack) {
                    Ack ack = (Ack) response[response.length -1];
                    if(ack != null) {
                        ack.call();
                    }
                }
                resolvePacket(data);
            }
        });

        socket.on("event", new Emitter.Listener() {
            @Override
            public void call(Object... data) {
                JSONObject json = (JSONObject) data[0];
                Object last = data[data.length -1];
                if(last != null && last instanceof Ack) {
                    Ack ack = (Ack) data[data.length -1];
                    if(ack != null) {
                        ack.call();
                    }
                }
                try {
                    handleEvent(json);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns null when no handler is registered for the type. Exceptions thrown by a handler
     * reach the caller, and each listener catches them itself.
     */
    private Object invokeHandler(String type, Object packet) {
        Object reply = null;
        if(handlers.containsKey(type)) {
            reply = handlers.get(type).handle(packet);
        }
        return reply;
    }

    private void rejectPacket(JSONObject packet) {
        // An absent id becomes -1, which is looked up like any other id.
        int id = packet.optInt("id", -1);
        SyncStore.log("handleErrorResponse" +  id);
        if(pendingPackets.containsKey(id)) {
            SyncStore.log("handleErrorResponse reject");
            JSONObject meta = packet.optJSONObject("packet");
            // For meta {error: "E", stack: "S"} the message becomes "error | E S"; without meta it
            // stays "error | ".
            String errorStr =  "error | ";
            if(meta != null) {
                String error = meta.optString("error");
                if(error != null) {
                    errorStr = "error | " + error;
                }

                String stack = meta.optString("stack");
                if(stack != null) {
                    errorStr += " " + stack;
                }
            }
            // The Job is rejected first and then removed, so each id is settled only once from
            // this path.
            pendingPackets.get(id).getDeferred().reject(new Exception(errorStr));
            pendingPackets.remove(id);
        } else {
            SyncStore.log("no pendingPacket found for id: ", id);
        }
    }

    /**
     * Matches the exact message used by the disconnect listener and by emit when offline; e must
     * have a non-null message.
     */
    public static boolean isConnectionError(Exception e) {
        return e.getMessage().equals("HCLIENT_INTERNAL_CONNECTION_ERROR");
    }

    /**
     * Latency is the time now minus sentTime as set in emit, in ms. For example, sent at 1000 and
     * answered at 1250 gives 250.
     */
    private void resolvePacket(JSONObject packet) {
        // The Reply payload is the inner "packet" value, or null if that key is absent.
        int id = packet.optInt("id", -1);

        if(pendingPackets.containsKey(id)) {
           Job p = pendingPackets.get(id);
           p.getDeferred().resolve(new Reply(new Date().getTime() - p.sentTime, packet.opt("packet")));
           pendingPackets.remove(id);
        } else {
            SyncStore.log("no pendingPacket found for id: ", id);
        }
    }

    /**
     * The "packet" handler gets the inner packet object. If it returns an Promise, that becomes
     * the reply. Any other value settles the reply at once. The outcome goes back under the same
     * id as "response" or "response_error". A missing "packet" key throws here, and no response is
     * sent.
     */
    private void handleEvent(JSONObject packet) throws JSONException {
        int id = packet.optInt("id", -1);
        JSONObject meta = packet.getJSONObject("packet");

        // This deferred serves as the reply unless the handler returns its own Promise.
        Deferred<Object, String, String> deferred = new DeferredObject<Object, String, String>();
        Promise<Object, String, String> reply = deferred.promise();
        Object handled;
        try {
            handled = invokeHandler("packet", meta);
        } catch(Exception e) {
            deferred.reject(e.getMessage());
            // the rejected promise itself becomes the reply
            handled = reply;
        }

        // The cast is unchecked, so a Promise with other type arguments is used as it is.
        if(handled instanceof Promise) {
            reply = (Promise<Object, String, String>) handled;
        } else {
            deferred.resolve(handled);
        }

        JSONObject response = new JSONObject();
        response.put("id", id);

        // When the reply is already settled (a plain value or a caught exception), jdeferred runs
        // the callback at once, so the response is emitted before handleEvent returns.
        reply.done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                try {
                    response.put("packet", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("response", response);
            }
        }).fail(new FailCallback() {
            @Override
            public void onFail(Object rejection) {
                try {
                    response.put("packet", rejection);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("response_error", response);
            }
        });
    }

    // public APIs

    public Promise<Reply, Exception, Object> emit(Object packet) {
        // When not connected, nothing is sent and the promise is rejected at once with the
        // message isConnectionError matches, since the disconnect that rejects requests has passed.
        Job request = new Job();
        // Registered before it is sent: the answer can arrive on the socket's thread at once.
        pendingPackets.put(request.getId(), request);
        // Only when connected is a send timestamp set; that timestamp is the base for the latency
        // computed in resolvePacket.
        if(connected) {
            request.sentTime = new Date().getTime();
            JSONObject json = new JSONObject();
            try {
                // A failure while building the JSON is only logged, and the event is sent anyway
                // with whatever fields were set.
                json.put("id", request.getId());
                json.put("packet", packet);
            } catch (Exception e) {
                SyncStore.log(e.getMessage());
            }
            socket.emit("event", json);
        } else if (pendingPackets.remove(request.getId()) != null) {
            request.getDeferred().reject(new Exception("HCLIENT_INTERNAL_CONNECTION_ERROR"));
        }
        return request.getPromise();
    }

    /**
     * Clearing opening lets a later open call connect again.
     */
    public void close() {
        opening = false;
        socket.disconnect();
    }

    /**
     * latency is in milliseconds, and payload is the peer's inner "packet" value.
     */
    public static class Reply  {
        public double latency = 0;
        public Object payload = null;

        public Reply(double latency, Object payload) {
            this.latency = latency;
            this.payload = payload;
        }
    }

    public interface PacketHandler {
        Object handle(Object packet);
    }

    public interface Cancelable {
        void cancel();
    }

    public interface StateListener {
        void onStateChanged();
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * The listener fires only on a real change and gets no argument; it reads the new value
     * through getState.
     */
    public void setState(ConnectionState state) {
        if(this.state != state) {
            this.state = state;
            if(this.stateListener != null) {
                this.stateListener.onStateChanged();
            }
        }
    }

    public void registerHandler(String key, PacketHandler handler) {
        this.handlers.put(key, handler);
    }

    /**
     * Setting this to false also cancels reconnectTask if one is set; setting it to true starts
     * nothing.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        if(!this.autoReconnect) {
            if(reconnectTask != null) {
                reconnectTask.cancel();
            }
        }
    }

    /**
     * Does nothing while connected or while an earlier open has not been followed by close.
     */
    public void open() {
        if(state == ConnectionState.CONNECTED || opening) {
            return;
        }
        socket.connect();
        opening = true;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public ConnectionState getState() {
        return state;
    }
}
