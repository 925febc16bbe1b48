/*
 * Shows and stores display options: note coloring, bar lines, key signatures, accidental symbols,
 * decoration, view auto-switching and which note display modes are enabled. onCreate loads widgets
 * from the static AppSettings fields, and saveSettings writes them back before
 * mainActivity.applyDisplaySettings applies them. The channel and note color editors open
 * ColorPickerActivity for a result. Data passes both ways through that activity's static title,
 * items and accepted fields, which onActivityResult reads once the picker returns.
 * getAutoSwitchInterval and getViewModeOptions are static helpers that also work from outside this
 * screen.
 */
package app.midi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvira.midiloops.R;

import java.util.ArrayList;

public class VisualSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.track(VisualSettingsActivity.this);
    }


    /**
     * The array index is the stored AppSettings.colorMode, so entries must keep their order.
     */
    public static final String[] colorModeLabels = {"pitch range", "midi channel", "velocity", "track", "notes out of key"};


    private static String[] barLinesLabels = new String[]{"don't show bars", "short strokes", "solid lines"};

    private static String[] keySignatureLabels = new String[]{"don't show key signatures", "sharps/flats", "name only", "sharps/flats + name"};

    private static String[] decorationLabels = new String[]{"no decoration", "some stars", "some stars & some moon"};

    /**
     * Index 1 switches on each new song. Indexes 2 and up carry their interval in seconds inside
     * the label, which getAutoSwitchInterval parses out.
     */
    private static String[] autoSwitchLabels = new String[]{"no auto switch", "cyclic (on each new song)", "cyclic (each 10 seconds)", "cyclic (each 15 seconds)", "cyclic (each 20 seconds)", "cyclic (each 30 seconds)", "cyclic (each 45 seconds)", "cyclic (each 60 seconds)"};

    private static String[] accidentalLabels = new String[]{MusicSymbols.sharpSymbol+" , "+MusicSymbols.flatSymbol+" (symbols for both)", MusicSymbols.sharpSymbol+" , b  (sharp symbol only)", "# ,  "+ MusicSymbols.flatSymbol+" (flat symbol only)", "# , b (no symbols)"};


    /**
     * A request code kept apart from ColorPickerActivity.channelColorRequest, so onActivityResult
     * can tell which color list came back.
     */
    int noteColorRequest = 45879788;

    /**
     * The three built-in views come first, followed by the player's custom view names in the order
     * it returns them.
     */
    public static String[]getViewModeOptions(MidiPlayer midi){
        ArrayList<String> list = new ArrayList<String>();
        list.add("horizontal");
        list.add("vertical");
        list.add("file list");
        for(String s: midi.customViewNames()){
            list.add(s);
        }
        return ArrayUtil.toArray(list);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(R.layout.activity_settings_vis);
        if (shouldAbort()) return;

        if (handleMissing(null, mainActivity)) return;

        // The value setupSpinner returns is written back into colorMode, so the setting matches
        // what the spinner shows.
        AppSettings.colorMode = setupSpinner(R.id.cb_color_mode, colorModeLabels, AppSettings.colorMode);

        (checkBox(R.id.chkVeloTransp)).setChecked(AppSettings.veloTransp);
        (checkBox(R.id.chkHighLightPlayingNotes)).setChecked(AppSettings.highlightPlayingNotes);
        (checkBox(R.id.chkShowPlayCursor)).setChecked(AppSettings.showPlayCursor);
        (checkBox(R.id.chkDrawCurrentTimeSig)).setChecked(AppSettings.drawCurrentTimeSig);


        setupSpinner(R.id.cbKeySignaturesDrawMode, keySignatureLabels, AppSettings.keySignaturesDrawMode);

        (checkBox(R.id.chkNotesModeHoriz)).setChecked(AppSettings.noteDisplayModes.contains("0"));
        (checkBox(R.id.chkNotesModeVerti)).setChecked(AppSettings.noteDisplayModes.contains("1"));
        (checkBox(R.id.chkNotesModeFiles)).setChecked(AppSettings.noteDisplayModes.contains("2"));
        (checkBox(R.id.chkNotesModePersp)).setChecked(AppSettings.noteDisplayModes.contains("3"));

        setupSpinner(R.id.cbAccidentalSymbolMode, accidentalLabels, AppSettings.accidentalSymbolMode);

        int maxn = 50000;
        ArrayList<String>vals = new ArrayList<String>();

        StringUtil.initNumberFormat();
        while(maxn < 20000000){
            vals.add(StringUtil.formatNumber(maxn));

            if(maxn < 100000){
                maxn += 10000;
            }else if(maxn < 1000000){
                maxn += 50000;
            }else if(maxn < 5000000){
                maxn += 100000;
            }else{
                maxn +=1000000;
            }
        }


        setupSpinner(R.id.cbDrawBarLinesMode, barLinesLabels, AppSettings.drawBarLinesMode);
        setupSpinner(R.id.cbdecoration_objects, decorationLabels, AppSettings.decorationMode);
        (checkBox(R.id.chkMidiNoteAutoHeight)).setChecked(AppSettings.midiNoteAutoHeight);

        setupSpinner(R.id.cbAutoSwitchViews, autoSwitchLabels, AppSettings.autoSwitchMode);


        // The label shows the current streaming threshold and is refreshed in onActivityResult
        // after HighPerfActivity returns.
        updateHiPerfButton();
    }

    private void updateHiPerfButton(){
        setButtonText(R.id.btnHiPerf, "Use streaming mode for files larger than "+ HighPerfActivity.formatSize(AppSettings.hiPerfThreshold));
    }

    public void highPerfModeClick(View view) {
        openActivityForResult(HighPerfActivity.class, 0);
    }

    public void customChannelColorsClick(View view) {
        if (anyNull(mainActivity)) return;

        openChannelColors();
    }

    public void customNoteColorsClick(View view) {
        if (anyNull(mainActivity)) return;

        openNoteColors();
    }

    private void openChannelColors(){
        // Builds one ColorItem per channel in list order, labelled from 1, so item c maps back to
        // channel color c when the list returns.
        ArrayList<ColorItem> wahlItems = new ArrayList<ColorItem>();

        ArrayList<String> channelColors = mainActivity.channelColors();
        for (int c = 0; c < channelColors.size(); c++) {
            String cVal = channelColors.get(c);
            wahlItems.add(new ColorItem("Channel "+(c+1), cVal));
        }
        // The title and items have to be set before the picker opens, because it reads them from
        // these static fields.
        ColorPickerActivity.title = "Choose colors for each MIDI Channel";
        ColorPickerActivity.items = wahlItems;
        openActivityForResult(ColorPickerActivity.class, ColorPickerActivity.channelColorRequest);
    }

    private void openNoteColors(){
        ArrayList<ColorItem> wahlItems = new ArrayList<ColorItem>();

        ArrayList<String> noteColors = mainActivity.noteColors();

        for (int n = 0; n < noteColors.size(); n++) {
            String nVal = noteColors.get(n);
            // Labels pair each index with its note name, for example "[0] " plus noteName(0).
            // Position n in the returned list is note color n.
            wahlItems.add(new ColorItem("[" + n + "] " + NoteNames.noteName(n), nVal));
        }
        ColorPickerActivity.title = "Choose colors for each note pitch";
        ColorPickerActivity.items = wahlItems;
        openActivityForResult(ColorPickerActivity.class, noteColorRequest);
    }

    public void helpMaxNotesClick(View view){
        showInfo("Max. number of notes to display","Normally even large symphonies contain less than "+ StringUtil.formatNumber(200000) +" notes and it should be no problem to load them.\n"
                +"But If you try to load very large midi files with over "+ StringUtil.formatNumber(300000) +" notes (= absurdly large), the app might crash because it may run out of memory because every note needs some extra space in memory for its graphical representation.\n"
                +"If this should happen then you can limit the number of note events to be displayed (this does not affect the playback - all notes will be played!!!)\n"
                +"=> Just try to find the value which your device can barely handle! Of course this is just a workaround to avoid an app crash. A more intelligent way of displaying gigantic amounts of notes may be available in a future version of this app!");
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (anyNull(mainActivity)) return;

        updateHiPerfButton();

        if (requestCode == ColorPickerActivity.channelColorRequest) {
            if (ColorPickerActivity.accepted) {
                ArrayList<String> cols = new ArrayList<String>();
                for (ColorItem item : ColorPickerActivity.items) {
                    cols.add(item.value);
                }
                mainActivity.setChannelColors(cols);
            }
        }
        if (requestCode == noteColorRequest) {
            if (ColorPickerActivity.accepted) {
                ArrayList<String> cols = new ArrayList<String>();
                for (ColorItem item : ColorPickerActivity.items) {
                    cols.add(item.value);
                }
                mainActivity.setNoteColors(cols);
            }
        }

    }


    @Override
    protected int getMenuButtonId() {
        return R.id.btnVisuPage;
    }

    @Override
    protected boolean saveSettings() {
        try {
            if (mainActivity != null) {
                AppSettings.highlightPlayingNotes = (checkBox(R.id.chkHighLightPlayingNotes)).isChecked();
                AppSettings.colorMode = selectedIndex(R.id.cb_color_mode);
                AppSettings.veloTransp = (checkBox(R.id.chkVeloTransp)).isChecked();
                AppSettings.showPlayCursor = (checkBox(R.id.chkShowPlayCursor)).isChecked();

                AppSettings.drawBarLinesMode = selectedIndex(R.id.cbDrawBarLinesMode);
                AppSettings.keySignaturesDrawMode = selectedIndex(R.id.cbKeySignaturesDrawMode);
                AppSettings.midiNoteAutoHeight = (checkBox(R.id.chkMidiNoteAutoHeight)).isChecked();
                AppSettings.decorationMode = selectedIndex(R.id.cbdecoration_objects);
                AppSettings.drawCurrentTimeSig = (checkBox(R.id.chkDrawCurrentTimeSig)).isChecked();

                AppSettings.autoSwitchMode = selectedIndex(R.id.cbAutoSwitchViews);
                // This must follow the autoSwitchMode assignment, because getAutoSwitchInterval
                // reads the stored mode rather than the spinner.
                mainActivity.autoSwitchInterval = getAutoSwitchInterval();

                ArrayList<Integer> noteDisMods = new ArrayList<Integer>();
                if((checkBox(R.id.chkNotesModeHoriz)).isChecked()){
                    noteDisMods.add(0);
                }
                if((checkBox(R.id.chkNotesModeVerti)).isChecked()){
                    noteDisMods.add(1);
                }
                if((checkBox(R.id.chkNotesModeFiles)).isChecked()){
                    noteDisMods.add(2);
                }
                if((checkBox(R.id.chkNotesModePersp)).isChecked()){
                    noteDisMods.add(3);
                }
                // at least one display mode must stay enabled
                if(noteDisMods.size()==0){
                     noteDisMods.add(0);noteDisMods.add(1);noteDisMods.add(2);noteDisMods.add(3);
                }
                // Joined with commas, so checking horizontal and file list stores "0,2".
                AppSettings.noteDisplayModes = StringUtil.join(noteDisMods, ",");
                // If the primary display was just disabled, the first enabled mode takes its
                // place. For "0,2" that is 0.
                if(!mainActivity.hasNoteDisplayMode(AppSettings.primaryNoteDisplay)){
                    AppSettings.primaryNoteDisplay = noteDisMods.get(0);
                }
                // Primary mode 1 forces the flag on and mode 2 forces it off. Any other primary
                // mode leaves the flag as it was.
                if(AppSettings.primaryNoteDisplay==1){
                    AppSettings.noteDisplayFlag = true;
                }else if(AppSettings.primaryNoteDisplay==2){
                    if(AppSettings.noteDisplayFlag){
                        AppSettings.noteDisplayFlag = false;
                    }
                }

                AppSettings.accidentalSymbolMode = selectedIndex(R.id.cbAccidentalSymbolMode);

                mainActivity.applyDisplaySettings();
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Returns 0 for no auto switch and 1 for the per-song mode. Otherwise it returns the seconds
     * in the label, so mode 3, 'cyclic (each 15 seconds)', gives 15.
     */
    public static int getAutoSwitchInterval(){
        int autoSwInt = 0;
        if (AppSettings.autoSwitchMode > 0) {
            if (AppSettings.autoSwitchMode == 1) {
                autoSwInt = 1;
            } else {
                autoSwInt = StringUtil.extractInt(autoSwitchLabels[AppSettings.autoSwitchMode]);
            }
        }
        return autoSwInt;
    }


    @Override
    protected void saveAndFinish() {
        saveSettings();
        finish();
    }

    /**
     * Both reset handlers act directly on mainActivity and do nothing while it is null.
     */
    public void resetNoteColors(View v){
        if (anyNull(mainActivity)) return;

        mainActivity.resetNoteColors();
    }

    public void resetChannelColors(View v){
        if (anyNull(mainActivity)) return;

        mainActivity.resetChannelColors();
    }


}
