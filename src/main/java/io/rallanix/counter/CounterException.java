/*
 * The one failure type of the counter: a short machine-readable code, such as COUNTER_BOUND or
 * INVALID_ID, that callers report as it is.
 */
package io.rallanix.counter;

public final class CounterException extends RuntimeException {
    public final String code;

    public CounterException(String code) {
        super(code);
        this.code = code;
    }

    public static void require(boolean ok, String code) {
        if (!ok) throw new CounterException(code);
    }
}
