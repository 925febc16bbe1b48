/*
 * Path and file helpers: extension checks, name forms, folder listings, storage roots and size
 * text. They work on plain path strings and java.io.File, and listFiles filters with the extension
 * arrays defined here.
 */
package app.midi;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileUtil {

    public static final String[] MIDI_EXTENSIONS = {".mid", ".kar", ".sty", ".midi"};
    public static final String[] PLAYLIST_EXTENSIONS = {".m3u", ".m3u8", ".pls", ".txt"};

    public static File resolve(String path) {
        // When StringUtil.isEmpty holds, this gives null rather than a File for the working
        // folder.
        return StringUtil.isEmpty(path) ? null : new File(path).getAbsoluteFile();
    }

    public static boolean exists(String path) {
        return !StringUtil.isEmpty(path) && new File(path).exists();
    }

    /** The folder a path names: the path itself when it is a folder, else the folder holding it. */
    public static File dirOf(String path) {
        File f = new File(path);
        // A bare file name such as "a.mid" has no parent part, so the result is null.
        return f.isDirectory() ? f : f.getParentFile();
    }

    public static boolean isDirectoryPath(String path) {
        File dir = dirOf(path);
        return dir != null && dir.isDirectory();
    }

    public static boolean hasExtension(String path, String... extensions) {
        // Case-insensitive, with Locale.ROOT so the device language has no effect; extensions must
        // be lowercase and include the dot, so "SONG.MID" matches ".mid".
        String lower = path.toLowerCase(Locale.ROOT);
        for (String ext : extensions)
            if (lower.endsWith(ext)) return true;
        return false;
    }

    public static String displayName(String path) {
        String name = new File(path).getName();
        // A root path such as "/" has an empty name, shown as "/".
        return name.isEmpty() ? "/" : name;
    }

    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole: ".hidden" stays ".hidden", "song.mid"
        // gives "song", "a.b.mid" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static ArrayList<String> baseNames(List<String> paths) {
        ArrayList<String> names = new ArrayList<>();
        // Each entry is displayName, so the extension stays: "/x/song.mid" gives "song.mid".
        for (String p : paths) names.add(displayName(p));
        return names;
    }

    public static ArrayList<String> listDirs(List<String> paths) {
        // Returns the same as baseNames.
        return baseNames(paths);
    }

    public static ArrayList<String> listFiles(File dir, String... extensions) {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = dir.listFiles();
        // Null from listFiles, for a missing or unreadable folder, gives an empty list; the order
        // is whatever the file system returns.
        if (files != null)
            for (File f : files)
                if (f.isFile() && hasExtension(f.getName(), extensions)) paths.add(f.getAbsolutePath());
        return paths;
    }

    /** The roots of the external storage volumes, the primary one first. */
    public static ArrayList<String> externalStorageDirs(Context context) {
        ArrayList<String> roots = new ArrayList<>();
        // getExternalFilesDirs can hold null entries for volumes that are not mounted; those are
        // skipped.
        for (File f : context.getExternalFilesDirs(null))
            if (f != null) {
                String p = f.getAbsolutePath();
                int at = p.indexOf("/Android/data/");
                // Cuts off the app-specific tail: "/storage/X/Android/data/p/files" gives
                // "/storage/X"; a path without it, or with it at index 0, is kept whole.
                roots.add(at > 0 ? p.substring(0, at) : p);
            }
        return roots;
    }

    public static String internalRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static double fileSizeMb(String path) {
        // Bytes to MB in steps of 1024; a missing file has length 0 and gives 0.0.
        return new File(path).length() / 1024D / 1024D;
    }

    public static String formatMb(double mb) {
        // Locale.US always uses a decimal point: 1.26 gives "1.3 MB".
        return String.format(Locale.US, "%.1f MB", mb);
    }
}
