/*
 * Coroutine dispatcher that sends every runnable to the shared dispatcher's scheduler as blocking
 * work. It does not read the coroutine context.
 */
package app.dispatch;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;

public final class MainDispatcher extends CoroutineDispatcher {
    public static final MainDispatcher INSTANCE = new MainDispatcher();

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable) {
        TaskDispatcher dispatcher = SharedDispatcher.INSTANCE;
        TaskKind kind = TaskKinds.BLOCKING;
        // The blocking kind marks these tasks as work that may hold a thread.
        dispatcher.scheduler.submit(runnable, kind);
    }
}
