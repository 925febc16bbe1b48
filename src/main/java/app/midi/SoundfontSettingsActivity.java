/*
 * Settings screen for the soundfonts in the current collection: lists each soundfont as a row,
 * loads, unloads, replaces and reorders them, and manages named collections, the voice limit,
 * effects and concert pitch. Row buttons carry their Soundfont as the view tag, and each click
 * handler reads it back from there. Most edits follow the same order: change SoundfontStore, then
 * reloadSoundfonts to save and reset the player, then refreshSoundfontRows to redraw. Loading runs
 * on a background task, and the static loadingInProgress flag keeps saveSettings from closing the
 * page meanwhile. A replacement is set up by storing pendingReplaceSoundfont before a file is
 * chosen; the next loadSoundfont picks it up.
 */
package app.midi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.R;

import java.io.File;
import java.util.ArrayList;

public class SoundfontSettingsActivity  extends BaseSettingsActivity {

    /**
     * Wrap loading while playback runs; they are set from outside and must be non-null whenever
     * MainActivity.isPlaying is true at load time.
     */
    public static Runnable beforeLoadCallback, afterLoadCallback;
     /**
      * Static, so it holds across instances; it is set in the load task and cleared only in the
      * load's completion task.
      */
     private static boolean loadingInProgress = false;

