/*
 * Failure channel of a Task; the only outcome it receives is a MobiControlException passed to
 * onError.
 */
package net.quaritor.mobicontrol.pipeline;

import net.quaritor.mobicontrol.MobiControlException;

/**
 * Receives the outcome of a {@link Task}.
 *
 * @param <T> the result type of the task
 */
public interface TaskCallback<T> {
    void onError(MobiControlException error);
}
