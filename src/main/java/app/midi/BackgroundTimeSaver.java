/*
 * Writes a background timestamp, fixed when the object is built, into a private shared-preferences
 * file whenever saveBackgroundTime is called.
 */
package app.midi;

import android.content.Context;
import android.content.SharedPreferences;

final class BackgroundTimeSaver extends BackgroundTask {

    private Context context;
    private long lastBackgroundTime;

    BackgroundTimeSaver(Context context, long lastBackgroundTime) {
        this.context = context;
        this.lastBackgroundTime = lastBackgroundTime;
    }

    @Override
    public final void saveBackgroundTime() {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("admob", Context.MODE_PRIVATE).edit();
        editor.putLong("app_last_background_time_ms", lastBackgroundTime);
        // apply() commits to memory at once and writes to disk asynchronously, so this call does
        // not wait for storage.
        editor.apply();

    }

}
