/*
 * load builds a Soundfont and lets SoundfontStore load it. save clears the saved entry named like
 * the current collection, refills it with one mapping per soundfont in list order, and then
 * persists settings through the main screen if one exists.
 */
package app.midi;

import com.lorvira.midiloops.MainActivity;

import java.util.List;

/** Loads soundfonts and writes the current ones into the collection's saved entry. */
public class SoundfontLoader {

    public static Soundfont load(String path, boolean isSfz) {
        Soundfont sf = new Soundfont(path);
        // A failed load returns null rather than an unloaded Soundfont.
        return SoundfontStore.load(sf, isSfz) ? sf : null;
    }

    /** Releases the samples no preset in use needs. */
    public static void releaseUnusedSamples(int id) { Encoder.release(id); }

    public static boolean loadAll(int id) { return Encoder.loadAll(id); }

    public static void save(List<Soundfont> soundfonts, int count) {
        AppSettings.soundFontCount = count;
        SoundfontCollection c = AppSettings.findTrackByName(SoundfontStore.current.name);
        // With no saved entry of the current name, only soundFontCount is updated.
        if (c == null) return;
        c.mappings.clear();
        for (Soundfont sf : soundfonts) {
            MidiMapping m = new MidiMapping();
            m.name = sf.path;
            m.volume = sf.volume;
            m.enabled = sf.isLoaded();
            m.bank = sf.bank;
            m.defaultPreset = sf.defaultPreset;
            m.complete = sf.hasUnusedSamples();
            // Each mapped melodic preset becomes a route keyed by bank and program, e.g. bank 1
            // program 5 gives 1<<7|5 = 133, paired with its target.
            for (Preset l : sf.melodicPresets) if (l.target >= 0) m.routes.add(new int[]{l.bankNumber << 7 | l.program, l.target});
            c.mappings.add(m);
        }
        if (MainActivity.mainActivity != null) MainActivity.mainActivity.persistSettings();
    }
}
