/*
 * STAND-IN for the maker's cloud service, which can't be had here. It serves, on this machine and
 * over HTTPS with a certificate it makes at start, just what CounterCloudLink and CounterTerminal
 * call: POST /api/counter-terminal/enroll, GET /api/counter-terminal/config and the primary's relay
 * socket /api/counter-terminal/relay. One enrollment code makes the primary, another a cashier.
 * Started alone (see the README), it reads typed lines: increment, decrement, reset, recall, set N,
 * recover, provision, revoke.
 */
package io.rallanix.counter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStandIn implements AutoCloseable {
    public final String primaryCode;
    public final String cashierCode;
    public volatile String counterId = "magasin";
    public volatile String epoch = "e1";
    public volatile JSONObject settings = new JSONObject();
    /** The primary's LAN endpoint, as it enrolled; a test may change it. */
    public volatile String endpoint;
    /** Results, state pushes and other messages the relay received, in order. */
    public final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final HeldCertificate certificate;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, JSONObject> terminals = new LinkedHashMap<>();
    private final List<JSONObject> peers = new ArrayList<>();
    private JSONObject primary;
    private WebSocket relay;
    private JSONObject lastState;
    private JSONObject lastCommand;

    public CloudStandIn(String primaryCode, String cashierCode) throws Exception {
        this.primaryCode = primaryCode;
        this.cashierCode = cashierCode;
        certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                synchronized (CloudStandIn.this) { return route(request); }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String origin() { return "https://127.0.0.1:" + server.getPort(); }

    /** An OkHttp client of the terminal's kind that trusts this stand-in's certificate. */
    public OkHttpClient client() {
        HandshakeCertificates trust = new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build();
        return new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
            .followRedirects(false).retryOnConnectionFailure(false).build();
    }

    /** Writes a PKCS12 trust store holding the certificate, for javax.net.ssl.trustStore. */
    public File trustStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("cloud", certificate.certificate());
        File file = File.createTempFile("rallanix-cloud", ".p12");
        try (OutputStream output = new FileOutputStream(file)) { store.store(output, "changeit".toCharArray()); }
        return file;
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private JSONObject bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        JSONObject terminal = header == null ? null : terminals.get(header.replaceFirst("^Bearer ", ""));
        return terminal == null || terminal.optBoolean("revoked") ? null : terminal;
    }

    private MockResponse route(RecordedRequest request) {
        String path = request.getPath();
        if ("POST".equals(request.getMethod()) && "/api/counter-terminal/enroll".equals(path)) {
            JSONObject body = CounterJson.object(request.getBody().readByteArray(), 65536);
            String token = body.optString("token");
            if (!("Bearer " + token).equals(request.getHeader("Authorization"))) return json(401, CounterWire.json("code", "UNAUTHORIZED"));
            String mode = primaryCode.equals(body.opt("code")) ? "primary" : cashierCode.equals(body.opt("code")) ? "cashier" : null;
            if (mode == null) return json(404, CounterWire.json("code", "UNKNOWN_CODE"));
            if ("cashier".equals(mode) && primary == null) return json(409, CounterWire.json("code", "NO_PRIMARY"));
            JSONObject terminal = CounterWire.json("terminalId", "t" + (terminals.size() + 1), "peerId", body.optString("peerId"),
                "publicKey", body.optString("publicKey"), "mode", mode, "token", token);
            terminals.values().removeIf(old -> old.optString("peerId").equals(body.optString("peerId")) && !old.optBoolean("revoked"));
            terminals.put(token, terminal);
            if ("primary".equals(mode)) { primary = terminal; endpoint = body.optString("endpoint"); }
            return json(200, configuration(terminal));
        }
        JSONObject terminal = bearer(request);
        if (terminal == null) return json(401, CounterWire.json("code", "TERMINAL_REVOKED"));
        if ("/api/counter-terminal/config".equals(path)) return json(200, configuration(terminal));
        if ("/api/counter-terminal/relay".equals(path) && terminal == primary) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override public void onOpen(WebSocket socket, Response response) {
                    synchronized (CloudStandIn.this) { relay = socket; provision(); }
                }
                @Override public void onMessage(WebSocket socket, String text) { relayed(socket, text); }
            });
        }
        return json(404, CounterWire.json("code", "NOT_FOUND"));
    }

    private JSONObject configuration(JSONObject terminal) {
        return CounterWire.json("terminalId", terminal.opt("terminalId"), "peerId", terminal.opt("peerId"),
            "mode", terminal.opt("mode"), "counterId", counterId, "epoch", epoch, "hostId", primary.opt("peerId"),
            "hostKey", primary.opt("publicKey"), "endpoint", endpoint, "settings", settings,
            "serverNow", System.currentTimeMillis(), "token", terminal.opt("token"));
    }

    private synchronized void relayed(WebSocket socket, String text) {
        if ("ping".equals(text)) { socket.send("pong"); return; }
        JSONObject message = CounterJson.object(text.getBytes(StandardCharsets.UTF_8), 1048576);
        if ("clock".equals(message.optString("type"))) {
            socket.send(CounterWire.json("type", "clock", "id", message.opt("id"), "serverNow", System.currentTimeMillis()).toString());
            return;
        }
        if ("state".equals(message.optString("type"))) lastState = message;
        else System.out.println("cloud received " + text);
        received.add(message);
    }

    /** Gives the primary's relay a peer, such as a screen, by peer id, role and public key. */
    public synchronized void addPeer(String peer, String role, String publicKey) {
        peers.add(CounterWire.json("peer", peer, "role", role, "publicKey", publicKey));
    }

    /** Sends provision: every enrolled terminal as cashier, then the peers given. */
    public synchronized void provision() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject terminal : terminals.values()) {
            if (!terminal.optBoolean("revoked")) list.add(CounterWire.json("peer", terminal.opt("peerId"), "role", "cashier", "publicKey", terminal.opt("publicKey")));
        }
        list.addAll(peers);
        send(CounterWire.json("type", "provision", "counterId", counterId, "epoch", epoch, "hostId", primary.opt("peerId"),
            "hostKey", primary.opt("publicKey"), "peers", new JSONArray(list)));
    }

    /** Sends a cloud command: a new id, the sequence after the last cloudSequence, the last revision. */
    public synchronized String command(String action, Long number) {
        JSONObject status = lastState == null ? new JSONObject() : lastState.optJSONObject("status");
        String id = UUID.randomUUID().toString();
        JSONObject command = CounterWire.json("id", id, "sequence", (lastState == null ? 0 : lastState.optLong("cloudSequence")) + 1,
            "expectedRevision", status.optJSONObject("state") == null ? 0 : status.optJSONObject("state").optLong("revision"), "action", action);
        if (number != null) command = CounterModel.merge(command, "number", number);
        lastCommand = command;
        send(CounterWire.json("type", "command", "id", id, "command", command, "deadline", System.currentTimeMillis() + 2500));
        return id;
    }

    /** Asks the primary what became of the last command. */
    public synchronized void recover() {
        send(CounterWire.json("type", "recover", "id", lastCommand.opt("id"), "command", lastCommand,
            "deadline", System.currentTimeMillis() + 2500));
    }

    /** Revokes the primary: the revoke message, and its token then gets 401. */
    public synchronized void revoke() {
        primary = CounterModel.merge(primary, "revoked", true);
        terminals.put(primary.optString("token"), primary);
        send(CounterWire.json("type", "revoke"));
    }

    private void send(JSONObject message) { if (relay != null) relay.send(message.toString()); }

    @Override public void close() throws Exception { server.shutdown(); }

    /** Starts the stand-in alone: the two enrollment codes are the arguments. */
    public static void main(String[] args) throws Exception {
        try (CloudStandIn cloud = new CloudStandIn(args.length > 0 ? args[0] : "PRIMARY", args.length > 1 ? args[1] : "CAISSE")) {
            System.out.println("cloud stand-in at " + cloud.origin() + ", trust store " + cloud.trustStore() + " (password changeit)");
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null;) {
                String[] words = line.trim().split("\\s+");
                try {
                    switch (words[0]) {
                        case "set": cloud.command("set", Long.parseLong(words[1])); break;
                        case "recover": cloud.recover(); break;
                        case "provision": cloud.provision(); break;
                        case "revoke": cloud.revoke(); break;
                        case "": break;
                        default: cloud.command(words[0], null);
                    }
                } catch (RuntimeException notYet) {
                    System.out.println("not now: " + notYet + " (no primary enrolled, or no command to recover)");
                }
            }
        }
    }
}
