/*
 * Drives CounterReset.check, which takes a counter state, the metadata from the previous check and
 * a wall-clock time in milliseconds. It returns a Decision: a reset command or null, plus the
 * metadata to store for the next check. The tests pass each Decision's metadata into the next
 * call, so the times and the order of calls make up the scenario.
 */
package io.rallanix.counter;

import static io.rallanix.counter.CounterModelTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class CounterResetTest {
    /**
     * Day and hour in milliseconds, used as offsets from MIDNIGHT.
     */
    private static final long DAY = 86_400_000L;
    private static final long HOUR = 3_600_000L;
    /** Midnight UTC, 1 Jan 2027; the reset is due at 06:30 in Paris, 05:30 UTC. */
    private static final long MIDNIGHT = 1_798_761_600_000L;

    /**
     * A fresh counter whose reset settings use the Europe/Paris zone, enabled or not, at the given
     * local time.
     */
    private static JSONObject state(boolean enabled, String time) {
        return CounterModel.create("shop", "e1", CounterWire.json("reset",
            CounterWire.json("enabled", enabled, "time", time, "timezone", "Europe/Paris")));
    }

    @Test public void dueOnceADayAtTheLocalTime() {
        JSONObject state = state(true, "06:30");
        // 01:00 UTC is before the 05:30 UTC due time, so no command is made, but the metadata now
        // records the local date.
        CounterReset.Decision first = CounterReset.check(state, new JSONObject(), MIDNIGHT + HOUR);
        assertNull(first.command);
        assertEquals("2027-01-01", first.metadata.opt("date"));
        // 05:00 UTC is still before 05:30, so nothing fires.
        assertNull(CounterReset.check(state, first.metadata, MIDNIGHT + 5 * HOUR).command);
        // 06:00 UTC is past 05:30, so a reset command fires. Its id is auto_ followed by the local
        // date, which makes it the same for every check on that day.
        CounterReset.Decision due = CounterReset.check(state, first.metadata, MIDNIGHT + 6 * HOUR);
        assertNotNull(due.command);
        assertEquals("auto_2027-01-01", due.command.opt("id"));
        assertEquals("reset", due.command.opt("action"));
        // Later the same day, the returned metadata marks the day as done. The next day past 05:30
        // UTC fires again.
        assertNull(CounterReset.check(state, due.metadata, MIDNIGHT + 7 * HOUR).command);
        assertNotNull(CounterReset.check(state, due.metadata, MIDNIGHT + DAY + 6 * HOUR).command);
        // Once applied, the system_auto record holds today's id, and a lost metadata write fires nothing again.
        JSONObject applied = CounterModel.apply(state, "system_auto", "system", due.command).state;
        // Even given the older metadata from before the reset, the state's own record of today's
        // id stops a second reset.
        assertNull(CounterReset.check(applied, first.metadata, MIDNIGHT + 7 * HOUR).command);
    }

    @Test public void aSettingsChangeOrTheClockGoingBackFiresNothing() {
        JSONObject disabled = state(false, "06:30");
        // Checking while disabled still records the date in the metadata.
        CounterReset.Decision before = CounterReset.check(disabled, new JSONObject(), MIDNIGHT + HOUR);
        JSONObject enabled = state(true, "06:30");
        // Enabled after the time has passed today: today counts as done.
        CounterReset.Decision changed = CounterReset.check(enabled, before.metadata, MIDNIGHT + 8 * HOUR);
        assertNull(changed.command);
        assertNull(CounterReset.check(enabled, changed.metadata, MIDNIGHT + 9 * HOUR).command);
        // A check early on the next day moves the metadata on to that date.
        CounterReset.Decision tomorrow = CounterReset.check(enabled, changed.metadata, MIDNIGHT + DAY + HOUR);
        // The clock then goes back a day. Nothing fires, and the metadata keeps the later date
        // instead of going backwards.
        assertNull(CounterReset.check(enabled, tomorrow.metadata, MIDNIGHT + 8 * HOUR).command);
        assertEquals("2027-01-02", CounterReset.check(enabled, tomorrow.metadata, MIDNIGHT + 8 * HOUR).metadata.opt("date"));
    }

    @Test public void badMetadataIsRefused() {
        JSONObject state = state(true, "06:30");
        JSONObject metadata = CounterReset.check(state, new JSONObject(), MIDNIGHT).metadata;
        // The metadata is checked strictly: an impossible calendar date, a schema other than the
        // stored one, or any extra key is refused.
        refused("INVALID_RESET_STATE", () -> CounterReset.check(state, CounterModel.merge(metadata, "date", "2027-02-30"), MIDNIGHT));
        refused("INVALID_RESET_STATE", () -> CounterReset.check(state, CounterModel.merge(metadata, "schema", 2), MIDNIGHT));
        refused("INVALID_FIELDS", () -> CounterReset.check(state, CounterModel.merge(metadata, "extra", ""), MIDNIGHT));
    }
}
