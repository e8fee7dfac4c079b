/*
 * Produces announcement audio offline: an optional beep, plus speech that the platform
 * TextToSpeech engine synthesizes to a temporary WAV file, delivered once through the job's
 * completion callback. Engine callbacks and timeouts are posted to the owner executor. Completion,
 * failure and cancellation all act only on the single current job, so callbacks whose utterance id
 * no longer matches are ignored. Installed offline voices are discovered on a separate daemon
 * thread, cached, and refreshed at most once a minute when read. close stops discovery, cancels
 * the job and shuts the engine down; later posts are dropped.
 */
package io.rallanix.counter;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offline text-to-speech audio provider. */
public final class CounterLocalSpeech implements CounterAnnouncementCoordinator.Audio, AutoCloseable {

    /**
     * Builds the engine with the init listener; the public constructor uses the TextToSpeech
     * constructor.
     */
    interface Factory { TextToSpeech create(Context context, TextToSpeech.OnInitListener listener); }

    /**
     * One announcement in progress. Its random id serves both as utterance id and file name, so
     * callbacks and files from earlier jobs never match it; assets collect in play order.
     */
    private static final class Job {
        final String id = UUID.randomUUID().toString();
        final CounterAnnouncementCoordinator.Completion completion;
        final List<CounterAnnouncementCoordinator.Asset> assets = new ArrayList<>();
        File file;
        ScheduledFuture<?> timeout;

        Job(CounterAnnouncementCoordinator.Completion completion) { this.completion = completion; }
    }

    private final TextToSpeech engine;
    private final ScheduledExecutorService owner;
    /**
     * Opened only after the engine field is assigned and the progress listener installed, so a
     * discovery task never touches the engine too early, even if initialization finishes during
     * factory.create.
     */
    private final CountDownLatch engineReady = new CountDownLatch(1);
    private final ExecutorService discovery;

