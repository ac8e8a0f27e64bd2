package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (see AdView): built and handed to loadAd, which loads
 * nothing.
 */
public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
