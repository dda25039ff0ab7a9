/*
 * Builds request paths for the Places and Directions services, fetches them through getJSON and
 * copies the answers into Place, PlaceReview and PlacePhoto objects. getShops finds places page by
 * page and keeps only the five shop categories; getShopDetails later fills in one of them.
 * AddPlacesToMap then puts the places on the map. The list order it fills the overlays in is the
 * order the list adapter counts with, so any sorting has to come first.
 */
package com.library.mapview;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Calls to the Places and Directions web services, whose base address is the system property
 * mapview.api, and helpers to show their results.
 */
public class MapViewUtils {

	private static final String	TYPES	= "clothing_store|beauty_salon|jewelry_store|shoe_store|shopping_mall";

	public static String getApi() {
		// Without the property, the public service address is used, and every path below is
		// appended to it unchanged.
		return System.getProperty("mapview.api", "https://maps.googleapis.com/maps/api/");
	}

	static InputStream open(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(getApi() + path).openConnection();
		// The connection uses the default timeouts, and an HTTP error status throws from
		// getInputStream.
		return connection.getInputStream();
	}

	/** Reads the JSON answer of a service and throws when its status is not OK or ZERO_RESULTS. */
	static JSONObject getJSON(String path) throws Exception {
		InputStream in = open(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		// Decoding the whole body at once keeps intact any multi-byte UTF-8 character that
		// straddles two 4 KB reads.
		JSONObject json = new JSONObject(out.toString("UTF-8"));
		String status = json.getString("status");
		// ZERO_RESULTS is accepted, so an empty search yields no places rather than an error; any
		// other status throws with the path in the message.
		if (!status.equals("OK") && !status.equals("ZERO_RESULTS")) {
			throw new Exception(path + ": " + status);
		}
		return json;
	}

	/** Adds one page of nearby shops to places and returns the next page's token, or null. */
	public static String getShops(double lat, double lng, int radius, ArrayList<Place> places, String pageToken) throws Exception {
		// The five type names are joined by '|', which URLEncoder turns into %7C.
		String path = "place/nearbysearch/json?location=" + lat + "," + lng + "&radius=" + radius
				+ "&types=" + URLEncoder.encode(TYPES, "UTF-8") + "&sensor=true";
		if (pageToken != null) {
			// A token from the previous call asks for the next page of the same search.
			path += "&pagetoken=" + URLEncoder.encode(pageToken, "UTF-8");
		}
		JSONObject json = getJSON(path);
		JSONArray results = json.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++) {
			JSONObject result = results.getJSONObject(i);
			Place place = new Place();
			// place_id is used when it is present, and id otherwise.
			place.idSession = result.has("place_id") ? result.getString("place_id") : result.getString("id");
			place.name = result.getString("name");
			place.vicinity = result.optString("vicinity");
			place.reference = result.getString("reference");
			JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
			place.latitude = location.getDouble("lat");
			place.longitude = location.getDouble("lng");
			JSONArray types = result.getJSONArray("types");
			// The first listed type that is one of the five wins: types [shoe_store, store] give
			// shoe_store, and then the outer loop stops.
			for (int j = 0; j < types.length() && place.placeType == null; j++) {
				for (MapViewConstants.placeTypes placeType : MapViewConstants.placeTypes.values()) {
					if (placeType.name().equals(types.getString(j))) {
						place.placeType = placeType;
					}
				}
			}
			// A place of none of the five types has no category to be listed in
			if (place.placeType != null) {
				places.add(place);
			}
		}
		// optString with a null fallback returns null when there is no further page, which ends a
		// caller's paging.
		return json.optString("next_page_token", null);
	}

