// Stand-in for the Google Maps v1 add-on's OverlayItem (not served anywhere): a point with title and snippet.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	protected final GeoPoint point;
	protected final String title;
	protected final String snippet;
	protected Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker, or null when none was set (the overlay's default is used). */
	public Drawable getMarker(int stateBitset) {
		// stateBitset is ignored; the real method applies that state to the marker first.
		return marker;
	}
}
