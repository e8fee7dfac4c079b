package io.rallanix.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import android.os.SystemClock;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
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
    /** The test's own LAN clients, ticked while a test waits, as the program ticks its own. */
    private static final List<CounterLanClient> clients = new CopyOnWriteArrayList<>();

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
        clients.clear();
        cloud.close();
    }

    /** Waits for the condition while moving Robolectric's SystemClock along with real time. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; round < 300; round++) {
            if (condition.getAsBoolean()) return;
            for (CounterLanClient client : clients) client.tick();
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

    /** A LAN peer of another identity, run as the program runs its own LAN client. */
    private final class Peer implements CounterLanClient.Events {
        final KeyPair keys = CounterWire.identity();
        final List<JSONObject> states = new CopyOnWriteArrayList<>();
        final List<JSONObject> receipts = new CopyOnWriteArrayList<>();
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();
        CounterLanClient client;
        public void state(JSONObject value) { states.add(value); }
        public void receipt(JSONObject value) { receipts.add(value); }
        public void failed(String code, boolean pending) { failures.add(code); }
        public void notification(JSONObject value) { frames.add(value); }
        Peer join(String peer, String role, String endpoint, String host, String hostKey) {
            CounterLanServer.Clock wall = System::currentTimeMillis;
            client = new CounterLanClient(endpoint, keys, new CounterWire.Binding(cloud.counterId, cloud.epoch, host),
                new CounterWire.Grant(peer, role, CounterWire.publicKey(keys)), hostKey,
                new CounterPreferences(context, peer, cloud.counterId), this, wall, SystemClock::elapsedRealtime);
            opened.add(client);
            clients.add(client);
            client.start();
            return this;
        }
        JSONObject view() { return client.view(); }
        JSONObject frame(String type) {
            for (JSONObject frame : frames) if (type.equals(frame.opt("type"))) return frame;
            return null;
        }
    }

    private Peer peer(CounterTerminal primary, String id, String role) throws Exception {
        Peer peer = new Peer();
        cloud.addPeer(id, role, CounterWire.publicKey(peer.keys));
        cloud.provision();
        return peer;
    }

    @Test public void aCashierOfTheRelayChangesTheCounter() throws Exception {
        Recorder recorder = new Recorder();
        CounterTerminal primary = primary(recorder);
        Peer till = peer(primary, "caisse2", "cashier");
        till.join("caisse2", "cashier", cloud.endpoint, primary.peerId(), primary.publicKey());
        await("the cashier's snapshot", () -> till.view().optBoolean("available"));
        till.client.command("increment", null, null);
        await("the receipt", () -> till.receipts.size() == 1);
        await("the primary's new value", () -> recorder.value() == 1);
    }

    @Test public void aCashierTerminalJoinsThePrimarysRelay() throws Exception {
        KeyPair host = CounterWire.identity();
        int port = freePort();
        String hostKey = CounterWire.publicKey(host);
        JSONObject body = CounterWire.json("code", cloud.primaryCode, "peerId", "hote", "publicKey", hostKey,
            "token", "ab".repeat(32), "endpoint", "ws://127.0.0.1:" + port + "/counter/v1");
        try (okhttp3.Response response = cloud.client().newCall(new okhttp3.Request.Builder().url(cloud.origin() + "/api/counter-terminal/enroll")
                .header("Authorization", "Bearer " + "ab".repeat(32))
                .post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json"))).build()).execute()) {
            assertEquals(200, response.code());
        }
        CounterWire.Binding binding = new CounterWire.Binding(cloud.counterId, cloud.epoch, "hote");
        CounterDatabase database = new CounterDatabase(context, binding, new JSONObject(), System::currentTimeMillis);
        Recorder recorder = new Recorder();
        CounterTerminal cashier = terminal(recorder);
        database.grant(new CounterWire.Grant(cashier.peerId(), "cashier", cashier.publicKey()));
        CounterLanServer relay = new CounterLanServer(new InetSocketAddress("127.0.0.1", port), host, binding, database,
            System::currentTimeMillis, new CounterLanServer.Events() {
                public void started(int actualPort) {}
                public void failed(String code) {}
                public void changed(JSONObject status) {}
                public void announcement(CounterModel.Result result) {}
                public void notification(String device, JSONObject notification) {}
            });
        relay.start();
        try {
            cashier.enroll(cloud.origin(), cloud.cashierCode, "ws://127.0.0.1:1/ignored", recorder);
            await("enrollment as cashier", () -> recorder.enrolled.size() == 1);
            assertEquals("cashier", recorder.enrolled.get(0).opt("mode"));
            await("the relay's counter", () -> recorder.counter().optBoolean("available"));
            cashier.increment();
            await("the receipt", () -> recorder.receipts.size() == 1);
            assertEquals(1, database.read().optLong("value"));
            await("the same counter on the cashier", () -> recorder.value() == 1);
        } finally {
            relay.stop(1000);
        }
    }

    @Test public void commandsChangeTheCounterOrAreRefused() throws Exception {
        Recorder recorder = new Recorder();
        CounterTerminal terminal = primary(recorder);
        String[] actions = {"increment", "set", "decrement", "recall", "reset", "configure"};
        long[] values = {1, 7, 6, 6, 0, 0};
        for (int i = 0; i < actions.length; i++) {
            switch (actions[i]) {
                case "increment": terminal.increment(); break;
                case "set": terminal.set(7); break;
                case "decrement": terminal.decrement(); break;
                case "recall": terminal.recall(); break;
                case "reset": terminal.reset(); break;
                default: terminal.configure(CounterWire.json("label", "Boucherie", "digits", 3));
            }
            int count = i + 1;
            await(actions[i], () -> recorder.receipts.size() == count);
            assertEquals(values[i], recorder.receipts.get(i).optLong("value"));
            assertEquals(i + 1, recorder.receipts.get(i).optLong("appliedRevision"));
        }
        await("the new settings", () -> "Boucherie".equals(recorder.counter().optJSONObject("state").optJSONObject("settings").opt("label")));
        terminal.decrement();
        await("COUNTER_BOUND", () -> recorder.failures.contains("COUNTER_BOUND"));
        terminal.configure(CounterWire.json("digits", 12));
        await("INVALID_RANGE", () -> recorder.failures.contains("INVALID_RANGE"));
        assertEquals(6, recorder.receipts.size());
    }

    @Test public void aPendingCommandIsRecoveredAfterARestart() throws Exception {
        Recorder recorder = new Recorder();
        CounterTerminal terminal = primary(recorder);
        terminal.increment();
        await("the first receipt", () -> recorder.receipts.size() == 1);
        terminal.close();
        Thread.sleep(500);
        // The command was applied, but the terminal stopped before its receipt came back.
        CounterPreferences journal = new CounterPreferences(context, terminal.peerId(), cloud.counterId);
        JSONObject command = CounterWire.json("id", "perdu", "sequence", 2, "expectedRevision", 1, "action", "increment");
        journal.save(CounterModel.merge(journal.read(), "pending", CounterWire.json("command", command, "deadline", System.currentTimeMillis() + 5000)));
        CounterDatabase database = new CounterDatabase(context, new CounterWire.Binding(cloud.counterId, cloud.epoch, terminal.peerId()),
            new JSONObject(), System::currentTimeMillis);
        database.apply(terminal.peerId(), "cashier", command, 0);
        database.close();
        Recorder restarted = new Recorder();
        terminal(restarted).start();
        await("the stored receipt, replayed", () -> restarted.receipts.size() == 1);
        assertEquals("perdu", restarted.receipts.get(0).opt("id"));
        assertTrue(restarted.receipts.get(0).optBoolean("replayed"));
        await("nothing pending", () -> restarted.counter().optBoolean("available") && !restarted.counter().optBoolean("pending"));
        // A journaled command that never reached the relay comes back as not applied.
        Recorder again = new Recorder();
        opened.get(0).close();
        Thread.sleep(500);
        JSONObject lost = CounterWire.json("id", "jamais", "sequence", 3, "expectedRevision", 2, "action", "increment");
        journal.save(CounterModel.merge(journal.read(), "pending", CounterWire.json("command", lost, "deadline", System.currentTimeMillis() + 5000)));
        terminal(again).start();
        await("COMMAND_NOT_APPLIED", () -> again.failures.contains("COMMAND_NOT_APPLIED"));
        assertEquals(2, again.value());
    }

    @Test public void theDailyResetRunsOnTheTick() throws Exception {
        cloud.settings = CounterWire.json("reset", CounterWire.json("enabled", true, "time", "00:00", "timezone", "UTC"));
        Recorder recorder = new Recorder();
        CounterTerminal terminal = terminal(recorder);
        // Yesterday's check already ran, with the counter at 5.
        CounterDatabase database = new CounterDatabase(context, new CounterWire.Binding(cloud.counterId, cloud.epoch, terminal.peerId()),
            cloud.settings, System::currentTimeMillis);
        database.apply("caisse", "cashier", CounterWire.json("id", "c", "sequence", 1, "expectedRevision", 0, "action", "set", "number", 5), 0);
        database.automaticReset(System.currentTimeMillis() - 86_400_000L);
        database.close();
        terminal.enroll(cloud.origin(), cloud.primaryCode, "ws://127.0.0.1:" + freePort() + "/counter/v1", recorder);
        await("the reset", () -> recorder.value() == 0);
        JSONObject state = recorder.counter().optJSONObject("state");
        assertEquals(2, state.optLong("revision"));
        Thread.sleep(1500);
        assertEquals(2, recorder.counter().optJSONObject("state").optLong("revision"));
    }
}
