package app.midi;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** A soundfont of the current collection. id is the synthesizer's id while loaded, else -1. */
public class Soundfont {
    public static class Stats { public long samload; }

    public String path;
    public int id = -1, bank = -1, bankNumber, defaultPreset = -1;
    public float volume = 0.9f;
    public List<Preset> melodicPresets = new ArrayList<>(), drumPresets = new ArrayList<>();
    public Stats stats = new Stats();
    private boolean complete;

    public Soundfont(String path) { this.path = path; }

    public boolean isLoaded() { return id >= 0; }

    /** All samples loaded (true) or unused ones released (false). */
    public void setComplete(boolean all) { complete = all; }

    public boolean hasUnusedSamples() { return complete; }

    /** Holds both melodic and drum presets, so a bank filter can be chosen. */
    public boolean isDrumkit() { return !melodicPresets.isEmpty() && !drumPresets.isEmpty(); }

    public boolean isBankFiltered() { return bank >= 0 && bank == getBank(); }

    public boolean isSingleBank() { return melodicPresets.isEmpty(); }

    public boolean isSfz() { return path.toLowerCase().endsWith(".sfz"); }

    public List<Integer> getBanks() {
        TreeSet<Integer> banks = new TreeSet<>();
        for (Preset l : melodicPresets) banks.add(l.bankNumber);
        return new ArrayList<>(banks);
    }

    /** The drum bank. */
    public int getBank() { return drumPresets.isEmpty() ? bankNumber : drumPresets.get(0).bankNumber; }

    public String getDefaultPresetLabel() {
        return defaultPreset >= 0 && defaultPreset < drumPresets.size() ? drumPresets.get(defaultPreset).name : isSingleBank() || isBankFiltered() ? "Drum kit..." : "Presets...";
    }
}
