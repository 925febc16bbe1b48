/*
 * Shows the playlist files of the default folder by name and returns the tapped one's absolute
 * path under EXTRA_PATH with RESULT_OK.
 */
package app.midi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvira.midiloops.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PlaylistsActivity extends BaseActivity {
    /**
     * The same key MainActivity reads from its intent to load a playlist.
     */
    public static final String EXTRA_PATH = "path";

    private static ArrayList<File> listPlaylists(String dir) {
        // A null folder, or one that cannot be listed, gives an empty list, so the empty view is
        // shown.
        File[] files = dir == null ? null : new File(dir).listFiles(f -> f.isFile() && FileUtil.hasExtension(f.getName(), FileUtil.PLAYLIST_EXTENSIONS));
        ArrayList<File> list = new ArrayList<>();
        if (files != null) {
            // Sorting uses File's path order, and the row position indexes this same list in the
            // click handler.
            Arrays.sort(files);
            list.addAll(Arrays.asList(files));
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlists);
        ArrayList<File> files = listPlaylists(AppSettings.defaultDirPath);
        ArrayList<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());
        ListView lv = findViewById(R.id.lvPlaylists);
        lv.setEmptyView(findViewById(R.id.txtNoPlaylists));
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lv.setOnItemClickListener((a, v, pos, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, files.get(pos).getAbsolutePath()));
            finish();
        });
    }
}
