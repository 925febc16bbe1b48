/*
 * Runs the main screen. onCreate sets the shared static references, fills the persisted fields
 * through reflection from PERSISTED, creates the player and reloads the last soundfont collection
 * in the background; only when that ends does onPlayerReady mark the presenter ready and handle a
 * pending open-with file or playlist intent. Files are played through play, which also updates the
 * recent list and saves settings. Playlists load through PlaylistChooserCallback, which runs a
 * cancellable background load and then shows the list, while persistSettings and loadSettings
 * share one key format built from PERSISTED.
 */
package com.lorvira.midiloops;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.lorvira.appbase.UIHelper.BannerAdManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.midi.ActionCallback;
import app.midi.AppSettings;
import app.midi.BackgroundTask;
import app.midi.BaseActivity;
import app.midi.BaseSettingsActivity;
import app.midi.CollectionLoader;
import app.midi.EffectsSettings;
import app.midi.FileChooserCallback;
import app.midi.FileUtil;
import app.midi.ItemMenu;
import app.midi.SoundfontStore;
import app.midi.ListPickerCallback;
import app.midi.MidiPlayer;
import app.midi.NoteView;
import app.midi.PlaylistsActivity;
import app.midi.Playlist;
import app.midi.PreferencesReader;
import app.midi.Result;
import app.midi.SoundfontCollection;
import app.midi.SoundfontSettingsActivity;
import app.midi.StringUtil;
import app.midi.UsbSettingsActivity;
import app.midi.VendorIdStore;
import app.midi.VisualSettingsActivity;

/**
 * The main screen: loads the settings and the last soundfont collection, plays MIDI files and
 * playlists, and leads to the picker and the settings pages.
 */
public class MainActivity extends BaseActivity {

    /**
     * Set to each new instance in onCreate and not cleared on destroy; other classes such as
     * SoundfontLoader reach the current screen through it.
     */
    public static MainActivity mainActivity;
    /**
     * Null until onCreate runs; OpenWithRunnable acts only when this and mainActivity are both
     * set.
     */
    public static Presenter presenter;
    /**
     * Run from onPlayerReady once the collection is loaded.
     */
    public static Runnable openWithRunnable = new OpenWithRunnable();
    public static ActionCallback pendingLaunch;
    /**
     * Set only after player.play succeeds, and cleared by the stop button.
     */
    public static boolean isPlaying;

    /**
     * LaunchRequest opens this for link index 1, and the download address for any other index.
     */
    static final String MIDI_SITE_URL = "https://downloads.example/midi/";
    static final String DOWNLOAD_URL = "https://downloads.example/midi/download/";
    /**
     * Sixteen defaults, restored by resetChannelColors; the note defaults below hold twelve.
     */
    private static final String[] CHANNEL_COLORS = {"#E53935", "#FB8C00", "#FDD835", "#43A047", "#00ACC1", "#1E88E5", "#5E35B1", "#D81B60",
            "#8D6E63", "#9E9E9E", "#C0CA33", "#00897B", "#3949AB", "#8E24AA", "#F4511E", "#6D4C41"};
    private static final String[] NOTE_COLORS = {"#FF0000", "#FF8000", "#FFC000", "#FFFF00", "#80FF00", "#00FF00", "#00FF80", "#00FFFF",
            "#0080FF", "#0000FF", "#8000FF", "#FF00FF"};
    /**
     * Live copies that the setters replace and PERSISTED saves as newline-joined strings.
     */
    static ArrayList<String> channelColorList = new ArrayList<>(Arrays.asList(CHANNEL_COLORS));
    static ArrayList<String> noteColorList = new ArrayList<>(Arrays.asList(NOTE_COLORS));
    /** Saved across restarts: class, field. */
    private static final Object[][] PERSISTED = {
            {AppSettings.class, "maxVoices"}, {AppSettings.class, "concertPitch"}, {AppSettings.class, "recentPaths"},
            {AppSettings.class, "lastCollection"}, {AppSettings.class, "currentSoundfontPath"}, {AppSettings.class, "favouriteFolders"},
            {AppSettings.class, "defaultDirPath"}, {AppSettings.class, "musicDirPath"}, {AppSettings.class, "downloadDirPath"},
            {AppSettings.class, "colorMode"}, {AppSettings.class, "veloTransp"}, {AppSettings.class, "highlightPlayingNotes"},
            {AppSettings.class, "showPlayCursor"}, {AppSettings.class, "drawCurrentTimeSig"}, {AppSettings.class, "keySignaturesDrawMode"},
            {AppSettings.class, "noteDisplayModes"}, {AppSettings.class, "accidentalSymbolMode"}, {AppSettings.class, "drawBarLinesMode"},
            {AppSettings.class, "decorationMode"}, {AppSettings.class, "midiNoteAutoHeight"}, {AppSettings.class, "autoSwitchMode"},
            {AppSettings.class, "hiPerfThreshold"}, {AppSettings.class, "primaryNoteDisplay"}, {AppSettings.class, "noteDisplayFlag"},
            {AppSettings.class, "midiInVelocity"}, {AppSettings.class, "midiActiveMode"}, {AppSettings.class, "showMidiOutControls"},
            {AppSettings.class, "alwaysHidePianoInMidiOut"}, {AppSettings.class, "midiOutChannel"},
            {AppSettings.class, "midiOutSendControllerChanges"}, {AppSettings.class, "midiOutSendProgramChanges"},
            {AppSettings.class, "midiOutVisualOptions"}, {EffectsSettings.class, "reverb"}, {EffectsSettings.class, "chorus"},
            {EffectsSettings.class, "reverbLevel"}, {EffectsSettings.class, "chorusLevel"}, {VendorIdStore.class, "vendorIds"},
            {OpenMidiActivity.class, "midiPaths"}, {MainActivity.class, "channelColorList"}, {MainActivity.class, "noteColorList"}};

