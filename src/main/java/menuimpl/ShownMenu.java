package menuimpl;

/**
 * A menu that a cascading popup is showing.
 */
public class ShownMenu {
    /**
     * Found in showingMenus by identity, since equals is not overridden.
     */
    public final MenuModel menu;

    public ShownMenu(MenuModel menu) {
        this.menu = menu;
    }
}
