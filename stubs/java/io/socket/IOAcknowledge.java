/*
 * Stand-in for the old socket.io Java client's acknowledgement type, which is not served. The app
 * never acknowledges an event, so it has no members.
 */
package io.socket;

public interface IOAcknowledge {
}
