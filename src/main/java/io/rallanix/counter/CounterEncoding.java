/*
 * Base64 text for the binary values the counter carries in JSON: keys, signatures, EC points,
 * sealed bodies and audio chunks.
 */
package io.rallanix.counter;

import java.util.Base64;

public final class CounterEncoding {
    public static String encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /** Null, malformed text or more than max decoded bytes throws INVALID_ENCODING. */
    public static byte[] decode(String value, int max) {
        CounterException.require(value != null && value.length() <= (max + 2) / 3 * 4, "INVALID_ENCODING");
        byte[] result;
        try {
            result = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException error) {
            throw new CounterException("INVALID_ENCODING");
        }
        CounterException.require(result.length <= max, "INVALID_ENCODING");
        return result;
    }

    private CounterEncoding() {}
}
