/*
 * Builds a new, default ad request on each call.
 */
package app.midi;

import com.google.android.gms.ads.AdRequest;

public class AdRequestFactory {
    public static AdRequest build() {
        return new AdRequest();
    }
}
