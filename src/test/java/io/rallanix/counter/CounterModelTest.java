/*
 * Exercises the counter model through static calls: completing and checking settings, applying
 * commands with per-client sequence numbers and revision checks, stopping or wrapping at the
 * bounds, and restoring a stored state. Each step passes the state returned in one Result into the
 * next apply, so the order of calls inside a test matters. Refusals go through refused, which
 * compares the CounterException code. The command helper builds the JSON shape that apply takes.
 */
package io.rallanix.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CounterModelTest {
    /**
     * Fails when the action returns normally. Otherwise the thrown CounterException must carry
     * exactly this code. Any other exception, including the AssertionError from fail, is not
     * caught and fails the test. CounterResetTest imports this method statically.
     */
    static void refused(String code, Runnable action) {
        try {
            action.run();
            fail("expected " + code);
        } catch (CounterException error) {
            assertEquals(code, error.code);
        }
    }

    /**
     * Every command carries id, sequence, expectedRevision and action. Extra key/value pairs in
     * more are merged on top. For example, command("b", 1, 1, "set", "number", 9) adds number 9.
     */
    static JSONObject command(String id, long sequence, long revision, String action, Object... more) {
        JSONObject command = CounterWire.json("id", id, "sequence", sequence, "expectedRevision", revision, "action", action);
        return more.length == 0 ? command : CounterModel.merge(command, more);
    }

    @Test public void settingsAreCompletedAndChecked() {
        // An empty object comes back with every default filled in, as the label, maximum,
        // notification actions and reset timezone read below show.
        JSONObject defaults = CounterModel.settings(new JSONObject());
        assertEquals("Compteur", defaults.opt("label"));
        assertEquals(999999L, defaults.optLong("maximum"));
        assertEquals("[\"increment\",\"recall\"]", defaults.optJSONObject("notification").optJSONArray("on").toString());
        assertEquals("Europe/Paris", defaults.optJSONObject("reset").opt("timezone"));
        // An unknown key, a blank label and a line break in the prefix are each refused with their
        // own code.
        refused("INVALID_FIELDS", () -> CounterModel.settings(CounterWire.json("colour", "red")));
        refused("INVALID_LABEL", () -> CounterModel.settings(CounterWire.json("label", "   ")));
        refused("INVALID_TEXT", () -> CounterModel.settings(CounterWire.json("prefix", "A\nB")));
        // 2.0 fails with the same code as 10, so digits must be a JSON integer as well as lie
        // within the range.
        refused("INVALID_RANGE", () -> CounterModel.settings(CounterWire.json("digits", 2.0)));
        refused("INVALID_RANGE", () -> CounterModel.settings(CounterWire.json("digits", 10)));
        // {count} is not an accepted placeholder, while {prefix}, {number}, {suffix} and {rayon}
        // are accepted in the template checked below.
        refused("INVALID_TEMPLATE", () -> CounterModel.settings(CounterWire.json("notification", CounterWire.json("template", "Client {count}"))));
        // The notify list rejects a repeated action, and it rejects configure as an action.
        refused("INVALID_NOTIFY_ACTIONS", () -> CounterModel.settings(CounterWire.json("notification",
            CounterWire.json("on", new JSONArray().put("increment").put("increment")))));
        refused("INVALID_NOTIFY_ACTIONS", () -> CounterModel.settings(CounterWire.json("notification",
            CounterWire.json("on", new JSONArray().put("configure")))));
        // The reset time must be a real clock time, so 24:00 is rejected, and the timezone must be
        // a known zone id.
        refused("INVALID_RESET", () -> CounterModel.settings(CounterWire.json("reset", CounterWire.json("time", "24:00"))));
        refused("INVALID_TIMEZONE", () -> CounterModel.settings(CounterWire.json("reset", CounterWire.json("timezone", "Mars/Olympus"))));
        // The number is zero-padded to the digits width and the prefix goes in front: 42 with 4
        // digits and prefix A gives A0042.
        assertEquals("A0042", CounterModel.format(42, CounterModel.settings(CounterWire.json("digits", 4, "prefix", "A"))));
        // {number} is unpadded and {rayon} takes the label. The empty default prefix and suffix
        // leave no doubled spaces, so the result is "Client 7 au rayon Fromage".
        assertEquals("Client 7 au rayon Fromage", CounterModel.speech(7, CounterModel.settings(CounterWire.json("label", "Fromage",
            "notification", CounterWire.json("template", "Client {prefix} {number} {suffix} au rayon {rayon}")))));
    }

    @Test public void commandsApplyInSequenceAndReplay() {
        // A new counter starts at value 0 and revision 0, which is why the first command expects
        // revision 0.
        JSONObject state = CounterModel.create("shop", "e1", new JSONObject());
        // Client till with role cashier. The increment is announced because increment is in the
        // default notification list.
        CounterModel.Result first = CounterModel.apply(state, "till", "cashier", command("a", 1, 0, "increment"));
        assertEquals(1, first.state.optLong("value"));
        assertEquals(1, first.receipt.optLong("appliedRevision"));
        assertTrue(first.announce);
        // Client cloud keeps its own sequence, so it may also use 1. A set is not in the notify
        // list and is not announced.
        CounterModel.Result other = CounterModel.apply(first.state, "cloud", "cloud", command("b", 1, 1, "set", "number", 9));
        assertFalse(other.announce);
        // Resending till's first command unchanged returns a receipt marked replayed that reports
        // the current revision, 2. The value stays 9 and nothing is announced.
        CounterModel.Result replay = CounterModel.apply(other.state, "till", "cashier", command("a", 1, 0, "increment"));
        assertTrue(replay.receipt.optBoolean("replayed"));
        assertEquals(2, replay.receipt.optLong("currentRevision"));
        assertEquals(9, replay.state.optLong("value"));
        assertFalse(replay.announce);
        JSONObject current = other.state;
        // Sequence 1 again with a new id, or with the same id but another action, is
        // SEQUENCE_REUSED rather than a replay, so a replay needs the same command.
        refused("SEQUENCE_REUSED", () -> CounterModel.apply(current, "till", "cashier", command("c", 1, 2, "increment")));
        refused("SEQUENCE_REUSED", () -> CounterModel.apply(current, "till", "cashier", command("a", 1, 0, "decrement")));
        // Sequence 3 skips 2, which gives a gap. Sequence 2 with the stale revision 1, when the
        // state is at 2, gives a revision conflict.
        refused("SEQUENCE_GAP", () -> CounterModel.apply(current, "till", "cashier", command("c", 3, 2, "increment")));
        refused("REVISION_CONFLICT", () -> CounterModel.apply(current, "till", "cashier", command("c", 2, 1, "increment")));
        // The screen role may not increment, and increment takes no number.
        refused("FORBIDDEN", () -> CounterModel.apply(current, "till", "screen", command("c", 2, 2, "increment")));
        refused("UNEXPECTED_NUMBER", () -> CounterModel.apply(current, "till", "cashier", command("c", 2, 2, "increment", "number", 1)));
        CounterModel.Result second = CounterModel.apply(current, "till", "cashier", command("c", 2, 2, "increment"));
        // Once till has moved on to sequence 2, resending command a gets ALREADY_APPLIED instead
        // of a replay.
        refused("ALREADY_APPLIED", () -> CounterModel.apply(second.state, "till", "cashier", command("a", 1, 0, "increment")));
    }

    @Test public void boundsStopOrWrap() {
        // Without an overflow setting, the value stops at the bounds. At 0 a decrement is refused,
        // and set 100 goes past maximum 99.
        JSONObject stop = CounterModel.create("shop", "e1", CounterWire.json("maximum", 99));
        refused("COUNTER_BOUND", () -> CounterModel.apply(stop, "till", "cashier", command("a", 1, 0, "decrement")));
        refused("COUNTER_BOUND", () -> CounterModel.apply(stop, "till", "cashier", command("a", 1, 0, "set", "number", 100)));
        JSONObject wrap = CounterModel.create("shop", "e1", CounterWire.json("maximum", 99, "overflow", "wrap"));
        // In wrap mode, 0 minus 1 becomes the maximum, 99, and 99 plus 1 becomes 0 again.
        CounterModel.Result down = CounterModel.apply(wrap, "till", "cashier", command("a", 1, 0, "decrement"));
        assertEquals(99, down.state.optLong("value"));
        assertEquals(0, CounterModel.apply(down.state, "till", "cashier", command("b", 2, 1, "increment")).state.optLong("value"));
        // Lowering the maximum to 50 while the value is 99 is refused. Raising it to 500 applies
        // and keeps the value at 99.
        refused("COUNTER_BOUND", () -> CounterModel.apply(down.state, "till", "cashier",
            command("b", 2, 1, "configure", "settings", CounterWire.json("maximum", 50))));
        CounterModel.Result configured = CounterModel.apply(down.state, "till", "cashier",
            command("b", 2, 1, "configure", "settings", CounterWire.json("maximum", 500, "label", "Boucherie")));
        assertEquals("Boucherie", configured.state.optJSONObject("settings").opt("label"));
        assertEquals(99, configured.state.optLong("value"));
    }

    @Test public void restoreChecksTheStoredState() {
        JSONObject state = CounterModel.apply(CounterModel.create("shop", "e1", new JSONObject()), "till", "cashier",
            command("a", 1, 0, "increment")).state;
        // Serialising to UTF-8 and parsing again with a 65536-byte limit gives a separate object,
        // as if read back from storage.
        JSONObject stored = CounterJson.object(state.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), 65536);
        assertEquals(CounterModel.canonical(state), CounterModel.canonical(CounterModel.restore(stored, "shop", "e1")));
        // The counter and epoch ids given to restore must match the stored ones; e2 does not.
        refused("WRONG_COUNTER", () -> CounterModel.restore(stored, "shop", "e2"));
        // 1_000_000 is above the default maximum of 999999, so the stored value is rejected.
        refused("INVALID_STATE", () -> CounterModel.restore(CounterModel.merge(stored, "value", 1_000_000), "shop", "e1"));
        JSONObject client = stored.optJSONObject("clients").optJSONObject("till");
        // The till client's stored receipt is changed to claim appliedRevision 2 while the counter
        // is at revision 1. Restore checks the receipt against the state and refuses it.
        JSONObject tampered = CounterModel.merge(client, "receipt", CounterModel.merge(client.optJSONObject("receipt"), "appliedRevision", 2));
        refused("INVALID_STATE", () -> CounterModel.restore(CounterModel.merge(stored, "clients", CounterWire.json("till", tampered)), "shop", "e1"));
        // An unknown top-level key in the stored state is refused like an unknown settings key.
        refused("INVALID_FIELDS", () -> CounterModel.restore(CounterModel.merge(stored, "extra", 1), "shop", "e1"));
    }
}
