/*
 * Shared musical text symbols, held as Unicode escapes in four public constants.
 */
package app.midi;

public class MusicSymbols {
    public static final String symbol = "\u266B", sharpSymbol = "\u266F", flatSymbol = "\u266D", inOutSymbol = "\u21C4";
}