    /**
     * May be null after a cancelled load; loadPlaylistClick and loadPlaylist create a new one
     * before loading.
     */
    public Playlist playlist;
    public int autoSwitchInterval;
    MidiPlayer player;
    BannerAdManager banner;
    /**
     * Path of the last file that played without error, replayed by the play button after a stop.
     */
    private String currentPath;

    /** The main screen's state as the picker sees it: ready once the player and the last collection are loaded. */
    public static class Presenter {
        private final MainActivity activity;
        /**
         * Set only in onPlayerReady; onNewIntent handles playlist intents only once it is true.
         */
        boolean ready;

        Presenter(MainActivity activity) {
            this.activity = activity;
        }

        public boolean isReady() {
            return ready;
        }

        /** Plays the file that "open with" handed over, once. */
        void handleWasLaunchedByOpenWith(boolean launchedByOpenWith) {
            String path = OpenMidiActivity.openWithPath;
            if (!launchedByOpenWith || path == null) return;
            // Cleared before playing, so the same file is not played again on a later run.
            OpenMidiActivity.openWithPath = null;
            activity.play(path);
        }
    }

    /** Hands the file that "open with" named to the main screen, once both exist. */
    static final class OpenWithRunnable implements Runnable {

        @Override
        public void run() {
            log("In OpenWithRunnable");
            // Does nothing unless both the activity and its presenter already exist.
            if (mainActivity != null && presenter != null) {
                log("--> handleWasLaunchedByOpenWith");
                presenter.handleWasLaunchedByOpenWith(true);
            }
        }
    }

