/*
 * Runs CounterDatabase against real SQLite in the Robolectric application, reopening with the same
 * binding to show that state, reset metadata and peers come back from disk. The tests cover
 * restoring after reopening, replay that stores nothing, a daily reset that fires once per day
 * even across reopening, and which peers replacePeers reports. Each open passes a clock that
 * always returns 0.
 */
package io.rallanix.counter;

import static io.rallanix.counter.CounterModelTest.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CounterDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same binding in every open, so each new instance reads the row the previous one wrote.
     */
    private final CounterWire.Binding binding = new CounterWire.Binding("shop", "e1", "host");

    private CounterDatabase open(JSONObject settings) {
        return new CounterDatabase(context, binding, settings, () -> 0L);
    }

    @Test public void stateSurvivesReopening() {
        CounterDatabase database = open(new JSONObject());
        database.apply("till", "cashier", command("a", 1, 0, "increment"), 0);
        database.apply("till", "cashier", command("b", 2, 1, "increment"), 0);
        database.close();
        // A row already exists, so this label is ignored and the stored default "Compteur" stays.
        CounterDatabase reopened = open(CounterWire.json("label", "ignored"));
        JSONObject state = reopened.read();
        assertEquals(2, state.optLong("value"));
        assertEquals(2, state.optLong("revision"));
        assertEquals("Compteur", state.optJSONObject("settings").optString("label"));
        // The replayed command stores nothing and keeps the value.
        CounterModel.Result replay = reopened.apply("till", "cashier", command("b", 2, 1, "increment"), 0);
        assertEquals(true, replay.receipt.optBoolean("replayed"));
        // A fresh instance still reads 2 from disk.
        assertEquals(2, open(new JSONObject()).read().optLong("value"));
    }

    @Test public void automaticResetFiresOncePerDay() {
        JSONObject settings = CounterWire.json("reset", CounterWire.json("enabled", true, "time", "06:00", "timezone", "UTC"));
        CounterDatabase database = open(settings);
        database.apply("till", "cashier", command("a", 1, 0, "increment"), 0);
        // Rounds down to midnight UTC of that day, so the offsets below are hours of the day.
        long day = 1_800_000_000_000L / 86_400_000L * 86_400_000L;
        assertNull(database.automaticReset(day + 3_600_000L));            // first check only records the schedule
        assertNull(database.automaticReset(day + 5 * 3_600_000L));        // before 06:00
        // 07:00 is past the 06:00 reset, so the value returns to 0 and the revision becomes 2 (one
        // increment, one reset).
        CounterModel.Result reset = database.automaticReset(day + 7 * 3_600_000L);
        assertNotNull(reset);
        assertEquals(0, reset.state.optLong("value"));
        assertEquals(2, database.read().optLong("revision"));
        // Later the same day no second reset fires.
        assertNull(database.automaticReset(day + 8 * 3_600_000L));
        database.close();
        // Reopened at 09:00, the stored metadata still shows today's reset as done.
        assertNull(open(settings).automaticReset(day + 9 * 3_600_000L)); // the stored metadata keeps it once a day
        // The next day at 07:00 the reset fires again.
        assertNotNull(open(settings).automaticReset(day + 86_400_000L + 7 * 3_600_000L));
    }

    @Test public void replacePeersReturnsRemovedAndChanged() {
        CounterDatabase database = open(new JSONObject());
        KeyPairs keys = new KeyPairs();
        database.grant(new CounterWire.Grant("self", "cashier", keys.a));
        database.grant(new CounterWire.Grant("screen1", "screen", keys.b));
        database.grant(new CounterWire.Grant("till2", "cashier", keys.a));
        // Only the screen role is listed.
        assertEquals(Arrays.asList("screen1"), database.screens());
        // till2 is dropped, so it is the only id reported.
        assertEquals(Collections.singletonList("till2"), database.replacePeers(Arrays.asList(
            new CounterWire.Grant("self", "cashier", keys.a), new CounterWire.Grant("screen1", "screen", keys.b))));
        // screen1 keeps its key but changes role, which counts as changed.
        assertEquals(Arrays.asList("screen1"), database.replacePeers(Arrays.asList(
            new CounterWire.Grant("self", "cashier", keys.a), new CounterWire.Grant("screen1", "cashier", keys.b))));
        assertEquals(Collections.emptyList(), database.screens());
        // till2 was removed from memory as well, so looking it up throws UNKNOWN_PEER.
        try { database.peer("till2"); throw new AssertionError(); } catch (CounterException expected) { assertEquals("UNKNOWN_PEER", expected.code); }
    }

    /**
     * Two distinct public keys, made once per test, for the grants above.
     */
    private static final class KeyPairs {
        final String a = CounterWire.publicKey(CounterWire.identity());
        final String b = CounterWire.publicKey(CounterWire.identity());
    }
}
