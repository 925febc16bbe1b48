/*
 * Shows the effects settings in two checkboxes and two seek bars, and writes them back to
 * EffectsSettings when the screen finishes, however it is closed. finish then runs the static
 * doneCallback, if one is set, and saves settings through the main screen.
 */
package app.midi;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.R;

/** Effects page: reverb and chorus on/off and level. */
public class FxActivity extends BaseActivity {
    public static Runnable doneCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fx);
        checkBox(R.id.cbReverb).setChecked(EffectsSettings.reverb);
        checkBox(R.id.cbChorus).setChecked(EffectsSettings.chorus);
        bar(R.id.sbReverb).setProgress(EffectsSettings.reverbLevel);
        bar(R.id.sbChorus).setProgress(EffectsSettings.chorusLevel);
        // Set on open, so every exit, Back included, reports OK.
        setResult(RESULT_OK);
    }

    private SeekBar bar(int id) { return findViewById(id); }

    public void fxDoneClick(View v) { finish(); }

    @Override
    public void finish() {
        // Reading the views in finish, not in the Done handler, means Back also stores them, since
        // Back ends in finish.
        EffectsSettings.reverb = checkBox(R.id.cbReverb).isChecked();
        EffectsSettings.chorus = checkBox(R.id.cbChorus).isChecked();
        EffectsSettings.reverbLevel = bar(R.id.sbReverb).getProgress();
        EffectsSettings.chorusLevel = bar(R.id.sbChorus).getProgress();
        // Runs after the new values are stored, so the callback sees them.
        if (doneCallback != null) doneCallback.run();
        if (MainActivity.mainActivity != null) MainActivity.mainActivity.persistSettings();
        super.finish();
    }
}
