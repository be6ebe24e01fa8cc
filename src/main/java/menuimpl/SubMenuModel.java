package menuimpl;

/**
 * A menu opened from an item of {@link #parentMenu}.
 */
public class SubMenuModel extends MenuModel {
    public final MenuModel parentMenu;

    public SubMenuModel(MenuModel parentMenu) {
        this.parentMenu = parentMenu;
    }

    @Override
    public MenuModel rootMenu() {
        // Recurses through the parents; parentMenu must not be null.
        return parentMenu.rootMenu();
    }
}
