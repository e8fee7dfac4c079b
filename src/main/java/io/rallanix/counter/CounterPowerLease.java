/*
 * Renewable lease whose close throws no checked exception, for use in try-with-resources.
 */
package io.rallanix.counter;

interface CounterPowerLease extends AutoCloseable {
    void renew();
    @Override void close();
}
