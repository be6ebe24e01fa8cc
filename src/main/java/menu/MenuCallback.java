package menu;

import menuimpl.MenuModel;
import menuimpl.SubMenuModel;

/**
 * Receives a presenter's menu events.
 */
public interface MenuCallback {
    /** Called when a menu closes or changes. */
    void onEntryChanged(MenuModel menu, boolean allMenusAreClosing);

    /** Returns true when the callback handles opening the submenu itself. */
    boolean shouldHandle(SubMenuModel subMenu);
}
