/*
 * Closes a LAN WebSocket, server side or client side, with a code and reason, never throwing. The
 * close runs on its own thread: callers hold the relay's or the client's lock, which the socket's
 * own close callback takes while the library holds the socket's lock.
 */
package io.rallanix.counter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.WebSocket;

final class CounterTransport {
    private static final ExecutorService CLOSER = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "RallaNix counter close");
        worker.setDaemon(true);
        return worker;
    });

    static void close(WebSocket socket, int code, String reason) {
        CLOSER.execute(() -> {
            try {
                socket.close(code, reason);
            } catch (RuntimeException ignored) {
                // The socket is already closing or closed.
            }
        });
    }

    private CounterTransport() {}
}
