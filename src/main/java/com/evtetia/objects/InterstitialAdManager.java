/*
 * Loads an interstitial ad through the Google Mobile Ads listener and shows it once loading
 * finishes. A caller runs requestAd() and then polls the static adDone, which starts null rather
 * than false. The class itself never sets adDone back, so a caller must clear it before the next
 * request.
 */
package com.evtetia.objects;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Wraps one interstitial and reports through the static adDone flag. Every listener path sets
 * adDone, except where interstitial.isLoaded() holds, in which case interstitial.show() runs instead.
 */
public class InterstitialAdManager {


	private InterstitialAd interstitial;
	
	/**
	 * Static and shared by every instance, so a single flag reflects whichever ad finished last.
	 */
	public static Boolean adDone;

	public InterstitialAdManager(Context context) {
		interstitial = new InterstitialAd(context);
		// The ad unit id and test device ids are literals set here and in requestAd.
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
		interstitial.setAdListener(new AdListener() {
			
			@Override
			public void onAdLoaded() {
				if (interstitial.isLoaded()) {
					interstitial.show();
				} else {
					adDone = true;
				}
				
				
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				String.format("onAdFailedToLoad (%s)", describeError(errorCode));
				adDone = true;
			}
			
			
			@Override
			public void onAdClosed() {
				
				super.onAdClosed();
				adDone = true;
			}
		});
	}
	
	/**
	 * Loading is asynchronous, and its outcome arrives at the listener set in the constructor.
	 */
	public void requestAd() {
    	AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        builder.addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE");
        AdRequest adRequest = builder.build();
        interstitial.loadAd(adRequest);
	}
	
	
	/**
	 * Maps codes 0 to 3 to text. Any other code gives an empty string.
	 */
	private String describeError(final int error) {
		switch (error) {
		case 0:
			return "Internal error";
		case 1:
			return "Invalid request";
		case 2:
			return "Network Error";
		case 3:
			return "No fill";
		}
		return "";
	}
}
