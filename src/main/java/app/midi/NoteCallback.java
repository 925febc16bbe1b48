/*
 * A runnable whose fields the caller fills with one note event before running it.
 */
package app.midi;

public abstract class NoteCallback implements Runnable {
    public int channel, note, velocity;
}
