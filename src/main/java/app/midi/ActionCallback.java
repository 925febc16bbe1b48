/*
 * Callback whose inputs (action, mode, index) are public fields that the caller sets just before
 * calling run.
 */
package app.midi;

public abstract class ActionCallback implements Runnable {
    public int action, mode, index;
}
