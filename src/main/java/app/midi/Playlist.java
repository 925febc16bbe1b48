/*
 * Builds a list of absolute MIDI file paths from a text playlist, resolving relative entries
 * against the playlist's folder and skipping blank, comment and non-MIDI lines.
 */
package app.midi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public List<String> items = new ArrayList<>();

    public static boolean isMidi(File f) {
        return f.isFile() && FileUtil.hasExtension(f.getName(), FileUtil.MIDI_EXTENSIONS);
    }

    // One path per line (.pls "FileN=" prefixes dropped); only existing MIDI files are added.
    public void loadFiles(File playlistFile) {
        File dir = playlistFile.getAbsoluteFile().getParentFile();
        try (BufferedReader r = new BufferedReader(new FileReader(playlistFile))) {
            // Checking the interrupt flag lets a cancelled background load stop early with the
            // items read so far.
            for (String line; (line = r.readLine()) != null && !Thread.currentThread().isInterrupted(); ) {
                line = line.trim().replaceFirst("^File\\d+=", "");
                if (line.isEmpty() || line.startsWith("#")) continue;
                File f = new File(line);
                if (!f.isAbsolute()) f = new File(dir, line);
                if (isMidi(f)) items.add(f.getAbsolutePath());
            }
        } catch (IOException e) {
            // A read error is only logged; paths added before it stay in items.
            BaseActivity.logError("Playlist " + playlistFile, e);
        }
    }
}
