// Stand-in for the AdMob AdRequest (legacy play-services-ads API): no ad service here, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
