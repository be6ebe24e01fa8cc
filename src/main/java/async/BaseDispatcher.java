package async;

import context.ExecutionContext;

/**
 * Runs tasks somewhere other than the caller's stack.
 */
public abstract class BaseDispatcher {
    /** Runs the task later, on this dispatcher's threads. */
    public abstract void dispatch(ExecutionContext context, Runnable runnable);
}
