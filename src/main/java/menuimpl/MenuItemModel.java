package menuimpl;

/**
 * One menu item; {@link #subMenu} is null when the item opens no submenu.
 */
public class MenuItemModel {
    public SubMenuModel subMenu;

    /**
     * subMenu stays null: the item opens nothing.
     */
    public MenuItemModel() {
    }

    public MenuItemModel(SubMenuModel subMenu) {
        this.subMenu = subMenu;
    }
}
