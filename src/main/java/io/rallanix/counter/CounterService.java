/*
 * The foreground service that holds the terminal for as long as it runs: it starts it, shows the
 * ongoing notification with the counter text, holds a power lease over a partial wake lock, and
 * hands the terminal's events to the bound screen on the main thread. Destroying it closes the
 * terminal and releases the lease.
 */
package io.rallanix.counter;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import org.json.JSONObject;

public final class CounterService extends Service implements CounterTerminal.Events {
    /** The local binding through which the activity reaches the terminal. */
    final class Local extends Binder {
        CounterService service() { return CounterService.this; }
    }

    /** A partial wake lock taken again for ten minutes at each renewal. */
    private static final class WakeLease implements CounterPowerLease {
        private final PowerManager.WakeLock lock;

        WakeLease(Context context) {
            lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RallaNix:counter");
            lock.setReferenceCounted(false);
        }

        @Override public void renew() { lock.acquire(10 * 60 * 1000L); }

        @Override public void close() { if (lock.isHeld()) lock.release(); }
    }

    private final Local binder = new Local();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CounterTerminal terminal;
    private CounterPowerLease lease;
    private CounterTerminal.Events listener;
    private String text;
    /** Set by onDestroy: a status the terminal posted before it closed then renews and notifies nothing. */
    private boolean destroyed;

    @Override public void onCreate() {
        super.onCreate();
        try {
            terminal = new CounterTerminal(this, this);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        lease = new WakeLease(this);
        text = getString(R.string.counter_waiting);
        startForeground(CounterNotification.ID, CounterNotification.build(this, text));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lease.renew();
        terminal.start();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onDestroy() {
        destroyed = true;
        terminal.close();
        lease.close();
        super.onDestroy();
    }

    CounterTerminal terminal() { return terminal; }

    /** Sends every later event to listener, on the main thread, starting with a fresh status. */
    void listen(CounterTerminal.Events listener) {
        this.listener = listener;
        terminal.status();
    }

    /** The counter as CounterModel.format shows it, or a short word while there is none. */
    static String text(Context context, JSONObject status) {
        JSONObject counter = status.optJSONObject("counter");
        JSONObject state = counter == null ? null : counter.optJSONObject("state");
        return state == null ? context.getString(R.string.counter_waiting)
            : CounterModel.format(state.optLong("value"), state.optJSONObject("settings"));
    }

    @Override public void status(JSONObject value) {
        main.post(() -> {
            if (destroyed) return;
            if (value.optBoolean("paired")) lease.renew();
            String next = text(this, value);
            if (!next.equals(text)) {
                text = next;
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(CounterNotification.ID, CounterNotification.build(this, text));
            }
            if (listener != null) listener.status(value);
        });
    }

    @Override public void receipt(JSONObject value) {
        main.post(() -> { if (listener != null) listener.receipt(value); });
    }

    @Override public void failed(String code, boolean pending) {
        main.post(() -> { if (listener != null) listener.failed(code, pending); });
    }
}
