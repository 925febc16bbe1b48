/*
 * Names a note number by its remainder mod 12, e.g. 61 gives C#.
 */
package app.midi;

public class NoteNames {
    private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    public static String noteName(int note) {
        return NAMES[note % 12];
    }
}
