/*
 * Pairs a menu label with the action run when it is chosen.
 */
package app.midi;

public class MenuEntry {
    public final String text;
    public final Runnable action;

    public MenuEntry(String text, Runnable action) {
        this.text = text;
        this.action = action;
    }
}
