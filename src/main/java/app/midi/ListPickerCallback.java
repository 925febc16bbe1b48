/*
 * Adds the picked label (text, path) and the picked object (item) to an ActionCallback.
 */
package app.midi;

public abstract class ListPickerCallback extends ActionCallback {
    public String path, text;
    public Object item;
}