     /**
      * Labels for the voice spinner; the selected label's number is what gets saved.
      */
     private static String[] maxVoiceOptions;
     /**
      * Soundfont to be swapped out by the next file load; null means the chosen file is added
      * instead.
      */
     private Soundfont pendingReplaceSoundfont;
     /**
      * Remembers whether playback was active when the load started, so afterLoadCallback runs only
      * if beforeLoadCallback ran.
      */
     private boolean reloadAfterLoad = false;
     LinearLayout soundfontContainer;

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity each time it comes to the front.
        ActivityTracker.track(this);
    }

    private void updateEffectsButton() {
        // Builds the label from the two flags, e.g. both on gives " Reverb +  Chorus", both off
        // gives " none ".
        String s = "";
        int n = 0;
        if (!EffectsSettings.reverb && !EffectsSettings.chorus) s += " none ";
        if (EffectsSettings.reverb) { s += " Reverb"; n++; }
        if (EffectsSettings.chorus) {
            // n counts reverb only, so the plus sign appears only when both effects are on.
            if (n >= 1) s += " + ";
            s += " Chorus";
        }
        setButtonText(R.id.btnEffects, s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWindow();
        setContentView(R.layout.activity_settings_sf);
        // Both checks return before any view is looked up, so nothing below runs without a player.
        if (shouldAbort()) return;
        if (handleMissing(null, player)) return;

        soundfontContainer = findViewById(R.id.sfListView);

        // Rebuilt on each create; the suffixes are display text only.
        maxVoiceOptions = new String[] {"5", "10", "15", "20", "25", "30", "40", "50 (default)", "60", "70", "80", "90 ", "100", "200  (critical)", "300  (critical)", "400  (critical)", "500  (critical)", "750 (critical)", "1000  (Maximum)"};
        // If the stored value matches no label, the first entry ("5") is selected.
        int index = StringUtil.findIndex(ArrayUtil.toList(maxVoiceOptions), AppSettings.maxVoices+"");
        if (index < 0) index = 0;
        setupSpinner(R.id.cbMaxNumOfMidiVoices, maxVoiceOptions, index);
        // The listener is attached after the initial selection is set; Android may still report
        // that selection on first layout, which then saves the same value again.
        spinner(R.id.cbMaxNumOfMidiVoices).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position < 0) return;
                saveMaxVoices();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // isProVersion returns true, so replace and collection buttons are enabled and the add
        // button gets the multi-soundfont text.
        setEnabled(R.id.btnReplSf, isProVersion());
        setEnabled(R.id.btnSfConfig, isProVersion());
        if (isProVersion()) setButtonText(R.id.btnAddSf, "Add another soundfont...");

        // Row list, collection name, effects label and pitch label are each filled from current
        // settings.
        refreshSoundfontRows();
        updateCollectionButton();
        updateEffectsButton();
        updateConcertPitchButton();
    }



    void updateConcertPitchButton() {
        setButtonText(R.id.btnConcertPitch, "A = "+ AppSettings.concertPitch +" Hz");
        Button btn = findButton(R.id.btnConcertPitch);
        // At 440 Hz the text is white; above it uses the accent colour (e.g. 442), below it red
        // (e.g. 432).
        if (AppSettings.concertPitch == 440) {
            btn.setTextColor(Color.WHITE);
        } else {
            btn.setTextColor(AppSettings.concertPitch > 440 ? ThemeColors.accent : Color.RED);
        }
    }

    private void refreshSoundfontRows() {

        // The whole list is rebuilt on each call, so row state always reflects SoundfontStore.
        soundfontContainer.removeAllViews();
        for(Soundfont sf: SoundfontStore.getAll()) {

            // Each row is inflated without a parent, so the layout is attached only by addView at
            // the end of the loop.
            LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.soundfont_row, null);
            ((TextView)rowView.findViewById(R.id.txtSfName)).setText(FileUtil.displayName(sf.path));
            ((TextView)rowView.findViewById(R.id.txtSfState)).setText(sf.isLoaded() ? "Loaded" : "Unloaded");
            ((TextView)rowView.findViewById(R.id.txtSfState)).setTextColor(sf.isLoaded() ? ThemeColors.accent : Color.GRAY);

            if (!isProVersion()) {
                setViewEnabled(rowView.findViewById(R.id.containerPresets), true);
            } else {
                Button btnBanks = rowView.findViewById(R.id.btnSfBanks);
                // The tag lets btnSfBanksClick find this soundfont without any index bookkeeping.
                btnBanks.setTag(sf);
                btnBanks.setEnabled(sf.isLoaded());
                if (SoundfontStore.count() > 1) {  }

                Button btnPresets = rowView.findViewById(R.id.btnSfPresets);
                btnPresets.setTag(sf);
                btnPresets.setEnabled(sf.isLoaded());

                // Unloaded soundfonts show "..." because bank and preset data come from loading.
                if (!sf.isLoaded()) {
                    btnBanks.setText("...");
                    btnPresets.setText("...");
                } else {
                    if (sf.isDrumkit()) {
                        // A negative bank means no filter, shown as "All banks"; otherwise the
                        // chosen bank number.
                        btnBanks.setText(sf.bank < 0 ? "All banks" : "bank #"+sf.bank);
                    } else {
                        // Without a mixed drum/melodic set, the label tells which single kind the
                        // file holds.
                        btnBanks.setText(sf.drumPresets.size() > 0 ? "drums only!" : "melodic only!");
                    }

                    btnPresets.setText(sf.getDefaultPresetLabel());
                }
            }

            SeekBar vol = rowView.findViewById(R.id.sliderSfVol);
            // Volume is stored as 0..1 and shown as 0..100, e.g. 0.9 becomes progress 90.
            vol.setProgress((int)(sf.volume * 100));
            vol.setEnabled(sf.isLoaded());
            sf.isLoaded();
            vol.setTag(sf);
            vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                    // Ignores changes made by setProgress, so only user drags reach the player.
                    if (!byUser) return;
                    Soundfont sf = (Soundfont)seekBar.getTag();
                    // Progress 75 stores volume 0.75; the player gets the raw 0..100 value for
                    // this soundfont's id.
                    sf.volume = progress / 100F;
                    player.setChannelVolume(progress, sf.id);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Volume is applied live while dragging but committed once, when the finger
                    // lifts.
                    player.commitVolume();
                }
            });

            Button btnEdit = rowView.findViewById(R.id.btnSfEdit);
            btnEdit.setTag(sf);

            rowView.findViewById(R.id.sfContainer).setEnabled(sf.isLoaded());

            soundfontContainer.addView(rowView);
        }

        // The order hint depends on how many soundfonts the store holds.
        setEnabled(R.id.sfOrderHint, SoundfontStore.getAll().size() <= 1);
    }

    public void btnSfBanksClick(View v) {
        // Tag was set in refreshSoundfontRows to this row's Soundfont.
        Soundfont sf = (Soundfont)v.getTag();
        if (!sf.isDrumkit()) {
            showToast("This soundfont contains " + (sf.drumPresets.size() > 0 ? "drumkit" : "melodic") + " presets only (on bank #"+sf.bankNumber+")");
            return;
        }
        // options and bankValues are parallel lists, so the picker index maps straight to a bank
        // value.
        ArrayList<String> options = new ArrayList<>();
        options.add("All banks (melodic & drums)");
        final ArrayList<Integer> bankValues = new ArrayList<>();
        bankValues.add(-1);
        for(int bank:sf.getBanks()) {
            options.add("bank #"+bank+" (melodic)");
            bankValues.add(bank);
        }

        // The drum bank is taken from the first drum preset and added as the last choice. With
        // melodic banks 0 and 1 and a drum bank of, say, 128, bankValues is [-1, 0, 1, 128].
        int drumBank = sf.drumPresets.get(0).bankNumber;
        options.add("bank #"+drumBank+" (drums)");
        bankValues.add(drumBank);

        showListPicker(options, "Select bank to use:", new ListPickerCallback() {
            @Override
            public void run() {
                if (index < 0) return;
                // Storing the bank alone does nothing until reloadSoundfonts saves it and resets
                // the player.
                sf.bank = bankValues.get(index);
                reloadSoundfonts();
                refreshSoundfontRows();
            }
        }, true);
    }

    public void btnSfPresetsClick(View v) {
        Soundfont sf = (Soundfont)v.getTag();

        // Unfiltered soundfonts with several banks go to the preset mapping screen; the result is
        // handled in onActivityResult by its layout id as request code.
        if (!sf.isBankFiltered() && !sf.isSingleBank()) {
            PresetMapActivity.player = player;
            PresetMapActivity.sourcePresets = sf.melodicPresets;
            openActivityForResult(PresetMapActivity.class, R.layout.activity_map_presets);
            return;
        }

        chooseDefaultDrumkit(sf);
    }

    private void chooseDefaultDrumkit(final Soundfont sf) {
        // Drum preset names with the current default marked; "[No Default]" is inserted at the
        // front afterwards.
        ArrayList<String> options = player.presetNames(sf.drumPresets, true);
        // The check keeps a stale default index from going past the list.
        if (sf.defaultPreset != -1 && sf.defaultPreset < options.size()) {
            options.set(sf.defaultPreset, options.get(sf.defaultPreset) + " (Default)");
        }
        options.add(0, "[No Default]");
        showListPicker(options, "Select the default drumkit", new ListPickerCallback() {
            @Override
            public void run() {
                if (index < 0) return;
                // Picker index 0 clears the default; index i picks drumPresets[i - 1]. For a
                // default of 2, the marked name sits at picker index 3, and choosing it stores 2
                // again.
                if (index == 0) {
                    sf.defaultPreset = -1;
                } else {
                    Preset preset = sf.drumPresets.get(index - 1);
                    sf.defaultPreset = index - 1;
                    player.applyDefault();
                    showInfo("Info", "The preset '" + preset.name+"' will be used for _every_ midi file, except for those files for which you choose another drumkit preset in the instruments screen (via the [P] button) !");
                }
                reloadSoundfonts();
                refreshSoundfontRows();
            }
        }, true);

    }

    private boolean hasNoSoundfonts() {
        // Checks the list of collections, not the soundfonts; with none, the user is offered to
        // create one and the caller stops.
        if (AppSettings.tracks.size() == 0) {
            showConfirm("No sf-collection loaded!", "Currently no soundfont-collection is loaded. At least one must exist!\nCreate one now ?", new Runnable() { public void run() {
               createCollection();
            }});
            return true;
        }
        return false;
    }

    public void sfEditClick(View view) {
        // Stops when there is no collection, before the menu is built.
        if (hasNoSoundfonts()) return;

        ArrayList<String> options = new ArrayList<>();
        final Soundfont sf = (Soundfont)view.getTag();

        // The first entry toggles loading; its text decides which branch runs below.
        if (isProVersion()) { options.add(sf.isLoaded() ? "Unload" : "Load"); } else { options.add("Load sf2 (replace current)..."); }
        // Loaded soundfonts get either a compaction or a full pre-load, depending on whether
        // unused samples are held.
        if (sf.isLoaded()) options.add(sf.hasUnusedSamples() ? "Release unused samples" : "Load completely (all presets)");
        // Remove and reorder only make sense with at least two soundfonts.
        if (isProVersion() && SoundfontStore.getAll().size() > 1) {
            options.add("Remove");
            options.add("Move up (=higher priority)");
            options.add("Move down (=lower priority)");
        }

        options.add( "Show melodic presets");
        options.add( "Show drum presets");
        options.add("Select default drum kit");
        if (isProVersion()) options.add("Replace with...");
        options.add("Soundfont info");

        showListPicker(options, FileUtil.displayName(sf.path), new ListPickerCallback() {
            @Override
            public void run() {
                if (index < 0) return;
                // The branch is chosen by substrings of the picked text, so order matters:
                // "remove" and "replace" come first, "unload" before "load completely" before
                // plain "load", and "default drum" before "melodic" and "drum".
                final String txt = text.toLowerCase();

                if (txt.contains("remove")) {
                    SoundfontStore.remove(sf);
                    reloadSoundfonts();
                    refreshSoundfontRows();
                } else if (txt.contains("replace")) {
                    // The replace target is stored before the file picker opens; loadSoundfont
                    // consumes it once a file is chosen.
                    pendingReplaceSoundfont = sf;
                    chooseSoundfontFile();
                } else if (txt.contains(" info")) {
                    showInfo("Soundfont info", player.describe(sf));
                } else if (txt.contains("unload")) {
                    SoundfontStore.unload(sf);
                    reloadSoundfonts();
                    refreshSoundfontRows();
                } else if (txt.contains("unused sample")) {
                    compactSoundfont(sf);
                } else if (txt.contains("load completely")) {
                    checkMemoryAndLoad(sf);
                } else if (txt.contains("load")) {
                    // Reloads this existing entry from its own path instead of adding a new one.
                    loadSoundfont(sf.path, sf);
                } else if (txt.contains("default drum")) {
                    if (!sf.isLoaded()) {
                        showAlert("Soundfont not loaded!", "You need to load the soundfont first before selecting a default drum kit!");
                        return;
                    }
                    chooseDefaultDrumkit(sf);
                } else if (txt.contains("melodic")) {
                    if (!sf.isLoaded()) {
                        showAlert("Soundfont not loaded!", "You need to load the soundfont first before listing the presets!");
                        return;
                    }
                    if (sf.melodicPresets.size() == 0) {
                        showInfo("No presets", "No melodic presets were found in this soundfont!" + sfzSampleNote(sf));
                    } else {
                        showInfo("melodic presets", StringUtil.join(player.presetNames(sf.melodicPresets, true), "\n"));
                    }
                } else if (txt.contains("drum")) {
                    if (!sf.isLoaded()) {
                        showAlert("Soundfont not loaded!", "You need to load the soundfont first before listing the presets!");
                        return;
                    }
                    if (sf.drumPresets.size() == 0) {
                        showInfo("No presets", "No drum presets were found in this soundfont!");
                    } else {
                        ArrayList<String> options = player.presetNames(sf.drumPresets, true);
                        // Same default marking as in chooseDefaultDrumkit, but shown as text only.
                        if (sf.defaultPreset != -1 && sf.defaultPreset < options.size()) {
                            options.set(sf.defaultPreset, options.get(sf.defaultPreset) + " (Default)");
                        }
                        showInfo("Drum presets", "(in bank #"+sf.getBank()+")\n\n" + StringUtil.join(options, "\n"));
                    }
                } else if (txt.contains("move up")) {
                    // Reload and redraw happen only when the store reports that the position
                    // changed.
                    if (SoundfontStore.moveUp(sf)) {
                        reloadSoundfonts();
                        refreshSoundfontRows();
                    }
                } else if (txt.contains("move down")) {
                    if (SoundfontStore.moveDown(sf)) {
                        reloadSoundfonts();
                        refreshSoundfontRows();
                    }
                }
            }
        }, true);
    }

    private void compactSoundfont(final Soundfont sf) {
        // Frees unused samples for this id and marks the soundfont as not fully loaded, then
        // resets the player.
        SoundfontLoader.releaseUnusedSamples(sf.id);
        sf.setComplete(false);
        reloadSoundfonts();
        // describe is called before sf.stats is read, the same order loadAllSamples uses.
        player.describe(sf);
        // Bytes are shown in MB, e.g. 52428800 bytes gives 50.
        showMessage("Successfully compacted - remaining sample load: " + FileUtil.formatMb(sf.stats.samload / 1024D / 1024D));
    }

    private void checkMemoryAndLoad(final Soundfont sf) {
        // Free memory is measured against the player's memory limit and compared in whole MB.
        MemoryStats stats = new MemoryStats((int)player.getMemoryLimit());
        stats.refresh();
        int freeMem = stats.getFreeMb();
        int sfSize = (int)FileUtil.fileSizeMb(sf.path);
        // E.g. 300 MB free and a 512 MB file asks for confirmation; a 200 MB file loads at once.
        if (sfSize > freeMem) {
            showConfirm("Memory (RAM) warning", "The system reports there is only " + freeMem + " MB of free memory (RAM) left, however the soundfont's total size is " + sfSize + ", so if you load it completely the app might *crash* with an Out-Of-Memory error.\n\nContinue anyway?", new Runnable() {
                public void run() { loadAllSamples(sf);
                }
            });
        } else {
            loadAllSamples(sf);
        }
    }

    private void loadAllSamples(final Soundfont sf) {
        // Three parts: the background work, the completion step, and what runs when the user
        // cancels.
        runCancellableInBackground("Pre-loading all samples - this might take a while...",
                new BackgroundTask() {
                    @Override
                    public void run() {
                        try {
                            // success and error are fields of the task that the completion step
                            // reads.
                            success = SoundfontLoader.loadAll(sf.id);
                        } catch (Exception ex) {
                            success = false;
                            error = ex;
                        }
                    }
                },
                new BackgroundTask() {
                    @Override
                    public void run() {
                        if (!success) {
                            showError("Could not load soundfont completely!");
                        } else {
                            player.describe(sf);
                            String size = FileUtil.formatMb(sf.stats.samload / 1024D / 1024D);
                            // Marked complete only after a successful load, then saved and the
                            // player reset.
                            sf.setComplete(true);
                            reloadSoundfonts();
                            showMessage("Successfully loaded - total sample load: " + size);
                        }
                    }
                },
                new Runnable() {
                    @Override public void run() { showToast("Cancelled loading!");
                    }
                });

    }

    private String sfzSampleNote(Soundfont sf) {
        // The note is appended to preset messages only for SFZ soundfonts with a path.
        if (sf != null && sf.path != null && sf.isSfz()) return "\nNote that for SFZ soundfonts the audio samples should be located in the same folder as the sfz file. The samples in the sfz file should be referenced relative, eg. 'sample=Some Audio Sample1.wav'";
        return "";
    }

    /**
     * Returns true, so every pro-only option and button in this screen is offered.
     */
    private boolean isProVersion() { return true; }

    public void replaceSoundfont(View v) {
        if (hasNoSoundfonts()) return;

        // The active soundfont becomes the target, so the chosen file replaces it.
        pendingReplaceSoundfont = SoundfontStore.getActive();
        chooseSoundfontFile();
    }

    private void reloadSoundfonts() {
        SoundfontStore.count();
        // Saves the current list together with the player's soundfont count, then resets the
        // player so it rebuilds from the saved state.
        SoundfontLoader.save(SoundfontStore.getAll(), player.getSoundFontCount());
        player.reset();
    }

    private void loadSoundfont(final String sfPath, final Soundfont baseSf) {
        // Loading while a MIDI file plays is wrapped in beforeLoadCallback and afterLoadCallback.
        // Both static callbacks must be set before this runs with playback active.
        reloadAfterLoad = MainActivity.isPlaying;
        // The replace target belongs to this load of a chosen file only.
        final Soundfont replaced = baseSf == null ? pendingReplaceSoundfont : null;
        // Cleared at once so a later load that is not a replacement cannot reuse it.
        pendingReplaceSoundfont = null;
        if (reloadAfterLoad) {
            beforeLoadCallback.run();
        }

        runInBackground("Loading soundfont...", new BackgroundTask() {
            @Override
            public void run() {
                try {
                    // Set inside the task, so saveSettings refuses to close the page until the
                    // completion step clears it.
                    loadingInProgress = true;
                    if (baseSf != null) {
                        // A known entry is reloaded in place; the SFZ flag comes from the file
                        // extension.
                        success = SoundfontStore.load(baseSf, baseSf.path.toLowerCase().endsWith(".sfz"));
                    } else {
                        // The old soundfont is unloaded before the new file loads, and reloaded if
                        // the new one fails.
                        if (replaced != null) SoundfontStore.unload(replaced);
                        Soundfont sf = SoundfontLoader.load(sfPath, sfPath.toLowerCase().endsWith(".sfz"));
                        if (sf != null) SoundfontStore.add(sf);
                        success = sf != null;
                    }
                    if (!success) {
                        String msg = "Could not load soundfont " + FileUtil.getBaseName(sfPath) + "!";
                        result = new Result(msg);
                        // Failure restores the replaced soundfont so the collection does not lose
                        // an entry.
                        if (replaced != null) SoundfontStore.load(replaced, replaced.path.toLowerCase().endsWith(".sfz"));
                    } else {
                        // Successful paths are added to the recent list used by
                        // chooseSoundfontFile, without duplicates.
                        StringUtil.addUnique(AppSettings.recentPaths, sfPath);
                        result = new Result("Soundfont loaded!");
                    }
                } catch (Exception ex) {
                    result.message = ex.getMessage();
                    success = false;
                }
            }
        }, new BackgroundTask() {
            @Override
            public void run() {
                if (!success) {
                    showError(result.message);
                    // The kept soundfont was loaded again under a new id: hand it to the player.
                    if (replaced != null) reloadSoundfonts();
                } else {

                    AppSettings.currentSoundfontPath = sfPath;

                    // A new file is appended by SoundfontStore.add, so the last entry is the one
                    // just loaded.
                    Soundfont loadedSoundFont = baseSf != null ? baseSf : SoundfontStore.getAll().get(SoundfontStore.getAll().size()-1); // the last one loaded
                    if (!player.hasPresets()) {
                        showError("No presets were found in soundfont " + FileUtil.displayName(sfPath) + sfzSampleNote(loadedSoundFont));
                    }
                    // With a description the message shows it; otherwise only a toast with the
                    // result text.
                    if (!StringUtil.isEmpty(player.describe(loadedSoundFont))) {
                        if (loadedSoundFont.isSfz() && !isProVersion()) {
                            showInfo("SFZ info", result.message + "\n" + player.describe(loadedSoundFont) + "\n\nSFZ soundfonts typically contain samples for *one* preset/instrument only. As the FREE app version allows to load only one soundfont at the same time, the use of SFZ fonts is rather limited. With PRO version you can load and manage multiple soundfonts at once.");
                        } else {
                            showMessage(result.message + "\n" + player.describe(loadedSoundFont));
                        }
                    } else {
                        showToast(result.message);
                    }

                    if (replaced != null)  {
                        // The loaded soundfont takes over the replaced one's place in the store
                        // before the state is saved.
                        SoundfontStore.refresh(loadedSoundFont);
                        SoundfontStore.replace(replaced, loadedSoundFont);
                    }
                    reloadSoundfonts();
                }
                // Runs on both success and failure, then resets both flags and redraws the rows.
                if (reloadAfterLoad) afterLoadCallback.run();
                reloadAfterLoad = false;
                loadingInProgress = false;
                refreshSoundfontRows();
            }
        });
    }

    public void helpVoices(View view) {
        showInfo("Midi voices (default=40)", "This setting determines the maximum number of samples that can play together in a MIDI file. The more voices that are used, the more CPU that is required. So this option can be used to restrict that, for example on a lower spec system.\nWhen the voice limit is hit, the voice with the lowest volume level will be killed, which will usually be one that is already fading out following a note release.");
    }

    public void helpSFVol(View view) {
        showInfo("Soundfont volume", "(default = 90%) Lowering the soundfont's volume might help if you hear a 'crackling' noise during playback, eg. in a symphony when there are a lot of instruments playing at the same time.\n(Note: The device's media volume can be adjusted in the main screen via the '3 dots' menu!)");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is reloaded without a player.
        if (anyNull(player)) return;

        // The preset mapping screen used its layout id as request code; its changes are saved and
        // the player reset here.
        if (requestCode == R.layout.activity_map_presets) {
            reloadSoundfonts();
            refreshSoundfontRows();
        }
        // Refreshed after any returning screen, since the effects screen changes the reverb and
        // chorus flags.
        updateEffectsButton();
    }

    public void addSoundfont(View view) {
        if (hasNoSoundfonts()) return;

        // Cleared so the chosen file is added as another soundfont instead of replacing one.
        pendingReplaceSoundfont = null;

        if (!isProVersion()) {
            showInfo("Free version", "Loading more than one soundfont at once is only available in the PRO version!");
            return;
        }
        chooseSoundfontFile();
    }

    /**
     * Handed to FxActivity in showFxClick and run there when that screen is done.
     */
    private Runnable fxDoneCallback = new Runnable() {
            @Override public void run() { player.refreshPresets(); }
        };

    private void chooseSoundfontFile() {
        // The recent paths are copied, so building the list never changes
        // AppSettings.recentPaths. With no recent paths, the soundfont folder is scanned for
        // .sf2, .sf2pack and .sfz files.
        ArrayList<String> recent = new ArrayList<>(AppSettings.recentPaths);
        if (recent.size() == 0) {
            recent = FileUtil.listFiles(new File(AppSettings.getSoundFontPath()), ".sf2", ".sf2pack", ".sfz");
        }
        ArrayList<String> options = FileUtil.baseNames(recent);
        // Picker index 0 opens the file browser; index i loads files[i - 1]; a negative index does
        // nothing.
        options.add(0, "SD card...");
        final ArrayList<String> files = recent;
        showListPicker(options, "Choose soundfont", new ListPickerCallback() { @Override public void run() {
            if (index == 0) {
                openSfFileBrowser();
            } else if (index > 0) {
                fileChosenCallback.file = new File(files.get(index-1));
                fileChosenCallback.run();
            }
        }}, true);
    }

    /**
     * Shared by the recent-files list and the file browser; loading with no base soundfont adds
     * the file, or replaces the pending target.
     */
    FileChooserCallback fileChosenCallback = new FileChooserCallback() { @Override public void run() {
            if (this.file != null) loadSoundfont(this.file.getAbsolutePath(), null);
        }};

    private void openSfFileBrowser() {
        // The browser starts in the soundfont folder and accepts the same three extensions as the
        // scan.
        chooseFile("Choose soundfont (sf2)", new File(AppSettings.getSoundFontPath()), fileChosenCallback, new String[] {".sf2", ".sf2pack", ".sfz"});
    }

    /**
     * Tells the base class which menu button belongs to this page.
     */
    @Override protected int getMenuButtonId() { return R.id.btnSFPage;
    }

    @Override
    protected boolean saveSettings() {
        // Refuses while a load task runs, so the page is not closed with a half-finished load.
        if (loadingInProgress) return false;
        try {
            if (hasNoSoundfonts()) return false;
            if (player != null) {
                // Stores the spinner's voice limit and applies it to the player.
                saveMaxVoices();
                player.hasPresets();
            }
        } catch (Exception ex) { }
        return true;
    }

    @Override
    protected void saveAndFinish() {
        // saveSettings asks for a collection when there is none. The checks below decide whether
        // the page may close.
        if (!saveSettings()) return;
        // An existing collection with no soundfonts cannot be left.
        if (SoundfontStore.current.items.size() == 0) {
            showError("The current soundfont collection contains no soundfont.\n=> Either add at least one soundfont or load another existing soundfont collection!");
            return;
        }
        // No active soundfont means every entry is unloaded.
        if (SoundfontStore.getActive() == null) {
            showError("All soundfonts are unloaded - you will hear no sounds - load at least one of the available soundfonts!");
            return;
        }
        // With one soundfont that is bank filtered, closing needs confirmation; declining keeps
        // the page open.
        if (SoundfontStore.current.items.size() == 1 && SoundfontStore.getActive().isBankFiltered()) {
            showConfirm("Warning: bank filter", "You have loaded only one soundfont and set its bank filter to 'drumkit' banks\n => No melodic presets will be loaded - you will hear drum sounds only!\n Really keep this filter ?", new Runnable() {
                @Override
                public void run() {
                    SoundfontSettingsActivity.this.finish();
                }
            });
        } else {
            finish();
        }
    }

    private void saveMaxVoices() {
        // The number is read from the selected label's text and then applied to the player.
        AppSettings.maxVoices = StringUtil.extractInt(maxVoiceOptions[selectedIndex(R.id.cbMaxNumOfMidiVoices)]);
        if (player != null) player.applyMaxVoices();
    }

    public void showFxClick(View view) {
        if (anyNull(player)) return;
        // Set before the screen opens so FxActivity can refresh presets when it finishes.
        FxActivity.doneCallback = fxDoneCallback;
        openActivityForResult(FxActivity.class, R.layout.activity_fx);
    }

    public void sfConfigClick(View view) {
        ArrayList<String> options = new ArrayList<>();
        options.add("New collection...");
        options.add("Load other collection...");
        // Save as, rename and delete act on the current collection, so they need it saved.
        if (AppSettings.findTrackByName(SoundfontStore.current.name) != null) {
            options.add("Save collection as...");
            options.add("Rename collection...");
            options.add("Delete collection...");
        }

        // "load" is tested first and matches only "Load other collection..."; none of the other
        // labels contains it.
        showListPicker(options, "Soundfont collection", new ListPickerCallback() { @Override public void run() {
            if (index < 0) return;
            String txt = text.toLowerCase();
            try {
                if (txt.contains("load")) {
                    showLoadCollectionDialog();
                } else if (txt.contains("new")) {
                    createCollection();
                } else if (txt.contains("save")) {
                    saveCollectionCopy();
                } else if (txt.contains("rename")) {
                    renameCollection();
                } else if (txt.contains("delete")) {
                    showConfirm("Delete collection", "Really delete the soundfont collection/configuration <" + SoundfontStore.current.name + ">?\n(the soundfonts itself will not be deleted!)", new Runnable() { @Override public void run() {
                        // Only the stored collection entry is removed; the user must then load or
                        // create another.
                        AppSettings.removeTrack(SoundfontStore.current.name);
                        updateCollectionButton();
                        showChoice("Collection", "Successfully deleted the collection.\nNow choose how to proceed:", new Runnable() { @Override public void run() {
                            showLoadCollectionDialog();
                        }}, new Runnable() { @Override public void run() {
                            createCollection();
                        }}, "Load existing", "Create new", -1);
                    }});
                }
            } catch(Exception ex) {
                showException("Error while performing the action '" + text + "'", ex);
            }
        }}, true);
    }

    private void createCollection() {
        askForText("Enter a name for the new sf collection (eg. Rock, Classical,...)", "", new TextInputCallback() {
            @Override
            public void run() {
                if (StringUtil.isEmpty(text)) return;
                // Names must be unique among collections; an empty name cancels.
                if (null != AppSettings.findTrackByName(text)) {
                    showError("Another soundfont collection with this name already exists! Choose another name.");
                    return;
                }
                AppSettings.addTrack(text);
                // A fresh empty collection becomes current under the new name, then the user is
                // led straight to adding a soundfont.
                SoundfontStore.newCollection();
                SoundfontStore.current.name = text;
                refreshSoundfontRows();

                updateCollectionButton();
                showInfoThen("Collection created", "A new empty soundfont collection '" + text + "' has been created.\nNow add at least one soundfont!", new Runnable() { @Override public void run() {
                    addSoundfont(null);
                }});
            }
        });
    }

    private void renameCollection() {
        askForText("Rename the soundfont collection", "" + SoundfontStore.current.name, new TextInputCallback() {
            @Override
            public void run() {
                if (StringUtil.isEmpty(text)) return;
                // The same name in different case is allowed, so the case of the current name can
                // be changed.
                if (!SoundfontStore.current.name.equalsIgnoreCase(text) && null != AppSettings.findTrackByName(text)) {
                    showError("Another soundfont collection with this name already exists! Choose another name.");
                    return;
                }
                // The stored entry is looked up under the old name before the current name
                // changes, then both get the new name.
                SoundfontCollection track = AppSettings.findTrackByName(SoundfontStore.current.name);
                SoundfontStore.current.name = text;
                track.name = text;
                updateCollectionButton();
            }
        });
    }

    private void saveCollectionCopy() {
        askForText("Save a copy of the soundfont collection", ""+SoundfontStore.current.name+"_copy", new TextInputCallback() {
            @Override
            public void run() {
                if (StringUtil.isEmpty(text)) return;
                if (null != AppSettings.findTrackByName(text)) {
                    showError("A soundfont collection with this name already exists! Choose another name.\n\nNote: All changes done to the current soundfont collection are saved automatically!");
                    return;
                }
                // Copies the stored entry under the new name and switches the current collection
                // to the copy.
                AppSettings.copyTrack(SoundfontStore.current.name, text);
                SoundfontStore.current.name = text;
                updateCollectionButton();
            }
        });
    }

    private void showLoadCollectionDialog() {
        showListPicker(AppSettings.tracks, "Load Sf-collection", new ListPickerCallback() { @Override public void run() {
            if (index < 0) return;
            // The picker hands back the SoundfontCollection itself through item.
            SoundfontCollection track = (SoundfontCollection)item;
            // Names are compared ignoring case, matching how rename treats them.
            if (track.name.equalsIgnoreCase(SoundfontStore.current.name)) {
                showToast("This collection is already loaded!");
                return;
            }
            loadCollection(track);
        }}, true);
    }

    private void updateCollectionButton() {
        // Shows " - " when no collection exists.
        setButtonText(R.id.btnSfConfig, AppSettings.tracks.size() == 0 ? " - " : SoundfontStore.current.name);
    }

    private void loadCollection(final SoundfontCollection collection) {
        runInBackground("Loading soundfont collection...", new BackgroundTask() {
            @Override
            public void run() {
                try {
                    result = new Result("");
                    // The store is emptied first; CollectionLoader fills it and gets this task to
                    // report its result.
                    SoundfontStore.newCollection();
                    CollectionLoader.load(SoundfontSettingsActivity.this, player, this, collection);
                } catch (Exception ex) {
                    result.message = ex.getMessage();
                    success = false;
                }
            }
        }, new BackgroundTask() {
            @Override
            public void run() {
                if (!success) {
                    showError(result.message);
                    // A failed load clears the remembered last collection.
                    AppSettings.lastCollection = "";
                } else {
                    // hasWarning marks a partial load: some soundfonts failed, the rest are used.
                    if (hasWarning) showAlert("Soundfonts", "Could not load soundfonts(s): " + result.message);
                    if (!player.hasPresets()) {
                        showError("No presets were found in loaded soundfonts! ");
                    }
                    reloadSoundfonts();
                    refreshSoundfontRows();
                    updateCollectionButton();
                }
            }
        });
    }

    public void tuneMenuClick(View v) {
        showInfo("Concert pitch","The most common tuning for the note 'A above middle C' is 440 Hz.\nHowever sometimes ensembles use other pitches, for example for performing Baroque Music.\nIn this app the change in pitch is done by applying the MIDI event 'Fine Tune' (MIDI RPN 1) to all midi channels.\nIf the resulting absolute distance to A goes beyond 100 cent, another MIDI event 'Coarse Tune' (MIDI RPN 2) gets additionally applied.");
    }

    public void selectConcertPitch(View v) {
        // Values from 410 Hz in steps of 1, so index 30 is 440 Hz and gets the default label.
        ArrayList<String> pitches = StringUtil.buildRange(410, 480, 1, " Hz");
        pitches.set(30, "440 Hz (default)");
        showListPickerAt(pitches, "Select the pitch for A above middle C", new ListPickerCallback() { @Override public void run() {
            if (index < 0) return;
            // The Hz value is read from the picked label, e.g. "432 Hz" gives 432, then the button
            // and player are updated.
            AppSettings.concertPitch = StringUtil.extractInt(text);
            updateConcertPitchButton();
            player.applyConcertPitch();
        }}, true, 25);
    }

    public void concertPitchResetClick(View v) {
        // Resets to 440 Hz, which also restores the white button text.
        AppSettings.concertPitch = 440;
        updateConcertPitchButton();
        player.applyConcertPitch();
    }
}
