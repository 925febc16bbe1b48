/*
 * Tracks a banner height that onReset puts back to zero.
 */
package app.midi;

public class BannerEventListener {
    public int bannerHeight;

    public void onReset() {
        bannerHeight = 0;
    }
}
