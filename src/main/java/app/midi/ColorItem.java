/*
 * Pairs a display label with a colour value string.
 */
package app.midi;

public class ColorItem {
    public String label, value;

    public ColorItem(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
