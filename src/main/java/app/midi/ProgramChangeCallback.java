/*
 * A runnable whose channel and program fields are filled before each run.
 */
package app.midi;

public abstract class ProgramChangeCallback implements Runnable {
    public int channel, program;
}
