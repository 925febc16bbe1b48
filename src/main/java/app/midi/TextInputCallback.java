/*
 * A runnable whose text field is filled before it runs.
 */
package app.midi;

public abstract class TextInputCallback implements Runnable {
    public String text;
}
