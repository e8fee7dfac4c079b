/*
 * Runs one announcement event at a time across the transport's screens. announce checks the
 * revision, ends any earlier event, snapshots the notification settings and target screens into a
 * Pending, and asks Audio for offline assets. prepared turns those assets into a prepare frame
 * plus 16384-byte audio frames, and pump streams them round-robin to the screens. notification
 * gathers "prepared" replies until every target is ready or a timer fires, and then play sends one
 * shared start time. Every callback checks that its Pending is still current and that the
 * transport revision is unchanged, so stale work stops by itself.
 */
package io.rallanix.counter;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs event-bound announcement distribution logic.
 */
public final class CounterAnnouncementCoordinator {
	/**
	 * The returned Task handles are kept in Pending.tasks so that ending an event cancels every
	 * timer still waiting.
	 */
	public interface Scheduler { Task later(Runnable task, long delayMs); }
	public interface Task { void cancel(); }
	public interface Completion { void ready(List<Asset> assets, String failure); }
	/**
	 * The completion receives the assets and a failure code; a non-empty code is reported, but the
	 * event still goes on with the assets given.
	 */
	public interface Audio { Task prepare(long value, JSONObject settings, Completion completion); }
	/**
	 * A change in revision() at any step cancels the event; writable defaults to true, so screens
	 * without backpressure get frames on every pump.
	 */
	public interface Transport {
		List<String> screens();
		long revision();
		long now();
		void send(String screen, JSONObject message);
		void broadcast(JSONObject message);
		void failed(String code);
		default boolean writable(String screen) { return true; }
	}
	/** Local immutable offline assets. */
	public static final class Asset {
		public final String id;
		public final String sha256;
		public final byte[] bytes;
		public final int offsetMs;

