package menu;

import menuimpl.MenuItemModel;
import menuimpl.MenuModel;

/**
 * Told when the pointer rests on a menu item and when it leaves the menu.
 */
public interface HoverListener {
    /** Schedules the hover action for the item of a showing menu. */
    void scheduleDelayed(MenuModel menu, MenuItemModel item);

    /** Drops the menu's pending hover action. */
    void cancelPending(MenuModel menu, MenuItemModel item);
}
