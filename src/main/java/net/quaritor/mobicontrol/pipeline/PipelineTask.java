/*
 * Subclasses implement executeInternal; ExecutionPipeline calls it on the main thread and logs any
 * exception it throws.
 */
package net.quaritor.mobicontrol.pipeline;

/**
 * A unit of work run by the {@link ExecutionPipeline}.
 *
 * @param <T> the task's result type
 * @param <E> the exception the task may throw
 */
public abstract class PipelineTask<T, E extends Exception> {
    protected abstract void executeInternal() throws E;
}
