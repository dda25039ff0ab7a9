/*
 * Holds one route's addresses, totals, warnings, steps and the points of its line. The getters
 * return the lists themselves, so a caller's changes reach the route.
 */
package com.library.mapview;

import android.text.TextUtils;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * A route from the directions service: its addresses and totals, its steps and the decoded
 * overview polyline that RouteOverlay draws.
 */
public class Route {

	public String				start_address;
	public String				end_address;
	public String				durationText;
	public String				distanceText;
	public GeoPoint				startGeoPoint;
	public GeoPoint				destinationGeoPoint;
	public ArrayList<String>	warnings	= new ArrayList<String>();
	public ArrayList<Segment>	segments	= new ArrayList<Segment>();
	public ArrayList<GeoPoint>	points		= new ArrayList<GeoPoint>();

	/**
	 * Joins the warnings one per line; with none it returns an empty string.
	 */
	public String getWarning() {
		return TextUtils.join("\n", warnings);
	}

	public ArrayList<Segment> getSegments() {
		return segments;
	}

	public ArrayList<GeoPoint> getPoints() {
		return points;
	}
}
