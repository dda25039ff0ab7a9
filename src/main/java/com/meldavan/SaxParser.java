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

/**
 * The place field is shared by all callbacks of one parse, so one instance must not run two parses
 * at once.
 */
public class SaxParser {

	private Place	place;

	public boolean parse(InputStream inputStream, final MeldaVanApplication meldaVanApplication) {
		// Existing places are deleted before parsing, so a failure partway leaves only the places
		// read up to that point.
		meldaVanApplication.dataManager.deleteAllPlaces();
		meldaVanApplication.places.clear();
		// When the counter cannot be initialized, nothing is parsed and false is returned with no
		// places left.
		if (meldaVanApplication.dataManager.autonumericInitialize()) {
			RootElement element = new RootElement("data");
			Element eElement = element.getChild("place");
			parsePlaces(eElement, meldaVanApplication);
			try {
				Xml.parse(inputStream, Xml.Encoding.UTF_8, element.getContentHandler());
			} catch (Throwable throwable) {
				throwable.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private void parsePlaces(Element eElement, final MeldaVanApplication meldaVanApplication) {
		eElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				place = new Place();
				place.isFavorite = true;
			}
		});

		eElement.setEndElementListener(new EndElementListener() {
			public void end() {
				// Each place is saved when its element closes, and only saved places are added to
				// the list.
				if (meldaVanApplication.dataManager.persistPlace(place)) {
					meldaVanApplication.places.add(place);
				}
			}
		});

		eElement.getChild("idSession").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.idSession = URLDecoder.decode(body);
			}
		});

		eElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.name = URLDecoder.decode(body);
			}
		});

		// Vicinity is optional in the backup, so it keeps the new Place's default when the element
		// is missing.
		eElement.getChild("vicinity").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.vicinity = URLDecoder.decode(body);
			}
		});

		eElement.getChild("reference").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.reference = URLDecoder.decode(body);
			}
		});

		eElement.getChild("placeType").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Expects the ordinal written by getXmlFromPlace. An out-of-range value throws,
				// which makes parse return false.
				place.placeType = MapViewConstants.placeTypes.values()[Integer.parseInt(body)];
			}
		});

		eElement.getChild("latitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.latitude = Double.parseDouble(body);
			}
		});

		eElement.getChild("longitude").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				place.longitude = Double.parseDouble(body);
			}
		});
	}

}
