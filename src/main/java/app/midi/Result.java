/*
 * Carries a message text back from a task, such as loading warnings.
 */
package app.midi;

public class Result {
    public String message;

    public Result(String message) {
        this.message = message;
    }
}
