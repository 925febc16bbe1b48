/*
 * Callback that receives channel, function and value through public fields before run.
 */
package app.midi;

public abstract class ControlChangeCallback implements Runnable {
    public int channel, function, value;
}