    /** The picker's choice: 0 a folder to pick a file in, 1 a link (code 1 MIDI site, 2 download), 2 a recent path. */
    class LaunchRequest extends ListPickerCallback {
        @Override
        public void run() {
            // Action 1 opens a link; action 0, or a recent path that is now a folder, opens a
            // chooser there; anything else is played directly.
            if (action == 1)
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(index == 1 ? MIDI_SITE_URL : DOWNLOAD_URL)));
            else if (action == 0 || new File(path).isDirectory())
                chooseFile("Choose a MIDI file", new File(path), new FileChooserCallback() {
                    @Override
                    public void run() {
                        // A cancelled chooser gives a null file, and nothing is played.
                        if (file != null) play(file.getAbsolutePath());
                    }
                }, FileUtil.MIDI_EXTENSIONS);
            else
                play(path);
        }
    }

    /** The playlist file chooser's callback: loads the chosen file in the background. */
    static class PlaylistChooserCallback extends FileChooserCallback {
        final MainActivity activity;

        PlaylistChooserCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // If no file was chosen, no background task is started.
            if (file == null) return;
            // An empty message makes runBackgroundTask show its default text; the discard task is
            // the cancel step, and there is no done step.
            activity.runBackgroundTask("", new PlaylistLoadTask(this), new PlaylistDiscardTask(this), null);
        }
    }

    static class PlaylistLoadTask implements Runnable {
        final PlaylistChooserCallback parent;

        PlaylistLoadTask(PlaylistChooserCallback parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Loading of the chosen file starts from a fresh, empty synchronized item list.
            parent.activity.playlist.items = Collections.synchronizedList(new ArrayList<>());
            // loadFiles appends to the new list and checks interruption, so a cancel stops it part
            // way.
            parent.activity.playlist.loadFiles(parent.file);
        }
    }

    /**
     * Runs only on cancel; afterwards showPlaylist finds playlist null and shows zero files.
     */
    static class PlaylistDiscardTask implements Runnable {
        final PlaylistChooserCallback parent;

        PlaylistDiscardTask(PlaylistChooserCallback parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            // Passed to runBackgroundTask as the second task, next to the loader. It discards the
            // playlist.
            parent.activity.playlist = null;
        }
    }

    /** Plays the file of the picker's item menu. */
    class PendingLaunch extends ActionCallback {
        @Override
        public void run() {
            // Does nothing when the item menu holds no file.
            if (ItemMenu.file != null) play(ItemMenu.file.getAbsolutePath());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both static references point at this instance before any loading starts.
        mainActivity = this;
        BaseSettingsActivity.mainActivity = this;
        // The soundfont folder lives in app-private storage and is created if missing; the false
        // result mkdirs gives when it already exists is ignored.
        File soundFontDir = new File(getFilesDir(), "soundfonts");
        soundFontDir.mkdirs();
        AppSettings.SoundFonts.soundFontDirectory = soundFontDir.getAbsolutePath();
        // Loaded before the blank check, so a saved folder wins and the fallback fills only an
        // empty one.
        loadSettings();
        if (StringUtil.isBlank(AppSettings.defaultDirPath))
            AppSettings.defaultDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        player = new MidiPlayer();
        BaseSettingsActivity.player = player;
        // Both run after loadSettings has filled AppSettings.
        player.applyMaxVoices();
        player.applyConcertPitch();
        // The presenter starts not ready; reloadLastCollection ends in onPlayerReady, which sets
        // it.
        presenter = new Presenter(this);
        pendingLaunch = new PendingLaunch();
        OpenMidiActivity.launchRequest = new LaunchRequest();
        // The player is paused while the soundfont screen loads and resumed after.
        SoundfontSettingsActivity.beforeLoadCallback = () -> player.pause();
        SoundfontSettingsActivity.afterLoadCallback = () -> player.resume();
        ((ListView) findViewById(R.id.lvPlaylist)).setOnItemClickListener((a, v, position, id) -> play(playlist.items.get(position)));
        // The banner is attached to the ad container before the first request.
        banner = new BannerAdManager(this, false);
        banner.attach((FrameLayout) findViewById(R.id.adContainer), new AdView(this));
        banner.requestAd(true);
        autoSwitchInterval = VisualSettingsActivity.getAutoSwitchInterval();
        ((NoteView) findViewById(R.id.noteView)).setColors(channelColorList);
        // Called last because it ends in onPlayerReady, which may start playback.
        reloadLastCollection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // "Open with" and the picker start a new main screen instead of using this one.
        if (mainActivity == this) {
            // Only the instance still held in mainActivity clears these; an older instance
            // destroyed after a newer one started leaves the newer one's presenter in place.
            presenter = null;
            OpenMidiActivity.launchRequest = null;
        }
    }

    private void reloadLastCollection() {
        SoundfontCollection collection = AppSettings.findTrackByName(AppSettings.lastCollection);
        // Without a saved collection of the last name, the screen is ready at once.
        if (collection == null) {
            onPlayerReady();
            return;
        }
        BackgroundTask load = new BackgroundTask() {
            @Override
            public void run() {
                // result gets an empty message first, so the done step has a Result to read.
                result = new Result("");
                // Unloads every soundfont of the current collection before loading the saved one.
                SoundfontStore.newCollection();
                CollectionLoader.load(MainActivity.this, player, this, collection);
            }
        };
        runInBackground("Loading soundfont collection...", load, () -> {
            if (load.hasWarning) showAlert("Soundfonts", "Could not load soundfonts(s): " + load.result.message);
            // Reset after loading, then ready, whether or not a warning was shown.
            player.reset();
            onPlayerReady();
        });
    }

    private void onPlayerReady() {
        // ready is set before the open-with file and the playlist intent are handled, so later
        // intents go through onNewIntent directly.
        presenter.ready = true;
        openWithRunnable.run();
        handlePlaylistIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Before ready, intents arriving here are not handled; onPlayerReady handles only
        // getIntent().
        if (presenter.isReady()) handlePlaylistIntent(intent);
    }

    private void handlePlaylistIntent(Intent intent) {
        String path = intent.getStringExtra(PlaylistsActivity.EXTRA_PATH);
        // The extra is removed so the same playlist is not loaded again from this intent.
        intent.removeExtra(PlaylistsActivity.EXTRA_PATH);
        if (path != null) loadPlaylist(new File(path));
    }

    /** Loads a playlist file the same way as the file chooser's choice. */
    void loadPlaylist(File file) {
        // A new Playlist is needed because the load task writes into activity.playlist.items.
        playlist = new Playlist();
        PlaylistChooserCallback loader = new PlaylistChooserCallback(this);
        loader.file = file;
        // Run directly with the file set, skipping the chooser but taking the same background
        // path.
        loader.run();
    }

    /** Runs task in the background; cancelTask runs only when the user cancels, else doneTask; then the list is shown. */
    public void runBackgroundTask(String message, Runnable task, Runnable cancelTask, Runnable doneTask) {
        // An empty message shows "Loading..."; with no cancelTask no cancel step is passed, and
        // both outcomes end in showPlaylist.
        runCancellableInBackground(message.isEmpty() ? "Loading..." : message, task, () -> {
            if (doneTask != null) doneTask.run();
            showPlaylist();
        }, cancelTask == null ? null : () -> {
            cancelTask.run();
            showPlaylist();
        });
    }

    private void showPlaylist() {
        // A null playlist shows an empty list; rows follow playlist.items order, which the
        // onCreate click listener indexes by position.
        ArrayList<String> names = playlist == null ? new ArrayList<>() : FileUtil.baseNames(playlist.items);
        ((ListView) findViewById(R.id.lvPlaylist)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // E.g. three items give "3 files in playlist".
        setButtonText(R.id.txtTitle, names.size() + " files in playlist");
    }

    /** Plays the file; one that is not MIDI is reported. A played file goes to the front of the recent list. */
    public void play(String path) {
        try {
            // On any exception the error is shown and no state changes.
            player.play(path);
        } catch (Exception e) {
            showError("Could not play " + FileUtil.displayName(path) + ":\n" + e.getMessage());
            return;
        }
        isPlaying = true;
        currentPath = path;
        // The recent list is created on first use; addUnique moves the path to the front, e.g.
        // playing b with [a, b, c] gives [b, a, c].
        if (OpenMidiActivity.midiPaths == null) OpenMidiActivity.midiPaths = new ArrayList<>();
        StringUtil.addUnique(OpenMidiActivity.midiPaths, path);
        setButtonText(R.id.txtTitle, FileUtil.displayName(path));
        setButtonText(R.id.btnPlay, "Stop");
        // Saves the recent list and the other persisted fields right away.
        persistSettings();
    }

    public void playStopClick(View v) {
        // Stops when playing, replays the last path when there is one, else opens the picker.
        if (isPlaying) {
            player.stop();
            isPlaying = false;
            setButtonText(R.id.btnPlay, "Play");
        } else if (currentPath != null)
            play(currentPath);
        else
            openMidiClick(v);
    }

    public void openMidiClick(View v) {
        openActivity(OpenMidiActivity.class);
    }

    /** A cancelled chooser keeps the playlist shown; a chosen file is loaded into it. */
    public void loadPlaylistClick(View v) {
        // PlaylistLoadTask writes into playlist.items, so playlist must not be null when the
        // chooser returns.
        if (playlist == null) playlist = new Playlist();
        chooseFile("Choose a playlist", new File(AppSettings.defaultDirPath), new PlaylistChooserCallback(this), FileUtil.PLAYLIST_EXTENSIONS);
    }

    public void soundfontsClick(View v) {
        openActivity(SoundfontSettingsActivity.class);
    }

    public void visualClick(View v) {
        openActivity(VisualSettingsActivity.class);
    }

    public void usbClick(View v) {
        openActivity(UsbSettingsActivity.class);
    }

    // ---- display settings

    public ArrayList<String> channelColors() {
        // Returns the live list; edits to it are saved at the next persistSettings.
        return channelColorList;
    }

    public ArrayList<String> noteColors() {
        return noteColorList;
    }

    public void setChannelColors(ArrayList<String> colors) {
        // Replacing the reference, then persisting and redrawing, keeps stored and shown colours
        // in step.
        channelColorList = colors;
        applyDisplaySettings();
    }

    public void setNoteColors(ArrayList<String> colors) {
        noteColorList = colors;
        applyDisplaySettings();
    }

    public void resetChannelColors() {
        // Copying into a new ArrayList keeps later edits from touching the constant array.
        setChannelColors(new ArrayList<>(Arrays.asList(CHANNEL_COLORS)));
    }

    public void resetNoteColors() {
        setNoteColors(new ArrayList<>(Arrays.asList(NOTE_COLORS)));
    }

    public boolean hasNoteDisplayMode(int mode) {
        // Matches whole items, e.g. with "1,13" mode 13 is found but 3 is not; an empty string
        // matches nothing.
        return StringUtil.split(AppSettings.noteDisplayModes, ",").contains(String.valueOf(mode));
    }

    public void applyDisplaySettings() {
        // Only the channel colours go to the note view here; the note colours are just saved.
        persistSettings();
        ((NoteView) findViewById(R.id.noteView)).setColors(channelColorList);
    }

    // ---- persistence

    private SharedPreferences prefs() {
        // Both persistSettings and loadSettings use this one private file.
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    public void persistSettings() {
        // A collection with an empty name does not overwrite the saved lastCollection.
        if (!StringUtil.isEmpty(SoundfontStore.current.name))
            AppSettings.lastCollection = SoundfontStore.current.name;
        SharedPreferences.Editor editor = prefs().edit();
        try {
            for (Object[] p : PERSISTED) {
                Field f = ((Class<?>) p[0]).getDeclaredField((String) p[1]);
                Object value = f.get(null);
                // Keys are the simple class name and field, e.g. "AppSettings.maxVoices", the same
                // form loadSettings reads.
                String key = ((Class<?>) p[0]).getSimpleName() + "." + p[1];
                // Lists are joined with newlines, e.g. [3, 7] becomes "3\n7"; any other value is
                // written as a String.
                if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof ArrayList) editor.putString(key, StringUtil.join((ArrayList<?>) value, "\n"));
                else editor.putString(key, (String) value);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure stops the loop, but the tracks are still saved and the edit
            // applied.
            logError("persistSettings", e);
        }
        // Tracks go into the same editor, so one apply writes everything.
        AppSettings.saveTracks(editor);
        editor.apply();
    }

    private void loadSettings() {
        PreferencesReader pr = new PreferencesReader(prefs());
        try {
            for (Object[] p : PERSISTED) {
                Field f = ((Class<?>) p[0]).getDeclaredField((String) p[1]);
                // Lets private fields be set too.
                f.setAccessible(true);
                String key = ((Class<?>) p[0]).getSimpleName() + "." + p[1];
                // The field's current value is the default, so a missing key leaves it unchanged.
                if (f.getType() == int.class) f.set(null, pr.getInt(key, f.getInt(null)));
                else if (f.getType() == boolean.class) f.set(null, pr.getBoolean(key, f.getBoolean(null)));
                else if (f.getType() == String.class) f.set(null, pr.getString(key, (String) f.get(null)));
                else {
                    String joined = pr.getString(key, null);
                    // A missing list key leaves the field as it is.
                    if (joined == null) continue;
                    ArrayList<Object> list = new ArrayList<>();
                    // The element type is chosen by the generic type name: a list of Integer
                    // parses each line, others keep strings; an empty stored string gives an empty
                    // list.
                    boolean ints = f.getGenericType().getTypeName().contains("Integer");
                    for (String s : StringUtil.split(joined, "\n")) list.add(ints ? (Object) Integer.valueOf(s) : s);
                    f.set(null, list);
                }
            }
        } catch (ReflectiveOperationException e) {
            logError("loadSettings", e);
        }
        AppSettings.loadTracks(pr);
    }
}
