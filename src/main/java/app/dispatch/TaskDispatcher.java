package app.dispatch;

import async.BaseDispatcher;

import context.ExecutionContext;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Hands every task to the shared scheduler as non-blocking work; the execution context is not
 * consulted.
 */
public abstract class TaskDispatcher extends BaseDispatcher {

    public WorkScheduler scheduler;

    @Override
    public final void dispatch(ExecutionContext context, Runnable runnable) {
        WorkScheduler s = this.scheduler;
        // reading the static updater forces the scheduler class to be initialised
        AtomicLongFieldUpdater atomicLongFieldUpdater = WorkScheduler.stateUpdater;
        s.submit(runnable, TaskKinds.NON_BLOCKING);
    }
}
