package menu;

/**
 * Shows a menu's actions and reports its events to {@link #callback}.
 */
public class ActionPresenter {
    /**
     * Null until assigned.
     */
    public MenuCallback callback;
}
