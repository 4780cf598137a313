/*
 * Stand-in for the old socket.io Java client's callback, which is not served. SocketIO calls it
 * with the events of the served io.socket:socket.io-client.
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {

    void onDisconnect();

    void onConnect();

    /**
     * The SocketIO here never calls either onMessage overload: every event goes to on, with a null
     * ack.
     */
    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
