/*
 * Draws a route as one anti-aliased, round-joined 5-pixel stroke through its points, in the colour
 * given at construction.
 */
package com.library.mapview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * The route line: the route's points joined in the given colour.
 */
public class RouteOverlay extends Overlay {

	private Route	route;
	private Paint	paint	= new Paint(Paint.ANTI_ALIAS_FLAG);

	public RouteOverlay(Route route, int colour) {
		this.route = route;
		paint.setColor(colour);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass draws, so the line is drawn once per frame.
		if (!shadow) {
			Path path = new Path();
			Point point = new Point();
			for (int i = 0; i < route.getPoints().size(); i++) {
				// Projected on every draw, as pixels move with pan and zoom; the first point
				// starts the path and each later one extends it.
				mapView.getProjection().toPixels(route.getPoints().get(i), point);
				if (i == 0) {
					path.moveTo(point.x, point.y);
				} else {
					path.lineTo(point.x, point.y);
				}
			}
			canvas.drawPath(path, paint);
		}
	}
}
