package async;

/**
 * Base of the dispatcher that the main code hands its tasks to.
 */
public abstract class MainBaseDispatcher extends BaseDispatcher {
}
