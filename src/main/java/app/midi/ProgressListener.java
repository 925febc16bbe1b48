package app.midi;

public abstract class ProgressListener extends ListPickerCallback {
}
