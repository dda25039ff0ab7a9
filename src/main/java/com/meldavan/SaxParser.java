/*
 * Restores places from the backup XML written by MeldaVanApplication.backUp, replacing both the
 * stored rows and the in-memory list. parse empties both and calls autonumericInitialize, then
 * registers listeners on data/place and its children and runs the platform SAX parser. Each place
 * start tag creates a fresh Place in the shared field, and child text is URL-decoded or parsed
 * into it. On the closing tag the place is added to the list only if it is stored. The idPlace
 * value in the file is never read.
 */
package com.meldavan;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.library.mapview.MapViewConstants;
import com.library.mapview.Place;

import java.io.InputStream;
import java.net.URLDecoder;

import org.xml.sax.Attributes;

public class SaxParser {

	/**
	 * Valid only between a place start tag and its end tag; every listener below writes into this
	 * same object.
	 */
	private Place	place;

	public boolean parse(InputStream inputStream, final MeldaVanApplication meldaVanApplication) {
		// Clearing happens before parsing, so a broken file leaves only the places completed
		// before the error.
		meldaVanApplication.dataManager.deleteAllPlaces();
		meldaVanApplication.places.clear();
		// When the counter cannot be initialized, nothing is parsed and false is returned with no
		// places left.
		if (meldaVanApplication.dataManager.autonumericInitialize()) {
			RootElement root = new RootElement("data");
			Element placeElement = root.getChild("place");
			parsePlaces(placeElement, meldaVanApplication);
			try {
				// Any Throwable, including malformed XML, a bad number or an out-of-range ordinal,
				// returns false; places already persisted stay stored and listed.
				Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Throwable throwable) {
				throwable.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private void parsePlaces(Element placeElement, final MeldaVanApplication meldaVanApplication) {
		placeElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				place = new Place();
				// Every restored place is marked as a favorite.
				place.isFavorite = true;
			}
		});

		placeElement.setEndElementListener(new EndElementListener() {
			public void end() {
				if (meldaVanApplication.dataManager.persistPlace(place)) {
					meldaVanApplication.places.add(place);
				}
			}
		});

		placeElement.getChild("idSession").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.idSession = URLDecoder.decode(body);
			}
		});

		placeElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.name = URLDecoder.decode(body);
			}
		});

		placeElement.getChild("vicinity").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.vicinity = URLDecoder.decode(body);
			}
		});

		placeElement.getChild("reference").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.reference = URLDecoder.decode(body);
			}
		});

		placeElement.getChild("placeType").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// The body is an enum ordinal: "2" gives the third constant. A value outside the
				// enum throws, which parse catches.
				place.placeType = MapViewConstants.placeTypes.values()[Integer.parseInt(body)];
			}
		});

		placeElement.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.latitude = Double.parseDouble(body);
			}
		});

		placeElement.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.longitude = Double.parseDouble(body);
			}
		});
	}

}
