/*
 * Strict entry points for JSON that crosses a boundary: one object of bounded size in valid UTF-8,
 * a closed set of field names, and whole numbers within a range.
 */
package io.rallanix.counter;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CounterJson {
    /**
     * Parses exactly one JSON object of at most limit bytes; malformed UTF-8, any other value or
     * trailing text throws INVALID_JSON.
     */
    public static JSONObject object(byte[] utf8, int limit) {
        CounterException.require(utf8 != null && utf8.length <= limit, "INVALID_JSON");
        try {
            String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(utf8)).toString();
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            CounterException.require(value instanceof JSONObject && tokener.nextClean() == 0, "INVALID_JSON");
            return (JSONObject) value;
        } catch (CharacterCodingException | JSONException error) {
            throw new CounterException("INVALID_JSON");
        }
    }

    /** The same rule as CounterModel.allow: no null object and no key outside names. */
    public static void fields(JSONObject source, String... names) {
        CounterModel.allow(source, names);
    }

    /** True only for an Integer or Long within min..max. */
    public static boolean integer(Object value, long min, long max) {
        if (!(value instanceof Integer) && !(value instanceof Long)) return false;
        long number = ((Number) value).longValue();
        return number >= min && number <= max;
    }

    private CounterJson() {}
}
