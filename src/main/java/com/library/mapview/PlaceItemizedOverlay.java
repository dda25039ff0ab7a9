/*
 * Keeps two parallel lists, overlay items and their places, which addOverlay extends together and
 * tap handling reads by the same index. populate() runs after each change so that ItemizedOverlay
 * rebuilds its items from size() and createItem. A tap clears every view from the MapView and adds
 * a balloon anchored at the item's point. The balloon's optional buttons pass the point or the
 * place to the route and details listeners.
 */
package com.library.mapview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Markers of one category (or the user, or a route) with their places. A tapped item opens a
 * balloon over its marker; only one balloon is open on the map at a time.
 */
public class PlaceItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem>		overlayItems	= new ArrayList<OverlayItem>();
	private ArrayList<Place>			places			= new ArrayList<Place>();
	private Drawable					marker;
	private MapView						mapView;
	/**
	 * Whether balloons get the route and details buttons.
	 */
	private boolean						withButtons;
	private OnRouteChangedListener		routeChangedListener;
	private OnDetailsChangedListener	detailsChangedListener;

	public interface OnRouteChangedListener {
		void RouteChanged(GeoPoint endGeoPoint);
	}

	public interface OnDetailsChangedListener {
		void DetailsChanged(Place place);
	}

	public PlaceItemizedOverlay(Drawable marker, MapView mapView, boolean withButtons) {
		// boundCenterBottom sets the marker's bounds so that its bottom centre sits on the point,
		// which puts the bounds' top at minus the height.
		super(boundCenterBottom(marker));
		this.marker = marker;
		this.mapView = mapView;
		this.withButtons = withButtons;
		// ItemizedOverlay needs populate before it draws or handles taps, even with no items yet.
		populate();
	}

	public void addOverlay(OverlayItem overlayItem, Place place) {
		overlayItems.add(overlayItem);
		places.add(place);
		// The items are rebuilt after every single addition.
		populate();
	}

	public Place getPlace(int index) {
		return places.get(index);
	}

	public void boundCenterMarker(Drawable drawable) {
		// Centres a drawable's bounds on the point instead of standing the drawable on it.
		boundCenter(drawable);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlayItems.get(i);
	}

	@Override
	public int size() {
		return overlayItems.size();
	}

	@Override
	public boolean onTap(int index) {
		final OverlayItem item = getItem(index);
		// One index reaches both lists; addOverlay always adds to both together, so the index
		// means the same entry in each.
		final Place place = places.get(index);
		Context context = mapView.getContext();
		// Closes any open balloon first, so at most one exists.
		hideAllBalloons();

		LinearLayout linearLayoutBox = new LinearLayout(context);
		linearLayoutBox.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#f8f8f8"));
		background.setStroke(1, Color.GRAY);
		background.setCornerRadius(6);
		linearLayoutBox.setBackground(background);
		linearLayoutBox.setPadding(10, 6, 10, 6);

		TextView textViewTitle = new TextView(context);
		textViewTitle.setText(item.getTitle());
		textViewTitle.setTypeface(null, Typeface.BOLD);
		textViewTitle.setTextColor(Color.BLACK);
		linearLayoutBox.addView(textViewTitle);

		TextView textViewSnippet = new TextView(context);
		textViewSnippet.setText(item.getSnippet());
		textViewSnippet.setTextColor(Color.DKGRAY);
		// An empty or null snippet hides its line, so the box has no blank gap.
		if (item.getSnippet() == null || item.getSnippet().equals("")) {
			textViewSnippet.setVisibility(View.GONE);
		}
		linearLayoutBox.addView(textViewSnippet);

		if (withButtons) {
			LinearLayout linearLayoutButtons = new LinearLayout(context);
			Button buttonRoute = new Button(context);
			buttonRoute.setText(R.string.res_route);
			buttonRoute.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (routeChangedListener != null) {
						// The listener gets only the tapped item's point, as the end of the route.
						routeChangedListener.RouteChanged(item.getPoint());
					}
				}
			});
			linearLayoutButtons.addView(buttonRoute);

			Button buttonDetails = new Button(context);
			buttonDetails.setText(R.string.res_details);
			buttonDetails.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (detailsChangedListener != null) {
						detailsChangedListener.DetailsChanged(place);
					}
				}
			});
			linearLayoutButtons.addView(buttonDetails);
			linearLayoutBox.addView(linearLayoutButtons);
		}

		// The transparent outer layout lifts the box above the item's marker.
		Drawable itemMarker = item.getMarker(0) != null ? item.getMarker(0) : marker;
		LinearLayout linearLayoutBalloon = new LinearLayout(context);
		// Bottom padding equal to the marker's height: with boundCenterBottom, a marker 40 pixels
		// high has a top of -40, which gives 40 pixels of padding.
		linearLayoutBalloon.setPadding(0, 0, 0, -itemMarker.getBounds().top);
		linearLayoutBalloon.addView(linearLayoutBox);

		// BOTTOM_CENTER anchors the balloon's bottom centre on the item's point, so with that
		// padding the box sits just above the marker.
		mapView.addView(linearLayoutBalloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		mapView.getController().animateTo(item.getPoint());
		// Returning true marks the tap as handled.
		return true;
	}

	/**
	 * The map holds no views but balloons, so this also closes one left open by an overlay that
	 * has since been replaced.
	 */
	public void hideAllBalloons() {
		// Removes every child view of the MapView, not only this overlay's balloon.
		mapView.removeAllViews();
	}

	public void setOnRouteChangedListener(OnRouteChangedListener listener) {
		routeChangedListener = listener;
	}

	public void setOnDetailsChangedListener(OnDetailsChangedListener listener) {
		detailsChangedListener = listener;
	}
}