    /**
     * A daemon thread, so a pending discovery does not keep the JVM alive.
     */
    private static ExecutorService discoveryExecutor() {
        return Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, "RallaNix offline voices");
            worker.setDaemon(true);
            return worker;
        });
    }
    /**
     * Null when the context has no cache directory; speech then finishes with
     * AUDIO_CACHE_UNAVAILABLE.
     */
    private final File directory;
    private volatile boolean initialized;
    private volatile boolean closed;
    /**
     * Replaced whole by an unmodifiable list, so readers on any thread see a complete list.
     */
    private volatile List<Voice> catalogue = Collections.emptyList();
    private volatile long discoveredAt;
    private Future<?> discovering;
    private volatile Job current;

    public CounterLocalSpeech(Context context, ScheduledExecutorService owner) {
        this(context, owner, TextToSpeech::new);
    }

    CounterLocalSpeech(Context context, ScheduledExecutorService owner, Factory factory) {
        this(context, owner, factory, discoveryExecutor());
    }

    CounterLocalSpeech(Context context, ScheduledExecutorService owner, Factory factory,
                       ExecutorService discovery) {
        this.discovery = discovery;
        this.owner = owner;
        File cache = context.getCacheDir();
        directory = cache == null ? null
                : new File(cache, "rallanix-counter-audio");
        // The init result is posted to the owner; success starts the first voice discovery.
        engine = factory.create(context, status -> post(() -> {
            initialized = status == TextToSpeech.SUCCESS;
            if (initialized) refreshVoices();
        }));
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            // Both success and error hop onto the owner, the same executor that runs the timeout,
            // so these handlers never race one another.
            @Override public void onDone(String id) { post(() -> completed(id)); }
            @Override public void onError(String id) { post(() -> failed(id)); }
            @Override public void onError(String id, int code) { post(() -> failed(id)); }
        });
        engineReady.countDown();
    }

    private void post(Runnable task) {
        if (closed) return;
        try {
            owner.execute(task);
        } catch (RejectedExecutionException stopping) {
            // The owner executor has already shut down.
        }
    }

    /**
     * Returns at once with the cached list, which stays empty until the first discovery finishes,
     * so early calls may find no voice.
     */
    private List<Voice> offline() {
        if (!initialized || closed) return Collections.emptyList();
        // Return the cached list and refresh it in the background at most once a minute.
        if (SystemClock.elapsedRealtime() - discoveredAt >= 60_000) refreshVoices();
        return catalogue;
    }

    synchronized Future<?> refreshVoices() {
        if (closed) return null;
        // A running discovery is returned instead of starting a second one.
        if (discovering != null && !discovering.isDone()) return discovering;
        discovering = discovery.submit(() -> {
            try {
                engineReady.await();
                if (!initialized || closed) return;
                List<Voice> offline = discover();
                if (!closed) catalogue = Collections.unmodifiableList(offline);
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            } finally {
                // Set even after an interruption or an uninitialized engine, so offline() waits
                // another minute before retrying.
                discoveredAt = SystemClock.elapsedRealtime();
            }
        });
        return discovering;
    }

    /**
     * Keeps voices that need no network and whose feature set lacks the not-installed flag,
     * dropping those with null features. The result is sorted by name and capped at 256 entries so
     * it stays stable between refreshes.
     */
    private List<Voice> discover() {
        Set<Voice> available;
        try { available = engine.getVoices(); }
        catch (RuntimeException unavailable) { return Collections.emptyList(); }
        if (available == null) return Collections.emptyList();
        List<Voice> offline = new ArrayList<>();
        for (Voice voice : available) {
            if (!voice.isNetworkConnectionRequired() && voice.getFeatures() != null
                    && !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                offline.add(voice);
            }
        }
        Collections.sort(offline, (left, right) -> left.getName().compareTo(right.getName()));
        return new ArrayList<>(offline.subList(0, Math.min(256, offline.size())));
    }

    /** Installed offline voices with their id, locale and quality. */
    public JSONArray voices() {
        List<JSONObject> result = new ArrayList<>();
        for (Voice voice : offline()) {
            result.add(CounterWire.json("id", voice.getName(), "locale", voice.getLocale().toLanguageTag(),
                                        "quality", voice.getQuality()));
        }
        return new JSONArray(result);
    }

    /**
     * A named voice must also share the notification locale's language. Without a name, an exact
     * tag match wins, else the first voice of the same language: for locale fr-CA, a fr-CA voice
     * beats an earlier fr-FR one.
     */
    private Voice voice(JSONObject notification) {
        List<Voice> candidates = offline();
        String id = notification.optString("voice");
        String locale = notification.optString("locale");
        Voice languageFallback = null;
        for (Voice voice : candidates) {
            if (!id.isEmpty()) {
                if (id.equals(voice.getName())
                        && voice.getLocale().getLanguage().equals(Locale.forLanguageTag(locale).getLanguage())) return voice;
            } else if (voice.getLocale().toLanguageTag().equals(locale)) {
                return voice;
            } else if (languageFallback == null
                    && voice.getLocale().getLanguage().equals(Locale.forLanguageTag(locale).getLanguage())) {
                languageFallback = voice;
            }
        }
        // Without a chosen voice, fall back to any voice of the same language.
        return id.isEmpty() ? languageFallback : null;
    }

    /**
     * Throws only when speech is enabled and no voice resolves; because it uses the cached
     * catalogue, it can fail before discovery has finished.
     */
    public void validate(JSONObject settings) {
        if (settings.optJSONObject("notification").optBoolean("speech")) {
            CounterException.require(voice(settings.optJSONObject("notification")) != null,
                "OFFLINE_VOICE_UNAVAILABLE");
        }
    }

    /**
     * Cancels any previous job first. Early exits call finish before returning, so the completion
     * may run on the caller's thread. The returned task cancels only this job and does nothing
     * after it finishes.
     */
    @Override public CounterAnnouncementCoordinator.Task prepare(
            long revision, JSONObject settings, CounterAnnouncementCoordinator.Completion completion) {
        CounterException.require(!closed, "AUDIO_CLOSED");
        cancel();
        Job job = new Job(completion);
        current = job;
        JSONObject notification = settings.optJSONObject("notification");
        if (notification.optBoolean("beep")) {
            // The beep always comes first, with no delay.
            job.assets.add(new CounterAnnouncementCoordinator.Asset("beep", CounterWave.beep(), 0));
        }
        if (!notification.optBoolean("speech")) {
            finish(job, "");
            return () -> cancel(job);
        }
        Voice voice = voice(notification);
        if (voice == null || engine.setVoice(voice) != TextToSpeech.SUCCESS) {
            finish(job, "OFFLINE_VOICE_UNAVAILABLE");
            return () -> cancel(job);
        }
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            finish(job, "AUDIO_CACHE_UNAVAILABLE");
            return () -> cancel(job);
        }
        job.file = new File(directory, job.id + ".wav");
        Bundle parameters = new Bundle();
        parameters.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f);
        // After 15 seconds the job fails unless a callback has already finished it; failed ignores
        // jobs that are no longer current.
        job.timeout = owner.schedule(() -> failed(job.id), 15, TimeUnit.SECONDS);
        // The utterance id ties the engine callbacks to this job.
        if (engine.synthesizeToFile(CounterModel.speech(revision, settings), parameters, job.file, job.id)
                != TextToSpeech.SUCCESS) {
            // A synthesis request the engine refuses fails the job at once, on the caller's
            // thread.
            failed(job.id);
        }
        return () -> cancel(job);
    }

    /**
     * Reads the WAV into memory, failing the job once it exceeds 2 MiB. The voice plays 250 after
     * a beep, or at 0 when alone.
     */
    private void completed(String id) {
        Job job = current;
        if (job == null || !job.id.equals(id)) return; // cancelled, failed, or closed
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(job.file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    CounterException.require(output.size() <= 2 * 1024 * 1024, "INVALID_AUDIO_FILE");
                }
            }
            job.assets.add(new CounterAnnouncementCoordinator.Asset(
                    "voice", output.toByteArray(), job.assets.isEmpty() ? 0 : 250));
            finish(job, "");
        } catch (IOException | CounterException unreadable) {
            failed(id);
        }
    }

    private void failed(String id) {
        Job job = current;
        if (job != null && job.id.equals(id)) finish(job, "OFFLINE_AUDIO_UNAVAILABLE");
    }

    /**
     * The identity check makes this run once: whichever of done, error or timeout arrives first
     * wins. The completion receives a copy of the assets.
     */
    private void finish(Job job, String warning) {
        if (current != job) return;
        current = null;
        cleanup(job);
        job.completion.ready(new ArrayList<>(job.assets), warning);
    }

    private void cleanup(Job job) {
        // Cancelling with false does not interrupt a timeout already running; the file is deleted
        // whether or not synthesis produced it.
        if (job.timeout != null) job.timeout.cancel(false);
        if (job.file != null) job.file.delete();
    }

    /**
     * Stops the engine only if this job is still current; unlike finish, the completion is never
     * called.
     */
    private void cancel(Job job) {
        if (current != job) return;
        current = null;
        engine.stop();
        cleanup(job);
    }

    private void cancel() { if (current != null) cancel(current); }

    /**
     * Idempotent. Setting closed first makes later posts and discovery results get dropped before
     * the job is cancelled and the engine shut down.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        catalogue = Collections.emptyList();
        discovery.shutdownNow();
        cancel();
        engine.shutdown();
    }
}
