/*
 * Runs a counter terminal on Android. It keeps a peer identity and the enrolled configuration in
 * shared preferences, and enrolls with a cloud origin. Once configured, it starts a runtime: a LAN
 * client in every mode, plus a database, LAN relay server, speech, announcement coordinator and a
 * started cloud link in primary mode. All mutable state is changed on one single-threaded
 * scheduled executor: public calls post work onto it, a one-second tick drives the components, and
 * component callbacks re-post themselves and compare a runtime epoch so callbacks from a stopped
 * runtime are dropped. Status goes out through Events.status after changes, and errors through
 * Events.failed.
 */
package io.rallanix.counter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Closing is idempotent: it stops the runtime on the owner thread and then shuts the executor
 * down.
 */
public final class CounterTerminal implements AutoCloseable {
  /**
   * Supplies a fresh OkHttpClient to every cloud link built by link().
   */
  private final HttpClients clients;

  /**
   * The pending flag of failed is true when the LAN client's current view reports a pending
   * command.
   */
  public interface Events {
    void status(JSONObject value);

    void receipt(JSONObject value);

    void failed(String code, boolean pending);
  }

  /**
   * done receives the stored configuration returned by install, which validate has already
   * stripped of the token.
   */
  public interface Enrollment {
    void done(JSONObject configuration);

    void failed(String code);
  }

  /**
   * The public constructor's factory builds clients with 5-second connect, read and write
   * timeouts, no redirects and no connection retries.
   */
  interface HttpClients {
    OkHttpClient create();
  }

  private final Context context;
  private final Events events;
  private final SharedPreferences preferences;
  private final String peerId;
  private final CounterIdentity identity;
  /**
   * The single thread that serializes every read and write of the runtime fields below; install is
   * the only path that writes preferences from the caller's thread.
   */
  private final ScheduledExecutorService owner;
  private final CounterClock clock;

  /**
   * Null until enrolled; always the output of validate, so it never holds the token.
   */
  private JSONObject configuration;
  /**
   * Last status frame from the LAN client; used as network health when no relay runs, and reset to
   * empty by stopRuntime.
   */
  private JSONObject health = new JSONObject();
  private CounterDatabase database;
  private CounterLanServer relay;
  private CounterLanClient pos;
  private CounterLocalSpeech speech;
  private CounterAnnouncementCoordinator announcements;
  private CounterCloudLink cloud;
  /**
   * started is true from launchRuntime until stopRuntime; serverReady only once the relay reports
   * a bound port for the current runtime.
   */
  private boolean started;
  private boolean serverReady;
  private boolean revoked;
  /**
   * Volatile because the inner check in post reads it on the owner thread, outside the monitor
   * that close and post share.
   */
  private volatile boolean closed;
  /**
   * Last audio or LAN warning code shown in status; cleared when the relay starts.
   */
  private String warning = "";
  /**
   * Starts negative so the first checkConfiguration passes its 30-second throttle even just after
   * boot, e.g. elapsed 5_000 minus -60_000 gives 65_000.
   */
  private long configCheckAt = -60_000;
  // Bumped on every stop so callbacks from an older runtime are ignored.
  private volatile long runtimeEpoch;

  public CounterTerminal(Context context, Events events) throws Exception {
    this(context, events, () -> new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build());
  }

  /**
   * Order matters: peerId must be set before validate runs, since validate compares against it. On
   * first run a UUID is generated and committed synchronously; a failed commit throws
   * IDENTITY_WRITE_FAILED. A stored configuration that no longer validates makes the constructor
   * throw. The tick is scheduled last, once every field is set.
   */
  CounterTerminal(Context context, Events events, HttpClients clients) throws Exception {
    this.clients = clients;
    this.context = context.getApplicationContext();
    this.events = events;
    preferences = this.context.getSharedPreferences("rallanix-counter-terminal", Context.MODE_PRIVATE);
    String generated = preferences.getString("peer", null);
    if (generated == null) {
      generated = UUID.randomUUID().toString();
      CounterException.require(preferences.edit().putString("peer", generated).commit(), "IDENTITY_WRITE_FAILED");
    }
    peerId = CounterWire.id(generated);
    identity = new CounterIdentity(this.context, peerId);
    owner = Executors.newSingleThreadScheduledExecutor();
    clock = new CounterClock(System.currentTimeMillis(), SystemClock::elapsedRealtime);
    String value = preferences.getString("configuration", null);
    if (value != null) configuration = validate(new JSONObject(value));
    revoked = preferences.getBoolean("revoked", false);
    // Ticks every second starting at once; guard keeps an exception inside tick from escaping,
    // which with scheduleAtFixedRate would suppress all later runs.
    owner.scheduleAtFixedRate(() -> guard(this::tick), 0, 1, TimeUnit.SECONDS);
  }

