/*
 * Reports the device's platform API level through one static call.
 */
package app.midi;

import android.os.Build;

public class AndroidVersion {
    public static int sdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