		/**
		 * Checks the id, the WAV bytes and an offset of 0 to 1000 ms, keeps its own copy of the
		 * bytes, and hex-encodes their SHA-256 as two lowercase digits per byte.
		 */
		public Asset(String id, byte[] bytes, int offsetMs) {
			this.id = CounterWire.id(id); CounterWave.validate(bytes);
			CounterException.require(offsetMs >= 0 && offsetMs <= 1000, "INVALID_AUDIO_FILE");
			this.bytes = bytes.clone(); this.offsetMs = offsetMs;
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes); StringBuilder hex = new StringBuilder();
				for (byte b : hash) hex.append(String.format(Locale.ROOT, "%02x", b & 255)); sha256 = hex.toString();
			} catch (GeneralSecurityException error) { throw new CounterException("CRYPTO_UNAVAILABLE"); }
		}

		/**
		 * parts is a ceiling division by 16384; for example, 40000 bytes gives (40000+16383)/16384
		 * = 3, which matches the audio frames that prepared emits.
		 */
		JSONObject descriptor() {
			return CounterWire.json("id", id, "size", bytes.length, "sha256", sha256, "parts",
				(bytes.length + 16383) / 16384, "mime", "audio/wav", "offsetMs", offsetMs);
		}
	}

	/**
	 * current is the only live event, and null means idle; each callback compares its own Pending
	 * against it.
	 */
	private final Transport transport; private final Audio audio; private final Scheduler scheduler; private Pending current;
	/**
	 * ready holds the screens that confirmed, and transmitted holds the screens that received
	 * every frame. queue holds the screens still owed frames, next holds each screen's next frame
	 * index, and frames is shared by all screens.
	 */
	private static final class Pending {
		final String event = UUID.randomUUID().toString(); final long revision; final JSONObject notification;
		final Set<String> targets; final Set<String> ready = new HashSet<>(); final Set<String> transmitted = new HashSet<>();
		final List<Task> tasks = new ArrayList<>(); final ArrayDeque<String> queue = new ArrayDeque<>();
		final Map<String, Integer> next = new HashMap<>(); final List<JSONObject> frames = new ArrayList<>();
		boolean playing;
		Pending(long revision, JSONObject notification, List<String> targets) { this.revision = revision; this.notification = notification; this.targets = new LinkedHashSet<>(targets); }
	}

	public CounterAnnouncementCoordinator(Transport transport, Audio audio, Scheduler scheduler) { this.transport = transport; this.audio = audio; this.scheduler = scheduler; }

	/** Cancels the active event with one best-effort notice. */
	public void cancel() {
		// current is cleared before the tasks are cancelled, so any callback that runs meanwhile
		// sees a different event and returns.
		if (current == null) return; Pending target = current; current = null;
		for (Task task : target.tasks) task.cancel();
		transport.broadcast(CounterWire.json("type", "cancel", "event", target.event));
	}

	/** Starts an event when an announcement is due. */
	public void announce(CounterModel.Result result) {
		// A result for any other revision is ignored and leaves the active event untouched; a
		// matching result always ends the previous event, even when no announcement is due.
		if (transport.revision() != result.state.optLong("revision")) return;
		cancel(); if (!result.announce) return;
		Pending pending = new Pending(result.state.optLong("revision"), CounterModel.copy(result.state.optJSONObject("settings").optJSONObject("notification")), transport.screens());
		current = pending;
		// With no screens the event fails at once, and cancel still broadcasts its cancel notice.
		if (pending.targets.isEmpty()) { transport.failed("NO_SCREEN_READY"); cancel(); return; }
		try {
			Task prepare = audio.prepare(result.state.optLong("value"), result.state.optJSONObject("settings"), (assets, failure) -> complete(pending, assets, failure));
			// prepare may complete and end the event before it returns; in that case the handle is
			// cancelled instead of stored.
			if (current == pending) pending.tasks.add(prepare); else prepare.cancel();
		} catch (RuntimeException audioFailure) { prepared(pending, Collections.emptyList(), "OFFLINE_AUDIO_UNAVAILABLE"); }
	}

	/**
	 * Exceptions from asset validation end the event as OFFLINE_AUDIO_INVALID, but only while it
	 * is still current.
	 */
	private void complete(Pending pending, List<Asset> assets, String failure) {
		try { prepared(pending, assets, failure); }
		catch (RuntimeException error) { if (current == pending) { transport.failed("OFFLINE_AUDIO_INVALID"); cancel(); } }
	}

	private void prepared(Pending pending, List<Asset> assets, String failure) {
		if (current != pending) return;
		if (transport.revision() != pending.revision) { cancel(); return; }
		// The failure code is only reported; with no assets, the screens receive just the prepare
		// frame.
		if (!failure.isEmpty()) transport.failed(failure);
		// At most two assets with distinct ids, totalling at most 2097152 bytes.
		int bytes = 0; Set<String> ids = new HashSet<>(); CounterException.require(assets.size() <= 2, "INVALID_AUDIO_FILE");
		List<JSONObject> descriptors = new ArrayList<>();
		for (Asset asset : assets) { bytes += asset.bytes.length; CounterException.require(ids.add(asset.id), "INVALID_AUDIO_FILE"); descriptors.add(asset.descriptor()); }
		CounterException.require(bytes <= 2097152, "INVALID_AUDIO_FILE");
		JSONObject notification = pending.notification;
		JSONObject prepare = CounterWire.json("type", "prepare", "event", pending.event, "revision", pending.revision, "assets", new JSONArray(descriptors),
			"effect", notification.opt("effect"), "effectMs", notification.opt("effectMs"), "volume", notification.opt("volume"));
		// The prepare frame is frame 0, so every screen receives it before any audio.
		pending.frames.add(prepare);
		for (Asset asset : assets) {
			int index = 0;
			// Each asset gets its own index count from 0; 40000 bytes yields chunks 0 to 2 of
			// 16384, 16384 and 7232 bytes.
			for (int offset = 0; offset < asset.bytes.length; offset += 16384, index++) {
				pending.frames.add(CounterWire.json("type", "audio", "event", pending.event, "asset", asset.id, "index", index,
					"bytes", CounterEncoding.encode(Arrays.copyOfRange(asset.bytes, offset, Math.min(asset.bytes.length, offset + 16384)))));
			}
		}
		// Every target starts at frame 0, in target order.
		pending.queue.addAll(pending.targets); for (String screen : pending.targets) pending.next.put(screen, 0);
		// This fallback play fires after 2 s without audio or 8 s with audio, and it plays with
		// whichever screens are ready by then.
		pending.tasks.add(scheduler.later(() -> play(pending), assets.isEmpty() ? 2000L : 8000L));
		pump(pending);
	}

	/** Sends queued frames round-robin to writable screens, retrying later while any remain. */
	private void pump(Pending pending) {
		if (current != pending || pending.playing) return;
		if (transport.revision() != pending.revision) { cancel(); return; }
		try {
			// At most 64 frames go out per call. blocked counts consecutive unwritable screens, so
			// the loop stops once a full pass over the queue finds none writable.
			int chunks = 64; int blocked = 0;
			while (chunks > 0 && blocked < pending.queue.size()) {
				String screen = pending.queue.removeFirst();
				if (!transport.writable(screen)) { blocked++; pending.queue.addLast(screen); continue; }
				blocked = 0; int index = pending.next.get(screen);
				transport.send(screen, pending.frames.get(index)); chunks--;
				// send may end or replace the event synchronously, and the loop must not touch the
				// queue after that.
				if (current != pending) return; index++;
				// A screen that has received the last frame leaves the queue, and only then may
				// its "prepared" reply count.
				if (index == pending.frames.size()) { pending.transmitted.add(screen); continue; }
				pending.next.put(screen, index);
				pending.queue.addLast(screen);
			}
			// While any screen is still owed frames, the pump runs again after 10 ms.
			if (!pending.queue.isEmpty()) pending.tasks.add(scheduler.later(() -> pump(pending), 10L));
		} catch (RuntimeException error) { if (current == pending) { transport.failed("SCREEN_AUDIO_UNAVAILABLE"); cancel(); } }
	}

	/** Consumes prepared and audioFailed notifications from screens. */
	public void notification(String screen, JSONObject message) {
		String type = CounterWire.string(message, "type");
		if ("prepared".equals(type)) CounterJson.fields(message, "type", "event", "revision");
		else { CounterException.require("audioFailed".equals(type), "INVALID_MESSAGE"); CounterJson.fields(message, "type", "event"); }
		String event = CounterWire.id(CounterWire.string(message, "event"));
		// Replies for another event, from non-targets, from screens not yet fully sent, or after
		// playback started are ignored once their shape has been checked.
		if (current == null || !current.event.equals(event) || !current.targets.contains(screen) || !current.transmitted.contains(screen) || current.playing) return;
		if ("audioFailed".equals(type)) { transport.failed("SCREEN_AUDIO_UNAVAILABLE"); return; }
		// The reply's revision must equal the event's exactly, since the minimum and maximum are
		// both current.revision.
		CounterException.require(CounterJson.integer(message.opt("revision"), current.revision, current.revision), "INVALID_MESSAGE");
		// The last target becoming ready plays at once, without waiting for the timer.
		current.ready.add(screen); if (current.ready.containsAll(current.targets)) play(current);
	}

	private void play(Pending pending) {
		if (current != pending || pending.playing) return;
		if (transport.revision() != pending.revision) { cancel(); return; }
		// Playback goes ahead with only some screens ready, reporting SCREEN_NOT_READY.
		if (pending.ready.isEmpty()) { transport.failed("NO_SCREEN_READY"); cancel(); return; }
		if (!pending.ready.containsAll(pending.targets)) transport.failed("SCREEN_NOT_READY");
		// All ready screens get the same startAt; for example, now = 10000 gives 10600.
		pending.playing = true; long startAt = transport.now() + 600L;
		// Cancelling the pump, prepare and timer tasks stops a later pump or second play from
		// firing.
		for (Task task : pending.tasks) task.cancel(); pending.tasks.clear();
		for (String screen : pending.ready) transport.send(screen, CounterWire.json("type", "play", "event", pending.event, "revision", pending.revision, "startAt", startAt));
		// Sixty seconds after play, the event ends itself if it is still current.
		pending.tasks.add(scheduler.later(() -> { if (current == pending) cancel(); }, 60000L));
	}
}
