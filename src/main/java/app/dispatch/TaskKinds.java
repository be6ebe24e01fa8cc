package app.dispatch;

/**
 * The two kinds of task a scheduler runs.
 */
public final class TaskKinds {
    public static final TaskKind BLOCKING = new TaskKind(true);
    public static final TaskKind NON_BLOCKING = new TaskKind(false);

    /**
     * Private, so the class only ever holds its two constants.
     */
    private TaskKinds() {
    }
}
