/*
 * The primary terminal's authority over one counter, kept in the app's SQLite database: the whole
 * state (clients included) and the daily reset metadata in one row per counter and epoch, and the
 * granted LAN peers beside it. Every change is stored before the call returns; the grants are also
 * kept in memory, since the relay looks them up on every frame.
 */
package io.rallanix.counter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class CounterDatabase implements CounterLanServer.Repository {
    private final SQLiteOpenHelper helper;
    private final CounterWire.Binding binding;
    /**
     * state and reset mirror the stored row; store replaces them only after the write succeeds, so
     * memory never runs ahead of the database.
     */
    private JSONObject state;
    private JSONObject reset;
    /**
     * Peer grants keyed by peer id, matching the peers rows for this counter and epoch.
     */
    private final Map<String, CounterWire.Grant> grants = new HashMap<>();

    public CounterDatabase(Context context, CounterWire.Binding binding, JSONObject settings, CounterLanServer.Clock clock) {
        this.binding = binding;
        helper = new SQLiteOpenHelper(context, "rallanix-counter.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                // The (counter, epoch) key makes every store with CONFLICT_REPLACE overwrite the
                // same single row.
                db.execSQL("CREATE TABLE counters (counter TEXT NOT NULL, epoch TEXT NOT NULL, state TEXT NOT NULL,"
                    + " reset TEXT NOT NULL, PRIMARY KEY (counter, epoch))");
                db.execSQL("CREATE TABLE peers (counter TEXT NOT NULL, epoch TEXT NOT NULL, peer TEXT NOT NULL,"
                    + " role TEXT NOT NULL, public_key TEXT NOT NULL, PRIMARY KEY (counter, epoch, peer))");
            }
            @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}
        };
        // Grants load first, ordered by peer, so they are in memory before the state row is looked
        // up.
        try (Cursor rows = helper.getReadableDatabase().query("peers", new String[]{"peer", "role", "public_key"},
                "counter = ? AND epoch = ?", new String[]{binding.counter, binding.epoch}, null, null, "peer")) {
            while (rows.moveToNext()) {
                grants.put(rows.getString(0), new CounterWire.Grant(rows.getString(0), rows.getString(1), rows.getString(2)));
            }
        }
        try (Cursor row = helper.getReadableDatabase().query("counters", new String[]{"state", "reset"},
                "counter = ? AND epoch = ?", new String[]{binding.counter, binding.epoch}, null, null, null)) {
            // When a row exists it is restored and the settings argument is ignored; the database
            // test shows a label passed on reopening has no effect.
            if (row.moveToFirst()) {
                state = CounterModel.restore(parse(row.getString(0)), binding.counter, binding.epoch);
                reset = parse(row.getString(1));
                return;
            }
        }
        // First opening for this counter and epoch: build the state from settings, start with
        // empty reset metadata, and write the row at once so the next opening restores it.
        state = CounterModel.create(binding.counter, binding.epoch, settings);
        reset = new JSONObject();
        store(state, reset);
    }

    private static JSONObject parse(String text) {
        // Stored text is read under a 1 MiB limit; text that isn't a single JSON object throws
        // INVALID_JSON.
        return CounterJson.object(text.getBytes(StandardCharsets.UTF_8), 1_048_576);
    }

    private void store(JSONObject nextState, JSONObject nextReset) {
        ContentValues values = new ContentValues();
        values.put("counter", binding.counter);
        values.put("epoch", binding.epoch);
        values.put("state", nextState.toString());
        values.put("reset", nextReset.toString());
        // A failed insert throws COUNTER_WRITE_FAILED before the fields below change, leaving the
        // previous state in memory.
        CounterException.require(helper.getWritableDatabase().insertWithOnConflict("counters", null, values,
            SQLiteDatabase.CONFLICT_REPLACE) != -1, "COUNTER_WRITE_FAILED");
        state = nextState;
        reset = nextReset;
    }

    /**
     * A copy, so callers can't change the state this object holds.
     */
    @Override public synchronized JSONObject read() { return CounterModel.copy(state); }

    /** A replayed result changes nothing and stores nothing. */
    @Override public synchronized CounterModel.Result apply(String device, String role, JSONObject command, long serverNow) {
        CounterModel.Result result = CounterModel.apply(state, device, role, command);
        // A non-replayed result is stored with the reset metadata unchanged; a write failure
        // throws and the caller gets no result.
        if (!result.receipt.optBoolean("replayed")) store(result.state, reset);
        return result;
    }

    @Override public synchronized CounterWire.Grant peer(String id) {
        CounterWire.Grant grant = grants.get(id);
        // Ids not granted throw UNKNOWN_PEER rather than returning null.
        CounterException.require(grant != null, "UNKNOWN_PEER");
        return grant;
    }

    @Override public synchronized List<String> screens() {
        // Order follows the HashMap, not peer id.
        List<String> result = new ArrayList<>();
        for (CounterWire.Grant grant : grants.values()) {
            if ("screen".equals(grant.role)) result.add(grant.peer);
        }
        return result;
    }

    public synchronized void grant(CounterWire.Grant grant) {
        // The row is written before the map is updated, so a failed write leaves the grant out of
        // memory too.
        insert(helper.getWritableDatabase(), grant);
        grants.put(grant.peer, grant);
    }

    private void insert(SQLiteDatabase db, CounterWire.Grant grant) {
        ContentValues values = new ContentValues();
        values.put("counter", binding.counter);
        values.put("epoch", binding.epoch);
        values.put("peer", grant.peer);
        values.put("role", grant.role);
        values.put("public_key", grant.publicKey);
        CounterException.require(db.insertWithOnConflict("peers", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1,
            "COUNTER_WRITE_FAILED");
    }

    /** Makes the stored peers exactly this list; returns the ids removed or changed. */
    public synchronized List<String> replacePeers(List<CounterWire.Grant> next) {
        List<String> removed = new ArrayList<>();
        Map<String, CounterWire.Grant> kept = new HashMap<>();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and every insert share one transaction: if an insert throws,
            // endTransaction runs without success and rolls everything back, and the map below is
            // never touched.
            db.delete("peers", "counter = ? AND epoch = ?", new String[]{binding.counter, binding.epoch});
            for (CounterWire.Grant grant : next) {
                insert(db, grant);
                kept.put(grant.peer, grant);
            }
            db.setTransactionSuccessful();
            // Each old grant that is missing or has a different role or key is reported; ids that
            // are only new are not. Example: self, screen1, till2 replaced by self, screen1 gives
            // [till2].
            for (CounterWire.Grant grant : grants.values()) {
                CounterWire.Grant now = kept.get(grant.peer);
                if (now == null || !now.role.equals(grant.role) || !now.publicKey.equals(grant.publicKey)) {
                    removed.add(grant.peer);
                }
            }
        } finally {
            db.endTransaction();
        }
        // The map is swapped for the new list only after the transaction has ended.
        grants.clear();
        grants.putAll(kept);
        return removed;
    }

    /**
     * Runs the daily reset check with the metadata stored last; a due reset is applied as client
     * system_auto with role system, and its result is returned, else null.
     */
    public synchronized CounterModel.Result automaticReset(long nowMillis) {
        // The check uses the metadata stored last, and it may return new metadata even when no
        // reset is due; the first check only records the schedule.
        CounterReset.Decision decision = CounterReset.check(state, reset, nowMillis);
        if (decision.command == null) {
            // Canonical forms are compared so that the row is rewritten only when the metadata
            // really changed.
            if (!CounterModel.canonical(decision.metadata).equals(CounterModel.canonical(reset))) store(state, decision.metadata);
            return null;
        }
        CounterModel.Result result = CounterModel.apply(state, "system_auto", "system", decision.command);
        // The reset's state and the new metadata go into one row write, so both are stored
        // together.
        store(result.state, decision.metadata);
        return result;
    }

    public synchronized void close() { helper.close(); }
}
