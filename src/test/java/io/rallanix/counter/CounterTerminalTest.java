/*
 * Runs whole CounterTerminal instances under Robolectric against a fresh cloud object per test.
 * The tests cover identity, enrollment, primary and cashier modes, LAN peers, recovery of pending
 * commands, the daily reset, screen health, announcements, cloud commands, configuration checks
 * and revocation. All terminals, LAN clients and relays are recorded in opened and closed after
 * each test. Waits go through await or pass, which tick the test's own LAN clients and move
 * Robolectric's SystemClock forward so timers based on it keep running. Terminals and peers report
 * through callbacks into thread-safe lists that the waits poll.
 */
package io.rallanix.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CounterTerminalTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced in start before each test, so received messages, peers, settings and the epoch do
     * not carry over between tests.
     */
    private CloudStandIn cloud;
    /**
     * Closed in list order after each test. Terminals are added at the front, so the newest
     * terminal closes first and before any peer.
     */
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
        /**
         * Both failed overloads, one from each interface, record only the code; the pending flag
         * is dropped.
         */
        public void failed(String code, boolean pending) { failures.add(code); }
        public void done(JSONObject configuration) { enrolled.add(configuration); }
        public void failed(String code) { failures.add(code); }
        { latest = this; }
        /**
         * Returns an empty object before any status arrives, so the chained reads in the waits
         * never meet null.
         */
        JSONObject last() { return statuses.isEmpty() ? new JSONObject() : statuses.get(statuses.size() - 1); }
        JSONObject counter() { return last().optJSONObject("counter") == null ? new JSONObject() : last().optJSONObject("counter"); }
        /**
         * -1 until a snapshot with a state arrives, so waits for 0 or 1 cannot pass early.
         */
        long value() { JSONObject state = counter().optJSONObject("state"); return state == null ? -1 : state.optLong("value"); }
    }

    /** The recorder a timed-out wait reports on. */
    static volatile Recorder latest;

    @Before public void start() throws Exception { cloud = new CloudStandIn("PRIMAIRE", "CAISSE"); }

    /**
     * Terminals close before peers and the cloud, because of the front insertion in terminal.
     */
    @After public void stop() throws Exception {
        for (AutoCloseable item : opened) item.close();
        clients.clear();
        cloud.close();
    }

    /** Waits for the condition while moving Robolectric's SystemClock along with real time. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms give about 15 seconds of real time. SystemClock moves by the same 50
        // ms each round.
        for (int round = 0; round < 300; round++) {
            if (condition.getAsBoolean()) return;
            for (CounterLanClient client : clients) client.tick();
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        // The message names the failures and last status of the most recently built Recorder,
        // which is set in its initializer.
        fail("timed out waiting for " + what + " " + (latest == null ? "" : latest.failures + " " + latest.last()));
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system choose a port. The socket is closed before the port
        // number is handed to the code under test.
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    private CounterTerminal terminal(Recorder recorder) throws Exception {
        // The terminal takes its HTTP client from cloud.client.
        CounterTerminal terminal = new CounterTerminal(context, recorder, cloud::client);
        opened.add(0, terminal);
        return terminal;
    }

    /**
     * Enrolls with the cloud's primary code and a fresh loopback relay endpoint, then waits until
     * the counter reports available.
     */
    private CounterTerminal primary(Recorder recorder) throws Exception {
        CounterTerminal terminal = terminal(recorder);
        terminal.enroll(cloud.origin(), cloud.primaryCode, "ws://127.0.0.1:" + freePort() + "/counter/v1", recorder);
        await("a running primary", () -> recorder.counter().optBoolean("available"));
        return terminal;
    }

    /**
     * The peer id and public key are the same after closing and building a new terminal on the
     * same context, so the identity is stored and reused rather than made again.
     */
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
        // An unknown code is refused by the cloud with HTTP 404.
        terminal.enroll(cloud.origin(), "INCONNU", endpoint, recorder);
        await("a refusal", () -> recorder.failures.contains("HTTP_404"));
        // HTTPS to a port with nothing listening gives CLOUD_UNAVAILABLE.
        terminal.enroll("https://127.0.0.1:" + freePort(), cloud.primaryCode, endpoint, recorder);
        await("no cloud", () -> recorder.failures.contains("CLOUD_UNAVAILABLE"));
        // Port 80 in the endpoint is refused by the terminal itself as INVALID_ENDPOINT.
        terminal.enroll(cloud.origin(), cloud.primaryCode, "ws://127.0.0.1:80/counter/v1", recorder);
        await("a configuration the terminal refuses", () -> recorder.failures.contains("INVALID_ENDPOINT"));
        terminal.enroll(cloud.origin(), cloud.primaryCode, endpoint, recorder);
        await("enrollment", () -> recorder.enrolled.size() == 1);
        JSONObject configuration = recorder.enrolled.get(0);
        // The configuration passed to done carries no token.
        assertFalse(configuration.has("token"));
        assertEquals("primary", configuration.opt("mode"));
        await("a running primary", () -> recorder.counter().optBoolean("available"));
        JSONObject status = recorder.last();
        assertTrue(status.optBoolean("paired"));
        assertEquals(0, recorder.value());
        assertEquals("magasin", status.optJSONObject("health").optJSONObject("state").opt("counterId"));
        // Once running, the primary pushes a state message to the cloud whose status reports
        // relayReady.
        await("a state push to the cloud", () -> cloud.received.stream().anyMatch(m -> "state".equals(m.opt("type"))
            && m.optJSONObject("status").optBoolean("relayReady")));
        // Enrolling a terminal that is already enrolled is refused.
        terminal.enroll(cloud.origin(), cloud.primaryCode, endpoint, recorder);
        await("ALREADY_ENROLLED", () -> recorder.failures.contains("ALREADY_ENROLLED"));
    }

    /** A LAN peer of another identity, run as the program runs its own LAN client. */
    private final class Peer implements CounterLanClient.Events {
        final KeyPair keys = CounterWire.identity();
        final List<JSONObject> receipts = new CopyOnWriteArrayList<>();
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();
        CounterLanClient client;
        public void state(JSONObject value) {}
        public void receipt(JSONObject value) { receipts.add(value); }
        public void failed(String code, boolean pending) { failures.add(code); }
        public void notification(JSONObject value) { frames.add(value); }
        /**
         * Binds the client to the cloud's counter and epoch with the given host, presents this
         * peer's grant and key, and accepts only the given host key. It reads time from the wall
         * clock and from SystemClock, which await and pass advance. It is added both to opened for
         * closing and to clients for ticking.
         */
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
        /**
         * Returns the first frame of that type received, or null if none has arrived.
         */
        JSONObject frame(String type) {
            for (JSONObject frame : frames) if (type.equals(frame.opt("type"))) return frame;
            return null;
        }
    }

    private Peer peer(String id, String role) throws Exception {
        Peer peer = new Peer();
        // Registers the peer's key with the cloud, then provisions so the primary learns the grant
        // before the peer connects.
        cloud.addPeer(id, role, CounterWire.publicKey(peer.keys));
        cloud.provision();
        return peer;
    }

    @Test public void aCashierOfTheRelayChangesTheCounter() throws Exception {
        Recorder recorder = new Recorder();
        CounterTerminal primary = primary(recorder);
        Peer till = peer("caisse2", "cashier");
        // The till reaches the primary's relay through cloud.endpoint and accepts it by the
        // primary's peer id and public key.
        till.join("caisse2", "cashier", cloud.endpoint, primary.peerId(), primary.publicKey());
        await("the cashier's snapshot", () -> till.view().optBoolean("available"));
        till.client.command("increment", null, null);
        await("the receipt", () -> till.receipts.size() == 1);
        await("the primary's new value", () -> recorder.value() == 1);
    }

    /**
     * The test acts as the primary itself. It enrolls a host peer named hote through the HTTP API
     * with a 64-character token, then runs its own CounterLanServer on that port. The server is
     * backed by a CounterDatabase in which the cashier terminal's peer id is granted.
     */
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
            // The endpoint given here is not where the cashier connects: it reaches the relay on
            // port, as the waits below show.
            cashier.enroll(cloud.origin(), cloud.cashierCode, "ws://127.0.0.1:1/ignored", recorder);
            await("enrollment as cashier", () -> recorder.enrolled.size() == 1);
            assertEquals("cashier", recorder.enrolled.get(0).opt("mode"));
            await("the relay's counter", () -> recorder.counter().optBoolean("available"));
            cashier.increment();
            await("the receipt", () -> recorder.receipts.size() == 1);
            // The relay's own database holds value 1, so the cashier's increment was applied on
            // the relay.
            assertEquals(1, database.read().optLong("value"));
            await("the same counter on the cashier", () -> recorder.value() == 1);
        } finally {
            // In finally so the relay's port is released even when a wait fails.
            relay.stop(1000);
        }
    }

    @Test public void commandsChangeTheCounterOrAreRefused() throws Exception {
        Recorder recorder = new Recorder();
        CounterTerminal terminal = primary(recorder);
        String[] actions = {"increment", "set", "decrement", "recall", "reset", "configure"};
        // Expected value after each action: increment 0 to 1, set 7, decrement 6, recall keeps 6,
        // reset 0, configure keeps 0. The applied revision rises by one each time, including
        // recall and configure.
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
            // Copied into count because the lambda needs an effectively final value.
            await(actions[i], () -> recorder.receipts.size() == count);
            assertEquals(values[i], recorder.receipts.get(i).optLong("value"));
            assertEquals(i + 1, recorder.receipts.get(i).optLong("appliedRevision"));
        }
        await("the new settings", () -> "Boucherie".equals(recorder.counter().optJSONObject("state").optJSONObject("settings").opt("label")));
        // At 0 with the default stop mode, a decrement is refused. Digits 12 is out of range.
        // Neither adds a receipt, so the count stays at 6.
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
        // Applying perdu directly to the database gives a command that was applied but whose
        // receipt never reached the terminal.
        database.apply(terminal.peerId(), "cashier", command, 0);
        database.close();
        Recorder restarted = new Recorder();
        // start, not enroll, because the enrollment was stored by the earlier run.
        terminal(restarted).start();
        // On restart, the pending command is found applied, so its stored receipt is delivered
        // marked replayed and the pending flag clears.
        await("the stored receipt, replayed", () -> restarted.receipts.size() == 1);
        assertEquals("perdu", restarted.receipts.get(0).opt("id"));
        assertTrue(restarted.receipts.get(0).optBoolean("replayed"));
        await("nothing pending", () -> restarted.counter().optBoolean("available") && !restarted.counter().optBoolean("pending"));
        // A journaled command that never reached the relay comes back as not applied.
        Recorder again = new Recorder();
        // Index 0 is the restarted terminal, since terminal inserts at the front.
        opened.get(0).close();
        Thread.sleep(500);
        // jamais, for sequence 3, is journaled but never applied, so the restart reports
        // COMMAND_NOT_APPLIED and the value stays at 2: the increment plus perdu.
        JSONObject lost = CounterWire.json("id", "jamais", "sequence", 3, "expectedRevision", 2, "action", "increment");
        journal.save(CounterModel.merge(journal.read(), "pending", CounterWire.json("command", lost, "deadline", System.currentTimeMillis() + 5000)));
        terminal(again).start();
        await("COMMAND_NOT_APPLIED", () -> again.failures.contains("COMMAND_NOT_APPLIED"));
        assertEquals(2, again.value());
    }

    @Test public void theDailyResetRunsOnTheTick() throws Exception {
        // Daily reset at 00:00 UTC, so the reset is already due at any time of the current day.
        cloud.settings = CounterWire.json("reset", CounterWire.json("enabled", true, "time", "00:00", "timezone", "UTC"));
        Recorder recorder = new Recorder();
        CounterTerminal terminal = terminal(recorder);
        // Yesterday's check already ran, with the counter at 5.
        CounterDatabase database = new CounterDatabase(context, new CounterWire.Binding(cloud.counterId, cloud.epoch, terminal.peerId()),
            cloud.settings, System::currentTimeMillis);
        // Seeds value 5 at revision 1, then runs the automatic reset check a day earlier so its
        // metadata points at the previous day.
        database.apply("caisse", "cashier", CounterWire.json("id", "c", "sequence", 1, "expectedRevision", 0, "action", "set", "number", 5), 0);
        database.automaticReset(System.currentTimeMillis() - 86_400_000L);
        database.close();
        terminal.enroll(cloud.origin(), cloud.primaryCode, "ws://127.0.0.1:" + freePort() + "/counter/v1", recorder);
        // After enrollment, the primary's tick finds the day's reset due. It applies it and moves
        // to revision 2.
        await("the reset", () -> recorder.value() == 0);
        JSONObject state = recorder.counter().optJSONObject("state");
        assertEquals(2, state.optLong("revision"));
        // The revision is still 2 after 1.5 s more, so the tick fired the reset only once.
        Thread.sleep(1500);
        assertEquals(2, recorder.counter().optJSONObject("state").optLong("revision"));
    }

    /** Moves SystemClock on by whole seconds, a second at a time, as a running terminal sees it. */
    static void pass(int seconds) throws InterruptedException {
        // Moves SystemClock on by 1 s per step with 40 ms of real sleep, so 12 seconds pass for
        // the terminal in about half a second.
        for (int second = 0; second < seconds; second++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            for (CounterLanClient client : clients) client.tick();
            Thread.sleep(40);
        }
    }

    private Peer screen(CounterTerminal primary, Recorder recorder) throws Exception {
        Peer screen = peer("ecran1", "screen");
        // Waits until the primary's health lists exactly one screen after provisioning, before the
        // screen connects.
        await("the screen in the status", () -> recorder.last().optJSONObject("health") != null
            && recorder.last().optJSONObject("health").optJSONArray("screens") != null
            && recorder.last().optJSONObject("health").optJSONArray("screens").length() == 1);
        screen.join("ecran1", "screen", cloud.endpoint, primary.peerId(), primary.publicKey());
        await("the screen's snapshot", () -> screen.view().optBoolean("available"));
        return screen;
    }

    private static JSONObject health(Recorder recorder) { return recorder.last().optJSONObject("health"); }

    @Test public void screenAcksShowInHealth() throws Exception {
        Recorder recorder = new Recorder();
        CounterTerminal primary = primary(recorder);
        Peer screen = screen(primary, recorder);
        // Connected but never displayed, the screen counts as missing and a warning is set.
        assertEquals(1, health(recorder).optInt("missing"));
        assertFalse(health(recorder).optString("warning").isEmpty());
        // After displayed(0) the screen is online. After hidden and 12 seconds of SystemClock, it
        // counts as missing again.
        screen.client.displayed(0);
        await("the screen online", () -> health(recorder).optInt("missing") == 0);
        assertTrue(health(recorder).optJSONArray("screens").optJSONObject(0).optBoolean("online"));
        screen.client.hidden();
        pass(12);
        await("the screen missing again", () -> health(recorder).optInt("missing") == 1);
    }

    @Test public void anAnnouncementReachesTheScreen() throws Exception {
        cloud.settings = CounterWire.json("notification", CounterWire.json("beep", true, "speech", true));
        // Adds one French offline voice to the Robolectric engine before the primary creates its
        // TextToSpeech.
        ShadowTextToSpeech.addVoice(new Voice("fr-voix", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<>()));
        Recorder recorder = new Recorder();
        CounterTerminal primary = primary(recorder);
        // The host's engine comes up and completes each synthesis, writing text rather than audio.
        ShadowTextToSpeech engine = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Asks for a status on each round so the reported voice list is refreshed.
        await("the offline voice", () -> { primary.status(); return recorder.last().optJSONArray("voices").length() == 1; });
        Peer screen = screen(primary, recorder);
        screen.client.displayed(0);
        await("the screen online", () -> health(recorder).optInt("missing") == 0);
        primary.increment();
        // The increment announcement sends the screen a prepare frame for revision 1, listing the
        // beep asset, and an audio frame.
        await("prepare and audio", () -> screen.frame("prepare") != null && screen.frame("audio") != null);
        JSONObject prepare = screen.frame("prepare");
        assertEquals(1, prepare.optLong("revision"));
        assertEquals("beep", prepare.optJSONArray("assets").optJSONObject(0).opt("id"));
        // The audio bytes are decoded with a 16384-byte limit and must pass CounterWave.validate.
        CounterWave.validate(CounterEncoding.decode(screen.frame("audio").optString("bytes"), 16384));
        // Once the screen answers prepared for the same event and revision, the primary sends play
        // for that event.
        screen.client.notification(CounterWire.json("type", "prepared", "event", prepare.opt("event"), "revision", 1));
        await("play", () -> screen.frame("play") != null);
        assertEquals(prepare.opt("event"), screen.frame("play").opt("event"));
        await("the speech warning", () -> "OFFLINE_AUDIO_UNAVAILABLE".equals(recorder.last().opt("warning")));
    }

    private JSONObject result(String id, int count) {
        for (JSONObject message : cloud.received) {
            // Returns the count-th result for the id in arrival order. count is decremented only
            // on a match, so 2 finds the second.
            if ("result".equals(message.opt("type")) && id.equals(message.opt("id")) && --count == 0) return message;
        }
        return null;
    }

    private boolean cloudSequence(long sequence) {
        // True once a state message reports that cloud sequence with remoteReady set.
        return cloud.received.stream().anyMatch(m -> "state".equals(m.opt("type")) && m.optLong("cloudSequence") == sequence && m.optBoolean("remoteReady"));
    }

    @Test public void cloudCommandsAndRecoverRunOnTheRelay() throws Exception {
        Recorder recorder = new Recorder();
        primary(recorder);
        await("a ready cloud link", () -> cloudSequence(0));
        String id = cloud.command("increment", null);
        // cloud.command returns the id of the command it sent. The relay answers with an ok result
        // whose receipt holds value 1.
        await("the result", () -> result(id, 1) != null);
        assertTrue(result(id, 1).optBoolean("ok"));
        assertEquals(1, result(id, 1).optJSONObject("receipt").optLong("value"));
        await("the primary's value", () -> recorder.value() == 1);
        // After recover, the same id gets a second result whose receipt is marked replayed. The
        // cloud sequence then advances to 1.
        cloud.recover();
        await("the recovered result", () -> result(id, 2) != null);
        assertTrue(result(id, 2).optJSONObject("receipt").optBoolean("replayed"));
        await("the next cloud sequence", () -> cloudSequence(1));
        // A decrement from 1 to 0 applies and moves the cloud sequence to 2. A further decrement
        // at 0 is refused with COUNTER_BOUND.
        String refused = cloud.command("decrement", null);
        await("the decrement", () -> result(refused, 1) != null);
        await("the cloud sequence after it", () -> cloudSequence(2));
        String bound = cloud.command("decrement", null);
        await("the refusal", () -> result(bound, 1) != null);
        assertEquals("COUNTER_BOUND", result(bound, 1).opt("code"));
    }

    @Test public void theConfigurationCheckRestartsOrRevokes() throws Exception {
        // Enrolls a primary and closes it, then points the cloud's endpoint at a new free port.
        primary(new Recorder()).close();
        int port = freePort();
        cloud.endpoint = "ws://127.0.0.1:" + port + "/counter/v1";
        // Started again, the terminal launches its runtime, which checks the configuration.
        Recorder recorder = new Recorder();
        terminal(recorder).start();
        // Connecting to the new port shows that the restarted runtime took the endpoint from the
        // configuration check.
        await("the relay on the new port", () -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) { return true; } catch (java.io.IOException e) { return false; }
        });
        await("the runtime back", () -> recorder.counter().optBoolean("available"));
        // With the epoch changed and SystemClock moved 31 s on, the next provision no longer
        // matches the terminal's binding.
        cloud.epoch = "e2";
        pass(31);
        // The provision of another epoch fails the cloud link, and the failure checks the configuration.
        cloud.provision();
        await("TERMINAL_REVOKED", () -> recorder.failures.contains("TERMINAL_REVOKED"));
        assertFalse(recorder.last().optBoolean("paired"));
    }

    @Test public void aRevokedTerminalCanEnrollAgain() throws Exception {
        Recorder recorder = new Recorder();
        CounterTerminal terminal = primary(recorder);
        // After revocation the terminal is unpaired and its status has a null counter. Enrolling
        // again with the primary code works, giving a second configuration in enrolled.
        cloud.revoke();
        await("TERMINAL_REVOKED", () -> recorder.failures.contains("TERMINAL_REVOKED"));
        assertFalse(recorder.last().optBoolean("paired"));
        assertTrue(recorder.last().isNull("counter"));
        terminal.enroll(cloud.origin(), cloud.primaryCode, cloud.endpoint, recorder);
        await("enrolled again", () -> recorder.enrolled.size() == 2);
        await("a running primary", () -> recorder.counter().optBoolean("available"));
    }

    @Test public void localAddressesAreSiteLocalIPv4() throws Exception {
        // Every address returned must parse as a site-local IPv4 address. An empty list passes.
        for (String address : CounterTerminal.localAddresses()) {
            InetAddress parsed = InetAddress.getByName(address);
            assertTrue(parsed instanceof Inet4Address && parsed.isSiteLocalAddress());
        }
    }
}
