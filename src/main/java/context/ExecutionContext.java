package context;

/**
 * The context a task is dispatched in.
 */
public interface ExecutionContext {
}
