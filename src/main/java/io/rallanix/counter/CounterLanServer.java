/*
 * Accepts WebSocket connections on one path, sends each socket a plaintext hello, and after a
 * handshake exchanges only sealed JSON messages with cashier and screen peers. All peer state
 * lives in one map guarded by peerLock, and every entry point takes that lock, so frames, command
 * application, broadcasts and status updates run one at a time. A cashier command goes through
 * execute into the Repository. Each committed, non-replayed result broadcasts a fresh snapshot to
 * every authenticated peer and recomputes status. Screen acknowledgements feed that status, which
 * goes to Events and to cashiers when it changes; tick must run periodically to expire stalled
 * handshakes and stale acknowledgements.
 */
package io.rallanix.counter;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

/** LAN WebSocket endpoint serving paired cashier and screen peers over encrypted sessions. */
public final class CounterLanServer extends WebSocketServer {

    /**
     * Backing authority: read returns the whole state object that snapshots, status and recovery
     * derive from, apply commits a command, peer resolves a grant by peer id, and screens lists
     * the screen ids that status reports on.
     */
    public interface Repository {
        JSONObject read();
        CounterModel.Result apply(String device, String role, JSONObject envelope, long serverNow);
        CounterWire.Grant peer(String id);
        List<String> screens();
    }

    /**
     * Single time source for every window here (5000 for handshakes, 10000 for deadlines and
     * acknowledgement freshness) and for every serverNow field.
     */
    public interface Clock { long now(); }

    /**
     * Apart from started and onError's failed, these callbacks run while peerLock is held, so a
     * blocking implementation stalls every peer.
     */
    public interface Events {
        /**
         * Receives the command after CounterModel.command normalizes it and before the repository
         * applies it; a CounterException thrown here aborts the command, and a LAN cashier then
         * gets an error reply.
         */
        default void beforeCommand(JSONObject command) {}
        void started(int actualPort);
        void failed(String code);
        void changed(JSONObject status);
        void announcement(CounterModel.Result result);
        void notification(String device, JSONObject notification);
    }

    /**
     * Per-socket state. session and grant are assigned together once the handshake succeeds, so a
     * null session marks an unauthenticated socket; revision stays -1 until the screen's first
     * ack.
     */
    private static final class Peer {
        final CounterWire.Host handshake;
        final long opened;
        CounterWire.Session session;
        CounterWire.Grant grant;
        long ackAt;
        long revision = -1;

        Peer(CounterWire.Host handshake, long now) {
            this.handshake = handshake;
            this.opened = now;
        }
    }

    private final KeyPair identity;
    private final CounterWire.Binding binding;
    private final Repository repository;
    private final Clock clock;
    private final Events events;
    /**
     * Counts every open socket, including ones still in the handshake.
     */
    private final int maximumConnections;
    /**
     * Insertion order makes broadcasts follow connection order; in status, the last matching peer
     * wins. Guarded by peerLock.
     */
    private final Map<WebSocket, Peer> peers = new LinkedHashMap<>();
    private final Object peerLock = new Object();
    /**
     * Canonical form of the status last pushed to cashiers, used to suppress duplicate health
     * pushes.
     */
    private String lastHealth = "";
    /**
     * True only while the latest status computation succeeded; pings are answered only then.
     */
    private boolean authorityReady;

    public CounterLanServer(InetSocketAddress bind, KeyPair identity, CounterWire.Binding binding,
                            Repository repository, Clock clock, Events events) {
        this(bind, identity, binding, repository, clock, events, 256);
    }

    public CounterLanServer(InetSocketAddress bind, KeyPair identity, CounterWire.Binding binding,
                            Repository repository, Clock clock, Events events, int maximumConnections) {
        // One decoder thread, the RFC 6455 draft with no extensions, and a 65536-byte frame cap
        // that matches the JSON size limit in onMessage.
        super(bind, 1, Collections.singletonList(new Draft_6455(Collections.emptyList(), 65536)));
        // Checked after super because super must come first; a limit outside 1..1024 throws before
        // any field is set.
        CounterException.require(maximumConnections >= 1 && maximumConnections <= 1024, "INVALID_CONNECTION_LIMIT");
        this.maximumConnections = maximumConnections;
        this.identity = identity;
        this.binding = binding;
        this.repository = repository;
        this.clock = clock;
        this.events = events;
        setReuseAddr(true);
        setTcpNoDelay(true);
        // The library pings and drops sockets silent for 10 seconds, which then arrive through
        // onClose.
        setConnectionLostTimeout(10);
        setMaxPendingConnections(32);
    }

