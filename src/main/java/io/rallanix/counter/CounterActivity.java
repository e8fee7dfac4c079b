/*
 * The launcher screen: the enrollment form, the counter's buttons and one status line. It starts
 * and binds CounterService, calls the terminal that the service holds, and shows what comes back.
 * Finishing it stops the service, and with it the terminal.
 */
package io.rallanix.counter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the listener that CounterService forwards events to and the Enrollment
 * callback handed to terminal.enroll, so failures from either path end up in the same status line.
 */
public final class CounterActivity extends Activity implements CounterTerminal.Events, CounterTerminal.Enrollment {
    private CounterService service;
    private TextView status;
    /**
     * Starts empty so that the show() in onCreate, before any status, displays the waiting text,
     * because CounterService.text finds no "counter" object.
     */
    private JSONObject last = new JSONObject();
    /**
     * An empty string means no failure is shown; receipt and done clear it, and each failed call
     * replaces it.
     */
    private String failure = "";

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registering as listener makes the service ask the terminal for a fresh status at
            // once, so the screen fills in without any button press.
            service = ((CounterService.Local) binder).service();
            service.listen(CounterActivity.this);
        }
        // Back to null, so later presses report UNAVAILABLE instead of calling a terminal that is
        // gone.
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.counter_activity);
        status = findViewById(R.id.status);
        EditText origin = findViewById(R.id.origin);
        EditText code = findViewById(R.id.code);
        EditText endpoint = findViewById(R.id.endpoint);
        EditText number = findViewById(R.id.number);
        EditText settings = findViewById(R.id.settings);
        try {
            // The hint lists this device's local addresses; if they can't be read, the same hint
            // is shown with an empty list.
            endpoint.setHint(getString(R.string.endpoint_hint, TextUtils.join(", ", CounterTerminal.localAddresses())));
        } catch (SocketException unavailable) {
            endpoint.setHint(getString(R.string.endpoint_hint, ""));
        }
        // All three fields are trimmed before enrolling, and this activity receives the outcome
        // through done or failed(String).
        findViewById(R.id.enroll).setOnClickListener(view -> call(terminal -> terminal.enroll(
            origin.getText().toString().trim(), code.getText().toString().trim(), endpoint.getText().toString().trim(), this)));
        findViewById(R.id.increment).setOnClickListener(view -> call(CounterTerminal::increment));
        findViewById(R.id.decrement).setOnClickListener(view -> call(CounterTerminal::decrement));
        findViewById(R.id.reset).setOnClickListener(view -> call(CounterTerminal::reset));
        findViewById(R.id.recall).setOnClickListener(view -> call(CounterTerminal::recall));
        findViewById(R.id.set).setOnClickListener(view -> {
            try {
                // Text such as "12a" or an empty field throws here, so INVALID_NUMBER is shown and
                // the terminal is never called.
                long value = Long.parseLong(number.getText().toString().trim());
                call(terminal -> terminal.set(value));
            } catch (NumberFormatException invalid) {
                failed("INVALID_NUMBER", false);
            }
        });
        findViewById(R.id.configure).setOnClickListener(view -> {
            try {
                // The whole field has to parse as one JSON object; otherwise INVALID_SETTINGS is
                // shown and nothing is sent.
                JSONObject value = new JSONObject(settings.getText().toString());
                call(terminal -> terminal.configure(value));
            } catch (JSONException invalid) {
                failed("INVALID_SETTINGS", false);
            }
        });
        Intent intent = new Intent(this, CounterService.class);
        // The service is started as well as bound, so unbinding alone does not end it; only a
        // finishing activity stops it in onDestroy.
        startForegroundService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
        show();
    }

    private interface Call { void on(CounterTerminal terminal); }

    private void call(Call call) {
        // Binding is asynchronous, so a press before onServiceConnected, or after a disconnect,
        // reports UNAVAILABLE.
        if (service == null) failed("UNAVAILABLE", false);
        else call.on(service.terminal());
    }

    @Override protected void onDestroy() {
        unbindService(connection);
        // isFinishing is false when the activity is only being recreated, so the service and its
        // terminal keep running then.
        if (isFinishing()) stopService(new Intent(this, CounterService.class));
        super.onDestroy();
    }

    /** The counter text, mode, warning, the screens' health warning and the last failure code. */
    private void show() {
        List<String> parts = new ArrayList<>();
        parts.add(CounterService.text(this, last));
        JSONObject health = last.optJSONObject("health");
        for (String part : new String[]{last.optString("mode"), last.optString("warning"),
                health == null ? "" : health.optString("warning"), failure}) {
            if (!part.isEmpty()) parts.add(part);
        }
        status.setText(TextUtils.join(" \u00b7 ", parts));
    }

    /**
     * No runOnUiThread here: CounterService already posts status and receipt to the main thread.
     */
    @Override public void status(JSONObject value) { last = value; show(); }

    @Override public void receipt(JSONObject value) { failure = ""; show(); }

    @Override public void failed(String code, boolean pending) {
        // runOnUiThread runs the update at once on the main thread and posts it from any other
        // thread.
        runOnUiThread(() -> { failure = code; show(); });
    }

    @Override public void done(JSONObject configuration) {
        runOnUiThread(() -> { failure = ""; show(); });
    }

    /**
     * An Enrollment failure is shown just like a terminal failure, with pending false.
     */
    @Override public void failed(String code) { failed(code, false); }
}
