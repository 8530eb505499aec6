// A menu screen. Types: 0 top menus, 1 lists, 2 text pages.
public final class Menu {

    public String title;
    public String[] items;
    public int type;
    public Menu parent;
    public Menu next;
    /**
     * Index into items, where setItem writes.
     */
    public int selected;
    public boolean confirmable;
    public boolean locked;

    public Menu(String title, String[] items, int type) {
        this.title = title;
        this.items = items;
        this.type = type;
    }

    public int size() {
        return items.length;
    }

    // Replaces the selected item
    public void setItem(String item) {
        // selected must lie within items, or this throws ArrayIndexOutOfBoundsException.
        items[selected] = item;
    }
}
