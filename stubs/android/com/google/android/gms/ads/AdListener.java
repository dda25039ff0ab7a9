// Stand-in for the Google Mobile Ads SDK's AdListener (no ad server here): hears how a load ended.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
