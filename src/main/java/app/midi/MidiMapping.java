package app.midi;

import java.util.ArrayList;

/** One soundfont of a collection: its path (name), volume, loaded state, bank filter, default drum kit, complete load and preset routes. */
public class MidiMapping {
    public String name;
    public float volume = 0.9f;
    public boolean enabled, complete;
    public int bank = -1, defaultPreset = -1;
    public ArrayList<Integer> flags = new ArrayList<>();
    public ArrayList<int[]> routes = new ArrayList<>();

    public ArrayList<Integer> getValues() {
        return flags;
    }

    MidiMapping copy() {
        MidiMapping m = new MidiMapping();
        m.name = name; m.volume = volume; m.enabled = enabled; m.complete = complete; m.bank = bank; m.defaultPreset = defaultPreset;
        m.flags = new ArrayList<>(flags);
        for (int[] r : routes) m.routes.add(r.clone());
        return m;
    }
}
