/*
 * Persists one JSON journal per peer and counter pair under a single key in private
 * SharedPreferences.
 */
package io.rallanix.counter;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** SharedPreferences-backed client journal with a synchronous commit result. */
public final class CounterPreferences implements CounterLanClient.Journal {
    private final SharedPreferences preferences;

    /**
     * Both ids are checked by CounterWire.id before they become part of the preferences file name.
     */
    public CounterPreferences(Context context, String peer, String counter) {
        preferences = context.getSharedPreferences(
            "sg-counter-client-" + CounterWire.id(peer) + "-" + CounterWire.id(counter),
            Context.MODE_PRIVATE);
    }

    /**
     * A missing journal reads as an empty object; stored text is parsed with the same 65536 limit
     * that save enforces.
     */
    @Override public synchronized JSONObject read() {
        String raw = preferences.getString("journal", null);
        return raw == null
            ? new JSONObject()
            : CounterJson.object(raw.getBytes(StandardCharsets.UTF_8), 65536);
    }

    @Override public synchronized void save(JSONObject journal) {
        String raw = journal.toString();
        // Size is measured in UTF-8 bytes, matching the byte array and limit that read passes to
        // CounterJson.object.
        CounterException.require(
            raw.getBytes(StandardCharsets.UTF_8).length <= 65536,
            "JOURNAL_TOO_LARGE");
        // commit writes synchronously and reports failure, which becomes JOURNAL_WRITE_FAILED
        // instead of being silently lost.
        CounterException.require(
            preferences.edit().putString("journal", raw).commit(),
            "JOURNAL_WRITE_FAILED");
    }
}