    /**
     * A wrong path or a full map closes with POLICY_VALIDATION and nothing is registered; otherwise
     * the socket is tracked from this moment so tick can expire it.
     */
    @Override public void onOpen(WebSocket socket, ClientHandshake request) {
        synchronized (peerLock) {
            if (!"/counter/v1".equals(request.getResourceDescriptor())
                    || peers.size() >= maximumConnections) {
                CounterTransport.close(socket, CloseFrame.POLICY_VALIDATION, "Counter endpoint unavailable");
                return;
            }
            Peer peer = new Peer(new CounterWire.Host(identity, binding), clock.now());
            peers.put(socket, peer);
            // The hello goes out in plain text because no session exists yet.
            socket.send(peer.handshake.hello.toString());
        }
    }

    /**
     * The first frame must complete the handshake; later frames are sealed envelopes. Any
     * RuntimeException, including every CounterException from validation, disconnects the peer,
     * except those caught inside a command's own try, which get an error reply.
     */
    @Override public void onMessage(WebSocket socket, String text) {
        synchronized (peerLock) {
            Peer peer = peers.get(socket);
            if (peer == null) { CounterTransport.close(socket, CloseFrame.POLICY_VALIDATION, "Unknown counter session"); return; }
            try {
                JSONObject envelope = CounterJson.object(text.getBytes(StandardCharsets.UTF_8), 65536);
                if (peer.session == null) {
                    // Measured from onOpen; tick applies the same 5000 window to sockets that
                    // never send anything.
                    CounterException.require(clock.now() - peer.opened <= 5000L,
                                             "HANDSHAKE_EXPIRED");
                    // The grant is looked up from the peer id the frame claims, and accept
                    // receives both; a throw from either disconnects this socket.
                    CounterWire.Grant grant = repository.peer(CounterWire.string(envelope, "peer"));
                    CounterWire.Session session = peer.handshake.accept(envelope, grant);
                    // A reconnecting peer may authenticate before the old socket's onClose arrives;
                    // drop the previous session for the same peer before publishing this one.
                    for (Map.Entry<WebSocket, Peer> entry : new ArrayList<>(peers.entrySet())) {
                        if (entry.getValue().grant != null && entry.getValue().grant.peer.equals(grant.peer)) {
                            disconnect(entry.getKey(), entry.getValue());
                        }
                    }
                    // These are assigned only after the loop above, so the loop never matches this
                    // socket, whose grant is still null.
                    peer.session = session;
                    peer.grant = grant;
                    // A new peer first gets a full snapshot. A cashier also gets the current
                    // health directly, because the lastHealth check would skip it until the status
                    // changed.
                    send(socket, peer, snapshot());
                    if ("cashier".equals(grant.role)) {
                        send(socket, peer, CounterWire.json("type", "health", "status", status()));
                    }
                    changed();
                    return;
                }
                // Reject frames from a peer whose grant changed since the handshake.
                CounterWire.Grant current = repository.peer(peer.grant.peer);
                // Checked on every frame, so a role or key change in the repository cuts off an
                // open session at its next message.
                CounterException.require(current.role.equals(peer.grant.role)
                        && current.publicKey.equals(peer.grant.publicKey), "PEER_REVOKED");
                JSONObject message = peer.session.open(envelope);
                switch (CounterWire.string(message, "type")) {
            case "command":
                CounterJson.fields(message, "type", "id", "command", "deadline");
                // The id is validated before the inner try, so a bad id disconnects rather than
                // producing an error reply without an id.
                String id = CounterWire.id(CounterWire.string(message, "id"));
                try {
                    CounterException.require("cashier".equals(peer.grant.role), "FORBIDDEN");
                    // The deadline must fall in [now, now + 10000]; with now 1000, a deadline of
                    // 12000 gets a COMMAND_EXPIRED error reply. execute checks it again.
                    CounterException.require(CounterJson.integer(message.opt("deadline"), clock.now(),
                        clock.now() + 10000), "COMMAND_EXPIRED");
                    // The device is always the authenticated peer id, never a value taken from the
                    // message.
                    CounterModel.Result result = execute(peer.grant.peer, "cashier",
                                                         message.optJSONObject("command"),
                                                         message.optLong("deadline"));
                    send(socket, peer, CounterWire.json("type", "receipt", "id", id,
                                                        "receipt", result.receipt));
                } catch (CounterException problem) {
                    send(socket, peer, CounterWire.json("type", "error", "id", id,
                        "code", problem.code,
                        "snapshot", CounterModel.snapshot(repository.read())));
                }
                break;
            case "ack":
                CounterJson.fields(message, "type", "revision");
                // Only screens may ack, and the revision must lie in 0..REVISION_LIMIT; status
                // compares this revision and ackAt against the current state.
                CounterException.require("screen".equals(peer.grant.role)
                        && CounterJson.integer(message.opt("revision"), 0, CounterModel.REVISION_LIMIT),
                        "INVALID_MESSAGE");
                peer.revision = message.optLong("revision");
                peer.ackAt = clock.now();
                changed();
                break;
            case "ping":
                CounterJson.fields(message, "type", "id", "clientSent");
                CounterWire.id(CounterWire.string(message, "id"));
                // The upper bound is 2^53 - 1, the largest integer a JavaScript number holds
                // exactly.
                CounterException.require(CounterJson.integer(message.opt("clientSent"), 0,
                    9_007_199_254_740_991L), "INVALID_MESSAGE");
                // While authorityReady is false, pings get no reply at all, so the client sees
                // silence rather than a stale serverNow.
                if (authorityReady) {
                    send(socket, peer, CounterWire.json("type", "pong", "id", message.opt("id"),
                        "clientSent", message.opt("clientSent"), "serverNow", clock.now()));
                }
                break;
            case "prepared":
            case "audioFailed":
                CounterException.require("screen".equals(peer.grant.role), "FORBIDDEN");
                // These screen frames reach the listener as decrypted, with no field check here.
                events.notification(peer.grant.peer, message);
                break;
            case "recover":
                CounterJson.fields(message, "type", "id", "sequence", "commandId");
                // Recovery tells a cashier whether its last command landed, by comparison with the
                // stored record of its last sequence and command id.
                CounterException.require("cashier".equals(peer.grant.role), "FORBIDDEN");
                String messageId = CounterWire.id(CounterWire.string(message, "id"));
                String originalId = CounterWire.id(CounterWire.string(message, "commandId"));
                CounterException.require(CounterJson.integer(message.opt("sequence"), 1, CounterModel.REVISION_LIMIT),
                        "INVALID_MESSAGE");
                long requested = message.optLong("sequence");
                JSONObject state = repository.read();
                JSONObject clients = state.optJSONObject("clients");
                JSONObject record = clients.optJSONObject(peer.grant.peer);
                // With no record, the first expected sequence is 1.
                long expected = record == null ? 1 : record.optLong("sequence") + 1;
                // With stored sequence 7 and id a: a request for (7, a) returns the stored receipt
                // marked replayed with the current revision; (8, anything) returns notApplied; (7,
                // b) or (3, anything) returns SEQUENCE_REUSED with a snapshot.
                if (record != null && requested == record.optLong("sequence")
                        && originalId.equals(record.opt("id"))) {
                    send(socket, peer, CounterWire.json("type", "receipt", "id", messageId, "receipt",
                            CounterModel.merge(CounterModel.copy(record.optJSONObject("receipt")),
                                    "replayed", true, "currentRevision", state.optLong("revision"))));
                } else if (requested == expected) {
                    send(socket, peer, CounterWire.json("type", "notApplied", "id", messageId));
                } else {
                    send(socket, peer, CounterWire.json("type", "error", "id", messageId,
                            "code", "SEQUENCE_REUSED",
                            "snapshot", CounterModel.snapshot(state)));
                }
                break;
            default:
                // Unknown types reach the outer catch and disconnect the peer.
                throw new CounterException("INVALID_MESSAGE");
                }
            } catch (RuntimeException invalid) {
                // Any malformed or rejected frame drops only this peer.
                disconnect(socket, peer);
            }
        }
    }

