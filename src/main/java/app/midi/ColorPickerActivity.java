/*
 * Lists the static items as rows showing a swatch, the label and the hex value, and edits each
 * value through a text prompt. Edits go to a working list, values, kept in step with items by
 * index; items change only on OK, which also sets accepted and RESULT_OK. Callers must set title
 * and items before starting the screen.
 */
package app.midi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvira.midiloops.R;

import java.util.ArrayList;

/** Edits the colours of items on a working copy; OK writes them back and sets accepted. */
public class ColorPickerActivity extends BaseActivity {

    public static final int channelColorRequest = 45879787;
    public static String title;
    public static ArrayList<ColorItem> items;
    public static boolean accepted;
    private final ArrayList<String> values = new ArrayList<>();
    private ViewGroup rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        // Cleared on every open, so leaving by Cancel or Back leaves it false.
        accepted = false;
        // Null items means the static state is gone; the screen goes back to the main one.
        if (handleMissing(null, items)) return;
        ((TextView) findViewById(R.id.tvColorTitle)).setText(title);
        rows = findViewById(R.id.colorRows);
        for (int i = 0; i < items.size(); i++) {
            values.add(items.get(i).value);
            View row = getLayoutInflater().inflate(R.layout.color_row, rows, false);
            // Effectively final copy of i for the click lambda.
            int n = i;
            row.setOnClickListener(v -> editColor(n));
            rows.addView(row);
            showRow(i);
        }
    }

    private void showRow(int i) {
        View row = rows.getChildAt(i);
        // Color.parseColor throws on a string it cannot parse, so the initial item values must be
        // valid colour strings.
        row.findViewById(R.id.colorSwatch).setBackgroundColor(Color.parseColor(values.get(i)));
        ((TextView) row.findViewById(R.id.colorLabel)).setText(items.get(i).label + "  " + values.get(i));
    }

    private void editColor(int i) {
        askForText("Colour for " + items.get(i).label + " (#RRGGBB)", values.get(i), new TextInputCallback() {
            @Override
            public void run() {
                // Trimmed and upper-cased before checking, so " #ff8000" is stored as "#FF8000";
                // short forms such as #F80 and forms with alpha are rejected.
                String c = text.trim().toUpperCase();
                if (!c.matches("#[0-9A-F]{6}")) {
                    showError("\"" + text + "\" is no colour: enter it as #RRGGBB, e.g. #FF8000.");
                    return;
                }
                values.set(i, c);
                showRow(i);
            }
        });
    }

    public void okClick(View v) {
        for (int i = 0; i < items.size(); i++) items.get(i).value = values.get(i);
        accepted = true;
        setResult(RESULT_OK);
        finish();
    }

    public void cancelClick(View v) {
        // Leaves items untouched and accepted false.
        finish();
    }
}
