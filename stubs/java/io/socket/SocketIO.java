/*
 * Stand-in for the old socket.io Java client's SocketIO, which is not served: a small replacement
 * with the members SocketHelper uses, handing the work on to the served io.socket:socket.io-client.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Arrays;

public class SocketIO {

    private final String url;
    private String queryString;
    private Socket socket;

    public SocketIO(String url) {
        this.url = url;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Builds a new socket.io-client socket on each call. forceNew keeps it from sharing a Manager
     * with an earlier connection, and the query string goes with the handshake, so setQueryString
     * must be called first.
     */
    public void connect(final IOCallback callback) throws Exception {
        IO.Options options = new IO.Options();
        options.query = queryString;
        options.forceNew = true;
        // The old client did not reconnect by itself: a dropped connection ends in onDisconnect.
        options.reconnection = false;
        // All listeners are attached before socket.connect() below, so no early event is missed.
        socket = IO.socket(url, options);
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onConnect();
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                callback.onDisconnect();
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The client passes the failure as its first argument; anything else yields an
                // exception with no cause.
                Throwable cause = args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
                callback.onError(new SocketIOException("connect error", cause));
            }
        });
        // Every incoming event arrives here as (name, args...).
        socket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // args[0] is the event name and the rest become the event's arguments. The
                // acknowledgement is always null, so handlers cannot answer.
                callback.on((String) args[0], null, Arrays.copyOfRange(args, 1, args.length));
            }
        });
        socket.connect();
    }

    /**
     * False before connect and after the socket drops or is disconnected.
     */
    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public void disconnect() {
        socket.disconnect();
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }
}
