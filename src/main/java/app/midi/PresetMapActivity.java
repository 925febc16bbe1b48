/*
 * Callers set the static player and sourcePresets before starting it; each tap opens a picker
 * whose choice writes the preset's target program and rebuilds the list.
 */
package app.midi;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvira.midiloops.R;

import java.util.ArrayList;
import java.util.List;

/** Lists a soundfont's melodic presets; a tapped one can be mapped onto another program. */
public class PresetMapActivity extends BaseActivity {
    public static MidiPlayer player;
    public static List<Preset> sourcePresets;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_presets);
        if (handleMissing(null, player, sourcePresets)) return;
        list = findViewById(R.id.presetList);
        // The row position indexes sourcePresets directly, so presetNames must return one label
        // per preset in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> pick(sourcePresets.get(position)));
        show();
        // Set at creation so the caller gets RESULT_OK however the screen is left.
        setResult(RESULT_OK);
    }

    private void show() {
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, player.presetNames(sourcePresets, true)));
    }

    private void pick(final Preset preset) {
        ArrayList<String> options = player.presetNames(sourcePresets, true);
        options.add(0, "[no mapping]");
        showListPicker(options, "Play '" + preset.name + "' with:", new ListPickerCallback() {
            @Override
            public void run() {
                if (index < 0) return;
                // Option 0 is the added no-mapping entry, so index i maps to preset i-1; e.g.
                // index 3 sets the program of sourcePresets.get(2).
                preset.target = index == 0 ? -1 : sourcePresets.get(index - 1).program;
                show();
            }
        }, true);
    }
}
