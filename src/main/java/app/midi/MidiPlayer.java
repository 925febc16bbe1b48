/*
 * Front end the screens use for playback; it forwards to Encoder's static calls. reset passes the
 * loaded soundfonts in collection order with their gain and bank, then refresh reapplies the drum
 * kit, voice limit, tuning and effects; play also calls refresh after starting a file. Tuning goes
 * out as MIDI RPN messages on all 16 channels.
 */
package app.midi;

import java.util.ArrayList;
import java.util.List;

/** The player the screens call: hands the collection, settings and MIDI files to the synthesizer. */
public class MidiPlayer {

    public ArrayList<String> presetNames(List<Preset> presets, boolean numbered) {
        ArrayList<String> names = new ArrayList<>();
        for (Preset l : presets)
            names.add(numbered ? l.bankNumber + ":" + l.program + " " + l.name + (l.target >= 0 ? " -> " + l.target : "") : l.name);
        return names;
    }

    public String describe(Soundfont sf) {
        // Refreshes the stored sample load before the text is built.
        sf.stats.samload = Encoder.sampleLoad(sf.id);
        Encoder.Font f = Encoder.font(sf.id);
        // Empty text when Encoder has no font data for this id.
        if (f == null) return "";
        // Region and missing-sample counts appear only for SFZ sources; sizes are in bytes and are
        // divided by 1048576 to give MB.
        return FileUtil.displayName(sf.path) + "\nmelodic presets: " + sf.melodicPresets.size() + " (banks " + sf.getBanks() + ")\ndrum presets: " + sf.drumPresets.size()
                + (sf.isSfz() ? "\nregions: " + f.regions + ", missing samples: " + f.missing : "")
                + "\nsample data: " + FileUtil.formatMb(f.size / 1048576D) + "\nsample load: " + FileUtil.formatMb(sf.stats.samload / 1048576D);
    }

    public boolean hasPresets() {
        // True as soon as one soundfont in the store has at least one preset in Encoder.
        for (Soundfont sf : SoundfontStore.getAll()) if (Encoder.presetCount(sf.id) > 0) return true;
        return false;
    }

    public int getSoundFontCount() { return Encoder.fontCount(); }

    /**
     * Progress 75 gives gain 0.75.
     */
    public void setChannelVolume(int progress, int sfId) { Encoder.setGain(sfId, progress / 100F); }

    public void commitVolume() { SoundfontLoader.save(SoundfontStore.getAll(), getSoundFontCount()); }

    /** The first soundfont with a default drum kit sets channel 10's kit. */
    public void applyDefault() {
        // Channel index 9 is MIDI channel 10; a defaultPreset outside drumPresets is skipped and
        // the search moves on to the next soundfont.
        for (Soundfont sf : SoundfontStore.getAll())
            if (sf.isLoaded() && sf.defaultPreset >= 0 && sf.defaultPreset < sf.drumPresets.size()) {
                Preset l = sf.drumPresets.get(sf.defaultPreset);
                Encoder.programChange(9, l.bankNumber, l.program);
                return;
            }
    }

    public void refresh() {
        applyDefault();
        applyMaxVoices();
        applyConcertPitch();
        refreshPresets();
    }

    public void refreshPresets() {
        Encoder.setEffects(EffectsSettings.reverb, EffectsSettings.reverbLevel, EffectsSettings.chorus, EffectsSettings.chorusLevel);
    }

    /** Hands the loaded soundfonts in collection order, with gain and bank filter, to the synthesizer. */
    public void reset() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Soundfont sf : SoundfontStore.getAll()) {
            // Unloaded soundfonts are left out of the order.
            if (!sf.isLoaded()) continue;
            ids.add(sf.id);
            Encoder.setGain(sf.id, sf.volume);
            Encoder.setBank(sf.id, sf.bank);
        }
        Encoder.setOrder(ids);
        refresh();
    }

    public void applyMaxVoices() { Encoder.setVoices(AppSettings.maxVoices); }

    /** Heap limit in MB. */
    public long getMemoryLimit() { return Runtime.getRuntime().maxMemory() >> 20; }

    /** RPN 1 fine tune on all channels, plus RPN 2 coarse tune past 100 cents from 440 Hz. */
    public void applyConcertPitch() {
        // Cents from 440 Hz: 466.16 Hz gives about +100, 432 Hz about -31.8.
        double cents = 1200 * Math.log(AppSettings.concertPitch / 440.0) / Math.log(2);
        // A semitone shift is used only past ±100 cents: 415 Hz is about -101.3 cents, giving
        // semis -1 and about -1.3 cents left for fine tune.
        int semis = Math.abs(cents) > 100 ? (int) Math.round(cents / 100) : 0;
        // 14-bit value centred at 8192, 8192 steps per 100 cents, clamped to 0..16383: at 440 Hz
        // fine is 8192, sent as MSB 64 and LSB 0.
        int fine = (int) Math.max(0, Math.min(16383, Math.round(8192 + (cents - semis * 100) * 8192 / 100)));
        for (int ch = 0; ch < 16; ch++) {
            rpn(ch, 1, fine >> 7, fine & 127);
            // Coarse tune is also sent when Encoder.tuning(ch)[1] is not 64, so with semis 0 it
            // goes back to 64.
            if (semis != 0 || Encoder.tuning(ch)[1] != 64) rpn(ch, 2, 64 + semis, 0);
            // RPN 127/127 is the null RPN, so later data-entry messages on the channel no longer
            // change tuning.
            Encoder.controlChange(ch, 101, 127);
            Encoder.controlChange(ch, 100, 127);
        }
    }

    private void rpn(int ch, int param, int msb, int lsb) {
        // Selects the RPN with CC101 (MSB 0) and CC100 (param), then sends the value through data
        // entry CC6 (MSB) and CC38 (LSB).
        Encoder.controlChange(ch, 101, 0);
        Encoder.controlChange(ch, 100, param);
        Encoder.controlChange(ch, 6, msb);
        Encoder.controlChange(ch, 38, lsb);
    }

    public String[] customViewNames() { return new String[0]; }

    public void play(String path) throws Exception {
        // If Encoder.play throws, refresh is skipped and the exception goes to the caller.
        Encoder.play(path);
        refresh();
    }

    public void stop() { Encoder.stop(); }

    public void pause() { Encoder.pause(true); }

    public void resume() { Encoder.pause(false); }

    public boolean isPlaying() { return Encoder.isPlaying(); }
}