  /**
   * Logs only the exception class and stack trace, then reports the CounterException code or
   * LOCAL_COUNTER_UNAVAILABLE for any other runtime error.
   */
  private void guard(Runnable action) {
    try {
      action.run();
    } catch (RuntimeException error) {
      Log.e("RallaNixCounter", error.getClass().getName() + " " + Arrays.toString(error.getStackTrace()));
      events.failed(
        error instanceof CounterException ? ((CounterException) error).code
          : "LOCAL_COUNTER_UNAVAILABLE",
        pos != null && pos.view().optBoolean("pending")
      );
    }
  }
  /**
   * Synchronized with close, so nothing is queued once closed is set; the inner check drops work
   * that was queued earlier but runs after close.
   */
  private synchronized void post(Runnable action) { if (!closed) owner.execute(() -> { if (!closed) guard(action); }); }

  public String peerId() { return peerId; }
  public String publicKey() { return identity.publicKey(); }

  private JSONObject validate(JSONObject input) {
    CounterModel.allow(
        input, "terminalId", "peerId", "mode", "counterId", "epoch", "hostId", "hostKey",
        "endpoint", "settings", "serverNow", "origin", "token"
    );
    CounterWire.id(CounterWire.string(input, "terminalId"));
    CounterException.require(peerId.equals(input.opt("peerId")), "WRONG_TERMINAL");
    CounterWire.id(CounterWire.string(input, "counterId"));
    CounterWire.id(CounterWire.string(input, "epoch"));
    CounterWire.id(CounterWire.string(input, "hostId"));
    String mode = CounterWire.string(input, "mode");
    CounterException.require(Arrays.asList("primary", "cashier").contains(mode), "INVALID_TERMINAL_MODE");
    URI endpoint = URI.create(CounterWire.string(input, "endpoint"));
    CounterException.require("ws".equals(endpoint.getScheme()) && endpoint.getHost() != null
      && endpoint.getPort() >= 1024 && endpoint.getPort() <= 65535
      && "/counter/v1".equals(endpoint.getPath()) && endpoint.getUserInfo() == null
      && endpoint.getQuery() == null && endpoint.getFragment() == null, "INVALID_ENDPOINT");
    String key = CounterWire.string(input, "hostKey");
    // The decoded key is discarded; the call acts only as a check that hostKey decodes within the
    // 512 limit.
    CounterEncoding.decode(key, 512);
    if ("primary".equals(mode)) CounterException.require(peerId.equals(input.opt("hostId")) && identity.publicKey().equals(key), "WRONG_TERMINAL");
    // The token is kept by the identity store, never in the stored configuration.
    JSONObject copy = CounterModel.copy(input);
    Map<String, Object> values = new LinkedHashMap<>();
    for (Iterator<String> fields = copy.keys(); fields.hasNext();) {
      String field = fields.next();
      if (!field.equals("token")) values.put(field, copy.opt(field));
    }
    // settings is always replaced by CounterModel.settings output, including when the input has no
    // settings object.
    values.put("settings", CounterModel.settings(input.optJSONObject("settings")));
    return new JSONObject(values);
  }

  /**
   * The link schedules on the owner executor. Its failures are reported only while a runtime is
   * started and the code is not STOPPED, and each also triggers the throttled configuration check.
   */
  private CounterCloudLink link(String origin, String token) {
    return new CounterCloudLink(origin, token, owner, SystemClock::elapsedRealtime,
      new CounterCloudLink.Events() {
        public void provision(JSONObject snapshot) { provisioned(snapshot); }
        public void request(JSONObject request, long deadline) { remote(request, deadline); }
        public void revoked() { CounterTerminal.this.revoked(); }
        public void failed(String code) { if (started && !"STOPPED".equals(code)) { events.failed(code, false); checkConfiguration(); } }
      },
      clients.create());
  }

