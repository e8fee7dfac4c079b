/*
 * Closes a LAN WebSocket, server side or client side, with a code and reason, never throwing.
 */
package io.rallanix.counter;

import org.java_websocket.WebSocket;

final class CounterTransport {
    static void close(WebSocket socket, int code, String reason) {
        try {
            socket.close(code, reason);
        } catch (RuntimeException ignored) {
            // The socket is already closing or closed.
        }
    }

    private CounterTransport() {}
}
