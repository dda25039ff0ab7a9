/*
 * Draws a faint filled circle with an outline, of a fixed radius in metres, around a latitude and
 * longitude. Its pixel size is computed again each frame from the map's projection.
 */
package com.library.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * The search range: a translucent circle of radius metres around a point.
 */
public class CircleOverlay extends Overlay {

	private GeoPoint	geoPoint;
	private int			radius;
	private Paint		paintFill	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint		paintStroke	= new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleOverlay(Context context, double latitude, double longitude, int radius) {
		// Degrees become microdegrees and the cast truncates, so 12.5 gives 12500000.
		this.geoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		this.radius = radius;
		// Both paints use the same colour. The alpha byte 0x22 makes the fill faint and 0xaa makes
		// the outline mostly opaque.
		paintFill.setColor(0x2244a6d5);
		paintStroke.setColor(0xaa44a6d5);
		paintStroke.setStyle(Paint.Style.STROKE);
		// Two density-independent pixels, which is 6 pixels on a screen of density 3.
		paintStroke.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass draws, so the circle is drawn once per frame.
		if (!shadow) {
			Point point = mapView.getProjection().toPixels(geoPoint, null);
			// Metres are converted at the equator's scale for the current zoom, so the circle
			// grows and shrinks with zooming.
			float radiusPixels = mapView.getProjection().metersToEquatorPixels(radius);
			canvas.drawCircle(point.x, point.y, radiusPixels, paintFill);
			canvas.drawCircle(point.x, point.y, radiusPixels, paintStroke);
		}
	}
}
