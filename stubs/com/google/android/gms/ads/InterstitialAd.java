// Stand-in for the AdMob InterstitialAd (legacy play-services-ads API): no ad service here, so every load ends as "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Nothing is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	/** Nothing loaded, nothing shown. */
	public void show() {
	}

	/** Reports "no fill" to the listener on the main thread. */
	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}
}
