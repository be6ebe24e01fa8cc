package app.dispatch;

/**
 * Whether a task may block its thread.
 */
public final class TaskKind {
    public final boolean blocking;

    /**
     * Package-private, so outside app.dispatch the two TaskKinds constants are the only kinds.
     */
    TaskKind(boolean blocking) {
        this.blocking = blocking;
    }
}
