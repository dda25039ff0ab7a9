/*
 * Runs one Directions request off the UI thread and turns the first leg of the first route into a
 * Route. The params must be, in order, the start GeoPoint, the end GeoPoint and a travel type
 * whose name is sent as the mode. A listener set before execute receives the route in
 * onPostExecute. On any failure the route is null and the listener is not called.
 */
package com.library.mapview;

import android.os.AsyncTask;
import android.text.Html;

import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the Directions service for a route between two points with a travel type and hands the
 * route to its listener on the UI thread.
 */
public class DirectionsAsyncTask extends AsyncTask<Object, Void, Route> {

	public interface OnRouteCalculatedListener {
		void RouteCalculated(Route route);
	}

	private OnRouteCalculatedListener	routeCalculatedListener;

	public void setRouteCalculatedListener(OnRouteCalculatedListener listener) {
		routeCalculatedListener = listener;
	}

	/** params: start GeoPoint, end GeoPoint, MapViewConstants.travelTypes */
	@Override
	protected Route doInBackground(Object... params) {
		try {
			GeoPoint start = (GeoPoint) params[0];
			GeoPoint end = (GeoPoint) params[1];
			// Microdegrees go back to degrees, so a start of 12500000, -3250000 becomes
			// origin=12.5,-3.25.
			JSONObject json = MapViewUtils.getJSON("directions/json?origin=" + start.getLatitudeE6() / 1E6 + ","
					+ start.getLongitudeE6() / 1E6 + "&destination=" + end.getLatitudeE6() / 1E6 + ","
					+ end.getLongitudeE6() / 1E6 + "&mode=" + params[2] + "&sensor=true");
			// A ZERO_RESULTS answer passes getJSON but has no route, so getJSONObject(0) throws
			// here and the task ends with null.
			JSONObject jsonRoute = json.getJSONArray("routes").getJSONObject(0);
			JSONObject leg = jsonRoute.getJSONArray("legs").getJSONObject(0);
			Route route = new Route();
			route.start_address = leg.optString("start_address");
			route.end_address = leg.optString("end_address");
			route.durationText = leg.getJSONObject("duration").getString("text");
			route.distanceText = leg.getJSONObject("distance").getString("text");
			route.startGeoPoint = toGeoPoint(leg.getJSONObject("start_location"));
			route.destinationGeoPoint = toGeoPoint(leg.getJSONObject("end_location"));
			JSONArray array = jsonRoute.optJSONArray("warnings");
			for (int i = 0; array != null && i < array.length(); i++) {
				route.warnings.add(array.getString(i));
			}
			array = leg.getJSONArray("steps");
			for (int i = 0; i < array.length(); i++) {
				JSONObject step = array.getJSONObject(i);
				Segment segment = new Segment();
				// fromHtml drops the instruction's markup and leaves plain text.
				segment.instruction = Html.fromHtml(step.getString("html_instructions")).toString();
				segment.distanceText = step.getJSONObject("distance").getString("text");
				segment.startPoint = toGeoPoint(step.getJSONObject("start_location"));
				route.segments.add(segment);
			}
			route.points = decodePolyline(jsonRoute.getJSONObject("overview_polyline").getString("points"));
			return route;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Route route) {
		if (route != null && routeCalculatedListener != null) {
			routeCalculatedListener.RouteCalculated(route);
		}
	}

	private static GeoPoint toGeoPoint(JSONObject location) throws Exception {
		// Rounds to the nearest microdegree, while the casts elsewhere truncate.
		return new GeoPoint((int) Math.round(location.getDouble("lat") * 1E6), (int) Math.round(location.getDouble("lng") * 1E6));
	}

	/** Decodes an encoded polyline (values in 1E-5 degrees, zigzag, 5-bit chunks). */
	private static ArrayList<GeoPoint> decodePolyline(String encoded) {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0, lat = 0, lng = 0;
		// Each point is two variable-length values, latitude then longitude. Each holds the
		// difference from the previous point, and lat and lng add these up.
		while (index < encoded.length()) {
			int[] values = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					// Each character carries 63 plus a 5-bit chunk, low bits first. A chunk with
					// 0x20 set means another chunk follows.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit is the sign: 'A' is chunk 2 and gives 1, while '@' is chunk 1 and
				// gives -1.
				values[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += values[0];
			lng += values[1];
			// Units of 1E-5 degrees times 10 give the GeoPoint's microdegrees, so a running sum of
			// 1 becomes 10. A string that ends in the middle of a value throws from charAt, which
			// doInBackground turns into null.
			points.add(new GeoPoint(lat * 10, lng * 10));
		}
		return points;
	}
}
