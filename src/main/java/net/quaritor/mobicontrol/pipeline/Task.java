/*
 * Callback-based contract: execute reports through the callback and may throw E, while rollback
 * takes the same kind of callback and declares no exception.
 */
package net.quaritor.mobicontrol.pipeline;

/**
 * Work that reports its outcome to a callback and can be rolled back.
 *
 * @param <T> the result type of the task
 * @param <E> the exception type the task may throw
 */
public interface Task<T, E extends Throwable> {
    void execute(TaskCallback<T> callback) throws E;

    void rollback(TaskCallback<T> callback);
}
