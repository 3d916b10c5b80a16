package net.quaritor.mobicontrol.pipeline;

/**
 * A unit of work that an {@link ExecutionPipeline} runs in its turn.
 *
 * @param <T> the result type of the task
 * @param <E> the exception type the task may throw
 */
public abstract class PipelineTask<T, E extends Exception> {
    /**
     * The task's work, run by the pipeline.
     */
    protected abstract void executeInternal() throws E;
}
