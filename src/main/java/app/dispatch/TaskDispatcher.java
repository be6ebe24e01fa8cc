package app.dispatch;

import async.BaseDispatcher;

import context.ExecutionContext;

/**
 * Hands every task to the shared scheduler as non-blocking work; the execution context is not
 * consulted.
 */
public abstract class TaskDispatcher extends BaseDispatcher {

    public WorkScheduler scheduler;

    @Override
    public final void dispatch(ExecutionContext context, Runnable runnable) {
        this.scheduler.submit(runnable, TaskKinds.NON_BLOCKING);
    }
}
