package app.midi;

public abstract class BackgroundTask2 implements Runnable {
}
