package io.rallanix.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CounterTerminalTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private final List<AutoCloseable> opened = new CopyOnWriteArrayList<>();

    /** What the terminal reports, in order, from its own thread. */
    static final class Recorder implements CounterTerminal.Events, CounterTerminal.Enrollment {
        final List<JSONObject> statuses = new CopyOnWriteArrayList<>();
        final List<JSONObject> receipts = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();
        final List<JSONObject> enrolled = new CopyOnWriteArrayList<>();
        public void status(JSONObject value) { statuses.add(value); }
        public void receipt(JSONObject value) { receipts.add(value); }
        public void failed(String code, boolean pending) { failures.add(code); }
        public void done(JSONObject configuration) { enrolled.add(configuration); }
        public void failed(String code) { failures.add(code); }
        JSONObject last() { return statuses.isEmpty() ? new JSONObject() : statuses.get(statuses.size() - 1); }
        JSONObject counter() { return last().optJSONObject("counter") == null ? new JSONObject() : last().optJSONObject("counter"); }
        long value() { JSONObject state = counter().optJSONObject("state"); return state == null ? -1 : state.optLong("value"); }
    }

    @Before public void start() throws Exception { cloud = new CloudStandIn("PRIMAIRE", "CAISSE"); }

    @After public void stop() throws Exception {
        for (AutoCloseable item : opened) item.close();
        cloud.close();
    }

    /** Waits for the condition while moving Robolectric's SystemClock along with real time. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 300; round++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        fail("timed out waiting for " + what);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    private CounterTerminal terminal(Recorder recorder) throws Exception {
        CounterTerminal terminal = new CounterTerminal(context, recorder, cloud::client);
        opened.add(0, terminal);
        return terminal;
    }

    private CounterTerminal primary(Recorder recorder) throws Exception {
        CounterTerminal terminal = terminal(recorder);
        terminal.enroll(cloud.origin(), cloud.primaryCode, "ws://127.0.0.1:" + freePort() + "/counter/v1", recorder);
        await("a running primary", () -> recorder.counter().optBoolean("available"));
        return terminal;
    }

    @Test public void identityIsMadeOnceAndKept() throws Exception {
        CounterTerminal first = terminal(new Recorder());
        String peer = first.peerId();
        String key = first.publicKey();
        first.close();
        CounterTerminal again = terminal(new Recorder());
        assertEquals(peer, again.peerId());
        assertEquals(key, again.publicKey());
    }

    @Test public void enrollsAPrimaryAndRunsItsRuntime() throws Exception {
        Recorder recorder = new Recorder();
        CounterTerminal terminal = terminal(recorder);
        String endpoint = "ws://127.0.0.1:" + freePort() + "/counter/v1";
        terminal.enroll(cloud.origin(), "INCONNU", endpoint, recorder);
        await("a refusal", () -> recorder.failures.contains("HTTP_404"));
        terminal.enroll(cloud.origin(), cloud.primaryCode, endpoint, recorder);
        await("enrollment", () -> recorder.enrolled.size() == 1);
        JSONObject configuration = recorder.enrolled.get(0);
        assertFalse(configuration.has("token"));
        assertEquals("primary", configuration.opt("mode"));
        await("a running primary", () -> recorder.counter().optBoolean("available"));
        JSONObject status = recorder.last();
        assertTrue(status.optBoolean("paired"));
        assertEquals(0, recorder.value());
        assertEquals("magasin", status.optJSONObject("health").optJSONObject("state").opt("counterId"));
        await("a state push to the cloud", () -> cloud.received.stream().anyMatch(m -> "state".equals(m.opt("type"))
            && m.optJSONObject("status").optBoolean("relayReady")));
        terminal.enroll(cloud.origin(), cloud.primaryCode, endpoint, recorder);
        await("ALREADY_ENROLLED", () -> recorder.failures.contains("ALREADY_ENROLLED"));
        assertNotEquals(0, recorder.statuses.size());
    }
}