    private JSONObject snapshot() {
        return CounterWire.json("type", "snapshot", "state", CounterModel.snapshot(repository.read()),
                "serverNow", clock.now());
    }

    /**
     * Public entry also used with roles other than cashier. Deadline check, normalization,
     * beforeCommand, apply and broadcast all run under peerLock, so no frame can interleave. If
     * apply throws, nothing is broadcast and the exception reaches the caller.
     */
    public CounterModel.Result execute(String device, String role, JSONObject command, long deadline) {
        synchronized (peerLock) {
            CounterException.require(deadline >= clock.now()
                && deadline <= clock.now() + 10_000, "COMMAND_EXPIRED");
            command = CounterModel.command(command);
            events.beforeCommand(command);
            CounterModel.Result result = repository.apply(device, role, command, clock.now());
            committed(result);
            return result;
        }
    }

    /**
     * A receipt marked replayed triggers no broadcast, status update or announcement.
     */
    void committed(CounterModel.Result result) {
        synchronized (peerLock) {
            if (!result.receipt.optBoolean("replayed")) {
                broadcastEncrypted(snapshot());
                changed();
                if (result.announce) events.announcement(result);
            }
        }
    }

    public void broadcastEncrypted(JSONObject message) {
        synchronized (peerLock) {
            // The entry set is copied because send may disconnect a peer and remove it from the
            // map mid-loop.
            for (Map.Entry<WebSocket, Peer> entry : new ArrayList<>(peers.entrySet())) {
                // Only sockets with a session, since send needs one to seal.
                if (entry.getValue().session != null) send(entry.getKey(), entry.getValue(), message);
            }
        }
    }

