package com.meldavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import webservices.WebServicesStub;

/**
 * Plays the device's part for the start and the tests: the web services' replacement, the launch
 * from the manifest, a location fix, and time for the app's threads and dialogs.
 */
class Device {

	static WebServicesStub server;

	static void startServices() throws IOException {
		if (server == null) {
			server = WebServicesStub.start();
		}
		System.setProperty("mapview.api", server.getBase());
	}

	/**
	 * The network location provider is on, as on most devices.
	 */
	static NearMe start() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return Robolectric.buildActivity(NearMe.class).setup().get();
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * A fix from the network provider, as the device gives it, then time for the search.
	 */
	static void locate(double latitude, double longitude) throws InterruptedException {
		shadowOf(locationManager()).simulateLocation(location(latitude, longitude));
		settle();
	}

	static boolean busy() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the main looper until no progress dialog shows.
	 */
	static void settle() throws InterruptedException {
		settle(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !busy();
			}
		});
	}

	static void settle(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the app did not settle");
	}
}
