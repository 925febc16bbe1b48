/*
 * Robolectric tests for the visual settings page. They check that every spinner and checkbox
 * survives a restart, that per-channel colours can be set through ColorPickerActivity, that the
 * streaming-size threshold comes from HighPerfActivity, and that unticking note-display modes
 * changes the stored mode list and primary mode. start() resets the display statics and channel
 * colours and builds a fresh MainActivity in main, which the tests read results from.
 */
package app.midi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VisualTest {
    /**
     * SPIN and BOX list the page's controls in the order the round-trip test indexes them; BOX[4]
     * to BOX[7] are the four note-display mode boxes.
     */
    static final int[] SPIN = {R.id.cb_color_mode, R.id.cbKeySignaturesDrawMode, R.id.cbAccidentalSymbolMode,
            R.id.cbDrawBarLinesMode, R.id.cbdecoration_objects, R.id.cbAutoSwitchViews};
    static final int[] BOX = {R.id.chkVeloTransp, R.id.chkHighLightPlayingNotes, R.id.chkShowPlayCursor, R.id.chkDrawCurrentTimeSig,
            R.id.chkNotesModeHoriz, R.id.chkNotesModeVerti, R.id.chkNotesModeFiles, R.id.chkNotesModePersp, R.id.chkMidiNoteAutoHeight};
    MainActivity main;

    @Before
    public void start() {
        AppSettings.noteDisplayModes = "0,1,2,3";
        AppSettings.primaryNoteDisplay = AppSettings.autoSwitchMode = 0;
        AppSettings.noteDisplayFlag = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.resetChannelColors();
    }

    static VisualSettingsActivity page() {
        return Robolectric.buildActivity(VisualSettingsActivity.class).setup().get();
    }

    /**
     * Opens the page, unticks the given boxes and leaves it, so the page applies and saves its
     * settings.
     */
    static VisualSettingsActivity leave(int... unchecked) {
        VisualSettingsActivity p = page();
        for (int id : unchecked) p.checkBox(id).setChecked(false);
        p.onBackPressed();
        return p;
    }

    @Test
    public void everyControlKeptAcrossRestart() {
        VisualSettingsActivity p = page();
        // The first five spinners get 1, 2, 1, 2, 1 and the auto-switch spinner gets 5. Boxes with
        // an even index are ticked, so Horiz, Files and Persp are on and Verti is off.
        for (int i = 0; i < SPIN.length; i++) p.spinner(SPIN[i]).setSelection(i == 5 ? 5 : 1 + i % 2);
        for (int i = 0; i < BOX.length; i++) p.checkBox(BOX[i]).setChecked(i % 2 == 0);
        p.onBackPressed();
        // Auto-switch index 5 gives an interval of 30, matching the autoSwitchInterval test.
        assertEquals(30, main.autoSwitchInterval);
        // Zeroing the statics before rebuilding MainActivity means the values checked next can
        // only come from saved settings.
        AppSettings.colorMode = AppSettings.keySignaturesDrawMode = AppSettings.accidentalSymbolMode = AppSettings.drawBarLinesMode = 0;
        AppSettings.decorationMode = AppSettings.autoSwitchMode = 0;
        AppSettings.veloTransp = AppSettings.showPlayCursor = AppSettings.midiNoteAutoHeight = false;
        AppSettings.noteDisplayModes = "";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(30, main.autoSwitchInterval);
        p = page();
        for (int i = 0; i < SPIN.length; i++) assertEquals(i == 5 ? 5 : 1 + i % 2, p.selectedIndex(SPIN[i]));
        for (int i = 0; i < BOX.length; i++) assertEquals(i % 2 == 0, p.checkBox(BOX[i]).isChecked());
    }

    String pickChannel3(String entry, boolean ok) {
        VisualSettingsActivity p = page();
        p.customChannelColorsClick(null);
        Intent i = shadowOf(p).getNextStartedActivity();
        ColorPickerActivity c = Robolectric.buildActivity(ColorPickerActivity.class, i).setup().get();
        ((ViewGroup) c.findViewById(R.id.colorRows)).getChildAt(2).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(entry);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (ok) c.okClick(null);
        else c.cancelClick(null);
        assertTrue(c.isFinishing());
        // The picker's result code is handed back to the page, which must keep the old colour when
        // the picker was cancelled.
        shadowOf(p).receiveResult(i, shadowOf(c).getResultCode(), null);
        return main.channelColors().get(2);
    }

    @Test
    public void channelColourRoundTrip() {
        // " #abcdef" is trimmed and upper-cased. A later cancelled "#123456" leaves it in place,
        // and the picker's static item list holds it as well.
        assertEquals("#ABCDEF", pickChannel3(" #abcdef", true));
        assertEquals("#ABCDEF", pickChannel3("#123456", false));
        assertEquals("#ABCDEF", ColorPickerActivity.items.get(2).value);
        // With the cached static list cleared, the colour seen by a fresh MainActivity shows it
        // was saved.
        ReflectionHelpers.setStaticField(MainActivity.class, "channelColorList", null);
        assertEquals("#ABCDEF", Robolectric.buildActivity(MainActivity.class).setup().get().channelColors().get(2));
    }

    @Test
    public void invalidColourRefused() {
        // "#12345G" is not hex, so channel 3 keeps the #FDD835 it held, and the dialog names the
        // #RRGGBB format.
        assertEquals("#FDD835", pickChannel3("#12345G", true));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("#RRGGBB"));
    }

    @Test
    public void streamingThresholdPicked() {
        VisualSettingsActivity p = page();
        p.highPerfModeClick(null);
        Intent i = shadowOf(p).getNextStartedActivity();
        HighPerfActivity h = Robolectric.buildActivity(HighPerfActivity.class, i).setup().get();
        ListView l = h.findViewById(R.id.lvSizes);
        // Row 5 stores 5000000 bytes and the button label ends in " 5 MB". formatSize uses decimal
        // units, so 250000 reads "250 KB".
        l.performItemClick(null, 5, 0);
        shadowOf(p).receiveResult(i, shadowOf(h).getResultCode(), null);
        assertEquals(5000000, AppSettings.hiPerfThreshold);
        assertTrue(p.findButton(R.id.btnHiPerf).getText().toString().endsWith(" 5 MB"));
        assertEquals("250 KB", HighPerfActivity.formatSize(250000));
    }

    @Test
    public void noDisplayModeKeepsAll() {
        // Unticking all four display modes cannot leave none: the stored list stays "0,1,2,3" and
        // the primary stays 0.
        leave(BOX[4], BOX[5], BOX[6], BOX[7]);
        assertEquals("0,1,2,3", AppSettings.noteDisplayModes);
        assertEquals(0, AppSettings.primaryNoteDisplay);
    }

    @Test
    public void primaryMovesToLowestEnabled() {
        // With mode 0 off, the primary moves to 1, the lowest mode still on. The second leave
        // starts from that saved state, so turning mode 1 off moves the primary to 2, and the flag
        // goes from true to false.
        leave(BOX[4]);
        assertEquals(1, AppSettings.primaryNoteDisplay);
        assertTrue(AppSettings.noteDisplayFlag);
        leave(BOX[5]);
        assertEquals(2, AppSettings.primaryNoteDisplay);
        assertFalse(AppSettings.noteDisplayFlag);
    }

    @Test
    public void autoSwitchInterval() {
        // The array is indexed by mode: the test expects 0 for mode 0, 1 for mode 1 and 30 for
        // mode 5, and the other slots are never read.
        int[] want = {0, 1, 0, 0, 0, 30};
        for (int m : new int[]{0, 1, 5}) {
            AppSettings.autoSwitchMode = m;
            assertEquals(want[m], VisualSettingsActivity.getAutoSwitchInterval());
        }
    }
}
