package app.midi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The current soundfont collection: its name and its soundfonts in priority order. */
public class SoundfontStore {
    public static class Collection {
        public String name = "";
        public ArrayList<Soundfont> items = new ArrayList<>();
    }

    public static Collection current = new Collection();

    public static ArrayList<Soundfont> getAll() { return current.items; }

    public static int count() { return current.items.size(); }

    public static void add(Soundfont sf) { current.items.add(sf); }

    public static void remove(Soundfont sf) {
        unload(sf);
        current.items.remove(sf);
    }

    /** Loads the soundfont file into the synthesizer and reads its presets. */
    public static boolean load(Soundfont sf, boolean isSfz) {
        unload(sf);
        sf.id = Encoder.load(sf.path, isSfz);
        refresh(sf);
        return sf.isLoaded();
    }

    public static void unload(Soundfont sf) {
        if (sf.isLoaded()) Encoder.unload(sf.id);
        sf.id = -1;
    }

    /** Reads the preset lists from the loaded soundfont (bank 128 holds the drum kits). */
    public static void refresh(Soundfont sf) {
        Encoder.Font f = Encoder.font(sf.id);
        if (f == null) return;
        List<Preset> old = sf.melodicPresets;
        sf.melodicPresets = new ArrayList<>();
        sf.drumPresets = new ArrayList<>();
        for (int i = 0; i < f.presets.size(); i++) {
            int[] p = f.presets.get(i);
            Preset l = new Preset(f.names.get(i), p[0], p[1]);
            // a preset keeps the program it was mapped onto
            for (Preset o : old) if (o.bankNumber == p[0] && o.program == p[1]) l.target = o.target;
            (p[0] == 128 ? sf.drumPresets : sf.melodicPresets).add(l);
        }
        sf.bankNumber = f.presets.isEmpty() ? 0 : f.presets.get(0)[0];
        if (sf.defaultPreset >= sf.drumPresets.size()) sf.defaultPreset = -1;
    }

    /** Puts sf in old's place. */
    public static void replace(Soundfont old, Soundfont sf) {
        int i = current.items.indexOf(old);
        current.items.remove(sf);
        if (i >= 0) current.items.set(i, sf); else current.items.add(sf);
    }

    public static boolean moveUp(Soundfont sf) { return move(sf, -1); }

    public static boolean moveDown(Soundfont sf) { return move(sf, 1); }

    private static boolean move(Soundfont sf, int by) {
        int i = current.items.indexOf(sf);
        if (i < 0 || i + by < 0 || i + by >= current.items.size()) return false;
        Collections.swap(current.items, i, i + by);
        return true;
    }

    /** The first loaded soundfont, or null. */
    public static Soundfont getActive() {
        for (Soundfont sf : current.items) if (sf.isLoaded()) return sf;
        return null;
    }

    public static void newCollection() {
        for (Soundfont sf : current.items) unload(sf);
        current = new Collection();
    }
}
