package hamburg.appbase.lib.sync;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests wait in pendingPackets by id until a matching response, an error response, or a
 * disconnect removes them. The connected flag and state are updated together by the socket
 * listeners.
 */
public class SocketClient {
    public enum ConnectionState {
        UNKNOWN, CONNECTED, DISCONNECTED
    };

    private boolean connected = false;
    private boolean autoReconnect= true;
    private StateListener stateListener = null;
    private ConnectionState state = ConnectionState.UNKNOWN;

    private b.a.b.e_2 socket = null;
    private Map<Integer, Request> pendingPackets = new HashMap<Integer, Request>();

    private Map<String, PacketHandler> handlers = new HashMap<String, PacketHandler>();

    private Cancelable reconnectTask = null;
    private boolean opening = false;

    public SocketClient(String url, b.a.b.b_2.a_2 options) throws URISyntaxException {
        if(options == null) {
            options = new b.a.b.b_2.a_2();
        }
        options.c = true;
        socket = b.a.b.b_2.a(new URI(url), options);

        autoReconnect = true;
        state = ConnectionState.UNKNOWN;

        // register basic socket listeners
        socket.a("connect", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... args) {
                Log2.log("connect");
                connected = true;
                setState(ConnectionState.CONNECTED);
                try {
                    // Handler exceptions are caught and logged so that a throwing handler does not
                    // skip the autoReconnect step after it.
                    invokeHandler("connect", new JSONObject());
                } catch(Exception e) {
                    Log2.log(e.getMessage());
                }
                // Every connect outcome (success, timeout, error) switches auto reconnect off,
                // which also cancels reconnectTask if one is set.
                if(autoReconnect) {
                    setAutoReconnect(false);
                }

            }
        });

        socket.a("connect_timeout", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... args) {
                Log2.log("connect_timeout");
                // args[0] must be a Long. Any other type throws here before the state is updated.
                Long timeout = (Long) args[0];

                connected = false;
                setState(ConnectionState.DISCONNECTED);
                try {
                    invokeHandler("connect_timeout", timeout);
                } catch(Exception e) {
                    Log2.log("er EVENT_CONNECT_TIMEOUT: ", timeout);
                }
                if(autoReconnect) {
                    setAutoReconnect(false);
                }
            }
        });

        socket.a("connect_error", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... args) {
                Log2.log("connect_error");
                Exception error = (Exception) args[0];
                Log2.log(error.getMessage());

                connected = false;
                setState(ConnectionState.DISCONNECTED);
                try {
                    invokeHandler("connect_error", error);
                } catch(Exception e) {
                    Log2.log(e.getMessage());
                }
                if(autoReconnect) {
                    setAutoReconnect(false);
                }
            }
        });

        socket.a("error", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... args) {
                Log2.log("error");
                b.a.d.a.a_2 error = (b.a.d.a.a_2) args[0];
                Log2.log(error.getMessage());

                connected = false;
                setState(ConnectionState.DISCONNECTED);
                try {
                    invokeHandler("error", error);
                } catch(Exception e) {
                    Log2.log(e.getMessage());
                }

            }
        });

        socket.a("disconnect", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... args) {
                Log2.log("disconnect");
                String reason = (String) args[0];
                connected = false;

                if(state != ConnectionState.DISCONNECTED) {
                    setState(ConnectionState.DISCONNECTED);
                }
                // Every pending request is rejected with the message isConnectionError matches,
                // then the map is cleared. This includes requests emitted while disconnected,
                // which were never sent.
                for (Request packet :  pendingPackets.values()) {
                    packet.getDeferred().b(new Exception("HCLIENT_INTERNAL_CONNECTION_ERROR"));
                }
                pendingPackets.clear();
                try {
                    invokeHandler("disconnect", reason);
                } catch(Exception e) {
                    Log2.log(e.getMessage());
                }
            }
        });

        socket.a("reconnect", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... args) {
                Log2.log("reconnect");
                int attempt = (Integer) args[0];
                connected = true;
                setState(ConnectionState.CONNECTED);
                try {

                    invokeHandler("reconnect", attempt);
                } catch(Exception e) {
                    Log2.log(e.getMessage());
                }
            }
        });

        socket.a("reconnect_attempt", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... args) {
                Log2.log("reconnect_attempt");
                int attempt = (Integer) args[0];
                try {
                    invokeHandler("reconnect_attempt", attempt);
                } catch(Exception e) {
                    Log2.log(e.getMessage());
                }
            }
        });

        // register response/event listeners
        socket.a("response_error", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... packet) {
                JSONObject json = (JSONObject) packet[0];
                rejectPacket(json);
            }
        });

        socket.a("response", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... response) {
                JSONObject data = (JSONObject) response[0];
                Object last = response[response.length -1];
                if(last != null && last instanceof b.a.b.a_2) {
                    b.a.b.a_2 ack = (b.a.b.a_2) response[response.length -1];
                    if(ack != null) {
                        ack.a();
                    }
                }
                resolvePacket(data);
            }
        });

        socket.a("event", new b.a.c.a_2.a_3() {
            @Override
            public void a(Object... data) {
                JSONObject json = (JSONObject) data[0];
                Object last = data[data.length -1];
                if(last != null && last instanceof b.a.b.a_2) {
                    b.a.b.a_2 ack = (b.a.b.a_2) data[data.length -1];
                    if(ack != null) {
                        ack.a();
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

    private Object invokeHandler(String type, Object packet) {
        Object reply = null;
        if(handlers.containsKey(type)) {
            reply = handlers.get(type).handle(packet);
        }
        return reply;
    }

    private void rejectPacket(JSONObject packet) {
        // A packet without an id reads as -1 and is looked up like any other id.
        int id = packet.optInt("id", -1);
        Log2.log("handleErrorResponse" +  id);
        if(pendingPackets.containsKey(id)) {
            Log2.log("handleErrorResponse reject");
            JSONObject meta = packet.optJSONObject("packet");
            // An error "E" with stack "S" gives "error | E S". optString yields an empty string
            // for an absent key.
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
            pendingPackets.get(id).getDeferred().b(new Exception(errorStr));
            pendingPackets.remove(id);
        } else {
            Log2.log("no pendingPacket found for id: ", id);
        }
    }

    /**
     * Matches the rejection used for pending requests on disconnect. Throws if the exception's
     * message is null.
     */
    public static boolean isConnectionError(Exception e) {
        return e.getMessage().equals("HCLIENT_INTERNAL_CONNECTION_ERROR");
    }

    /**
     * Latency is the time now minus progress as set in emit, in ms. For example, sent at 1000 and
     * answered at 1250 gives 250.
     */
    private void resolvePacket(JSONObject packet) {
        int id = packet.optInt("id", -1);

        if(pendingPackets.containsKey(id)) {
           Request p = pendingPackets.get(id);
           // The payload is the packet's "packet" value, or null when it is absent.
           p.getDeferred().a(new Reply(new Date().getTime() - p.progress, packet.opt("packet")));
           pendingPackets.remove(id);
        } else {
            Log2.log("no pendingPacket found for id: ", id);
        }
    }

    /**
     * The "packet" handler gets the inner packet object. If it returns an org.a.o, that becomes
     * the reply. Any other value settles the reply at once. The outcome goes back under the same
     * id as "response" or "response_error". A missing "packet" key throws here, and no response is
     * sent.
     */
    private void handleEvent(JSONObject packet) throws JSONException {
        int id = packet.optInt("id", -1);
        JSONObject meta = packet.getJSONObject("packet");

        org.a.d_2<Object, String, String> deferred = new org.a.a.h<Object, String, String>();
        org.a.o<Object, String, String> reply = deferred.a();
        Object r;
        try {
            r = invokeHandler("packet", meta);
        } catch(Exception e) {
            deferred.b(e.getMessage());
            // the rejected promise itself becomes the reply
            r = reply;
        }

        if(r instanceof org.a.o) {
            reply = (org.a.o<Object, String, String>) r;
        } else {
            deferred.a(r);
        }

        // Shared by both callbacks; only the "packet" field differs.
        JSONObject response = new JSONObject();
        response.put("id", id);

        reply.a(new org.a.i() {
            @Override
            public void a(Object result) {
                try {
                    response.put("packet", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.a("response", response);
            }
        }).a(new org.a.k() {
            @Override
            public void a(Object rejection) {
                try {
                    response.put("packet", rejection);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.a("response_error", response);
            }
        });
    }

    // public APIs

    public org.a.o<Reply, Exception, Object> emit(Object packet) {
        // The request is registered even when not connected. Nothing is sent then, and its promise
        // waits for a disconnect or a response carrying its id.
        Request request = new Request();
        if(connected) {
            request.progress = new Date().getTime();
            JSONObject json = new JSONObject();
            try {
                // If a put fails, the event is still sent, just without that field.
                json.put("id", request.getId());
                json.put("packet", packet);
            } catch (Exception e) {
                Log2.log(e.getMessage());
            }
            socket.a("event", json);
        }
        pendingPackets.put(request.getId(), request);
        return request.getPromise();
    }

    public void close() {
        // Clearing opening lets a later open() start the socket again.
        opening = false;
        socket.d();
    }

    public static class Reply  {
        public double latency = 0;
        public Object payload = null;

        public Reply(double _latency, Object _payload) {
            this.latency = _latency;
            this.payload = _payload;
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
     * The listener fires only on a real change and gets no argument, so it must call getState().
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
     * Turning auto reconnect off cancels reconnectTask if set. Turning it on starts nothing.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        if(!this.autoReconnect) {
            if(reconnectTask != null) {
                reconnectTask.cancel();
            }
        }
    }

    public void open() {
        // Does nothing while connected or opening. Only close() clears opening, so after a failed
        // connect open() stays a no-op until close() is called.
        if(state == ConnectionState.CONNECTED || opening) {
            return;
        }
        socket.b();
        opening = true;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public ConnectionState getState() {
        return state;
    }
}
