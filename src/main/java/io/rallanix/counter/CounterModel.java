/*
 * Validates, normalizes and updates the state of a shared numeric counter, all held as plain JSON
 * objects. Incoming settings and commands pass through settings and command, which reject unknown
 * keys and fill in defaults. create builds a fresh state, restore rechecks a persisted one, and
 * apply turns one client command into a new state plus a receipt. Each client's last sequence,
 * command id, canonical command text and receipt are kept under clients, so apply can answer a
 * retried command with the stored receipt instead of counting it twice. The methods build new
 * objects rather than editing their inputs.
 */
package io.rallanix.counter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CounterModel {
    /**
     * Upper bound for both revisions and client sequence numbers; apply refuses any change once
     * the revision has reached it.
     */
    public static final long REVISION_LIMIT = 1_000_000_000_000L;
    private static final List<String> ACTIONS = Arrays.asList("increment", "decrement", "reset", "set", "recall", "configure");
    /**
     * The first five actions, that is everything except configure, and the only names allowed in a
     * notification's on list. As a subList it is a view over ACTIONS, which is fixed-size.
     */
    private static final List<String> NUMBER_ACTIONS = ACTIONS.subList(0, 5);

    private static void need(boolean ok, String code) {
        CounterException.require(ok, code);
    }

    /**
     * Deep copy made by serializing to UTF-8 text and parsing it back through CounterJson.object
     * with a limit of 1,048,576, so the result shares no nested objects or arrays with the source.
     */
    static JSONObject copy(JSONObject source) {
        return CounterJson.object(source.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), 1_048_576);
    }

    /**
     * Rejects a null object or any key not among names, both with INVALID_FIELDS; absent keys pass
     * and are left to fallback.
     */
    static void allow(JSONObject source, String... names) {
        need(source != null, "INVALID_FIELDS");
        java.util.Set<String> allowed = new java.util.HashSet<>(Arrays.asList(names));
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) need(allowed.contains(keys.next()), "INVALID_FIELDS");
    }

    /**
     * Treats a missing key and an explicit JSON null alike and returns the default, so {"digits":
     * null} yields the default 0.
     */
    private static Object fallback(JSONObject source, String key, Object value) {
        Object result = source.opt(key);
        return result == null || result == JSONObject.NULL ? value : result;
    }

    private static String text(Object value, int max) {
        need(value instanceof String, "INVALID_TEXT");
        String result = (String) value;
        // Length is counted in UTF-16 chars. The (?s) flag lets the pattern span line breaks, so a
        // control character anywhere, including a newline or tab, fails the check.
        need(result.length() <= max && !result.matches("(?s).*[\\x00-\\x1f\\x7f].*"), "INVALID_TEXT");
        return result;
    }

    private static boolean bool(Object value, String code) {
        need(value instanceof Boolean, code);
        return (Boolean) value;
    }

    /**
     * The range test is left to CounterJson.integer, and the cast to Number runs only after it
     * passes, so a non-number fails with the given code.
     */
    private static long integer(Object value, long min, long max, String code) {
        need(CounterJson.integer(value, min, max), code);
        return ((Number) value).longValue();
    }

    private static JSONObject object(Object value, String code) {
        need(value instanceof JSONObject, code);
        return (JSONObject) value;
    }

    /**
     * Returns a complete, normalized settings object in which every key is present and nothing
     * outside the allowed names survives. An empty input yields label Compteur, no prefix or
     * suffix, 0 digits, maximum 999999, overflow stop, no effect at 800 ms, no audio, volume 0.7,
     * locale fr-FR, the default template, notify on increment and recall, and a disabled reset at
     * 00:00 Europe/Paris.
     */
    public static JSONObject settings(JSONObject source) {
        allow(source, "label", "prefix", "suffix", "digits", "maximum", "overflow", "notification", "reset");
        String label = text(fallback(source, "label", "Compteur"), 120);
        String prefix = text(fallback(source, "prefix", ""), 24);
        String suffix = text(fallback(source, "suffix", ""), 24);
        // Checked after text, so a label made only of spaces is refused even though its characters
        // are allowed.
        need(!label.trim().isEmpty(), "INVALID_LABEL");
        long digits = integer(fallback(source, "digits", 0), 0, 9, "INVALID_RANGE");
        long maximum = integer(fallback(source, "maximum", 999999), 0, 999999999, "INVALID_RANGE");
        Object overflow = fallback(source, "overflow", "stop");
        need(Arrays.asList("stop", "wrap").contains(overflow), "INVALID_OVERFLOW");
        JSONObject notification = object(fallback(source, "notification", new JSONObject()), "INVALID_FIELDS");
        allow(notification, "effect", "effectMs", "beep", "speech", "volume", "locale", "voice", "template", "on");
        Object effect = fallback(notification, "effect", "none");
        need(Arrays.asList("none", "pulse", "flash").contains(effect), "INVALID_EFFECT");
        long effectMs = integer(fallback(notification, "effectMs", 800), 200, 5000, "INVALID_EFFECT");
        boolean beep = bool(fallback(notification, "beep", false), "INVALID_AUDIO");
        boolean speech = bool(fallback(notification, "speech", false), "INVALID_AUDIO");
        Object volume = fallback(notification, "volume", 0.7);
        need(volume instanceof Number, "INVALID_VOLUME");
        double volumeValue = ((Number) volume).doubleValue();
        need(volumeValue >= 0 && volumeValue <= 1, "INVALID_VOLUME");
        Object locale = fallback(notification, "locale", "fr-FR");
        need(Arrays.asList("fr-FR", "en-GB", "en-US", "de-DE", "es-ES", "it-IT").contains(locale), "INVALID_LOCALE");
        String voice = text(fallback(notification, "voice", ""), 200);
        String template = text(fallback(notification, "template", "Client {prefix} {number} {suffix}"), 200);
        // Stripping the four known placeholders and then finding any leftover brace rejects
        // unknown or broken placeholders: "Client {number}" passes, while "Client {count}" and
        // "Client {number" fail.
        need(!template.trim().isEmpty() && !template.replaceAll("\\{(?:number|prefix|suffix|rayon)\\}", "").matches("(?s).*[{}].*"), "INVALID_TEMPLATE");
        Object onValue = fallback(notification, "on", new JSONArray(Arrays.asList("increment", "recall")));
        need(onValue instanceof JSONArray, "INVALID_NOTIFY_ACTIONS");
        JSONArray on = (JSONArray) onValue;
        need(on.length() <= 5, "INVALID_NOTIFY_ACTIONS");
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < on.length(); i++) {
            Object action = on.opt(i);
            // contains fails first for non-strings, so the cast only runs on a known action name.
            // seen.add returns false on a repeat, which rejects duplicates; with the five-entry
            // cap, each action can appear at most once.
            need(NUMBER_ACTIONS.contains(action) && seen.add((String) action), "INVALID_NOTIFY_ACTIONS");
        }
        JSONObject reset = object(fallback(source, "reset", new JSONObject()), "INVALID_FIELDS");
        allow(reset, "enabled", "time", "timezone");
        boolean enabled = bool(fallback(reset, "enabled", false), "INVALID_RESET");
        Object time = fallback(reset, "time", "00:00");
        // Accepts only zero-padded 24-hour HH:mm from 00:00 to 23:59. CounterReset relies on this
        // exact shape when it slices out the hours and minutes.
        need(time instanceof String && ((String) time).matches("(?:[01]\\d|2[0-3]):[0-5]\\d"), "INVALID_RESET");
        String timezone = text(fallback(reset, "timezone", "Europe/Paris"), 100);
        // The zone id must exactly match one of the ids the JVM reports as available.
        need(Arrays.asList(TimeZone.getAvailableIDs()).contains(timezone), "INVALID_TIMEZONE");
        return CounterWire.json("label", label, "prefix", prefix, "suffix", suffix, "digits", digits, "maximum", maximum, "overflow", overflow,
                "notification", CounterWire.json("effect", effect, "effectMs", effectMs, "beep", beep, "speech", speech, "volume", volumeValue,
                        "locale", locale, "voice", voice, "template", template, "on", new JSONArray(toList(on))),
                "reset", CounterWire.json("enabled", enabled, "time", time, "timezone", timezone));
    }

    /**
     * Copies the array elements into a list in their original order; settings has already refused
     * repeats in any on list that reaches here.
     */
    private static List<Object> toList(JSONArray values) {
        List<Object> result = new java.util.ArrayList<>();
        for (int i = 0; i < values.length(); i++) result.add(values.opt(i));
        return result;
    }

    /**
     * Builds the normalized command with keys in a fixed order: id, sequence, expectedRevision,
     * action, then number or settings. Sequences start at 1, but expectedRevision may be 0, the
     * revision of a newly created counter.
     */
    public static JSONObject command(JSONObject source) {
        allow(source, "id", "sequence", "expectedRevision", "action", "number", "settings");
        String id = CounterWire.id(CounterWire.string(source, "id"));
        long sequence = integer(source.opt("sequence"), 1, REVISION_LIMIT, "INVALID_SEQUENCE");
        long revision = integer(source.opt("expectedRevision"), 0, REVISION_LIMIT, "INVALID_SEQUENCE");
        Object action = source.opt("action");
        need(ACTIONS.contains(action), "INVALID_ACTION");
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", id); values.put("sequence", sequence); values.put("expectedRevision", revision); values.put("action", action);
        // number is required for set and forbidden for every other action; settings follows the
        // same rule for configure and goes through full validation.
        if ("set".equals(action)) values.put("number", integer(source.opt("number"), 0, 999999999, "INVALID_NUMBER"));
        else need(!source.has("number"), "UNEXPECTED_NUMBER");
        if ("configure".equals(action)) values.put("settings", settings(object(source.opt("settings"), "INVALID_SETTINGS")));
        else need(!source.has("settings"), "UNEXPECTED_SETTINGS");
        return new JSONObject(values);
    }

    /**
     * Builds a counter at revision 0 with value 0 and an empty clients map. Its settings are
     * validated first, so invalid settings throw instead of producing a counter.
     */
    public static JSONObject create(String counterId, String epoch, JSONObject settings) {
        return CounterWire.json("schema", 1, "counterId", CounterWire.id(counterId), "epoch", CounterWire.id(epoch),
                "revision", 0, "value", 0, "settings", settings(settings), "clients", new JSONObject());
    }

    /**
     * Client-facing view of a state: the same fields without clients, with settings copied so the
     * view shares nothing with the state.
     */
    public static JSONObject snapshot(JSONObject state) {
        return CounterWire.json("schema", 1, "counterId", state.opt("counterId"), "epoch", state.opt("epoch"), "revision", state.opt("revision"),
                "value", state.opt("value"), "settings", copy(state.optJSONObject("settings")));
    }

    /**
     * Pads the decimal value with leading zeros up to the digits setting and wraps it in prefix
     * and suffix. For example, 42 with digits 4, prefix A and an empty suffix gives A0042. A value
     * above maximum throws INVALID_NUMBER.
     */
    public static String format(long value, JSONObject settings) {
        integer(value, 0, settings.optLong("maximum"), "INVALID_NUMBER");
        String digits = Long.toString(value);
        while (digits.length() < settings.optInt("digits")) digits = "0" + digits;
        return settings.optString("prefix") + digits + settings.optString("suffix");
    }

    /**
     * Fills the notification template: {number} becomes the unpadded value, {prefix} and {suffix}
     * the matching settings, and {rayon} the label. Runs of whitespace are then collapsed and
     * trimmed, so the default template with empty prefix and suffix and value 7 turns "Client  7 "
     * into "Client 7".
     */
    public static String speech(long value, JSONObject settings) {
        integer(value, 0, settings.optLong("maximum"), "INVALID_NUMBER");
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\{(number|prefix|suffix|rayon)\\}").matcher(settings.optJSONObject("notification").optString("template"));
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = "number".equals(name) ? Long.toString(value) : settings.optString("rayon".equals(name) ? "label" : name);
            // quoteReplacement keeps any $ or backslash in a prefix, suffix or label literal,
            // instead of letting it be read as a group reference.
            matcher.appendReplacement(result, java.util.regex.Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Produces a deterministic text form of a JSON value with object keys sorted, so objects with
     * the same content compare equal whatever their insertion order. apply stores it to recognize
     * retried commands, and CounterReset uses it to spot changed reset settings.
     */
    static String canonical(Object value) {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            List<String> names = new java.util.ArrayList<>();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) names.add(keys.next());
            Collections.sort(names);
            List<String> fields = new java.util.ArrayList<>();
            for (String name : names) fields.add(JSONObject.quote(name) + ":" + canonical(source.opt(name)));
            return "{" + join(fields) + "}";
        } else if (value instanceof JSONArray) {
            List<String> items = new java.util.ArrayList<>();
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) items.add(canonical(values.opt(i)));
            return "[" + join(items) + "]";
        } else if (value instanceof String) {
            return JSONObject.quote((String) value);
        } else {
            return String.valueOf(value);
        }
    }

    private static String join(List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(',');
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Outcome of apply: the next state, the receipt to return, and whether the action should
     * trigger a notification.
     */
    public static final class Result {
        public final JSONObject state;
        public final JSONObject receipt;
        public final boolean announce;
        Result(JSONObject state, JSONObject receipt, boolean announce) { this.state = state; this.receipt = receipt; this.announce = announce; }
    }

    /**
     * Applies one command for clientId and returns a new state. A repeat of the client's last
     * sequence returns its stored receipt, marked replayed, with no state change and no
     * announcement. Any other command must be the client's next sequence and must name the current
     * revision; the value then changes, the revision rises by one and the client's record is
     * replaced.
     */
    public static Result apply(JSONObject current, String clientId, String role, JSONObject source) {
        CounterWire.id(clientId);
        need(Arrays.asList("cashier", "cloud", "system").contains(role), "FORBIDDEN");
        JSONObject command = command(source);
        JSONObject clients = current.optJSONObject("clients");
        JSONObject last = clients.optJSONObject(clientId);
        long sequence = command.optLong("sequence");
        long revision = current.optLong("revision");
        // Semantic key of the command: the canonical form of its action, number and settings,
        // leaving out id and sequence.
        String input = canonical(new JSONArray(Arrays.asList(command.opt("action"), command.opt("number"), command.opt("settings"))));
        if (last != null && sequence <= last.optLong("sequence")) {
            // A sequence older than the latest one is refused outright, so only a client's most
            // recent command can be replayed.
            need(sequence == last.optLong("sequence"), "ALREADY_APPLIED");
            // The same sequence with a different id or different content is a new command reusing
            // the number, not a retry.
            need(command.opt("id").equals(last.opt("id")) && input.equals(last.opt("semantic")), "SEQUENCE_REUSED");
            JSONObject old = copy(last.optJSONObject("receipt"));
            // The replayed receipt reports the revision that is current now, which may be later
            // than its appliedRevision if other clients have written since.
            return new Result(copy(current), merge(old, "replayed", true, "currentRevision", revision), false);
        }
        // Sequences must be contiguous per client: a new client starts at 1, and after 4 the next
        // must be 5.
        need(sequence == (last == null ? 1 : last.optLong("sequence") + 1), "SEQUENCE_GAP");
        // Optimistic concurrency: a command built against an older revision fails, and the client
        // must reread the state.
        need(command.optLong("expectedRevision") == revision, "REVISION_CONFLICT");
        need(revision < REVISION_LIMIT, "REVISION_EXHAUSTED");
        // Known clients are always accepted; a new client id is refused once 128 are recorded.
        need(last != null || clients.length() < 128, "CLIENT_LIMIT");
        String action = command.optString("action");
        // A configure command's settings take effect in this same step, so its maximum and
        // overflow rule already govern the bound check. Lowering maximum below the current value
        // therefore fails with COUNTER_BOUND.
        JSONObject active = "configure".equals(action) ? command.optJSONObject("settings") : current.optJSONObject("settings");
        long value = current.optLong("value");
        long maximum = active.optLong("maximum");
        // recall and configure fall through to default and keep the value unchanged, but they
        // still advance the revision.
        switch (action) {
            case "increment": value += 1; break;
            case "decrement": value -= 1; break;
            case "reset": value = 0; break;
            case "set": value = command.optLong("number"); break;
            default:
        }
        // Wrapping applies only to single steps from increment or decrement, never to set. With
        // maximum 99, incrementing 99 gives 100 and wraps to 0, and decrementing 0 gives -1 and
        // wraps to 99.
        if ((value < 0 || value > maximum) && Arrays.asList("increment", "decrement").contains(action) && "wrap".equals(active.opt("overflow"))) {
            value = value < 0 ? maximum : 0;
        }
        need(value >= 0 && value <= maximum, "COUNTER_BOUND");
        // The receipt is stored in the client record, and apply returns a separate copy of it.
        JSONObject receipt = CounterWire.json("id", command.opt("id"), "sequence", sequence, "appliedRevision", revision + 1, "value", value, "replayed", false, "currentRevision", revision + 1);
        JSONObject nextClients = merge(copy(clients), clientId, CounterWire.json("sequence", sequence, "id", command.opt("id"), "semantic", input, "receipt", receipt));
        // merge keeps every other key of current, such as schema, counterId and epoch, and
        // replaces only these four.
        JSONObject next = merge(copy(current), "revision", revision + 1, "value", value, "settings", copy(active), "clients", nextClients);
        // announce is true only when the action is in the active settings' on list, so with
        // default settings only increment and recall are announced.
        return new Result(next, copy(receipt), toList(active.optJSONObject("notification").optJSONArray("on")).contains(action));
    }

    /**
     * Shallow merge: copies source's keys in order, then applies replacements as alternating key
     * and value; a later pair overrides an existing key or an earlier pair.
     */
    static JSONObject merge(JSONObject source, Object... replacements) {
        Map<String, Object> values = new LinkedHashMap<>();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) { String key = keys.next(); values.put(key, source.opt(key)); }
        for (int i = 0; i < replacements.length; i += 2) values.put((String) replacements[i], replacements[i + 1]);
        return new JSONObject(values);
    }

    /**
     * Rebuilds a persisted state after checking that it belongs to the expected counter and epoch
     * and that every field and client record holds together. Returns a copy whose settings are
     * replaced by their normalized form.
     */
    public static JSONObject restore(JSONObject source, String counterId, String epoch) {
        CounterJson.fields(source, "schema", "counterId", "epoch", "revision", "value", "settings", "clients");
        // Integer.valueOf(1).equals matches only an Integer, so schema must have been parsed as
        // the integer 1.
        need(Integer.valueOf(1).equals(source.opt("schema")) && counterId.equals(source.opt("counterId")) && epoch.equals(source.opt("epoch")), "WRONG_COUNTER");
        integer(source.opt("revision"), 0, REVISION_LIMIT, "INVALID_STATE");
        JSONObject settings = settings(object(source.opt("settings"), "INVALID_STATE"));
        // The value is checked against the maximum from the restored settings, so a stored value
        // above that maximum fails as INVALID_STATE.
        integer(source.opt("value"), 0L, settings.optLong("maximum"), "INVALID_STATE");
        JSONObject clients = object(source.opt("clients"), "INVALID_STATE");
        need(clients.length() <= 128, "INVALID_STATE");
        Iterator<String> keys = clients.keys();
        while (keys.hasNext()) {
            String clientId = CounterWire.id(keys.next());
            JSONObject record = object(clients.opt(clientId), "INVALID_STATE");
            CounterJson.fields(record, "sequence", "id", "semantic", "receipt");
            long sequence = integer(record.opt("sequence"), 1, REVISION_LIMIT, "INVALID_STATE");
            CounterWire.id(CounterWire.string(record, "id"));
            Object semantic = record.opt("semantic");
            need(semantic instanceof String && ((String) semantic).length() <= 8192, "INVALID_STATE");
            JSONObject receipt = object(record.opt("receipt"), "INVALID_STATE");
            CounterJson.fields(receipt, "id", "sequence", "appliedRevision", "value", "replayed", "currentRevision");
            // A stored receipt cannot claim a revision earlier than 1 or later than the state's
            // own revision.
            long applied = integer(receipt.opt("appliedRevision"), 1, source.optLong("revision"), "INVALID_STATE");
            integer(receipt.opt("value"), 0, 999999999, "INVALID_STATE");
            // The receipt must match its record in id and sequence, must not be marked replayed,
            // and must show currentRevision equal to appliedRevision, which is how apply writes
            // it.
            need(record.opt("id").equals(receipt.opt("id")) && CounterJson.integer(receipt.opt("sequence"), sequence, sequence) && Boolean.FALSE.equals(receipt.opt("replayed")) && CounterJson.integer(receipt.opt("currentRevision"), applied, applied), "INVALID_STATE");
        }
        return merge(copy(source), "settings", settings);
    }

    private CounterModel() {}
}
