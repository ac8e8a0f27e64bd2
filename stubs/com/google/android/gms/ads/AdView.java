package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad service's banner view, which no registry here serves. It takes the calls
 * the app makes and shows no ad: the banner stays an empty area.
 */
public class AdView extends FrameLayout {
	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		adSize = size;
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	/** No ad service is reached; nothing is loaded. */
	public void loadAd(AdRequest request) {
	}
}