	/** Fills phone, website, rating, hours, reviews and photos of the place. */
	public static void getShopDetails(Context context, Place place) throws Exception {
		// Looks the place up by the reference that getShops stored; detailsAreLoaded is left for
		// the caller to set.
		JSONObject result = getJSON("place/details/json?reference=" + URLEncoder.encode(place.reference, "UTF-8")
				+ "&sensor=true").getJSONObject("result");
		place.phoneNumber = result.optString("formatted_phone_number", null);
		place.website = result.optString("website", null);
		// A place without a rating gets 0.
		place.rating = (float) result.optDouble("rating", 0);
		JSONObject openingHours = result.optJSONObject("opening_hours");
		JSONArray array = openingHours == null ? null : openingHours.optJSONArray("weekday_text");
		for (int i = 0; array != null && i < array.length(); i++) {
			place.hours.add(array.getString(i));
		}
		array = result.optJSONArray("reviews");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject review = array.getJSONObject(i);
			PlaceReview placeReview = new PlaceReview();
			placeReview.authorName = review.optString("author_name");
			placeReview.date = Calendar.getInstance();
			// The service gives seconds, so they are multiplied by 1000 for milliseconds; a
			// missing time gives 0.
			placeReview.date.setTimeInMillis(review.optLong("time") * 1000);
			placeReview.text = review.optString("text");
			JSONArray aspects = review.optJSONArray("aspects");
			for (int j = 0; aspects != null && j < aspects.length(); j++) {
				JSONObject aspect = aspects.getJSONObject(j);
				// Each aspect becomes text such as quality: 3.
				placeReview.ratings.add(aspect.getString("type") + ": " + aspect.getInt("rating"));
			}
			place.reviews.add(placeReview);
		}
		array = result.optJSONArray("photos");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject photo = array.getJSONObject(i);
			PlacePhoto placePhoto = new PlacePhoto();
			placePhoto.reference = photo.getString("photo_reference");
			place.photos.add(placePhoto);
		}
	}

	public static void SortPlaces(ArrayList<Place> places) {
		Collections.sort(places, new Comparator<Place>() {
			public int compare(Place place1, Place place2) {
				// Sorts by name, ignoring case. Overlay item indices follow list order, so sorting
				// has to happen before the overlays are filled, not after.
				return place1.name.compareToIgnoreCase(place2.name);
			}
		});
	}

	/** Adds each place, in the list's order, to the overlay of its category. */
	public static void AddPlacesToMap(ArrayList<Place> places, PlaceItemizedOverlay clothing, PlaceItemizedOverlay beauty,
			PlaceItemizedOverlay jewelry, PlaceItemizedOverlay shoe, PlaceItemizedOverlay shoppingMall) {
		// The array follows placeTypes order, so ordinal() picks the matching overlay; a place
		// with a null placeType would throw here.
		PlaceItemizedOverlay[] overlays = { clothing, beauty, jewelry, shoe, shoppingMall };
		for (Place place : places) {
			GeoPoint point = new GeoPoint((int) (place.latitude * 1E6), (int) (place.longitude * 1E6));
			// Each item is paired with its place in list order, which is what getOverlayIndex in
			// the list adapter counts on.
			overlays[place.placeType.ordinal()].addOverlay(new OverlayItem(point, place.name, place.vicinity), place);
		}
	}

	/** The point's address from the Geocoder, or its coordinates when there is none. */
	public static String getAdressFromPoint(Context context, GeoPoint point) {
		double lat = point.getLatitudeE6() / 1E6;
		double lng = point.getLongitudeE6() / 1E6;
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(lat, lng, 1);
			if (addresses != null && addresses.size() > 0) {
				String address = "";
				// The first address's lines are joined by commas: lines X and Y give X, Y.
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
					address += (i > 0 ? ", " : "") + addresses.get(0).getAddressLine(i);
				}
				if (address.length() > 0) {
					return address;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Locale.US keeps the decimal point a dot, so 12.5, -3.25 gives 12.500000, -3.250000.
		return String.format(Locale.US, "%.6f, %.6f", lat, lng);
	}

	public static void ShowStreetView(GeoPoint point, Context context) {
		try {
			// If no app handles the streetview scheme, startActivity throws, and that is only
			// logged.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll="
					+ point.getLatitudeE6() / 1E6 + "," + point.getLongitudeE6() / 1E6)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
