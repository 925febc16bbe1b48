/*
 * Callback told the chosen file through a public field; null means cancelled.
 */
package app.midi;

import java.io.File;

public abstract class FileChooserCallback implements Runnable {
    public File file;
}
