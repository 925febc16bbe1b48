/*
 * Robolectric tests for side features: the banner ad container and its reload guard, the
 * background timestamp written to the "admob" preferences, reading a parcel through
 * ServiceParcelCreator, and the soundfont settings kept in AppSettings. put builds the
 * length-prefixed fields that read hands to the creator. mapping builds the MidiMapping entries
 * that the settings tests store, replace and save.
 */
package app.midi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Parcel;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.zzm;
import com.lorvira.appbase.UIHelper.BannerAdManager;
import com.lorvira.midiloops.MainActivity;
import com.lorvira.midiloops.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    @Test
    public void mainScreenShowsBanner() {
        // Setup alone is expected to place an AdView as the container's first child and have it
        // loaded.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout c = a.findViewById(R.id.adContainer);
        assertTrue(((AdView) c.getChildAt(0)).loaded);
        // Even with an empty stored path the getter must return a value rather than null.
        AppSettings.soundFontPath = "";
        assertNotNull(AppSettings.getSoundFontPath());
    }

    @Test
    public void backgroundTimeLandsInAdmobPreferences() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences p = c.get().getSharedPreferences("admob", 0);
        // Fresh preferences must not hold the key yet, so the value read later can only come from
        // the pause and stop.
        assertFalse(p.contains("app_last_background_time_ms"));
        long before = System.currentTimeMillis();
        c.pause().stop();
        long t = p.getLong("app_last_background_time_ms", -1);
        // The stamp must fall between the time taken before stopping and now, which rules out a
        // stale or default value.
        assertTrue(t >= before && t <= System.currentTimeMillis());
    }

    @Test
    public void bannerGuardReloadIntervalAndReset() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout c = a.findViewById(R.id.adContainer);
        // The manager is a private field of the activity and is reached by reflection so its
        // timing fields can be moved.
        BannerAdManager b = ReflectionHelpers.getField(a, "banner");
        b.adListener = new BannerEventListener();
        // Setup already made a request moments ago, so a new request inside the guard interval is
        // refused.
        assertFalse(b.requestAd(true));
        // Moving the last attempt 10001 ms into the past puts it outside the interval. The very
        // next call is refused again because the successful attempt restarted the clock.
        b.lastAttemptTime -= 10001;
        assertTrue(b.requestAd(true));
        assertFalse(b.requestAd(true));
        // With the container emptied, requestAd(false) is still refused after the interval and
        // adds nothing. Once reset clears the listener's bannerHeight, the same call succeeds and
        // puts exactly one view back.
        c.removeAllViews();
        b.lastAttemptTime -= 10001;
        assertFalse(b.requestAd(false));
        assertEquals(0, c.getChildCount());
        b.adListener.bannerHeight = 50;
        b.reset();
        assertEquals(0, b.adListener.bannerHeight);
        b.lastAttemptTime -= 10001;
        assertTrue(b.requestAd(false));
        assertEquals(1, c.getChildCount());
    }

    /**
     * Writes one field: an int header with the field id in the low 16 bits and all ones in the
     * high 16 bits, then a length slot. The slot is reserved, w writes the payload, and the slot
     * is backfilled with end - at - 4, the payload bytes excluding the slot itself.
     */
    static void put(Parcel p, int id, Consumer<Parcel> w) {
        p.writeInt(0xFFFF0000 | id);
        int at = p.dataPosition();
        p.writeInt(0);
        w.accept(p);
        int end = p.dataPosition();
        // Jumping back to the slot and then to end keeps later writes after the payload.
        p.setDataPosition(at);
        p.writeInt(end - at - 4);
        p.setDataPosition(end);
    }

    static zzm read(Parcel p) {
        // The creator reads from the current position, so the parcel is rewound to its start
        // first.
        p.setDataPosition(0);
        return (zzm) new ServiceParcelCreator().createFromParcel(p);
    }

    @Test
    public void creatorReadsZzmAndSkipsUnknownField() {
        Binder binder = new Binder();
        Parcel p = Parcel.obtain();
        // The object wrapper holds field 1 (a string) and field 9, whose size of 8 is packed into
        // the upper 16 bits of its header and followed by a long. It also holds field 2 (a binder)
        // and field 4 of size 4 holding 1. The creator must step over field 9 by its size and
        // still read the later fields.
        put(p, ParcelReader.OBJECT_ID, q -> {
            put(q, 1, r -> r.writeString("svc"));
            q.writeInt(8 << 16 | 9);
            q.writeLong(7);
            put(q, 2, r -> r.writeStrongBinder(binder));
            q.writeInt(4 << 16 | 3);
            q.writeInt(1);
        });
        zzm z = read(p);
        assertEquals("svc", z.name);
        assertSame(binder, z.service);
        assertTrue(z.embedded);
    }

    @Test
    public void fieldsOverrunningTheEndFail() {
        Parcel p = Parcel.obtain();
        put(p, ParcelReader.OBJECT_ID, q -> {
            // The header claims 8 bytes, but only the 4-byte int falls inside the object's
            // recorded length.
            q.writeInt(8 << 16 | 3);
            q.writeInt(1);
        });
        // Trailing bytes after the object mean the overrun has to be caught against the object's
        // end, not the end of the parcel.
        p.writeInt(0);
        assertThrows(IllegalArgumentException.class, () -> read(p));
        Parcel q = Parcel.obtain();
        // A field declaring 64 bytes with nothing after it must fail as well.
        put(q, ParcelReader.OBJECT_ID, r -> r.writeInt(64 << 16 | 1));
        assertThrows(IllegalArgumentException.class, () -> read(q));
    }

    static MidiMapping mapping(String name, boolean enabled) {
        MidiMapping m = new MidiMapping();
        m.name = name;
        m.enabled = enabled;
        return m;
    }

    @Test
    public void clearTracksExceptReplacesGoneFiles() throws Exception {
        // A real temp file, so this path counts as existing, unlike the /gone paths.
        String kept = File.createTempFile("kept", ".sf2").getPath();
        SoundfontCollection gone = new SoundfontCollection(), mixed = new SoundfontCollection();
        gone.mappings.add(mapping("/gone/a.sf2", true));
        mixed.mappings.add(mapping("/gone/b.sf2", true));
        mixed.mappings.add(mapping(kept, false));
        AppSettings.tracks = new ArrayList<>(List.of(gone, mixed));
        // A collection left with no existing file gets one enabled mapping for the given default.
        // A collection with a surviving file drops the missing entries and enables what remains,
        // so the kept disabled file comes back enabled.
        AppSettings.clearTracksExcept("default.sf2");
        assertEquals("default.sf2", gone.mappings.get(0).name);
        assertTrue(gone.mappings.get(0).enabled);
        assertEquals(kept, mixed.mappings.get(0).name);
        assertEquals(1, mixed.mappings.size());
        assertTrue(mixed.mappings.get(0).enabled);
    }

    @Test
    public void soundFontPathFallsBackToFolder() throws Exception {
        AppSettings.SoundFonts.soundFontDirectory = "/sf";
        AppSettings.soundFontPath = AppSettings.savedSoundFontPath = "/gone/x.sf2";
        // The saved file does not exist, so the getter falls back to the soundfont folder and
        // nothing counts as saved.
        assertEquals("/sf", AppSettings.getSoundFontPath());
        assertFalse(AppSettings.hasSavedSoundFont());
        AppSettings.soundFontPath = AppSettings.savedSoundFontPath = File.createTempFile("sfx", ".sf2").getPath();
        assertEquals(AppSettings.soundFontPath, AppSettings.getSoundFontPath());
        assertTrue(AppSettings.hasSavedSoundFont());
    }

    @Test
    public void collectionsSurviveSaveAndLoad() {
        AppSettings.tracks = new ArrayList<>();
        SoundfontCollection c = AppSettings.addTrack("Piano set");
        MidiMapping m = mapping("/sf/piano.sf2", true);
        m.volume = 0.75f;
        m.complete = true;
        m.bank = 12;
        m.defaultPreset = 90;
        m.flags.add(3);
        m.routes.add(new int[]{1, 2});
        m.routes.add(new int[]{0, 128});
        c.mappings.add(m);
        c.mappings.add(mapping("/sf/drums.sf2", false));
        SharedPreferences prefs = Robolectric.buildActivity(Activity.class).get().getSharedPreferences("t", 0);
        SharedPreferences.Editor e = prefs.edit();
        AppSettings.saveTracks(e);
        e.commit();
        // Clearing the list ensures the assertions below see only what loadTracks rebuilt from the
        // committed preferences.
        AppSettings.tracks = null;
        AppSettings.loadTracks(new PreferencesReader(prefs));
        // The lookup is expected to ignore case: "piano SET" finds "Piano set".
        SoundfontCollection r = AppSettings.findTrackByName("piano SET");
        MidiMapping a = r.mappings.get(0);
        assertEquals(2, r.mappings.size());
        assertEquals("/sf/drums.sf2", r.mappings.get(1).name);
        assertFalse(r.mappings.get(1).enabled);
        // One string compares all scalar fields at once; the float 0.75 prints as 0.75 and the
        // flag list prints as [3].
        assertEquals("/sf/piano.sf2 0.75 true true 12 90 [3]", a.name + " " + a.volume + " " + a.enabled + " " + a.complete + " " + a.bank + " " + a.defaultPreset + " " + a.flags);
        // Routes are int pairs and must come back in their saved order.
        assertArrayEquals(new int[]{1, 2, 0, 128}, new int[]{a.routes.get(0)[0], a.routes.get(0)[1], a.routes.get(1)[0], a.routes.get(1)[1]});
    }
}
