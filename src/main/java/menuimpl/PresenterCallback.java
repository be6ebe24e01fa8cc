package menuimpl;

/**
 * Receives the menu events a presenter passes on.
 */
public interface PresenterCallback {
    /** Called when a menu closes or changes. */
    void onEntryChanged(MenuModel menu, boolean allMenusAreClosing);

    /** Returns true when the callback handles opening the submenu itself. */
    boolean shouldHandle(SubMenuModel subMenu);
}
