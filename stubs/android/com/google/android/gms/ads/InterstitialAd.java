// Stand-in for the Google Mobile Ads SDK's InterstitialAd (no ad server here): every load ends in "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Posted on the main looper, so a listener set after this call still hears the failure. */
	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null)
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	/**
	 * Always false here, because no load succeeds; the SDK's turns true after a load.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
