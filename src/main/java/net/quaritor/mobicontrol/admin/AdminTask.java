/*
 * Wraps another Task so that it runs only while the given AdminContext reports admin active.
 * Otherwise the callback receives a MobiControlException and the wrapped task does not run. The
 * check happens each time execute is called, not at construction. rollback is passed straight
 * through without any admin check.
 */
package net.quaritor.mobicontrol.admin;

import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.pipeline.Task;
import net.quaritor.mobicontrol.pipeline.TaskCallback;

import org.jetbrains.annotations.NotNull;

/**
 * Generic task executed on background thread to handle work which requires admin rights. It will only be executed if
 * admin is active in the current AdminContext.
 * 
 * @param <T>
 *            the result type of the task
 * @param <E>
 *            the exception type the task may throw
 */
public class AdminTask<T, E extends Throwable> implements Task<T, E> {

    private final Task<T, E> task;
    private final AdminContext adminContext;

    /**
     * Constructor which accepts both Task and admin context to operate with.
     * 
     * @param task
     *            task to be executed
     * @param adminContext
     *            admin context in which task should be executed
     */
    public AdminTask(@NotNull final Task<T, E> task, @NotNull final AdminContext adminContext) {
        this.task = task;
        this.adminContext = adminContext;
    }

    /**
     * {@link Task#execute(net.quaritor.mobicontrol.pipeline.TaskCallback)}
     */
    @Override
    public void execute(@NotNull final TaskCallback<T> adminContextTaskCallback) throws E {
        // isAdminActive is read once. The context's lock is not held during task.execute, so the
        // admin state can change while the task runs.
        if (adminContext.isAdminActive()) {
            task.execute(adminContextTaskCallback);
        } else {
            // The error goes to the callback instead of being thrown, so callers see a disabled
            // admin as an ordinary task failure.
            adminContextTaskCallback.onError(new MobiControlException(
                    "Trying to execute AdminTask with disabled admin"));
        }
    }

    /**
     * {@link Task#rollback(net.quaritor.mobicontrol.pipeline.TaskCallback)}
     */
    @Override
    public void rollback(@NotNull final TaskCallback<T> callback) {
        task.rollback(callback);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AdminTask{");
        sb.append("task=").append(task);
        sb.append('}');
        return sb.toString();
    }
}