    /** Sends only to authenticated screen peers. */
    public void broadcastScreens(JSONObject message) {
        synchronized (peerLock) {
            for (Map.Entry<WebSocket, Peer> entry : new ArrayList<>(peers.entrySet())) {
                if (entry.getValue().grant != null && "screen".equals(entry.getValue().grant.role)) {
                    send(entry.getKey(), entry.getValue(), message);
                }
            }
        }
    }

    /**
     * Reaches every socket authenticated as this screen id; the handshake's duplicate check
     * normally leaves at most one.
     */
    public void screenMessage(String peer, JSONObject message) {
        synchronized (peerLock) {
            for (Map.Entry<WebSocket, Peer> entry : new ArrayList<>(peers.entrySet())) {
                if (entry.getValue().grant != null && "screen".equals(entry.getValue().grant.role)
                        && peer.equals(entry.getValue().grant.peer)) {
                    send(entry.getKey(), entry.getValue(), message);
                }
            }
        }
    }

    /** Best effort only: true means no bytes are queued, not that the display rendered. */
    public boolean screenWritable(String peer) {
        synchronized (peerLock) {
            // No copy is needed here because nothing is removed; the first matching socket decides
            // the answer.
            for (Map.Entry<WebSocket, Peer> entry : peers.entrySet()) {
                if (entry.getValue().grant != null && "screen".equals(entry.getValue().grant.role)
                        && peer.equals(entry.getValue().grant.peer)) {
                    return entry.getKey().isOpen() && !entry.getKey().hasBufferedData();
                }
            }
            return false;
        }
    }

    /**
     * Caller must pass a peer whose session is set. Any failure to seal or send disconnects that
     * peer, so callers iterating the map must iterate a copy.
     */
    private void send(WebSocket socket, Peer peer, JSONObject plain) {
        try { socket.send(peer.session.seal(plain).toString()); }
        catch (RuntimeException unavailable) { disconnect(socket, peer); }
    }

    /**
     * Removes the peer before closing, so a later onClose for this socket finds nothing to clean
     * up. Caller must hold peerLock.
     */
    private void disconnect(WebSocket socket, Peer peer) {
        peers.remove(socket);
        if (peer.session != null) peer.session.close();
        CounterTransport.close(socket, CloseFrame.POLICY_VALIDATION, "Counter session closed");
    }

    public void revoke(String peer) {
        synchronized (peerLock) {
            for (Map.Entry<WebSocket, Peer> entry : new ArrayList<>(peers.entrySet())) {
                if (entry.getValue().grant != null && peer.equals(entry.getValue().grant.peer)) {
                    disconnect(entry.getKey(), entry.getValue());
                }
            }
            // Status is recomputed even when no socket matched.
            changed();
        }
    }

