package com.evtetia.objects;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Wraps one interstitial and reports through the static adDone flag. Every listener path sets
 * adDone, except where interstitial.b() holds, in which case interstitial.i() runs instead.
 */
public class InterstitialAdManager {


	private InterstitialAd interstitial;
	
	/**
	 * Static and boxed, so it is null until a callback sets it, and all instances share it.
	 */
	public static Boolean adDone;

	public InterstitialAdManager(Context _con) {
		interstitial = new InterstitialAd(_con);
		interstitial.f("YOUR_AD_UNIT_ID");
		interstitial.d(new AdListener() {
			
			@Override
			public void I() {
				if (interstitial.b()) {
					interstitial.i();
				} else {
					adDone = true;
				}
				
				
			}
			
			@Override
			public void D(int errorCode) {
				String.format("onAdFailedToLoad (%s)", describeError(errorCode));
				adDone = true;
			}
			
			
			@Override
			public void C() {
				
				super.C();
				adDone = true;
			}
		});
	}
	
	public void requestAd() {
    	AdRequest.Builder builder = new AdRequest.Builder();
        builder.c("YOUR_TEST_DEVICE_ID");
        builder.c("INSERT_YOUR_HASHED_DEVICE_ID_HERE");
        AdRequest adRequest = builder.d();
        interstitial.c(adRequest);
	}
	
	
	/**
	 * Maps codes 0 to 3 to labels. Any other code gives an empty label.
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
