package app.dispatch;

/**
 * The one dispatcher whose scheduler every task goes to.
 */
public final class SharedDispatcher extends TaskDispatcher {
    /**
     * Created when the class loads; every task goes to this one instance's scheduler.
     */
    public static final SharedDispatcher INSTANCE = new SharedDispatcher();

    private SharedDispatcher() {
        // Its threads are named shared-worker-N and shared-blocking-N.
        this.scheduler = new WorkScheduler("shared");
    }
}
