/*
 * Base coroutine dispatcher that gives each runnable to its scheduler as non-blocking work.
 */
package app.dispatch;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

public abstract class TaskDispatcher extends CoroutineDispatcher {

    /**
     * Must be assigned before the first dispatch, which dereferences it.
     */
    public WorkScheduler scheduler;

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        this.scheduler.submit(runnable, TaskKinds.NON_BLOCKING);
    }
}
