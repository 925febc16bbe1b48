/*
 * Keeps one static, mutable rotation count, starting at two.
 */
package app.midi;

public class AdConfig {
    public static int rotationCount = 2;
}
