/*
 * A named list of soundfont mappings; copy() builds a new list holding each mapping's copy(), and
 * toString gives the name for labels.
 */
package app.midi;

import java.util.ArrayList;

public class SoundfontCollection {
    public String name;
    public ArrayList<MidiMapping> mappings = new ArrayList<>();

    public SoundfontCollection copy() {
        SoundfontCollection c = new SoundfontCollection();
        c.name = name;
        for (MidiMapping m : mappings) c.mappings.add(m.copy());
        return c;
    }

    @Override
    public String toString() {
        return name;
    }
}
