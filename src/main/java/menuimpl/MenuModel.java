package menuimpl;

/**
 * A menu that is either open or closed.
 */
public class MenuModel {
    private boolean open;

    public boolean isOpen() {
        return open;
    }

    public void open() {
        open = true;
    }

    /** Marks the menu closed. */
    public void close(boolean allMenusAreClosing) {
        // The flag is ignored here; the menu closes either way.
        open = false;
    }

    /** The top menu of this menu's tree; a plain menu is its own root. */
    public MenuModel rootMenu() {
        return this;
    }
}
