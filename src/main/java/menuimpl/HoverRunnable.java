package menuimpl;

import app.bridge.DelegatingHost;

/**
 * Runs when the hover delay ends: closes the menu shown after the hovered one and opens the
 * hovered item's submenu, if it has one.
 */
public final class HoverRunnable implements Runnable {
    public final DelegatingHost host;
    public final ShownMenu next;
    public final MenuItemModel item;
    public final MenuModel menu;

    public HoverRunnable(DelegatingHost host, ShownMenu next, MenuItemModel item, MenuModel menu) {
        this.host = host;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        // host.target must be a CascadingPopup; anything else throws ClassCastException.
        CascadingPopup popup = (CascadingPopup) host.target;
        if (next != null) {
            // The closed menu and any opened from it stop showing.
            int index = popup.showingMenus.indexOf(next);
            // Removes from the end back to next; e.g. [a, next, c] closes c, then next, leaving
            // [a].
            if (index >= 0) {
                while (popup.showingMenus.size() > index) {
                    popup.showingMenus.remove(popup.showingMenus.size() - 1).menu.close(false);
                }
            } else {
                // Not listed: only next itself is closed.
                next.menu.close(false);
            }
        }
        // The opened submenu goes to the end as the newest shown menu.
        if (item != null && item.subMenu != null) {
            item.subMenu.open();
            popup.showingMenus.add(new ShownMenu(item.subMenu));
        }
    }
}
