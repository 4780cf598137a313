/*
 * Stand-in for the old socket.io Java client's error type, which is not served.
 */
package io.socket;

public class SocketIOException extends Exception {

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
