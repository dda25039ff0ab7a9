/*
 * One place's data from the search, the details call or storage, kept in public fields that the
 * other classes read and write directly. Clone copies it, and the two Get methods format it for
 * sharing and display.
 */
package com.library.mapview;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A place from the search or a stored favorite. The details (rating, phone, website, hours,
 * reviews, photos) are filled in when detailsAreLoaded is set.
 */
public class Place {

	public int							id;
	public String						idSession;
	public String						name;
	public String						vicinity	= "";
	public String						reference;
	public MapViewConstants.placeTypes	placeType;
	public double						latitude;
	public double						longitude;
	public boolean						isFavorite;
	public boolean						detailsAreLoaded;
	public float						rating;
	public String						phoneNumber;
	public String						website;
	public ArrayList<String>			hours		= new ArrayList<String>();
	public ArrayList<PlaceReview>		reviews		= new ArrayList<PlaceReview>();
	public ArrayList<PlacePhoto>		photos		= new ArrayList<PlacePhoto>();

	/**
	 * A copy with its own lists holding the same hours, reviews and photos.
	 */
	public Place Clone() {
		// The lists are new, so adding to one place's lists leaves the other's alone, but the
		// PlaceReview and PlacePhoto objects inside them are shared.
		Place place = new Place();
		place.id = id;
		place.idSession = idSession;
		place.name = name;
		place.vicinity = vicinity;
		place.reference = reference;
		place.placeType = placeType;
		place.latitude = latitude;
		place.longitude = longitude;
		place.isFavorite = isFavorite;
		place.detailsAreLoaded = detailsAreLoaded;
		place.rating = rating;
		place.phoneNumber = phoneNumber;
		place.website = website;
		place.hours.addAll(hours);
		place.reviews.addAll(reviews);
		place.photos.addAll(photos);
		return place;
	}

	/**
	 * Name, vicinity, phone and website, one a line; empty ones are left out.
	 */
	public String GetShareInformation(Context context) {
		ArrayList<String> lines = new ArrayList<String>();
		// Name Shop, an empty vicinity, no phone and a website give Shop and the website on two
		// lines.
		for (String text : new String[] { name, vicinity, phoneNumber, website }) {
			if (text != null && !text.equals("")) {
				lines.add(text);
			}
		}
		return TextUtils.join("\n", lines);
	}

	public String GetHours() {
		// An empty hours list gives an empty string.
		return TextUtils.join("\n", hours);
	}
}
