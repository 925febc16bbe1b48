package app.midi;

import android.app.ActivityManager;
import android.content.Context;

import com.lorvira.midiloops.MainActivity;

/** Free memory: the system's available RAM, bounded by what is left of the app's limit (MB). */
public class MemoryStats {
    private final int limit;
    private long free;

    public MemoryStats(int limit) { this.limit = limit; }

    public void refresh() {
        Runtime r = Runtime.getRuntime();
        free = ((long) limit << 20) - (r.totalMemory() - r.freeMemory());
        if (MainActivity.mainActivity == null) return;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) MainActivity.mainActivity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        free = Math.min(free, mi.availMem);
    }

    public int getFreeMb() { return (int) (Math.max(0, free) >> 20); }
}
