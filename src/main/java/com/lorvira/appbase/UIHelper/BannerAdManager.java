/*
 * Drives a banner ad inside a FrameLayout. attach supplies the container and AdView. requestAd
 * throttles calls and decides whether to load, updateRotation picks the provider index, and
 * loadByProvider hands index 1 to loadGoogleAd, which places the banner through showBannerView and
 * starts the request. Timing and rotation statics are shared by every instance, while request
 * timestamps belong to each instance. attach must run before reset or any load, since both use the
 * container.
 */
package com.lorvira.appbase.UIHelper;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import app.midi.AdConfig;
import app.midi.AdRequestFactory;
import app.midi.BannerEventListener;

public class BannerAdManager {

	/**
	 * Minimum gap between loads when requestAd is not forced; being static, one value applies to
	 * every instance.
	 */
	public static int reloadIntervalMs = 30000;
	public static int retryDelayMs = 7000;
	public static int rotationIndex = 1;
	private static int pendingRotation = -1;
	public static boolean rotationEnabled = true;
	public static int rotationPeriod = 3;
	public static int rotationCounter = 0;

	public Runnable refreshTask;
	private Activity activity;
	private boolean loggingEnabled;
	private long lastRequestTime = 0;
	private long lastShownTime;
	public long lastAttemptTime;
	private AdView googleAdView;
	private FrameLayout adContainer;
	private ArrayList<View> bannerViews = new ArrayList<View>();
	public int loadCount = 0;
	public BannerEventListener adListener;
	private int bannerHeight;


	/**
	 * Constructor
	 * 
	 * @param loggingEnabled
	 * Use verbose logging?
	 */
	public BannerAdManager(Activity activity, boolean loggingEnabled) {
		this.activity = activity;
		this.loggingEnabled = loggingEnabled;
	}


	public void attach(FrameLayout container, AdView adView) {
		adContainer = container;
		googleAdView = adView;
	}


	 private void log(String msg) {
		if (this.loggingEnabled)
			Log.i("MXY", msg);
	}

	
	/**
	 * Moves to the next ad provider, wrapping around at the end
	 * of the rotation.
	 */
	private void advanceRotation() {
		// Example with AdConfig.rotationCount of 3: index 2 becomes 3, reaches the limit and wraps
		// to 0.
		rotationIndex++;
		if (rotationIndex >= AdConfig.rotationCount)
			rotationIndex = 0;
	}


	public boolean canLoad(boolean forceLoad) {

		return false;
	}


	public void destroyAdView() {
        if (googleAdView != null) {
            googleAdView.destroy();
            googleAdView = null;
        }
	}


	private boolean loadByProvider(int index) {
	    if (index == 1)
            return loadGoogleAd();
        return false;
	}


	public boolean loadGoogleAd() {
		try {
		    if (googleAdView==null)
                return false;
            log("--> LoadNew[Google]Ad");
            googleAdView.resume();
            showBannerView(googleAdView);
            // The time is stamped before loadAd, so a load that throws still counts toward
            // reloadIntervalMs.
            lastRequestTime = System.currentTimeMillis();
			// GOOGLE MONETIZATION - Load AdMob banner ad.
			googleAdView.loadAd(AdRequestFactory.build());
			return true;
		} catch (Exception e) {
			log(e.getMessage());
		}
		return false;
	}


	public boolean requestAd(boolean forceLoad) {
		boolean result = true;
		// Prevent too many requests repeating too close together
		long nowMs = System.currentTimeMillis();
		// Any attempt within 10 s of the last one is refused.
		if ((nowMs - lastAttemptTime) < 10000L)
			return false;
		// Stamped even when the interval check below then declines, so every call past the 10 s
		// guard opens a new window; since the field starts at 0, the first call passes.
		lastAttemptTime = nowMs;
		try {
			// Example: 25000 ms after the last request, with reloadIntervalMs at 30000 and no
			// force, nothing loads and false is returned.
			if (forceLoad || (nowMs-lastRequestTime) > reloadIntervalMs) {
				log("   --> Will load new ad...forceLoad="+forceLoad);
				updateRotation();
				result = loadByProvider(rotationIndex);
			} else
				result = false;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}


    public static int forcedIndex = -1;

	private void updateRotation() {
        // forcedIndex is set to 1 right here, so the check below passes and rotationIndex is
        // pinned to 1, the index loadByProvider maps to the Google banner.
        forcedIndex = 1;
        if (forcedIndex!=-1) {
            rotationIndex = forcedIndex;
            return;
        }
		if (pendingRotation==-1) return;
		if (rotationEnabled) {
			if (rotationPeriod>1) {
				rotationCounter++;
				if (rotationCounter<rotationPeriod)
					return;
				rotationCounter = 0;
			}
			advanceRotation();
		}
	}



	public void reset() {
		// Clears the request timestamps but not lastAttemptTime, so the next requestAd can load
		// again yet still obeys its 10 s throttle.
		resetTimestamps();
		adContainer.removeAllViews();
		rotationCounter = 0;
		if (adListener!=null)
			adListener.onReset();
	}


	public void resetTimestamps() {
		lastRequestTime = 0;
		lastShownTime = 0;
	}


	private void showBannerView(View bannerView) {
		// The banner counts as shown only when it is the container's sole child.
		boolean bannerAlreadyAdded = ((adContainer.getChildCount() == 1 && adContainer.getChildAt(0) == bannerView));

		// A zero height means the view is not laid out yet, so the last known height is kept and
		// handed to the listener.
		if (bannerAlreadyAdded) {
			// Banner is already shown: remember its current height
			if (bannerView.getHeight()>0)
				bannerHeight = bannerView.getHeight();
			// Pass the height on to the listener
			if (adListener!= null)
				adListener.bannerHeight = bannerHeight;
			return;
		}

		// -----------------
		// Replace whatever the container shows with this banner
		// -----------------
		adContainer.removeAllViews();
		android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
				android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);

		adContainer.addView(bannerView, lp);

	}


}
