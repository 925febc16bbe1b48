package app.midi;

import android.app.Activity;

/** Remembers the activity in the foreground, so that its onStop can tell the app went to the background. */
public class ActivityTracker {
    public static Activity current;

    public static void track(Activity activity) {
        current = activity;
    }
}
