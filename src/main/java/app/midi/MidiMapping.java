package app.midi;

import java.util.ArrayList;

/** One soundfont of a collection: its path (name), volume, loaded state, settings and preset routes. */
public class MidiMapping {
    public String name;
    public float volume = 0.9f;
    public boolean enabled, solo;
    public int key = -1, velocity = -1;
    public ArrayList<Integer> flags = new ArrayList<>();
    public ArrayList<int[]> routes = new ArrayList<>();

    public ArrayList<Integer> getValues() {
        return flags;
    }

    MidiMapping copy() {
        MidiMapping m = new MidiMapping();
        m.name = name; m.volume = volume; m.enabled = enabled; m.solo = solo; m.key = key; m.velocity = velocity;
        m.flags = new ArrayList<>(flags);
        for (int[] r : routes) m.routes.add(r.clone());
        return m;
    }
}
