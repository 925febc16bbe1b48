/*
 * Carries a background job's outcome; success starts true, and runCancellableInBackground sets it
 * and copies it to the done task.
 */
package app.midi;

public abstract class BackgroundTask implements Runnable {
    public boolean success = true, hasWarning;
    public Result result;
    public Exception error;

    public void run() {
    }

    public void saveBackgroundTime() {
    }
}
