/*
 * Robolectric tests that drive SoundfontSettingsActivity and the pages it opens through their
 * dialogs, then check the effect on the saved collections in AppSettings, on SoundfontStore and on
 * Encoder. setUp resets the shared static state, writes small SF2 files into a temporary folder
 * and starts MainActivity with that folder as soundfont path. Tests then call open, and create
 * makes a collection whose first soundfont is a.sf2. The dialog helpers act on the latest alert
 * dialog only, and each click step ends in settle so posted results are in place before the next
 * assertion. restart imitates a new app start to check what was persisted.
 */
package app.midi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

@RunWith(RobolectricTestRunner.class)
public class SoundfontTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    SoundfontSettingsActivity a;
    File sfA, sfB;

    @Before
    public void setUp() throws Exception {
        AppSettings.tracks = new ArrayList<>();
        AppSettings.recentPaths.clear();
        AppSettings.concertPitch = 440;
        SoundfontStore.newCollection();
        // a.sf2 has a 3 MiB sample chunk (3 << 20 = 3,145,728 bytes) and three presets, the last
        // in bank 128; b.sf2 is small with one preset.
        sfA = sf2("a.sf2", 3 << 20, "Piano", 0, 0, "Strings", 0, 48, "Standard", 128, 0);
        sfB = sf2("b.sf2", 1000, "Organ", 1, 16);
        // Pointing the soundfont path at the temp folder is what makes the folder lists offer
        // these files.
        AppSettings.soundFontPath = tmp.getRoot().getPath();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** An SF2 file: a smpl chunk of the given size and the preset headers (name, bank, program ...). */
    File sf2(String name, int smpl, Object... p) throws Exception {
        // Size is 52 bytes of RIFF and LIST headers, plus the samples, plus one 38-byte preset
        // header per preset and one for the closing EOP record; for b.sf2 that is 52 + 1000 + 76 =
        // 1128.
        int n = p.length / 3, len = 52 + smpl + 38 * (n + 1);
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size excludes its own 8-byte header; the sdta LIST size covers its type tag,
        // the smpl header and the samples.
        b.put("RIFF".getBytes()).putInt(len - 8).put("sfbkLIST".getBytes()).putInt(12 + smpl).put("sdtasmpl".getBytes()).putInt(smpl);
        // The sample bytes stay zero; only their size matters to the tests.
        b.position(b.position() + smpl);
        b.put("LIST".getBytes()).putInt(12 + 38 * (n + 1)).put("pdtaphdr".getBytes()).putInt(38 * (n + 1));
        for (int i = 0; i < n; i++)
            b.put(Arrays.copyOf(((String) p[3 * i]).getBytes(), 20)).putShort((short) (int) p[3 * i + 2]).putShort((short) (int) p[3 * i + 1]).position(b.position() + 14);
        // The closing record needs only its name, since the rest of the buffer is already zero.
        b.put("EOP".getBytes());
        File f = tmp.newFile(name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    static void settle() throws Exception {
        // Thirty 10 ms pauses, with the looper drained after each, give off-thread work about 300
        // ms to post its result.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static AlertDialog dlg() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static String msg() { return shadowOf(dlg()).getMessage().toString(); }

    /**
     * Matches by prefix and clicks the first hit, so "0:48" selects the "0:48 Strings" row; a
     * missing label fails and lists the items.
     */
    static void pick(String label) throws Exception {
        CharSequence[] items = shadowOf(dlg()).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(label)) {
                shadowOf(dlg()).clickOnItem(i);
                settle();
                return;
            }
        fail(label + " not in " + Arrays.toString(items));
    }

    static void ok(String text) throws Exception {
        // Without text the dialog keeps its suggested value, as with the proposed copy name.
        if (text != null) ((EditText) shadowOf(dlg()).getView()).setText(text);
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    void open() throws Exception {
        a = Robolectric.buildActivity(SoundfontSettingsActivity.class).setup().get();
        settle();
    }

    View row(int i) { return ((LinearLayout) a.findViewById(R.id.sfListView)).getChildAt(i); }

    void edit(int i, String option) throws Exception {
        row(i).findViewById(R.id.btnSfEdit).performClick();
        pick(option);
    }

    /** New collection from the menu; the first soundfont is picked from the soundfont folder. */
    void create(String name) throws Exception {
        // checkedPerformClick fails if the button cannot really be clicked, unlike a plain
        // performClick.
        shadowOf((View) a.findViewById(R.id.btnSfConfig)).checkedPerformClick();
        pick("New collection");
        ok(name);
        // A second confirmation is accepted as offered before the folder list appears.
        ok(null);
        pick("a.sf2");
    }

    static void restart() throws Exception {
        // Emptying the in-memory state first means anything found afterwards was reloaded by
        // MainActivity from storage.
        AppSettings.tracks = new ArrayList<>();
        SoundfontStore.newCollection();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /**
     * Reads the stored collection by the current name rather than SoundfontStore, so assertions
     * see what was written to the settings.
     */
    MidiMapping saved(int i) { return AppSettings.findTrackByName(SoundfontStore.current.name).mappings.get(i); }

    @Test
    public void collectionOfTwoSoundfonts() throws Exception {
        AppSettings.maxVoices = 50;
        open();
        // Opening the screen must not change the voice limit.
        assertEquals(50, AppSettings.maxVoices);
        create("Rock");
        // Only Piano and Strings count as melodic; the bank-128 preset does not.
        assertTrue(msg().contains("melodic presets: 2"));
        a.addSoundfont(null);
        pick("SD card");
        pick("b.sf2");
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.sfListView)).getChildCount());
        assertEquals("b.sf2", ((TextView) row(1).findViewById(R.id.txtSfName)).getText().toString());
        edit(0, "Show melodic presets");
        assertEquals("0:0 Piano\n0:48 Strings", msg());

        SeekBar vol = row(0).findViewById(R.id.sliderSfVol);
        // Both callbacks fire as a real drag would; progress 50 must end up as volume 0.5 in the
        // saved mapping and as the font's gain.
        shadowOf(vol).getOnSeekBarChangeListener().onProgressChanged(vol, 50, true);
        shadowOf(vol).getOnSeekBarChangeListener().onStopTrackingTouch(vol);
        assertEquals(0.5f, saved(0).volume, 0);
        assertEquals(0.5f, Encoder.font(SoundfontStore.getAll().get(0).id).gain, 0);

        edit(0, "Unload");
        assertEquals("Unloaded", ((TextView) row(0).findViewById(R.id.txtSfState)).getText().toString());
        assertFalse(saved(0).enabled);
        edit(1, "Move up");
        assertEquals(sfB.getPath(), saved(0).name);
        // a.sf2 is unloaded, so the order handed to Encoder lists only b.sf2, now first.
        assertEquals(Arrays.asList(SoundfontStore.getAll().get(0).id), Encoder.order());
        assertTrue(saved(1).name.endsWith("a.sf2"));
    }

    void replace(int i, String file) throws Exception {
        edit(i, "Replace with");
        pick("SD card");
        pick(file);
    }

    @Test
    public void rowsKeepTheirPlaceAfterAReplaceAndAFailedOneKeepsTheOld() throws Exception {
        // c.sf2 is a valid replacement; bad.sf2 holds one byte and cannot load.
        sf2("c.sf2", 10, "Bass", 0, 32);
        Files.write(tmp.newFile("bad.sf2").toPath(), "x".getBytes());
        open();
        create("R");
        a.addSoundfont(null);
        pick("SD card");
        pick("b.sf2");
        replace(0, "c.sf2");
        edit(0, "Unload");
        edit(0, "Load");
        assertTrue(saved(0).name.endsWith("c.sf2"));
        replace(1, "bad.sf2");
        // The failed replace keeps b.sf2 in row 1, so both loaded fonts stay in the order.
        assertEquals(Arrays.asList(SoundfontStore.getAll().get(0).id, SoundfontStore.getAll().get(1).id), Encoder.order());
        edit(0, "Unload");
        edit(0, "Load");
        // Reloading row 0 rewrites the collection, and row 1 must still name b.sf2.
        assertEquals(sfB.getPath(), saved(1).name);
        assertEquals(2, SoundfontStore.count());
    }

    @Test
    public void collectionsSurviveRestart() throws Exception {
        open();
        create("Rock");
        a.sfConfigClick(null);
        pick("Save collection as");
        // Accepting the offered name makes a copy named Rock_copy.
        ok(null);
        assertEquals("Rock_copy", SoundfontStore.current.name);
        a.sfConfigClick(null);
        pick("Rename");
        ok("Jazz");
        assertNull(AppSettings.findTrackByName("Rock_copy"));
        a.sfConfigClick(null);
        pick("Delete");
        // Confirms the delete; the next dialog is accepted as offered and the one after it
        // dismissed.
        ok(null);
        assertNull(AppSettings.findTrackByName("Jazz"));
        ok(null);
        dlg().cancel();
        a.sfConfigClick(null);
        // With the other collections gone, the menu is expected to show two entries.
        assertEquals(2, shadowOf(dlg()).getItems().length);
        pick("Load other");
        pick("Rock");
        assertEquals("Rock", SoundfontStore.current.name);

        restart();
        assertEquals("Rock", AppSettings.tracks.get(0).name);
        assertEquals("Rock", SoundfontStore.current.name);
        // Both melodic presets of a.sf2 come back after the restart.
        assertEquals(2, SoundfontStore.getActive().melodicPresets.size());
    }

    @Test
    public void presetMapAndEffectsPagesReturnTheirSettings() throws Exception {
        open();
        create("Rock");
        row(0).findViewById(R.id.btnSfPresets).performClick();
        // The page is started for a result; the same intent is replayed into a Robolectric
        // activity.
        Intent map = shadowOf(a).getNextStartedActivityForResult().intent;
        PresetMapActivity m = Robolectric.buildActivity(PresetMapActivity.class, map).setup().get();
        ((ListView) m.findViewById(R.id.presetList)).performItemClick(null, 0, 0);
        pick("0:48");
        m.onBackPressed();
        // The result carries no data, so the route chosen on the page must reach the saved mapping
        // through shared state.
        shadowOf(a).receiveResult(map, Activity.RESULT_OK, null);
        assertArrayEquals(new int[]{0, 48}, saved(0).routes.get(0));

        a.showFxClick(null);
        Intent fx = shadowOf(a).getNextStartedActivityForResult().intent;
        FxActivity f = Robolectric.buildActivity(FxActivity.class, fx).setup().get();
        f.checkBox(R.id.cbReverb).setChecked(true);
        f.onBackPressed();
        shadowOf(a).receiveResult(fx, Activity.RESULT_OK, null);
        assertTrue(Encoder.reverb);
        // The button lists the active effects, here only reverb, after a leading space.
        assertEquals(" Reverb", ((TextView) a.findViewById(R.id.btnEffects)).getText().toString());
        restart();
        assertEquals(48, SoundfontStore.getActive().melodicPresets.get(0).target);
    }

    @Test
    public void loadCompletelyWarnsWhenMemoryIsShort() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1 MiB of free memory is less than the 3 MiB sample chunk of a.sf2, so loading completely
        // must warn first.
        mi.availMem = 1 << 20;
        shadowOf(MainActivity.mainActivity.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        open();
        create("Big");
        edit(0, "Load completely");
        assertEquals("Memory (RAM) warning", shadowOf(dlg()).getTitle().toString());
        ok(null);
        // 3 << 20 bytes shown in MiB is 3.0 MB; releasing unused samples brings it back to 0.0 MB.
        assertTrue(msg().endsWith("total sample load: 3.0 MB"));
        assertTrue(saved(0).complete);
        edit(0, "Release unused");
        assertTrue(msg().endsWith("sample load: 0.0 MB"));
        assertFalse(saved(0).complete);
    }

    @Test
    public void sfzRegionsAndFilesThatAreNoSoundfont() throws Exception {
        tmp.newFile("hit.wav");
        // Two regions, the second naming a sample that does not exist, so one missing sample is
        // reported.
        Files.write(tmp.newFile("kit.sfz").toPath(), "<region> sample=hit.wav key=36\n<region> sample=gone snare.wav\n".getBytes());
        Files.write(tmp.newFile("bad.sf2").toPath(), "not a soundfont".getBytes());
        open();
        create("S");
        a.addSoundfont(null);
        pick("SD card");
        pick("kit.sfz");
        assertTrue(msg(), msg().contains("regions: 2, missing samples: 1"));
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        seq.createTrack();
        MidiSystem.write(seq, 0, tmp.newFile("s.mid"));
        // Playback starts before the bad file is added, so the test can show that a failed load
        // leaves it running.
        MainActivity.mainActivity.play(tmp.getRoot() + "/s.mid");
        a.addSoundfont(null);
        pick("SD card");
        pick("bad.sf2");
        assertEquals("Could not load soundfont bad!", msg());
        assertTrue(Encoder.isPlaying());
        // Only a.sf2 and kit.sfz remain; the failed file is not added.
        assertEquals(2, SoundfontStore.count());
    }

    @Test
    public void concertPitchSendsRpnFineAndCoarseTune() throws Exception {
        open();
        a.selectConcertPitch(null);
        pick("466");
        // Tuning goes out as RPN fine tune (14 bits, centre 64 << 7 = 8192, ±100 cents) and coarse
        // tune (centre 64). 466 Hz is 1200 × log2(466/440) ≈ +99.39 cents, so coarse stays 64 and
        // fine is 8192 + 0.9939 × 8192 ≈ 16334 = 127 << 7 | 78.
        assertArrayEquals(new int[]{127 << 7 | 78, 64}, Encoder.tuning(15));
        a.selectConcertPitch(null);
        pick("415");
        // 415 Hz is ≈ −101.27 cents, past −100, so coarse drops to 63 and the remaining −1.27
        // cents give 8192 − 104 = 8088 = 63 << 7 | 24; the channel argument does not change the
        // values.
        assertArrayEquals(new int[]{63 << 7 | 24, 63}, Encoder.tuning(0));
        assertEquals(-101.27, Encoder.tuningCents(9), 0.01);
        a.concertPitchResetClick(null);
        // Reset returns to 440 Hz, with both values at their centre.
        assertArrayEquals(new int[]{64 << 7, 64}, Encoder.tuning(3));
    }

    @Test
    public void bankFilterOnTheOnlySoundfontAsksBeforeClosing() throws Exception {
        open();
        create("Drums");
        row(0).findViewById(R.id.btnSfBanks).performClick();
        // Filtering to bank 128 leaves one preset, Standard, and the bank is saved with the
        // mapping.
        pick("bank #128");
        Soundfont sf = SoundfontStore.getActive();
        assertTrue(sf.isBankFiltered());
        assertEquals(1, Encoder.presetCount(sf.id));
        assertEquals(128, saved(0).bank);
        row(0).findViewById(R.id.btnSfPresets).performClick();
        pick("128:0");
        assertEquals("Standard", ((TextView) row(0).findViewById(R.id.btnSfPresets)).getText().toString());
        a.findViewById(R.id.btnVisuPage).performClick();
        // Leaving while the only soundfont is filtered asks first; the screen finishes and opens
        // the visual page only after the warning is confirmed.
        assertEquals("Warning: bank filter", shadowOf(dlg()).getTitle().toString());
        assertFalse(a.isFinishing());
        ok(null);
        assertTrue(a.isFinishing());
        assertEquals(VisualSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        restart();
        assertEquals(0, SoundfontStore.getActive().defaultPreset);
    }

    @Test
    public void missingSoundfontOfSavedCollectionIsReported() throws Exception {
        // A collection saved before the screen opens, naming one existing file and one missing
        // file.
        SoundfontCollection c = AppSettings.addTrack("Old");
        for (String p : new String[]{sfA.getPath(), tmp.getRoot() + "/gone.sf2"}) {
            MidiMapping m = new MidiMapping();
            m.name = p;
            m.enabled = true;
            c.mappings.add(m);
        }
        open();
        a.sfConfigClick(null);
        pick("Load other");
        pick("Old");
        // The missing name is reported; the existing soundfont still loads, and the missing one
        // stays unloaded in its place.
        assertTrue(msg(), msg().endsWith("soundfonts(s): gone.sf2"));
        assertFalse(SoundfontStore.getAll().get(1).isLoaded());
        assertTrue(SoundfontStore.getAll().get(0).isLoaded());
    }

    @Test
    public void closingNeedsALoadedSoundfont() throws Exception {
        open();
        a.onBackPressed();
        // With no collection loaded, back only shows a dialog.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        AppSettings.addTrack("X");
        SoundfontStore.current.name = "X";
        a.findViewById(R.id.btnUSBPage).performClick();
        // An empty collection also blocks leaving through the page buttons.
        assertTrue(msg().contains("contains no soundfont"));
        Soundfont sf = new Soundfont(sfB.getPath());
        SoundfontStore.add(sf);
        a.onBackPressed();
        // A soundfont that was added but never loaded still blocks closing.
        assertTrue(msg().startsWith("All soundfonts are unloaded"));
        assertFalse(a.isFinishing());
        SoundfontStore.load(sf, false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
