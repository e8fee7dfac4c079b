/*
 * Returns the given epoch plus the monotonic time elapsed since construction; for example, epoch
 * 1000 and 250 ms elapsed gives 1250.
 */
package io.rallanix.counter;

/** Maps monotonic time onto an epoch-based clock. */
public final class CounterClock implements CounterLanServer.Clock {
	private final long epoch;
	private final long start;
	private final CounterLanServer.Clock monotonic;

	public CounterClock(long epochNow, CounterLanServer.Clock mono) { epoch = epochNow; monotonic = mono; start = mono.now(); }

	@Override
	public long now() { return epoch + monotonic.now() - start; }
}
