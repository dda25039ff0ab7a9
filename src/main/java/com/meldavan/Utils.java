/*
 * Provides two static helpers for screens: a dialog for lite-version limits with a button that
 * opens the full-version address, and an ad request that carries the device's last known location
 * when one exists.
 */
package com.meldavan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.meldavan.lite.R;
import com.google.android.gms.ads.AdRequest;
import com.library.generic.GenericConstants;

public class Utils {

	/**
	 * The dialog cannot be cancelled, so the user must pick Accept, which only dismisses it, or
	 * Buy. If no app can open the address, the error is only logged.
	 */
	static void showErrorLiteVersion(final Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.error_small);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(com.library.mapview.R.string.res_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Nothing to do, the dialog is just dismissed
			}
		});
		builder.setNeutralButton(R.string.res_buy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// This code is executed when user clicks the button
				try {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.parse(GenericConstants.FASHION_PLACES_FULL_URI));
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	/**
	 * GPS is preferred over the network provider, and each is queried only when enabled. An
	 * enabled provider can still return no last location, which falls through to the next case.
	 * With no location, a plain request is built. getLastKnownLocation needs a location
	 * permission, or the platform throws SecurityException.
	 */
	static AdRequest getAdRequest(Context context) {
		Location locationGps = null;
		Location locationNetwork = null;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		AdRequest adRequest;
		if (locationGps != null) {
			adRequest = new AdRequest.Builder().setLocation(locationGps).build();
		} else if (locationNetwork != null) {
			adRequest = new AdRequest.Builder().setLocation(locationNetwork).build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}
		return adRequest;
	}
}
