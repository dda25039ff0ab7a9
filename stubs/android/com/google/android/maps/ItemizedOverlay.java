// Stand-in for the Google Maps v1 add-on's ItemizedOverlay (not served anywhere): draws and taps marked items.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Caches createItem(i) for every i below size(). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public final Item getItem(int position) {
		return items.get(position);
	}

	public GeoPoint getCenter() {
		return items.isEmpty() ? null : items.get(0).getPoint();
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable getMarker(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	/** Taps the nearest item whose marker covers p; an item exactly at p always counts. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point point = new Point();
		int nearest = -1;
		long nearestDistance = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			Drawable marker = getMarker(item);
			projection.toPixels(item.getPoint(), point);
			int dx = tap.x - point.x;
			int dy = tap.y - point.y;
			long distance = (long) dx * dx + (long) dy * dy;
			if ((item.getPoint().equals(p) || marker != null && marker.getBounds().contains(dx, dy))
					&& distance < nearestDistance) {
				nearest = i;
				nearestDistance = distance;
			}
		}
		return nearest >= 0 && onTap(nearest);
	}

	/**
	 * Draws the markers in list order on every pass and ignores shadow. The add-on instead sorts
	 * items by latitude and draws shadows on the shadow pass.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point point = new Point();
		for (Item item : items) {
			Drawable marker = getMarker(item);
			if (marker == null)
				continue;
			mapView.getProjection().toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	protected static Drawable boundCenter(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return balloon;
	}

	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth();
		int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}
}
