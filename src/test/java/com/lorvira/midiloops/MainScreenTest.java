/*
 * Robolectric tests for the main screen and the OpenMidiActivity picker. They cover opening each
 * settings page, playing files handed in by "open with", the recent list, the latest and favourite
 * folders, the pending folder, loading and cancelling playlists, and the list and file choosers.
 * start() clears the picker's static recent paths and open-with path, the playing flag and the
 * default folder, creates a songs folder in external storage, and builds MainActivity as a
 * launcher start. Many flows finish on background threads and post back, so idle() lets both sides
 * run before assertions, and pick() always drives the newest dialog.
 */
package com.lorvira.midiloops;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import app.midi.AppSettings;
import app.midi.FileChooserCallback;
import app.midi.ListPickerCallback;
import app.midi.SoundfontSettingsActivity;
import app.midi.UsbSettingsActivity;
import app.midi.VisualSettingsActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    ActivityController<MainActivity> controller;
    MainActivity main;
    File dir;

    @Before
    public void start() throws Exception {
        OpenMidiActivity.midiPaths = new ArrayList<>();
        OpenMidiActivity.openWithPath = null;
        MainActivity.isPlaying = false;
        AppSettings.defaultDirPath = "";
        dir = new File(android.os.Environment.getExternalStorageDirectory(), "songs");
        dir.mkdirs();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        main = controller.get();
        idle();
    }

    /**
     * Alternates idling the main looper and sleeping 10 ms, 20 times (about 200 ms), so work
     * posted by background threads and the UI steps it triggers both get to run.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Writes a type-0 MIDI file into the songs folder with one note-on at tick 0 (channel 0, note
     * 60, velocity 90), giving a playable file that has content.
     */
    File midi(String name) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        seq.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        File f = new File(dir, name);
        MidiSystem.write(seq, 0, f);
        return f;
    }

    String title() {
        return ((TextView) main.findViewById(R.id.txtTitle)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the row whose text matches exactly in the newest dialog's list, and fails the test if
     * no row does. A click that opens another dialog makes that dialog the target of the next
     * pick().
     */
    static void pick(String label) {
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i).toString().equals(label)) {
                shadowOf(dialog()).clickOnItem(i);
                return;
            }
        fail(label + " not listed");
    }

    @Test
    public void startShowsMainScreenAndOpensEachPage() {
        assertTrue(MainActivity.presenter.isReady());
        // Once set up, the adContainer frame holds exactly one child view.
        assertEquals(1, ((android.widget.FrameLayout) main.findViewById(R.id.adContainer)).getChildCount());
        main.soundfontsClick(null);
        assertEquals(SoundfontSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.visualClick(null);
        assertEquals(VisualSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.usbClick(null);
        assertEquals(UsbSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openWithPlaysTheFileAndOtherFilesShowThePicker() throws Exception {
        File song = midi("song one.mid");
        OpenMidiActivity picker = Robolectric.buildActivity(OpenMidiActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).setup().get();
        // An "open with" on a MIDI file finishes the picker at once, plays the file on the running
        // main screen and puts its path first in the recent list.
        assertTrue(picker.isFinishing());
        assertEquals("song one.mid", title());
        assertTrue(MainActivity.isPlaying);
        assertEquals(song.getAbsolutePath(), OpenMidiActivity.midiPaths.get(0));

        File text = new File(dir, "notes.txt");
        new FileWriter(text).append("x").close();
        picker = Robolectric.buildActivity(OpenMidiActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(text))).setup().get();
        // A file that is not MIDI keeps the picker open instead.
        assertFalse(picker.isFinishing());

        // The system offers the app for each MIDI extension, typed or not, and not for other files.
        for (String name : new String[]{"v1.2 a.mid", "B.KAR", "c.sty", "d.midi", "notes.txt"})
            for (String type : new String[]{null, "application/octet-stream"}) {
                Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, name)), type);
                List<ResolveInfo> found = main.getPackageManager().queryIntentActivities(view, 0);
                // Matching is by extension in any letter case, as "B.KAR" shows, with or without a
                // generic MIME type; "v1.2 a.mid" puts a dot and a space earlier in the name.
                assertEquals(name, name.endsWith(".txt") ? 0 : 1, found.size());
                if (!found.isEmpty()) assertEquals(OpenMidiActivity.class.getName(), found.get(0).activityInfo.name);
            }

        // With the main screen closed, "open with" starts a new one, which plays the file.
        controller.pause().stop().destroy();
        picker = Robolectric.buildActivity(OpenMidiActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).setup().get();
        // The picker hands the file to a new MainActivity through the intent it starts, and
        // building the activity from that intent shows the file's title.
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        assertEquals("song one.mid", title());
    }

    @Test
    public void notMidiIsReportedNotThrown() throws Exception {
        File bad = new File(dir, "bad.mid");
        new FileWriter(bad).append("not a midi file").close();
        // Content that is not MIDI must end with no playback and an error dialog, not an exception
        // escaping play().
        main.play(bad.getAbsolutePath());
        assertFalse(MainActivity.isPlaying);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void pickerRecentRowAndFolderRoutePlay() throws Exception {
        File a = midi("a.mid"), b = midi("b.kar");
        OpenMidiActivity.midiPaths.addAll(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()));
        OpenMidiActivity picker = Robolectric.buildActivity(OpenMidiActivity.class).setup().get();
        ListView lv = picker.findViewById(R.id.lvMidiFiles);
        // Row 1 is b.kar. Playing it moves it to the front of the recent list, so row 0 refers to
        // b.kar in the long-click step below.
        shadowOf(lv).performItemClick(1);
        assertEquals("b.kar", title());
        assertEquals(b.getAbsolutePath(), OpenMidiActivity.midiPaths.get(0));

        // The latest folder is the one of the last file played: the main screen offers its MIDI files.
        picker = Robolectric.buildActivity(OpenMidiActivity.class).setup().get();
        // The picker closes and the main screen shows a chooser for the songs folder, where a.mid
        // is picked.
        picker.openLatestDirClick(null);
        assertTrue(picker.isFinishing());
        pick("a.mid");
        assertEquals("a.mid", title());

        // A recent row's "Open containing folder" offers the MIDI files of that file's folder.
        picker = Robolectric.buildActivity(OpenMidiActivity.class).setup().get();
        lv = picker.findViewById(R.id.lvMidiFiles);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        // Item 2 of the long-click menu is the folder action.
        shadowOf(dialog()).clickOnItem(2);
        pick("b.kar");
        assertEquals("b.kar", title());
    }

    @Test
    public void playlistLoadsInTheBackgroundAndCancelLeavesNone() throws Exception {
        midi("one.mid");
        midi("two.mid");
        File list = new File(dir, "party.m3u");
        // Names are relative to the playlist's folder. missing.mid does not exist, so the loaded
        // list keeps only one.mid and two.mid, in order, as absolute paths.
        new FileWriter(list).append("one.mid\nmissing.mid\ntwo.mid\n").close();
        main.loadPlaylistClick(null);
        // Folders appear in the chooser with a trailing slash.
        pick("songs/");
        pick("party.m3u");
        idle();
        assertEquals(Arrays.asList(new File(dir, "one.mid").getAbsolutePath(), new File(dir, "two.mid").getAbsolutePath()), main.playlist.items);
        ListView rows = main.findViewById(R.id.lvPlaylist);
        shadowOf(rows).performItemClick(1);
        assertEquals("two.mid", title());
        // A cancelled chooser keeps the playlist and its rows.
        main.loadPlaylistClick(null);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(rows).performItemClick(0);
        assertEquals("one.mid", title());

        // The picker's playlists page hands its choice to the main screen, which loads it the same way.
        main.playlist = null;
        OpenMidiActivity picker = Robolectric.buildActivity(OpenMidiActivity.class).setup().get();
        picker.openPlayListClick(null);
        // PlaylistsActivity's result carries the chosen path. The picker then starts an intent,
        // which controller.newIntent delivers to the existing main screen.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(app.midi.PlaylistsActivity.EXTRA_PATH, list.getAbsolutePath()));
        controller.newIntent(shadowOf(picker).getNextStartedActivity());
        idle();
        assertEquals(2, main.playlist.items.size());

        main.playlist = new app.midi.Playlist();
        // The task sleeps 300 ms, so the negative button cancels it while it is still running. The
        // third argument is the discard task, which must drop the playlist and empty the list
        // rows; sleeping 400 ms lets the task end before the final check.
        main.runBackgroundTask("", new Runnable() {
            public void run() {
                try { Thread.sleep(300); } catch (InterruptedException e) { }
            }
        }, new MainActivity.PlaylistDiscardTask(new MainActivity.PlaylistChooserCallback(main)), null);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Thread.sleep(400);
        idle();
        assertNull(main.playlist);
        assertEquals(0, rows.getCount());
    }

    @Test
    public void favouritesPendingFolderAndLinks() throws Exception {
        midi("fav.mid");
        OpenMidiActivity.midiPaths.add(new File(dir, "fav.mid").getAbsolutePath());
        AppSettings.favouriteFolders = new ArrayList<>();
        ActivityController<OpenMidiActivity> left = Robolectric.buildActivity(OpenMidiActivity.class).setup();
        left.get().openFavesDirClick(null);
        // The favourites dialog offers to add the current folder, which here is songs.
        pick("+ Add current ('songs')");
        // Leaving the picker saves the favourite: a restart has it again.
        left.pause();
        AppSettings.favouriteFolders = new ArrayList<>();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(dir.getAbsolutePath(), AppSettings.favouriteFolders.get(0));
        OpenMidiActivity picker = Robolectric.buildActivity(OpenMidiActivity.class).setup().get();
        picker.openFavesDirClick(null);
        // Favourites are listed with MusicSymbols.symbol in front of the folder name.
        pick(app.midi.MusicSymbols.symbol + " songs");
        pick("fav.mid");
        assertEquals("fav.mid", title());

        // The Downloads folder is set to one that does not exist. Choosing it brings up a dialog
        // whose positive button leads to a folder chooser, and picking songs there with the
        // positive button makes it the new Downloads folder.
        AppSettings.downloadDirPath = new File(dir, "gone").getAbsolutePath();
        picker = Robolectric.buildActivity(OpenMidiActivity.class).setup().get();
        picker.openFavesDirClick(null);
        pick(app.midi.MusicSymbols.symbol + " Downloads");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick("songs/");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dir.getAbsolutePath(), AppSettings.downloadDirPath);
        // Advancing the looper clock by 300 ms lets delayed main-looper work run before the
        // folder's file list is used.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        pick("fav.mid");
        assertTrue(picker.isFinishing());

        // A pending folder makes the next picker list that folder's files straight away.
        OpenMidiActivity.setPendingDir("", dir.getAbsolutePath());
        Robolectric.buildActivity(OpenMidiActivity.class).setup();
        pick("fav.mid");
        assertEquals("fav.mid", title());

        Robolectric.buildActivity(OpenMidiActivity.class).setup().get().openMidiSiteClick(null);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(MainActivity.MIDI_SITE_URL, web.getDataString());
    }

    @Test
    public void listPickerDismissedGivesNegativeIndex() {
        // Starting at 5 proves the callback ran, because dismissing the picker must pass index -1.
        int[] got = {5};
        main.showListPicker(Arrays.asList("x", "y"), "t", new ListPickerCallback() {
            public void run() { got[0] = index; }
        }, true);
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, got[0]);
    }

    @Test
    public void cancelTaskRunsOnlyWhenCancelled() throws Exception {
        boolean[] ran = {false, false};
        // When the work finishes without a cancel, the third callback runs and the fourth does
        // not.
        main.runCancellableInBackground("m", () -> { }, () -> ran[0] = true, () -> ran[1] = true);
        idle();
        assertTrue(ran[0]);
        assertFalse(ran[1]);
    }

    @Test
    public void fileChooserListsFoldersAndMatchingFilesOnly() throws Exception {
        midi("c.mid");
        new File(dir, "readme.txt").createNewFile();
        new File(dir, "sub").mkdir();
        File[] chosen = {null};
        main.chooseFile("t", dir, new FileChooserCallback() {
            public void run() { chosen[0] = file; }
        }, new String[]{".mid"});
        // The chooser lists "..", subfolders with a trailing slash, and only the files that end in
        // the given ".mid" filter; picking a file passes it to the callback.
        ListView lv = dialog().getListView();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) labels.add(lv.getItemAtPosition(i).toString());
        assertTrue(labels.containsAll(Arrays.asList("..", "sub/", "c.mid")));
        assertFalse(labels.contains("readme.txt"));
        pick("c.mid");
        assertEquals("c.mid", chosen[0].getName());
    }
}
