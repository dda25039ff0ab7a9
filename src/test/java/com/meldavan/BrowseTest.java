/*
 * Robolectric tests of browsing the search results: the expandable list, its filter and category
 * layers, the balloons on the map, the details panel's actions and the map controls. Each test
 * starts from search, which starts the services and the activity and then reports a position, so
 * results are in place. Static helpers drive the views as a finger would. They turn what is shown
 * into strings (list text, balloon texts and overlay counts), and the tests compare those strings
 * whole.
 */
package com.meldavan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.library.mapview.Place;
import com.library.mapview.PlaceItemizedOverlay;
import com.meldavan.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * Browsing, the details actions and the map controls, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * The full results list: groups in type order, names within a group sorted ignoring case, as
	 * "silk nail studio" after "Bloom Beauty Bar" shows.
	 */
	static final String	ALL		= "clothing_store: Cobalt Coat Co.; Loom & Thread; Velvet Hanger;\n"
			+ "beauty_salon: Bloom Beauty Bar; silk nail studio;\n"
			+ "jewelry_store: Garnet & Gold; Little Pearl Jewelers; Opal Workshop;\n"
			+ "shoe_store: Heel & Sole; Stride Shoe Co.;\nshopping_mall: Lantern Court Galleria; Meridian Arcade;\n";
	/**
	 * The balloon of Loom & Thread: name, address, then the Route and Details buttons, each text
	 * followed by a bar.
	 */
	static final String	LOOM	= "Loom & Thread|12 Juniper Row, New York|Route|Details|";

	// Expand/collapse, Places/Favorites, filter, a tapped place opens its balloon, the layers menu
	@Test
	public void browse() throws Exception {
		NearMe nearMe = search();
		View elements = nearMe.findViewById(R.id.linearLayoutElements);
		click(nearMe, R.id.imageButtonExpand);
		assertEquals(View.VISIBLE, elements.getVisibility());
		click(nearMe, R.id.imageButtonCollapse);
		assertEquals(View.GONE, elements.getVisibility());
		click(nearMe, R.id.imageButtonExpand);

		click(nearMe, R.id.buttonFavorites);
		// The favorites list is empty here, and the button of the list on show is disabled.
		assertEquals("", Device.list(nearMe));
		assertFalse(nearMe.findViewById(R.id.buttonFavorites).isEnabled());
		click(nearMe, R.id.buttonPlaces);
		assertEquals(ALL, Device.list(nearMe));
		assertFalse(nearMe.findViewById(R.id.buttonPlaces).isEnabled());

		// Child 1 of group 0 is Loom & Thread, the second clothing store.
		tapChild(nearMe, 0, 1);
		assertEquals(LOOM, balloons(nearMe));
		// Lower-case "velvet" matches "Velvet Hanger".
		filter(nearMe, "velvet");
		assertEquals("clothing_store: Velvet Hanger;\n", Device.list(nearMe));
		tapChild(nearMe, 0, 0);
		assertEquals("Velvet Hanger|48 Larkspur Street, New York|Route|Details|", balloons(nearMe));
		filter(nearMe, "");

		ListView menu = layers(nearMe);
		assertTrue(((MenuItem) menu.getAdapter().getItem(0)).isChecked());
		// Item 0 is clothing_store: clicking it hides that group and its overlay.
		menu.performItemClick(null, 0, 0);
		assertFalse(Device.list(nearMe).contains("clothing_store"));
		// Overlays in draw order with their counts; the me overlay comes last.
		assertEquals("beauty_salon2 jewelry_store3 shoe_store2 shopping_mall2 me ", mapped(nearMe));
		layers(nearMe).performItemClick(null, 0, 0);
		assertEquals(ALL, Device.list(nearMe));
		// Shown again, the clothing overlay is back in front, so the order follows the types.
		assertEquals("clothing_store3 beauty_salon2 jewelry_store3 shoe_store2 shopping_mall2 me ", mapped(nearMe));
	}

	// The details panel's call, website, street view, contact, locate, share and favorite
	@Test
	public void detailsActions() throws Exception {
		NearMe nearMe = search();
		tapChild(nearMe, 0, 1);
		details(nearMe);
		assertEquals("Loom & Thread", ((TextView) nearMe.findViewById(R.id.textViewLabelPlaceName)).getText());
		assertEquals(View.VISIBLE, nearMe.findViewById(R.id.imageViewCall).getVisibility());

		click(nearMe, R.id.imageViewCall);
		// The call first asks; nothing starts until the question is answered.
		assertNull(shadowOf(nearMe).getNextStartedActivity());
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Call (212) 555-0101?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle();
		assertEquals(Intent.ACTION_CALL + " tel:(212) 555-0101", started(nearMe));
		click(nearMe, R.id.imageViewNavigate);
		assertEquals(Intent.ACTION_VIEW + " http://www.loomandthread.example/", started(nearMe));
		click(nearMe, R.id.imageViewStreetView);
		// The street view address uses the place's own coordinates.
		assertEquals(Intent.ACTION_VIEW + " google.streetview:cbll=40.749837,-73.988243", started(nearMe));
		click(nearMe, R.id.imageViewContactAdd);
		Intent contact = shadowOf(nearMe).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		assertEquals("Loom & Thread", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("(212) 555-0101", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("12 Juniper Row, New York", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

		// Another balloon of the category first, then Locate brings back the place's own
		tapMap(nearMe, new GeoPoint(40749118, -73985513));
		// Velvet Hanger's balloon opens for a point given in microdegrees, as GeoPoint takes them:
		// 40749118 is 40.749118 degrees.
		assertTrue(balloons(nearMe).startsWith("Velvet Hanger"));
		click(nearMe, R.id.imageViewLocate);
		assertEquals(LOOM, balloons(nearMe));
		// Locate also centres the map on the place: 40749837 microdegrees is the 40.749837 of the
		// street view address.
		assertEquals(new GeoPoint(40749837, -73988243), map(nearMe).getMapCenter());

		click(nearMe, R.id.imageViewShare);
		Intent share = shadowOf(nearMe).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				"Loom & Thread\n12 Juniper Row, New York\n(212) 555-0101\nhttp://www.loomandthread.example/\n"));
		// The shared photo is a non-empty PNG file attached as a stream.
		File photo = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(photo.getName().equals("Photo.png") && photo.length() > 0);

		View favorite = nearMe.findViewById(R.id.imageViewFavorite);
		assertTrue(favorite.isEnabled());
		favorite.performClick();
		// Once saved, the place can't be saved again, so the button turns off.
		assertFalse(favorite.isEnabled());
		assertEquals("Favorites (1)", ((TextView) nearMe.findViewById(R.id.buttonFavorites)).getText());
		// The new favorite gets its own one-place overlay, marked with *, after the three clothing
		// stores.
		assertTrue(mapped(nearMe).startsWith("clothing_store3 clothing_store1* "));
		nearMe.meldaVanApplication.loadAllFromDataBase();
		assertEquals("Loom & Thread", nearMe.meldaVanApplication.places.get(0).name);
		// Shown again: the stored place can't be added twice; without the call permission, no call
		shadowOf(nearMe.getPackageManager()).getInternalMutablePackageInfo(nearMe.getPackageName())
				.requestedPermissions = new String[0];
		// Closing and reopening the details rereads the place's state and the now-empty permission
		// list.
		click(nearMe, R.id.imageViewCloseDetails);
		tapChild(nearMe, 0, 1);
		details(nearMe);
		assertFalse(favorite.isEnabled());
		assertEquals(View.GONE, nearMe.findViewById(R.id.imageViewCall).getVisibility());
		assertEquals(View.GONE, nearMe.findViewById(R.id.textViewLabelPlacePhone).getVisibility());
	}

	// Map/satellite toggle and the my-location balloon
	@Test
	public void mapControls() throws Exception {
		NearMe nearMe = search();
		click(nearMe, R.id.imageButtonSatellite);
		assertTrue(map(nearMe).isSatellite());
		// Each toggle hides itself and shows the other one.
		assertEquals(View.GONE, nearMe.findViewById(R.id.imageButtonSatellite).getVisibility());
		click(nearMe, R.id.imageButtonMap);
		assertFalse(map(nearMe).isSatellite());
		assertEquals(View.GONE, nearMe.findViewById(R.id.imageButtonMap).getVisibility());
		assertEquals(View.VISIBLE, nearMe.findViewById(R.id.imageButtonSatellite).getVisibility());
		click(nearMe, R.id.imageButtonLocation);
		// The my-location balloon shows the position with six decimals.
		assertEquals("I am here|40.749118, -73.988243|", balloons(nearMe));
	}

	// Rule: the filter matches names in any case, not addresses, survives a list switch, and may match none
	@Test
	public void filter() throws Exception {
		NearMe nearMe = search();
		filter(nearMe, "SILK");
		// An upper-case filter matches the lower-case name.
		assertEquals("beauty_salon: silk nail studio;\n", Device.list(nearMe));
		filter(nearMe, "thread");
		click(nearMe, R.id.buttonFavorites);
		click(nearMe, R.id.buttonPlaces);
		// The filter still applies after switching to favorites and back.
		assertEquals("clothing_store: Loom & Thread;\n", Device.list(nearMe));
		filter(nearMe, "Juniper");
		// "Juniper" is only in Loom & Thread's address, so nothing matches.
		assertEquals("", Device.list(nearMe));
		filter(nearMe, "");
		assertEquals(ALL, Device.list(nearMe));
	}

	// Rule: each category of the layers menu hides and shows its list group and map overlay, and the menu shows the state
	@Test
	public void categoryHiding() throws Exception {
		NearMe nearMe = search();
		String[] groups = { "clothing_store", "beauty_salon", "jewelry_store", "shoe_store", "shopping_mall" };
		for (int i = 0; i < 5; i++) {
			layers(nearMe).performItemClick(null, i, i);
			assertFalse(Device.list(nearMe).contains(groups[i]));
			assertFalse(mapped(nearMe).contains(groups[i]));
			assertFalse(((MenuItem) layers(nearMe).getAdapter().getItem(i)).isChecked());
			// Each layers call opens a new dialog, so the last one is closed first.
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertEquals("", Device.list(nearMe));
		// All five hidden: the list is empty and only the me overlay is drawn.
		assertEquals("me ", mapped(nearMe));
		for (int i = 4; i >= 0; i--) {
			layers(nearMe).performItemClick(null, i, i);
			// Going from the last type back, each restored group is the first one shown, since the
			// groups before it are still hidden.
			assertTrue(Device.list(nearMe).startsWith(groups[i]));
		}
		assertEquals(ALL, Device.list(nearMe));
	}

	// Rule: a map tap on a place opens a balloon with Route and Details; the Me overlay (made with false) has none
	@Test
	public void balloonButtons() throws Exception {
		NearMe nearMe = search();
		tapMap(nearMe, new GeoPoint(40749837, -73988243));
		assertEquals(LOOM, balloons(nearMe));
		// The me point: its balloon has no Route or Details, only the position.
		tapMap(nearMe, new GeoPoint(40749118, -73988243));
		assertEquals("I am here|40.749118, -73.988243|", balloons(nearMe));
	}

	static NearMe search() throws Exception {
		// Services first, then the activity, then a position to search around.
		Device.startServices();
		NearMe nearMe = Device.start();
		Device.locate(40.749118, -73.988243);
		return nearMe;
	}

	static void click(NearMe nearMe, int id) {
		nearMe.findViewById(id).performClick();
	}

	static MapView map(NearMe nearMe) {
		return (MapView) nearMe.findViewById(R.id.mapa);
	}

	static void filter(NearMe nearMe, String text) {
		((EditText) nearMe.findViewById(R.id.editTextFilter)).setText(text);
	}

	// Taps the group (to expand it) and then its child, as a finger on the list
	static void tapChild(NearMe nearMe, int group, int child) {
		ExpandableListView list = (ExpandableListView) nearMe.findViewById(R.id.expandableListViewElements);
		// Clicking an expanded group would collapse it, so the group is only clicked when
		// collapsed.
		if (!list.isGroupExpanded(group)) {
			// performItemClick takes flat positions, which count the visible group and child rows
			// together.
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		}
		list.performItemClick(null,
				list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
	}

	// A tap on the map: the overlays are asked from the top down until one takes it
	static void tapMap(NearMe nearMe, GeoPoint point) {
		List<Overlay> overlays = map(nearMe).getOverlays();
		// From the last overlay, drawn on top, down to the first; the loop has no body and stops
		// at the first overlay whose onTap returns true.
		for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(point, map(nearMe)); i--) {
		}
	}

	// The shown texts of the balloons open on the map
	static String balloons(NearMe nearMe) {
		return texts(map(nearMe));
	}

	static String texts(View view) {
		String text = "";
		// Groups are walked depth-first, so texts come in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += texts(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			// Only visible text views count, so a hidden line adds nothing; buttons are text
			// views, so their labels appear.
			text = ((TextView) view).getText() + "|";
		}
		return text;
	}

	// The map's filled place overlays in draw order: category and count (* for favorites), or me
	static String mapped(NearMe nearMe) {
		String text = "";
		for (Overlay overlay : map(nearMe).getOverlays()) {
			if (overlay instanceof PlaceItemizedOverlay && ((PlaceItemizedOverlay) overlay).size() > 0) {
				// The me overlay's item has no place, so null marks it.
				Place place = ((PlaceItemizedOverlay) overlay).getPlace(0);
				text += (place == null ? "me" : place.placeType + "" + ((PlaceItemizedOverlay) overlay).size()
						+ (place.isFavorite ? "*" : "")) + " ";
			}
		}
		return text;
	}

	// Opens the layers menu with its button; it shows as a dialog listing the categories
	static ListView layers(NearMe nearMe) {
		click(nearMe, R.id.imageButtonLayers);
		// The dialog's list, whose adapter items are the categories' menu items.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	// Presses the open balloon's button with this text
	static void pressBalloon(NearMe nearMe, String text) {
		// Every touchable view in the map with this text is clicked.
		for (View button : map(nearMe).getTouchables()) {
			if (button instanceof TextView && ((TextView) button).getText().toString().equals(text)) {
				button.performClick();
			}
		}
	}

	// The open balloon's Details button, then the panel once loaded
	static void details(NearMe nearMe) throws Exception {
		pressBalloon(nearMe, "Details");
		// Waits for the details to load before checking that the panel shows.
		Device.settle();
		assertEquals(View.VISIBLE, nearMe.findViewById(R.id.linearLayoutDetails).getVisibility());
	}

	static String started(NearMe nearMe) {
		Intent intent = shadowOf(nearMe).getNextStartedActivity();
		// Action and data URI of the next started activity, which is taken off the queue.
		return intent.getAction() + " " + intent.getData();
	}
}
