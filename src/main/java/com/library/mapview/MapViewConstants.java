/*
 * Enums whose names and order other classes rely on: placeTypes ordinals index per-category
 * arrays, and travelTypes names are sent as the route mode.
 */
package com.library.mapview;

public class MapViewConstants {

	// The names are the Places type names; ordinals are stored in the database and backups.
	public enum placeTypes {
		clothing_store, beauty_salon, jewelry_store, shoe_store, shopping_mall
	}

	public enum mapViewTypes {
		map, satellite
	}

	public enum travelTypes {
		walking, driving
	}

	public enum showPlacesTypes {
		places, favorites
	}
}
