/*
 * Shows a list dialog of the caller's extra entries followed by Play and Remove, and remembers the
 * file it was shown for. Extra entries run their own action; Play and Remove report through the
 * ActionCallback.
 */
package app.midi;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

public class ItemMenu {
    public static class Action {
        public static final int REMOVE = 1, SELECT = 2;
        public static final int MODE_PLAY = 0;
    }

    // The file the menu was last shown for; the main screen's pendingLaunch plays it.
    public static File file;

    public static AlertDialog show(File file, ActionCallback cb, Activity activity, ArrayList<MenuEntry> entries) {
        ItemMenu.file = file;
        int n = entries == null ? 0 : entries.size();
        // Two fixed rows follow the n extra entries: with 3 entries, row 3 is Play and row 4 is
        // Remove.
        String[] labels = new String[n + 2];
        for (int i = 0; i < n; i++) labels[i] = entries.get(i).text;
        labels[n] = "Play";
        labels[n + 1] = "Remove";
        // A null file gives an empty title.
        return new AlertDialog.Builder(activity).setTitle(file == null ? "" : file.getName())
                .setItems(labels, (d, which) -> {
                    if (which < n) {
                        entries.get(which).action.run();
                        return;
                    }
                    // Play maps to SELECT and Remove to REMOVE; mode and index are set to
                    // MODE_PLAY and 0 either way.
                    cb.action = which == n ? Action.SELECT : Action.REMOVE;
                    cb.mode = Action.MODE_PLAY;
                    cb.index = 0;
                    cb.run();
                }).show();
    }
}
