// Stand-in for the Google Mobile Ads banner view: a plain placeholder banner showing "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {
    public boolean loaded;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFF3F51B5);
        setTextColor(0xFFFFFFFF);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Unlike the real AdView, which fetches an ad, this only sets loaded.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public void resume() {
    }

    public void destroy() {
        loaded = false;
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }
}
