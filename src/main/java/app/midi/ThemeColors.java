/*
 * A single shared, changeable accent colour value.
 */
package app.midi;

public class ThemeColors {
    public static int accent = 0xFF4FC3F7;
}
