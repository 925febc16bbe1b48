/*
 * A runnable given the reset state in its field before each run.
 */
package app.midi;

public abstract class ResetCallback implements Runnable {
    public int state;
}
