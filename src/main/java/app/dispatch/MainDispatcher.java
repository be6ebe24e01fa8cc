package app.dispatch;

import async.MainBaseDispatcher;

import context.ExecutionContext;

/**
 * Singleton whose tasks go to the shared dispatcher's scheduler, tagged as blocking work.
 */
public final class MainDispatcher extends MainBaseDispatcher {
    public static final MainDispatcher INSTANCE = new MainDispatcher();

    @Override
    public final void dispatch(ExecutionContext context, Runnable runnable) {
        TaskDispatcher dispatcher = SharedDispatcher.INSTANCE;
        TaskKind kind = TaskKinds.BLOCKING;
        // Reads the scheduler field directly, so it must already be set on the shared instance
        // before any dispatch.
        dispatcher.scheduler.submit(runnable, kind);
    }
}
