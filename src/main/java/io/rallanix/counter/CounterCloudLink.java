/*
 * Keeps an authenticated link to a cloud service: HTTPS calls to two fixed terminal routes and a
 * reconnecting WebSocket relay. OkHttp callbacks are handed to the owner executor through post, so
 * state changes run there, and each socket's callbacks carry a generation that is dropped once
 * superseded. Nothing here schedules tick, so the caller must call it repeatedly to connect, ping
 * and time out. After a provision message, the link probes the cloud clock, pushes deduplicated
 * state snapshots, and forwards commands with their remaining time against the estimated cloud
 * clock. lost tears the socket down and sets a retry time.
 */
package io.rallanix.counter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns cloud HTTP calls and the outbound terminal WebSocket, running callbacks on the owner executor. */
final class CounterCloudLink implements AutoCloseable {
	/**
	 * In milliseconds: ping every 3 s and drop after 10 s without a pong; probe the clock every 60
	 * s and allow 5 s for the reply; reconnect after 2 s; add 50 to the cloud time; accept
	 * commands only with 0 to 5000 left.
	 */
	private static final long PING_MS = 3000, PONG_MS = 10000, CLOCK_MS = 60000, PROBE_MS = 5000, RETRY_MS = 2000, SKEW_MS = 50, COMMAND_MS = 5000;

	interface Events {
		void provision(JSONObject status);
		void request(JSONObject command, long remainingMs);
		void revoked();
		void failed(String code);
	}

	interface Completion {
		void done(JSONObject body);
		void failed(String code);
	}

	private final String origin;
	private final String token;
	private final ScheduledExecutorService owner;
	private final CounterLanServer.Clock mono;
	private final Events events;
	private final OkHttpClient http;
	private WebSocket socket;
	private boolean active;
	private boolean provisioned;
	private boolean clockReady;
	/**
	 * post reads this flag from OkHttp threads as well as from the owner thread.
	 */
	private volatile boolean closed;
	/**
	 * Bumped by every connect and lost; listener callbacks capture the value and act only while it
	 * still matches.
	 */
	private long generation;
	private long retryAt;
	private long lastPong;
	private long lastPing;
	private long lastClock;
	private long probeAt;
	/**
	 * Estimated cloud time at the monotonic instant cloudMono; the current cloud time is cloudAt +
	 * mono.now() - cloudMono.
	 */
	private long cloudAt;
	private long cloudMono;
	private String probe;
	/**
	 * The canonical form of the last state that was sent, used to skip resending identical state.
	 */
	private String signature = "";
	private JSONObject latest;

