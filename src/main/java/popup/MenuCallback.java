package popup;

/**
 * Told which item of a shown menu the user picked.
 */
public interface MenuCallback {
    void onItemSelected(MenuBuilder menu, int index);
}
