/*
 * Robolectric tests for playlist files and the screens that use them. One test feeds
 * Playlist.loadFiles a hand-written M3U with mixed lines. Another drives the long-press menu of
 * the recent files list in OpenMidiActivity through to playback on MainActivity. The third checks
 * that PlaylistsActivity lists the playlist files of the default folder and returns the tapped one
 * as its result. write creates parent folders first, so nested files take one call.
 */
package app.midi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.OpenMidiActivity;
import com.lorvira.midiloops.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static File write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), s);
        return f;
    }

    @Test
    public void loadKeepsExistingMidiFilesOnly() throws Exception {
        File dir = Files.createTempDirectory("pl").toFile();
        File a = write(new File(dir, "sub/a.mid"), "x"), b = write(new File(dir, "B.KAR"), "x");
        write(new File(dir, "notes.txt"), "x");
        // The lines cover the header, a blank line, a relative path padded with spaces, a non-MIDI
        // file, a missing file, a folder, a File1= entry with an upper-case .KAR name, and a
        // commented-out copy of a. Only a and B.KAR are expected to survive, in file order.
        File pl = write(new File(dir, "p.m3u"), "#EXTM3U\n\n sub/a.mid \nnotes.txt\nmissing.mid\nsub\nFile1="
                + b.getAbsolutePath() + "\n#" + a.getAbsolutePath() + "\n");
        Playlist p = new Playlist();
        p.loadFiles(pl);
        assertEquals(List.of(a.getAbsolutePath(), b.getAbsolutePath()), p.items);
        // Loading a playlist that does not exist must leave the earlier items in place.
        p.loadFiles(new File(dir, "none.m3u"));
        assertEquals(2, p.items.size());
    }

    @Test
    public void recentRowMenuRemovesAndPlaysThroughMainScreen() throws Exception {
        File dir = Files.createTempDirectory("im").toFile();
        File mid = new File(dir, "tune.mid");
        // A single empty track at 24 ticks per quarter note is enough for MidiSystem to write a
        // valid MIDI file.
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        seq.createTrack();
        MidiSystem.write(seq, 0, mid);
        // The main screen must exist first, since playing a row goes through it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        OpenMidiActivity.midiPaths = new ArrayList<>(List.of("/a.mid", mid.getPath(), "/c.mid"));
        OpenMidiActivity act = Robolectric.buildActivity(OpenMidiActivity.class).setup().get();
        ListView lv = act.findViewById(R.id.lvMidiFiles);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A row's menu has five entries; entry 4 removes the row, so the list shrinks to the
        // remaining two in order.
        assertEquals(5, d.getListView().getAdapter().getCount());
        shadowOf(d).clickOnItem(4);
        assertEquals(List.of(mid.getPath(), "/c.mid"), OpenMidiActivity.midiPaths);
        // Row 0 is now tune.mid; entry 3 plays it, and the main screen shows its file name as
        // title.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(MainActivity.isPlaying);
        assertEquals("tune.mid", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void playlistsScreenReturnsTappedPath() throws Exception {
        File dir = Files.createTempDirectory("pls").toFile();
        write(new File(dir, "song.mid"), "x");
        File b = write(new File(dir, "b.pls"), "");
        write(new File(dir, "a.m3u"), "");
        AppSettings.defaultDirPath = dir.getPath();
        PlaylistsActivity act = Robolectric.buildActivity(PlaylistsActivity.class).setup().get();
        ListView lv = act.findViewById(R.id.lvPlaylists);
        // Of the three files only the .pls and .m3u count, and b.pls sits at position 1, after
        // a.m3u.
        assertEquals(2, lv.getAdapter().getCount());
        shadowOf(lv).performItemClick(1);
        // The tapped file comes back as an absolute path in the result extra, with RESULT_OK, and
        // the screen finishes.
        Intent res = shadowOf(act).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(b.getAbsolutePath(), res.getStringExtra(PlaylistsActivity.EXTRA_PATH));
        assertTrue(act.isFinishing());
    }
}