	CounterCloudLink(String origin, String token, ScheduledExecutorService owner, CounterLanServer.Clock monotonic, Events listener) {
		// The default client uses 5-second timeouts, follows no redirects and does not retry
		// failed connections.
		this(origin, token, owner, monotonic, listener, new OkHttpClient.Builder()
			.connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS)
			.followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build());
	}

	CounterCloudLink(String cloudOrigin, String secret, ScheduledExecutorService owner, CounterLanServer.Clock monotonic, Events listener, OkHttpClient client) {
		URI value = URI.create(cloudOrigin);
		// The origin must be https with a host and no user info, query, fragment or path beyond
		// "/", and the token must be 64 lowercase hex characters.
		CounterException.require("https".equals(value.getScheme()) && value.getHost() != null && value.getUserInfo() == null &&
			value.getQuery() == null && value.getFragment() == null && (value.getPath().isEmpty() || "/".equals(value.getPath())), "HTTPS_REQUIRED");
		CounterException.require(secret.matches("[a-f0-9]{64}"), "INVALID_TOKEN");
		// The origin is rebuilt from the raw authority, so a trailing slash is dropped and route
		// paths append directly.
		origin = "https://" + value.getRawAuthority(); token = secret; this.owner = owner; mono = monotonic; events = listener; http = client;
	}

	private void post(Runnable task) {
		// Tasks are dropped after close, both at submission and when they run, and work rejected
		// by the executor is discarded.
		if (closed) return; try { owner.execute(() -> { if (!closed) task.run(); }); } catch (RejectedExecutionException stopped) { }
	}

	void call(String path, JSONObject body, Completion completion) {
		// A non-null body turns the request into a POST; otherwise OkHttp's default GET is sent.
		CounterException.require(path.equals("/api/counter-terminal/config") || path.equals("/api/counter-terminal/enroll"), "INVALID_CLOUD_ROUTE");
		Request.Builder request = new Request.Builder().url(origin + path).header("Authorization", "Bearer " + token);
		if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
		http.newCall(request.build()).enqueue(new Callback() {
			@Override public void onFailure(Call call, IOException error) { post(() -> completion.failed("CLOUD_UNAVAILABLE")); }
			@Override public void onResponse(Call call, Response response) {
				try (Response ignored = response) {
					// The body is read on the OkHttp thread and the status is judged on the owner.
					// A 401 with TERMINAL_REVOKED calls events.revoked instead of the completion.
					JSONObject result = read(response.body());
					int code = response.code();
					post(() -> {
						if (code >= 200 && code < 300) completion.done(result);
						else if (code == 401 && "TERMINAL_REVOKED".equals(result.opt("code"))) events.revoked();
						else completion.failed("HTTP_" + code);
					});
				} catch (IOException | RuntimeException invalid) { post(() -> completion.failed("CLOUD_UNAVAILABLE")); }
			}
		});
	}

	private static JSONObject read(ResponseBody body) throws IOException {
		CounterException.require(body != null, "INVALID_CLOUD_MESSAGE");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream input = body.byteStream()) {
			byte[] chunk = new byte[8192]; int count;
			// The 65536-byte cap is checked after each chunk, so reading stops as soon as it is
			// exceeded.
			while ((count = input.read(chunk)) != -1) { output.write(chunk, 0, count); CounterException.require(output.size() <= 65536, "INVALID_CLOUD_MESSAGE"); }
		}
		return CounterJson.object(output.toByteArray(), 65536);
	}

	void start() { if (active) return; active = true; tick(); }

	void tick() {
		if (!active || closed) return; long now = mono.now();
		// While no socket is open, the only work is reconnecting once retryAt has passed.
		if (socket == null) { if (now >= retryAt) connect(); return; }
		if (now - lastPong > PONG_MS) { lost("CLOUD_UNAVAILABLE"); return; }
		if (now - lastPing >= PING_MS) { lastPing = now; if (!socket.send("ping")) { lost("CLOUD_UNAVAILABLE"); return; } }
		// A new probe starts only when provisioned, 60 s after the last one, with none
		// outstanding; a probe older than 5 s drops the link.
		if (provisioned && now - lastClock >= CLOCK_MS && probe == null) probe();
		if (probe != null && now - probeAt > PROBE_MS) lost("CLOUD_CLOCK_UNAVAILABLE");
	}

	private void connect() {
		// The liveness timers restart at the connect attempt, so the 10 s pong limit also covers a
		// handshake that hangs.
		long epoch = ++generation; lastPong = mono.now(); lastPing = mono.now(); provisioned = false; clockReady = false; probe = null; signature = "";
		Request request = new Request.Builder().url(origin.replaceFirst("https:", "wss:") + "/api/counter-terminal/relay")
			.header("Authorization", "Bearer " + token).build();
		socket = http.newWebSocket(request, new WebSocketListener() {
			@Override public void onOpen(WebSocket value, Response response) { post(() -> { if (epoch == generation) lastPong = mono.now(); }); }
			@Override public void onMessage(WebSocket value, String message) { post(() -> { if (epoch == generation) message(message); }); }
			// The close handshake is answered with the same code; onClosed then drops the link.
			@Override public void onClosing(WebSocket value, int code, String reason) { value.close(code, ""); }
			@Override public void onClosed(WebSocket value, int code, String reason) { post(() -> { if (epoch == generation) lost("CLOUD_UNAVAILABLE"); }); }
			@Override public void onFailure(WebSocket value, Throwable error, Response response) {
				boolean revoked = false;
				// The failed handshake's body is read to tell a revocation apart from an ordinary
				// outage.
				try { revoked = response != null && response.code() == 401 && "TERMINAL_REVOKED".equals(read(response.body()).opt("code")); }
				catch (IOException | RuntimeException ignored) { }
				boolean finalRevoked = revoked;
				post(() -> { if (epoch == generation) { if (finalRevoked) events.revoked(); else lost("CLOUD_UNAVAILABLE"); } });
			}
		});
	}

	private void message(String raw) {
		// A plain "pong" text refreshes liveness before any JSON parsing.
		if ("pong".equals(raw)) { lastPong = mono.now(); return; }
		try {
			JSONObject message = CounterJson.object(raw.getBytes(StandardCharsets.UTF_8), 1048576);
			String type = CounterWire.string(message, "type");
			if ("revoke".equals(type)) { events.revoked(); return; }
			// A provision message marks the link provisioned, probes the clock if no probe is out,
			// and pushes the latest state.
			if ("provision".equals(type)) { events.provision(message); provisioned = true; if (probe == null) probe(); push(); return; }
			if ("clock".equals(type)) {
				CounterJson.fields(message, "type", "id", "serverNow"); long elapsed = mono.now() - probeAt;
				// The reply must match the outstanding probe id, arrive within 5 s, and carry
				// serverNow between 0 and 9007199254740991.
				CounterException.require(probe != null && probe.equals(message.opt("id")) && elapsed >= 0 && elapsed <= PROBE_MS &&
					CounterJson.integer(message.opt("serverNow"), 0, 9007199254740991L), "INVALID_CLOUD_MESSAGE");
				// The full round trip is added; for example, serverNow 1000000 answered after 120
				// ms gives cloudAt = 1000170.
				cloudAt = message.optLong("serverNow") + elapsed + SKEW_MS; cloudMono = mono.now(); clockReady = true; probe = null; push(); return;
			}
			CounterJson.fields(message, "type", "id", "command", "deadline");
			CounterException.require("command".equals(type) || "recover".equals(type), "INVALID_CLOUD_MESSAGE");
			CounterWire.id(CounterWire.string(message, "id"));
			long deadline = message.optLong("deadline", -1L);
			// With cloudAt 1000170 set at mono 5000, mono 7000 gives cloud time 1002170, so a
			// deadline of 1005000 leaves 2830 and the command is forwarded.
			long remaining = deadline - (cloudAt + mono.now() - cloudMono);
			if (!clockReady) result(message.optString("id"), null, "CLOUD_CLOCK_UNAVAILABLE", false);
			else if (remaining < 0 || remaining > COMMAND_MS) result(message.optString("id"), null, "COMMAND_EXPIRED", false);
			else events.request(message, remaining);
		} catch (RuntimeException invalid) { lost("INVALID_CLOUD_MESSAGE"); }
	}

	private void probe() {
		// lastClock marks when this probe started, so the next one is due 60 s later.
		probe = UUID.randomUUID().toString(); probeAt = mono.now(); lastClock = probeAt;
		if (!socket.send(CounterWire.json("type", "clock", "id", probe).toString())) lost("CLOUD_UNAVAILABLE");
	}

	/**
	 * Stores the newest snapshot; push sends it only when it differs from the last one sent.
	 */
	void status(JSONObject sanitized, long cloudSequence, JSONArray voices) {
		latest = CounterWire.json("type", "state", "status", sanitized, "cloudSequence", cloudSequence, "voices", voices); push();
	}

	/**
	 * Marks relayReady false in the stored status, which also makes remoteReady false on the next
	 * push.
	 */
	void unavailable() { if (latest != null) { latest = CounterModel.merge(latest, "status", CounterModel.merge(latest.optJSONObject("status"), "relayReady", false)); push(); } }

	private void push() {
		if (socket == null || !provisioned || latest == null) return;
		// remoteReady is true only when the clock is synchronized and relayReady is not explicitly
		// false.
		JSONObject message = CounterModel.merge(latest, "remoteReady", clockReady && latest.optJSONObject("status").optBoolean("relayReady", true));
		// serverNow is zeroed only for the comparison, so a change in time alone does not trigger
		// a resend; the message sent keeps its real value.
		JSONObject stable = CounterModel.merge(message, "status", CounterModel.merge(message.optJSONObject("status"), "serverNow", 0));
		String next = CounterModel.canonical(stable);
		if (next.equals(signature)) return;
		if (socket.send(message.toString())) signature = next; else lost("CLOUD_UNAVAILABLE");
	}

	void result(String id, JSONObject receipt, String code, boolean uncertain) {
		// Results are dropped while no socket is open.
		if (socket == null) return;
		JSONObject payload = receipt == null ? CounterWire.json("type", "result", "id", id, "ok", false, "code", code, "uncertain", uncertain)
			: CounterWire.json("type", "result", "id", id, "ok", true, "receipt", receipt);
		if (!socket.send(payload.toString())) lost("CLOUD_UNAVAILABLE");
	}

	private void lost(String code) {
		// The generation bump discards the old socket's queued callbacks before the socket is
		// cancelled.
		++generation; WebSocket old = socket; socket = null; clockReady = false; provisioned = false; probe = null;
		if (old != null) old.cancel(); retryAt = mono.now() + RETRY_MS; events.failed(code);
	}

	@Override public void close() {
		// events.failed("STOPPED") fires before closed is set; the client's dispatcher executor is
		// then shut down, so this client can take no further calls.
		if (closed) return; active = false; lost("STOPPED"); closed = true;
		http.dispatcher().cancelAll(); http.connectionPool().evictAll(); http.dispatcher().executorService().shutdown();
	}
}
