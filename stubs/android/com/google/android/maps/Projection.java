// Stand-in for the Google Maps v1 add-on's Projection (not served anywhere): linear around the map centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private static final double METRES_PER_DEGREE = 40075016.686 / 360;

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerDegree() {
		return 256 * Math.pow(2, mapView.zoom) / 360;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double ppd = pixelsPerDegree();
		out.x = mapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - mapView.center.getLongitudeE6()) / 1E6 * ppd);
		// Latitude is scaled like longitude, without the Mercator stretch the real projection
		// applies away from the equator.
		out.y = mapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - mapView.center.getLatitudeE6()) / 1E6 * ppd);
		return out;
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / METRES_PER_DEGREE * pixelsPerDegree());
	}
}
