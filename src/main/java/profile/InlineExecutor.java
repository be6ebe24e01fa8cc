package profile;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task at once on the calling thread.
 */
public final class InlineExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        // Anything the task throws reaches the caller of execute.
        command.run();
    }
}