    public JSONObject status() {
        synchronized (peerLock) {
            JSONObject state = CounterModel.snapshot(repository.read());
            List<JSONObject> screens = new ArrayList<>();
            int missing = 0;
            // Example: state revision 42 and a screen that acked 41 three seconds ago gives online
            // false, revision 41, missing 1, and a non-empty warning.
            for (String id : repository.screens()) {
                boolean online = false;
                long revision = -1;
                for (Peer peer : peers.values()) {
                    if (peer.grant != null && id.equals(peer.grant.peer)) {
                        revision = peer.revision;
                        // Online means a recent acknowledgement of the current revision.
                        online = clock.now() - peer.ackAt <= 10_000
                                && peer.revision == state.optLong("revision");
                    }
                }
                if (!online) missing++;
                screens.add(CounterWire.json("id", id, "online", online, "revision", revision));
            }
            // The warning text is empty only when every listed screen is online.
            return CounterWire.json("state", state, "screens", new JSONArray(screens),
                    "missing", missing,
                    "warning", missing == 0 ? "" : "Un de vos \u00e9crans est hors ligne",
                    "serverNow", clock.now());
        }
    }

    /**
     * Runs only under peerLock, from every caller. If the status cannot be computed, pings stop
     * being answered and lastHealth keeps its old value, so the next success is compared against
     * the last status pushed.
     */
    private void changed() {
        JSONObject status;
        try { status = status(); }
        catch (RuntimeException unavailable) {
            authorityReady = false;
            events.failed("LAN_STATE_UNAVAILABLE");
            return;
        }
        authorityReady = true;
        events.changed(status);
        // Push health to cashiers only when it changes, ignoring the server clock.
        String health = CounterModel.canonical(CounterModel.merge(status, "serverNow", 0));
        if (health.equals(lastHealth)) return;
        lastHealth = health;
        for (Map.Entry<WebSocket, Peer> entry : new ArrayList<>(peers.entrySet())) {
            if (entry.getValue().grant != null && "cashier".equals(entry.getValue().grant.role)) {
                send(entry.getKey(), entry.getValue(), CounterWire.json("type", "health", "status",
                                                                         status));
            }
        }
    }

    /** Screens that acknowledged a revision within the last 10 seconds. */
    public List<String> activeScreens() {
        synchronized (peerLock) {
            List<String> active = new ArrayList<>();
            for (Peer peer : peers.values()) {
                if (peer.grant != null && "screen".equals(peer.grant.role)
                        && peer.revision >= 0
                        && clock.now() - peer.ackAt <= 10_000) {
                    active.add(peer.grant.peer);
                }
            }
            return active;
        }
    }

    /**
     * Must be called periodically. The final changed() also lets acknowledgements age past 10000
     * without traffic, turning screens offline.
     */
    public void tick() {
        synchronized (peerLock) {
            // Drop peers that have not completed the handshake in time.
            for (Map.Entry<WebSocket, Peer> entry : new ArrayList<>(peers.entrySet())) {
                if (entry.getValue().session == null
                        && clock.now() - entry.getValue().opened
                            > 5000L) {
                    disconnect(entry.getKey(), entry.getValue());
                }
            }
            changed();
        }
    }

    /**
     * The peer may already be gone if disconnect ran first; status is recomputed either way.
     */
    @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (peerLock) {
            Peer peer = peers.remove(socket);
            if (peer != null && peer.session != null) peer.session.close();
            changed();
        }
    }

    @Override public void onError(WebSocket socket, Exception error) {
        // A null socket means the server itself failed, such as at bind, rather than one
        // connection.
        events.failed(socket == null ? "LAN_BIND_FAILED" : "LAN_TRANSPORT_FAILED");
    }

    @Override public void onMessage(WebSocket socket, ByteBuffer binary) {
        // REFUSE, 1003, is the WebSocket close code for unsupported data.
        CounterTransport.close(socket, CloseFrame.REFUSE, "JSON frames required");
    }

    /**
     * Reports the bound port, which differs from the requested one when binding to port 0.
     */
    @Override public void onStart() { events.started(getPort()); }
}
