package app.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs submitted tasks on its own daemon threads: non-blocking tasks on a fixed pool sized to the
 * processors, blocking tasks on threads of their own so they cannot starve the rest.
 */
public final class WorkScheduler {
    private final ExecutorService workers;
    private final ExecutorService blockingWorkers;

    public WorkScheduler(String name) {
        // At least two workers even on one processor; e.g. 8 processors give 8 threads, 1 gives 2.
        int size = Math.max(2, Runtime.getRuntime().availableProcessors());
        workers = Executors.newFixedThreadPool(size, daemonThreads(name + "-worker"));
        // Reuses idle threads and adds one whenever all are busy, so blocking tasks never queue
        // behind each other.
        blockingWorkers = Executors.newCachedThreadPool(daemonThreads(name + "-blocking"));
    }

    /**
     * kind must not be null; a null kind throws NullPointerException.
     */
    public void submit(Runnable task, TaskKind kind) {
        if (kind.blocking) {
            blockingWorkers.execute(task);
        } else {
            workers.execute(task);
        }
    }

    private static ThreadFactory daemonThreads(String prefix) {
        // One counter per factory, so each pool numbers its own threads from 1.
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM running once the other threads end.
            thread.setDaemon(true);
            return thread;
        };
    }
}
