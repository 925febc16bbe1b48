/*
 * Lists the fixed SIZES as a single-choice list, checks the row equal to the current threshold,
 * and on a tap stores that size and closes. A threshold not among SIZES leaves no row checked.
 */
package app.midi;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvira.midiloops.R;

import java.util.ArrayList;

/** Picks the file size (AppSettings.hiPerfThreshold, bytes) above which MIDI files are streamed. */
public class HighPerfActivity extends BaseSettingsActivity {

    /**
     * Byte thresholds in ascending order; the stored value must equal one exactly to show as
     * checked.
     */
    static final int[] SIZES = {100000, 250000, 500000, 1000000, 2000000, 5000000, 10000000, 20000000};

    public static String formatSize(int bytes) {
        // Integer division truncates before formatting: 2500000 gives 2 MB, 250000 gives 250 KB.
        return bytes >= 1000000 ? StringUtil.formatNumber(bytes / 1000000) + " MB" : StringUtil.formatNumber(bytes / 1000) + " KB";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_perf);
        ArrayList<String> labels = new ArrayList<>();
        for (int s : SIZES) labels.add(formatSize(s));
        ListView list = findViewById(R.id.lvSizes);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        for (int i = 0; i < SIZES.length; i++)
            if (SIZES[i] == AppSettings.hiPerfThreshold) list.setItemChecked(i, true);
        list.setOnItemClickListener((a, v, position, id) -> {
            AppSettings.hiPerfThreshold = SIZES[position];
            // Only a tap sets RESULT_OK; leaving with Back keeps the default cancelled result.
            setResult(RESULT_OK);
            finish();
        });
    }
}
