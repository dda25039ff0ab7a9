// Stand-in for the Google Maps v1 add-on's MapController (not served anywhere): moves at once, no animation.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Any level is stored unclamped; the real setZoom clamps it and returns the result.
	 */
	public void setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		refresh();
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		refresh();
	}

	// The redraw is posted to the UI thread.
	private void refresh() {
		mapView.post(new Runnable() {
			public void run() {
				mapView.requestLayout();
				mapView.invalidate();
			}
		});
	}
}
