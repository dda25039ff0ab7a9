// Stand-in for the Google Mobile Ads SDK's AdRequest (no ad server here): carries the location only.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private final Location location;

	private AdRequest(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public static class Builder {

		private Location location;

		public Builder setLocation(Location location) {
			this.location = location;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(location);
		}
	}
}
