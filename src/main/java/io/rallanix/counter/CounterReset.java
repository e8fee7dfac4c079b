/*
 * Decides on each check whether the counter's daily reset is due, and returns the reset command
 * along with the metadata to store for the next check. The caller passes the state, the metadata
 * returned last time (an empty object the first time) and the current time. All local date and
 * time calculations use the timezone from the reset settings. The metadata records the canonical
 * reset settings, the latest local date seen and the last date a reset was due, which keeps resets
 * to one per day and stops a settings change from firing one on its own.
 */
package io.rallanix.counter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Pure daily-reset decision with an explicit timezone and replay key. */
public final class CounterReset {
    public static final class Decision {
        public final JSONObject metadata;
        public final JSONObject command;
        Decision(JSONObject metadata, JSONObject command) { this.metadata = metadata; this.command = command; }
    }

    public static Decision check(JSONObject state, JSONObject input, long nowMillis) {
        JSONObject settings = state.optJSONObject("settings").optJSONObject("reset");
        String schedule = CounterModel.canonical(settings);
        Calendar calendar = Calendar.getInstance(
            TimeZone.getTimeZone(settings.optString("timezone")),
            Locale.ROOT);
        calendar.setTimeInMillis(nowMillis);
        String date = String.format(Locale.ROOT, "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH));
        String lastSeen = "";
        String lastFired = "";
        if (input.length() > 0) {
            CounterJson.fields(input, "schema", "schedule", "date", "done");
            CounterException.require(
                Integer.valueOf(1).equals(input.opt("schema")) && input.opt("schedule") instanceof String,
                "INVALID_RESET_STATE");
            lastSeen = date(input.opt("date"));
            lastFired = date(input.opt("done"));
        }
        String time = settings.optString("time");
        // Both values are minutes since midnight: time 06:30 gives scheduled 390, and at 07:05
        // local time minute is 425, so the reset is due.
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // The slicing assumes the HH:mm shape that CounterModel.settings enforces.
        int scheduled = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
        // On the first check, or after the reset settings change, the stored schedule differs and
        // no command is issued in that call.
        boolean changed = !schedule.equals(input.opt("schedule"));
        boolean enabled = settings.optBoolean("enabled");
        // If the new schedule's time has already passed today, today is marked done, so the change
        // itself does not trigger a reset later today.
        if (changed && enabled && minute >= scheduled && date.compareTo(lastFired) > 0) lastFired = date;
        JSONObject command = null;
        // yyyy-MM-dd strings compare correctly as text, and the empty string sorts before any
        // date. A date earlier than lastSeen means the clock went back, and nothing fires.
        if (!changed && enabled && date.compareTo(lastSeen) >= 0
                && date.compareTo(lastFired) > 0 && minute >= scheduled) {
            String commandId = "auto_" + date;
            JSONObject old = state.optJSONObject("clients").optJSONObject("system_auto");
            // If the system_auto record already holds today's id, the reset was already applied
            // and only the done date is updated; otherwise the command continues that record's
            // sequence.
            if (old == null || !commandId.equals(old.opt("id"))) {
                command = CounterWire.json(
                    "id", commandId,
                    "sequence", old == null ? 1 : old.optLong("sequence") + 1,
                    "expectedRevision", state.opt("revision"),
                    "action", "reset");
            }
            lastFired = date;
        }
        // The stored date never moves backwards, because it keeps the later of today and the last
        // date seen.
        return new Decision(
            CounterWire.json("schema", 1, "schedule", schedule,
                "date", date.compareTo(lastSeen) > 0 ? date : lastSeen,
                "done", lastFired),
            command);
    }

    /**
     * Accepts the empty string, which means no date yet, or a real calendar date; the strict
     * parser rejects values such as month 13 or the 31st of a 30-day month.
     */
    private static String date(Object value) {
        CounterException.require(value instanceof String, "INVALID_RESET_STATE");
        String result = (String) value;
        if (result.isEmpty()) return result;
        CounterException.require(result.matches("\\d{4}-\\d\\d-\\d\\d"), "INVALID_RESET_STATE");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        try { format.parse(result); return result; }
        catch (ParseException error) { throw new CounterException("INVALID_RESET_STATE"); }
    }

    private CounterReset() {}
}
