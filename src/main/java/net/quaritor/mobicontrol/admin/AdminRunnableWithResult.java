/*
 * Bundles work that needs the administrator with the result to fall back on and a text for the
 * log; the exception type parameter lets the work throw a checked exception of the caller's
 * choice.
 */
package net.quaritor.mobicontrol.admin;

/**
 * Work that needs the device admin, with the value to use when the admin is not active.
 *
 * @param <V> the result type
 * @param <T> the exception type the work may throw
 */
public interface AdminRunnableWithResult<V, T extends Throwable> {
    V run() throws T;

    V getDefault();

    /**
     * What the work does, for the log.
     */
    String describe();
}