  /**
   * Allowed only while unenrolled or revoked. The stored token for the origin is reused, unless
   * none exists or the terminal is revoked and this is not a retry of the same pending code and
   * origin. The pending pair is committed before the cloud call, so a retry after a restart reuses
   * the token. Any previous cloud link is closed and replaced. Success goes through install;
   * storage and other errors map to codes.
   */
  public void enroll(String origin, String code, String endpoint, Enrollment callback) {
    post(() -> {
      try {
        CounterException.require(configuration == null || revoked, "ALREADY_ENROLLED");
        String token = identity.tokenFor(origin);
        boolean sameAttempt = code.equals(preferences.getString("pending_code", null))
          && origin.equals(preferences.getString("pending_origin", null));
        // A fresh token is generated unless this retries the same pending enrollment.
        if (token == null || (revoked && !sameAttempt)) {
          byte[] bytes = new byte[32];
          new SecureRandom().nextBytes(bytes);
          StringBuilder value = new StringBuilder();
          // Turns 32 random bytes into 64 lowercase hex characters; b & 255 maps negative bytes
          // into 0..255, so -1 becomes "ff" rather than a sign-extended value.
          for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 255));
          token = value.toString();
          identity.tokenFor(origin, token);
        }
        CounterException.require(preferences.edit().putString("pending_code", code).putString("pending_origin", origin).commit(), "IDENTITY_WRITE_FAILED");
        if (cloud != null) cloud.close();
        cloud = link(origin, token);
        JSONObject body = CounterWire.json("code", code, "peerId", peerId,
          "publicKey", identity.publicKey(), "token", token, "endpoint", endpoint);
        cloud.call("/api/counter-terminal/enroll", body, new CounterCloudLink.Completion() {
          public void done(JSONObject result) {
            try { callback.done(install(origin, result)); }
            catch (CounterException error) { callback.failed(error.code); }
            catch (Exception error) { callback.failed("ENROLLMENT_STORAGE_FAILED"); }
          }
          public void failed(String error) { callback.failed(error); }
        });
      } catch (CounterException error) {
        callback.failed(error.code);
      } catch (Exception error) {
        callback.failed("ENROLLMENT_STORAGE_FAILED");
      }
    });
  }

  /**
   * Runs on the caller's thread under the monitor. The fields change later on the owner thread,
   * and the runtime restarts there. Returns a copy of the validated configuration.
   */
  public synchronized JSONObject install(String origin, JSONObject response) throws Exception {
    CounterException.require(!closed, "TERMINAL_STOPPED");
    JSONObject config = validate(CounterModel.merge(response, "origin", origin));
    // The link is closed at once. Any exception its constructor throws for this origin or token
    // therefore aborts before the token and configuration are stored.
    link(origin, CounterWire.string(response, "token")).close();
    identity.tokenFor(origin, CounterWire.string(response, "token"));
    // Clearing revoked and the pending pair in the same commit keeps a later enroll from treating
    // this attempt as still pending.
    CounterException.require(preferences.edit().putString("configuration", config.toString())
      .putBoolean("revoked", false).remove("pending_code").remove("pending_origin").commit(),
      "IDENTITY_WRITE_FAILED");
    post(() -> {
      configuration = config;
      revoked = false;
      startRuntime();
    });
    return CounterModel.copy(config);
  }

  /**
   * When already started, unenrolled or revoked, only republishes status.
   */
  public void start() {
    post(() -> {
      if (!started && configuration != null && !revoked) {
        startRuntime();
      } else {
        publish();
      }
    });
  }

  /**
   * Always stops first, which bumps the epoch; if launching throws, stops again so half-built
   * components are closed before the error reaches guard.
   */
  private void startRuntime() {
    stopRuntime();
    try {
      launchRuntime();
    } catch (RuntimeException error) {
      stopRuntime();
      throw error;
    }
  }

  private void launchRuntime() {
    started = true;
    serverReady = false;
    // Captured after stopRuntime bumped the epoch; every callback below compares it with
    // runtimeEpoch to ignore events from a replaced runtime.
    long generation = runtimeEpoch;
    String token;
    try {
      token = identity.tokenFor(configuration.optString("origin"));
    } catch (Exception error) {
      throw new CounterException("IDENTITY_UNAVAILABLE");
    }
    // tokenFor returns null when no token is stored for the origin, which also surfaces as
    // IDENTITY_UNAVAILABLE.
    CounterException.require(token != null, "IDENTITY_UNAVAILABLE");
    cloud = link(configuration.optString("origin"), token);
    CounterWire.Binding binding = new CounterWire.Binding(
      configuration.optString("counterId"), configuration.optString("epoch"),
      configuration.optString("hostId"));
    String localEndpoint = configuration.optString("endpoint");
    if ("primary".equals(configuration.opt("mode"))) {
      database = new CounterDatabase(context, binding, configuration.optJSONObject("settings"), clock);
      // Grants this terminal the cashier role with its own key, so its own LAN client can connect
      // to its own relay.
      database.grant(new CounterWire.Grant(peerId, "cashier", identity.publicKey()));
      speech = new CounterLocalSpeech(context, owner);
      announcements = new CounterAnnouncementCoordinator(
        new CounterAnnouncementCoordinator.Transport() {
          public List<String> screens() { return relay.activeScreens(); }
          public long revision() { return database.read().optLong("revision"); }
          public long now() { return clock.now(); }
          public boolean writable(String screen) { return relay.screenWritable(screen); }
          public void send(String screen, JSONObject message) { relay.screenMessage(screen, message); }
          public void broadcast(JSONObject message) { relay.broadcastScreens(message); }
          public void failed(String code) { warning = code; publish(); }
        },
        speech,
        (action, delay) -> {
          ScheduledFuture<?> scheduled = owner.schedule(() -> guard(action), delay, TimeUnit.MILLISECONDS);
          return () -> scheduled.cancel(false);
        });
      // The relay binds all interfaces on the port taken from the configured endpoint.
      int port = URI.create(localEndpoint).getPort();
      relay = new CounterLanServer(new InetSocketAddress("0.0.0.0", port),
        identity.keyPair(), binding, database, clock, new CounterLanServer.Events() {
          public void beforeCommand(JSONObject payload) {
            // Throws TERMINAL_STOPPED for a stale or stopped runtime so the relay rejects the
            // command; configure settings are checked by speech first.
            CounterException.require(generation == runtimeEpoch && started, "TERMINAL_STOPPED");
            if ("configure".equals(payload.opt("action"))) speech.validate(payload.optJSONObject("settings"));
          }
          public void started(int bound) { post(() -> {
            if (generation == runtimeEpoch && started) {
              serverReady = true;
              warning = "";
              publish();
            }
          }); }
          public void failed(String code) { post(() -> {
            if (generation != runtimeEpoch || !started) return;
            warning = code;
            events.failed(code, false);
            publish();
            // Retry binding the port while this runtime is still current.
            if ("LAN_BIND_FAILED".equals(code)) owner.schedule(() -> {
              if (!closed && generation == runtimeEpoch && started && !serverReady)
                guard(CounterTerminal.this::startRuntime);
            }, 2, TimeUnit.SECONDS);
          }); }
          public void changed(JSONObject state) { post(() -> { if (generation == runtimeEpoch && started) publish(); }); }
          public void announcement(CounterModel.Result result) { post(() -> {
            if (generation == runtimeEpoch && started) announcements.announce(result);
          }); }
          // A notification the coordinator rejects with a CounterException revokes that peer on
          // the relay.
          public void notification(String peer, JSONObject payload) { post(() -> {
            if (generation != runtimeEpoch || !started) return;
            try {
              announcements.notification(peer, payload);
            } catch (CounterException error) {
              relay.revoke(peer);
            }
          }); }
        }, 1024);
      relay.start();
      // The primary terminal talks to its own relay over loopback.
      localEndpoint = "ws://127.0.0.1:" + port + "/counter/v1";
      // Only primary mode starts the cloud link; in cashier mode the link exists but is used only
      // for calls such as the configuration check.
      cloud.start();
    }
    // The journal is keyed by this peer and the counterId, so each enrolled counter keeps its own.
    CounterPreferences journal = new CounterPreferences(context, peerId, configuration.optString("counterId"));
    pos = new CounterLanClient(localEndpoint, identity.keyPair(), binding,
      new CounterWire.Grant(peerId, "cashier", identity.publicKey()),
      configuration.optString("hostKey"), journal, new CounterLanClient.Events() {
        public void state(JSONObject view) { post(() -> { if (generation == runtimeEpoch && started) publish(); }); }
        public void receipt(JSONObject value) { post(() -> {
          if (generation == runtimeEpoch && started) events.receipt(value);
        }); }
        public void failed(String code, boolean pending) { post(() -> {
          if (generation != runtimeEpoch || !started) return;
          events.failed(code, pending);
          if (!"STOPPED".equals(code)) checkConfiguration();
        }); }
        public void notification(JSONObject frame) { post(() -> { if (generation == runtimeEpoch && started) {
          // Replaces the health used by publish when no relay runs.
          health = CounterModel.copy(frame.optJSONObject("status"));
          publish();
        } }); }
      }, clock, SystemClock::elapsedRealtime);
    pos.start();
    checkConfiguration();
    publish();
  }

  /**
   * Does nothing unless a runtime is started. In primary mode it also applies any automatic reset
   * the database reports for the current wall-clock time and hands the result to the relay.
   */
  private void tick() {
    if (!started || closed) return;
    if (pos != null) pos.tick();
    if (cloud != null) cloud.tick();
    if (relay != null) {
      relay.tick();
      CounterModel.Result reset = database.automaticReset(System.currentTimeMillis());
      if (reset != null) relay.committed(reset);
    }
  }

  /**
   * Network health comes from the relay in primary mode and from the last LAN client frame
   * otherwise. In primary mode it also pushes status to the cloud with the cloud client's last
   * sequence, or 0 if there is none. Any runtime error marks the counter unavailable, sets the
   * warning to COUNTER_STATE_UNAVAILABLE, tells the cloud it is unavailable and reports a failure,
   * but status is still emitted.
   */
  private void publish() {
    JSONObject networkHealth;
    boolean healthy = true;
    try {
      networkHealth = relay == null ? health : relay.status();
      // Reached only after relay.status returned, so this warning clears once LAN state can be
      // read again.
      if ("LAN_STATE_UNAVAILABLE".equals(warning)) warning = "";
      if (relay != null && cloud != null) {
        // A snapshot without a clients object throws NullPointerException here, which the catch
        // below treats as unavailable state.
        JSONObject cloudClient = database.read().optJSONObject("clients").optJSONObject("cloud");
        cloud.status(CounterModel.merge(networkHealth, "relayReady", serverReady, "audioWarning", warning),
          cloudClient == null ? 0 : cloudClient.optLong("sequence"), speech.voices());
      }
    } catch (RuntimeException error) {
      healthy = false;
      networkHealth = health;
      if (cloud != null) cloud.unavailable();
      events.failed(
        error instanceof CounterException ? ((CounterException) error).code
          : "LOCAL_COUNTER_UNAVAILABLE",
        pos != null && pos.view().optBoolean("pending")
      );
    }
    Object counter = pos == null ? JSONObject.NULL : pos.view();
    if (!healthy && counter instanceof JSONObject) {
      counter = CounterModel.merge((JSONObject) counter, "available", false);
    }
    // paired is true only when a configuration exists and the terminal is not revoked.
    events.status(CounterWire.json("paired", configuration != null && !revoked,
      "mode", configuration == null ? "" : configuration.opt("mode"), "counter", counter,
      "health", networkHealth,
      "warning", healthy ? warning : "COUNTER_STATE_UNAVAILABLE",
      "voices", speech == null ? new JSONArray() : speech.voices()));
  }

  /**
   * Applies a peer list pushed by the cloud. relay != null limits this to a running primary
   * runtime, and the snapshot must name this counter, epoch and terminal as host with its key.
   * Peers are capped at 1024 and must be unique with decodable keys. This terminal must appear as
   * cashier with its own key. Each peer id returned by replacePeers is revoked on the relay; e.g.
   * stored {self, A, B} with snapshot {self, A} revokes B if B is returned.
   */
  private void provisioned(JSONObject snapshot) {
    CounterException.require(relay != null && configuration.opt("counterId").equals(snapshot.opt("counterId"))
      && configuration.opt("epoch").equals(snapshot.opt("epoch"))
      && peerId.equals(snapshot.opt("hostId"))
      && identity.publicKey().equals(snapshot.opt("hostKey")), "WRONG_TERMINAL");
    JSONArray input = snapshot.optJSONArray("peers");
    CounterException.require(input != null && input.length() <= 1024, "INVALID_PEERS");
    List<CounterWire.Grant> grants = new ArrayList<>();
    Set<String> peers = new HashSet<>();
    for (int index = 0; index < input.length(); index += 1) {
      JSONObject peer = input.optJSONObject(index);
      CounterJson.fields(peer, "peer", "role", "publicKey");
      CounterWire.Grant grant = new CounterWire.Grant(CounterWire.string(peer, "peer"),
        CounterWire.string(peer, "role"), CounterWire.string(peer, "publicKey"));
      CounterEncoding.decode(grant.publicKey, 512);
      CounterException.require(peers.add(grant.peer), "INVALID_PEERS");
      grants.add(grant);
    }
    CounterException.require(peers.contains(peerId), "WRONG_TERMINAL");
    for (CounterWire.Grant grant : grants) {
      if (grant.peer.equals(peerId)) {
        CounterException.require(grant.role.equals("cashier")
          && grant.publicKey.equals(identity.publicKey()), "WRONG_TERMINAL");
      }
    }
    for (String removed : database.replacePeers(grants)) relay.revoke(removed);
    publish();
  }

  /**
   * Handles a cloud command. Before the relay has bound, it answers RELAY_OFFLINE using the
   * unvalidated id.
   */
  private void remote(JSONObject request, long deadline) {
    if (!serverReady || database == null) {
      cloud.result(request.optString("id"), null, "RELAY_OFFLINE", false);
      return;
    }
    JSONObject command = request.optJSONObject("command");
    String id = CounterWire.id(CounterWire.string(request, "id"));
    try {
      // Recovery compares against the last cloud command recorded in the database. With a record
      // of sequence 7 and id X: sequence 7 with id X replays the stored receipt; sequence 5, or 7
      // with another id, gives ALREADY_APPLIED with the flag set; sequence 8 gives
      // COMMAND_NOT_APPLIED.
      if ("recover".equals(request.opt("type"))) {
        JSONObject snapshot = database.read();
        JSONObject client = snapshot.optJSONObject("clients").optJSONObject("cloud");
        long sequence = command.optLong("sequence");
        if (client != null && client.optLong("sequence") == sequence && id.equals(client.opt("id"))) {
          cloud.result(id, CounterModel.merge(CounterModel.copy(client.optJSONObject("receipt")),
            "replayed", true, "currentRevision", snapshot.opt("revision")), "", false);
        } else {
          cloud.result(id, null, client != null && sequence <= client.optLong("sequence")
            ? "ALREADY_APPLIED" : "COMMAND_NOT_APPLIED", client != null && sequence <= client.optLong("sequence"));
        }
        return;
      }
      // deadline is an offset added to clock.now() to form the relay's absolute deadline.
      CounterModel.Result result = relay.execute("cloud", "cloud", command, clock.now() + deadline);
      publish();
      cloud.result(id, result.receipt, "", false);
    } catch (CounterException error) {
      publish();
      cloud.result(id, null, error.code, false);
    } catch (RuntimeException error) {
      // Other runtime errors are answered RESULT_UNCERTAIN with the final flag set, the same flag
      // ALREADY_APPLIED carries, and no status is published.
      cloud.result(id, null, "RESULT_UNCERTAIN", true);
    }
  }

  /**
   * Fetches the configuration at most once per 30 seconds of elapsed realtime. A changed counterId
   * or epoch revokes the terminal. Otherwise the new configuration is committed, and the runtime
   * restarts only when the endpoint changed.
   */
  private void checkConfiguration() {
    if (cloud == null || SystemClock.elapsedRealtime() - configCheckAt < 30_000) return;
    configCheckAt = SystemClock.elapsedRealtime();
    cloud.call("/api/counter-terminal/config", null, new CounterCloudLink.Completion() {
      public void done(JSONObject response) {
        JSONObject next = validate(CounterModel.merge(response, "origin", configuration.opt("origin")));
        if (!next.opt("counterId").equals(configuration.opt("counterId"))
          || !next.opt("epoch").equals(configuration.opt("epoch"))) {
          revoked();
          return;
        }
        boolean changed = !next.opt("endpoint").equals(configuration.opt("endpoint"));
        CounterException.require(preferences.edit().putString("configuration", next.toString()).commit(),
          "IDENTITY_WRITE_FAILED");
        configuration = next;
        if (changed) startRuntime();
      }
      public void failed(String code) { events.failed(code, false); }
    });
  }

  /**
   * Sets and persists the revoked flag and stops the runtime. If the commit fails, it invalidates
   * the identity, or discards its tokens if that throws, and reports REVOCATION_STORAGE_FAILED.
   * TERMINAL_REVOKED and status always follow.
   */
  private void revoked() {
    revoked = true;
    boolean persisted = preferences.edit().putBoolean("revoked", true).commit();
    stopRuntime();
    if (!persisted) {
      try {
        identity.invalidate();
      } catch (Exception error) {
        try {
          identity.discardTokens();
        } catch (RuntimeException cleanupError) {
          events.failed("REVOCATION_STORAGE_FAILED", false);
        }
        events.failed("REVOCATION_STORAGE_FAILED", false);
      }
      events.failed("REVOCATION_STORAGE_FAILED", false);
    }
    events.failed("TERMINAL_REVOKED", false);
    publish();
  }

  /**
   * Bumps the epoch first so queued callbacks from this runtime are dropped. Components close
   * client-first; the database closes last because the relay and the announcement transport read
   * it. The relay gets relay.stop(5000), and an interrupt is re-flagged on the thread.
   * configuration and revoked are left unchanged.
   */
  private void stopRuntime() {
    started = false;
    runtimeEpoch += 1;
    serverReady = false;
    if (pos != null) { pos.close(); pos = null; }
    if (cloud != null) { cloud.close(); cloud = null; }
    if (announcements != null) { announcements.cancel(); announcements = null; }
    if (speech != null) { speech.close(); speech = null; }
    if (relay != null) {
      try { relay.stop(5000); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
      relay = null;
    }
    if (database != null) { database.close(); database = null; }
    health = new JSONObject();
  }

  public void increment() { command("increment", null, null); }
  public void decrement() { command("decrement", null, null); }
  public void reset() { command("reset", null, null); }
  public void recall() { command("recall", null, null); }
  public void set(long value) { command("set", value, null); }
  public void configure(JSONObject settings) { command("configure", null, settings); }
  /**
   * The settings copy is taken on the caller's thread. With no LAN client running, the owner task
   * throws UNAVAILABLE, which guard reports as a failed event.
   */
  private void command(String action, Long value, JSONObject settings) {
    JSONObject copy = settings == null ? null : CounterModel.copy(settings);
    post(() -> {
      CounterException.require(pos != null, "UNAVAILABLE");
      pos.command(action, value, copy);
    });
  }
  /**
   * Queues a fresh status publication.
   */
  public void status() { post(this::publish); }

  /**
   * Sets closed under the monitor so post queues nothing more. stopRuntime and the shutdown run
   * after tasks already queued; those tasks find closed set and skip their work.
   */
  @Override
  public synchronized void close() {
    if (closed) return;
    closed = true;
    owner.execute(() -> {
      try {
        stopRuntime();
      } finally {
        owner.shutdown();
      }
    });
  }

  public static List<String> localAddresses() throws SocketException {
    List<String> result = new ArrayList<>();
    for (Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
         networks.hasMoreElements();) {
      for (Enumeration<InetAddress> addresses = networks.nextElement().getInetAddresses();
           addresses.hasMoreElements();) {
        InetAddress address = addresses.nextElement();
        if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
          result.add(address.getHostAddress());
        }
      }
    }
    return result;
  }
}
