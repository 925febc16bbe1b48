/*
 * Rebuilds SoundfontStore's current collection from a saved SoundfontCollection: it starts a new
 * collection and recreates each soundfont with its volume, bank filter, default preset and mapped
 * presets, then loads only the enabled ones. A failed load does not stop the loop; it sets
 * hasWarning and appends the file name to task.result.message. Finally it records the collection
 * name and resets the player.
 */
package app.midi;

/** Builds the current collection back from a saved one. */
public class CollectionLoader {

    public static void load(BaseActivity activity, MidiPlayer player, BackgroundTask task, SoundfontCollection collection) {
        // The result is created on demand so that failed names can be appended to its message.
        if (task.result == null) task.result = new Result("");
        SoundfontStore.newCollection();
        SoundfontStore.current.name = collection.name;
        for (MidiMapping m : collection.mappings) {
            Soundfont sf = new Soundfont(m.name);
            sf.volume = m.volume;
            sf.bank = m.bank;
            sf.defaultPreset = m.defaultPreset;
            SoundfontStore.add(sf);
            // the mapped presets, kept until the soundfont's own presets replace them
            for (int[] r : m.routes) {
                // r[0] packs bank and program as bank*128+program: 300 gives bank 2, program 44;
                // r[1] becomes the target.
                Preset l = new Preset("", r[0] >> 7, r[0] & 127);
                l.target = r[1];
                sf.melodicPresets.add(l);
            }
            if (!m.enabled) continue;
            if (!SoundfontStore.load(sf, sf.isSfz())) {
                task.hasWarning = true;
                // Names are joined with commas: two failures give "a.sf2, b.sf2".
                task.result.message += (task.result.message.isEmpty() ? "" : ", ") + FileUtil.displayName(m.name);
                BaseActivity.log("soundfont not loaded: " + m.name);
            } else if (m.complete) sf.setComplete(SoundfontLoader.loadAll(sf.id));
        }
        AppSettings.lastCollection = collection.name;
        if (player != null) player.reset();
    }
}
