/*
 * Drives NearMe through Device against the web-service stub and checks what the screen shows:
 * button counts, the list through Device.list, and the map's overlays through drawn. press taps a
 * marker through its overlay's own onTap and clicks a button in the balloon, the map's last child.
 * The tests then wait with Device.settle, either for the progress dialog to go or for a condition.
 * Each test builds its own activity into nearMe.
 */
package com.meldavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.library.mapview.PlaceItemizedOverlay;
import com.meldavan.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search, details and route against the web services' replacement, and the rules
 * the search rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	static final String	DETAILS	= "Details", ROUTE = "Route";
	NearMe				nearMe;

	@Before
	public void setUp() throws Exception {
		// The stub is started only on the first call; later calls just reset mapview.api.
		Device.startServices();
	}

	MapView map() {
		return (MapView) nearMe.findViewById(R.id.mapa);
	}

	String text(int id) {
		return ((TextView) nearMe.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return nearMe.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Each overlay on the map with its items' titles, in drawing order. */
	String drawn() {
		// Gives one line per overlay: its simple class name, then for a PlaceItemizedOverlay with
		// items ": " and its titles joined by ", ". An overlay with no items gives just its name.
		// The loop condition checks the type first, so other overlays never reach the cast.
		String drawn = "";
		for (Overlay overlay : map().getOverlays()) {
			drawn += overlay.getClass().getSimpleName();
			for (int i = 0; overlay instanceof PlaceItemizedOverlay && i < ((PlaceItemizedOverlay) overlay).size(); i++) {
				drawn += (i == 0 ? ": " : ", ") + ((PlaceItemizedOverlay) overlay).getItem(i).getTitle();
			}
			drawn += "\n";
		}
		return drawn;
	}

	GeoPoint me() {
		List<Overlay> overlays = map().getOverlays();
		return ((PlaceItemizedOverlay) overlays.get(overlays.size() - 1)).getItem(0).getPoint();
	}

	/** The last balloon opened on the map holds text. */
	boolean balloon(String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Looks only in the map's last child for views whose text contains the given text,
		// ignoring case.
		map().getChildAt(map().getChildCount() - 1).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.size() > 0;
	}

	/** Taps the titled marker on the map and presses its balloon's button. */
	void press(String title, String button) {
		// Walks every item of every PlaceItemizedOverlay in drawing order and acts on the first
		// matching title, so a later duplicate is never tapped.
		for (Overlay overlay : map().getOverlays()) {
			for (int i = 0; overlay instanceof PlaceItemizedOverlay && i < ((PlaceItemizedOverlay) overlay).size(); i++) {
				PlaceItemizedOverlay items = (PlaceItemizedOverlay) overlay;
				if (items.getItem(i).getTitle().equals(title)) {
					// The tap lands at the item's own point, which the ItemizedOverlay stub always
					// accepts, and it must be handled.
					assertTrue(items.onTap(items.getItem(i).getPoint(), map()));
					ArrayList<View> found = new ArrayList<View>();
					map().getChildAt(map().getChildCount() - 1).findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
					// found.get(0) throws if the balloon holds no view with the button's text.
					found.get(0).performClick();
					return;
				}
			}
		}
		fail(title + " is not on the map");
	}

	int width(View imageView) {
		// The pixel width of the shown bitmap, which tells the 200-pixel thumbnail from the
		// 800-pixel large photo.
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap().getWidth();
	}

	// With no fix for 5 s the last known one searches page after page; sorted results drawn, listed and counted; a later fix searches again
	@Test
	public void search() throws Exception {
		nearMe = Device.start();
		shadowOf(Device.locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Device.location(40.749118, -73.988243));
		// idleFor advances the looper clock as it runs tasks, so the wait elapses with no real
		// time passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The search has started and its progress dialog is up until settle lets it finish.
		assertTrue(Device.busy());
		Device.settle();
		// 12 is the sum of the listed places: 3 + 2 + 3 + 2 + 2.
		assertEquals("Places (12)", text(R.id.buttonPlaces));
		assertEquals("Favorites (0)", text(R.id.buttonFavorites));
		assertEquals("clothing_store: Cobalt Coat Co.; Loom & Thread; Velvet Hanger;\n"
				+ "beauty_salon: Bloom Beauty Bar; silk nail studio;\n"
				+ "jewelry_store: Garnet & Gold; Little Pearl Jewelers; Opal Workshop;\n"
				+ "shoe_store: Heel & Sole; Stride Shoe Co.;\n"
				+ "shopping_mall: Lantern Court Galleria; Meridian Arcade;\n", Device.list(nearMe));
		String category = "PlaceItemizedOverlay: ";
		// CircleOverlay comes first, and an empty PlaceItemizedOverlay follows each category's
		// overlay. The position marker comes last, which me() relies on.
		assertEquals("CircleOverlay\n" + category + "Cobalt Coat Co., Loom & Thread, Velvet Hanger\nPlaceItemizedOverlay\n"
				+ category + "Bloom Beauty Bar, silk nail studio\nPlaceItemizedOverlay\n"
				+ category + "Garnet & Gold, Little Pearl Jewelers, Opal Workshop\nPlaceItemizedOverlay\n"
				+ category + "Heel & Sole, Stride Shoe Co.\nPlaceItemizedOverlay\n"
				+ category + "Lantern Court Galleria, Meridian Arcade\nPlaceItemizedOverlay\n"
				+ category + "I am here\n", drawn());
		// Degrees times 1E6, truncated by the int cast, give the microdegrees a GeoPoint holds.
		assertEquals(new GeoPoint((int) (40.749118 * 1E6), (int) (-73.988243 * 1E6)), me());

		// The search's worker leaves the map to the UI thread: it has not moved before the main looper runs
		GeoPoint center = map().getMapCenter();
		nearMe.onLocationChanged(Device.location(40.7545, -73.986));
		// Joins the live threads whose class is NearMe or nested in it, such as NearMe$1, so the
		// worker is done before the centre is compared. A thread that has already ended is not
		// listed.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith(NearMe.class.getName())) {
				thread.join();
			}
		}
		assertEquals(center, map().getMapCenter());
		// settle then runs what the worker posted: the new count, list and marker.
		Device.settle();
		assertEquals("Places (4)", text(R.id.buttonPlaces));
		assertEquals("clothing_store: Patchwork Lane;\njewelry_store: Opal Workshop;\nshoe_store: Cobbler's Corner;\n"
				+ "shopping_mall: Meridian Arcade;\n", Device.list(nearMe));
		assertEquals(new GeoPoint((int) (40.7545 * 1E6), (int) (-73.986 * 1E6)), me());
	}

	// A balloon's Details shows phone, website, rating, hours, reviews and photos, loaded once; a photo opens large; empty sections hide
	@Test
	public void details() throws Exception {
		nearMe = Device.start();
		Device.locate(40.749118, -73.988243);
		press("Loom & Thread", DETAILS);
		// On the first press the details are not loaded yet, so the progress dialog is up until
		// the service answers.
		assertTrue(Device.busy());
		Device.settle();
		assertTrue(shown(R.id.linearLayoutDetails));
		assertEquals("Loom & Thread", text(R.id.textViewLabelPlaceName));
		assertEquals("(212) 555-0101", text(R.id.textViewLabelPlacePhone));
		assertEquals("http://www.loomandthread.example/", text(R.id.textViewLabelPlaceWebSite));
		assertEquals(4.3, ((RatingBar) nearMe.findViewById(R.id.ratingBarRating)).getRating(), 0.05);
		assertTrue(text(R.id.textViewPlaceHours).startsWith("Monday: 10:00 AM - 8:00 PM\nTuesday"));
		assertTrue(text(R.id.textViewPlaceHours).endsWith("\nSunday: Closed"));
		ViewGroup reviews = (ViewGroup) nearMe.findViewById(R.id.linearLayoutReviews);
		assertEquals(10, reviews.getChildCount());
		assertEquals("Nora P.", ((TextView) reviews.getChildAt(0)).getText().toString());
		assertEquals("quality: 3, service: 2", ((TextView) reviews.getChildAt(2)).getText().toString());
		assertEquals("A bit pricey.", ((TextView) reviews.getChildAt(8)).getText().toString());
		ViewGroup photos = (ViewGroup) nearMe.findViewById(R.id.linearLayoutPhotos);
		assertEquals(2, photos.getChildCount());
		assertEquals(200, width(photos.getChildAt(1)));

		photos.getChildAt(0).performClick();
		// The photo panel shows at once; the large image is there only after settle.
		assertTrue(shown(R.id.linearLayoutPhoto));
		Device.settle();
		assertEquals(800, width(nearMe.findViewById(R.id.imageViewPhoto)));

		// Once loaded, Details shows at once without asking the service again
		press("Loom & Thread", DETAILS);
		// busy is read before any looper run, so a request would already show its dialog here, as
		// it did at the first press.
		assertFalse(Device.busy());
		Device.settle();
		assertEquals(10, reviews.getChildCount());
		assertTrue(text(R.id.textViewPlaceHours).endsWith("\nSunday: Closed"));

		press("Cobalt Coat Co.", DETAILS);
		Device.settle();
		assertEquals("Cobalt Coat Co.", text(R.id.textViewLabelPlaceName));
		for (int id : new int[] { R.id.textViewLabelPlaceWebSite, R.id.textViewLabelPlaceHours, R.id.textViewPlaceHours,
				R.id.textViewLabelPlaceReviews, R.id.linearLayoutReviews, R.id.textViewLabelPlacePhotos, R.id.linearLayoutPhotos }) {
			assertFalse(shown(id));
		}
		assertFalse(shown(R.id.textViewLabelPlacePhone));
		assertFalse(nearMe.findViewById(R.id.imageViewNavigate).isEnabled());
		// Compared exactly: nothing is left of Loom & Thread's 4.3.
		assertEquals(0, ((RatingBar) nearMe.findViewById(R.id.ratingBarRating)).getRating(), 0);
	}

	// Route from a balloon and from the details: panel, numbered steps, markers and line, kept by a map refresh; a step opens its marker; travel types recalculate; show again, close, hide
	@Test
	public void route() throws Exception {
		nearMe = Device.start();
		Device.locate(40.749118, -73.988243);
		press("Meridian Arcade", ROUTE);
		Device.settle(() -> shown(R.id.linearLayoutRoute));
		assertEquals("Near 40.749118, -73.988243", text(R.id.textViewFrom));
		assertEquals("Near 40.752076, -73.986822", text(R.id.textViewTo));
		assertEquals("5 mins", text(R.id.textViewDuration));
		assertEquals("0.4 km", text(R.id.textViewDistance));
		assertTrue(text(R.id.textViewWarnings).startsWith("Walking directions are in beta."));
		ViewGroup table = (ViewGroup) nearMe.findViewById(R.id.tableLayoutRoute);
		// Each step takes two rows: the instruction, then a row whose second cell holds the
		// distance. So 2 steps give 4 rows.
		assertEquals(4, table.getChildCount());
		assertEquals("1. Head north", ((TextView) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("0.3 km", ((TextView) ((ViewGroup) table.getChildAt(1)).getChildAt(1)).getText().toString());
		assertEquals("2. Turn right to head east", ((TextView) ((ViewGroup) table.getChildAt(2)).getChildAt(0)).getText().toString());
		// A new fix at the same point searches again and redraws the map, and the route must
		// survive the redraw.
		Device.locate(40.749118, -73.988243);
		assertTrue(drawn().endsWith("PlaceItemizedOverlay: I am here\nRouteOverlay\n"
				+ "PlaceItemizedOverlay: 1. Head north, 2. Turn right to head east, 40.749118, -73.988243, 40.752076, -73.986822\n"));
		table.getChildAt(2).performClick();
		assertTrue(balloon("2. Turn right to head east"));

		nearMe.findViewById(R.id.imageButtonRouteDriving).performClick();
		// Waits for the duration to go from 5 mins to 1 min, the driving route replacing the
		// walking one.
		Device.settle(() -> text(R.id.textViewDuration).equals("1 min"));
		assertEquals("", text(R.id.textViewWarnings));
		nearMe.findViewById(R.id.imageButtonRouteWalking).performClick();
		Device.settle(() -> text(R.id.textViewDuration).equals("5 mins"));

		// Closing the panel only hides it; the route stays on the map until hide removes it and
		// disables its own button.
		nearMe.findViewById(R.id.imageViewCloseRoute).performClick();
		assertFalse(shown(R.id.linearLayoutRoute));
		assertTrue(drawn().contains("RouteOverlay"));
		nearMe.findViewById(R.id.imageButtonShowRouteDetails).performClick();
		Device.settle(() -> shown(R.id.linearLayoutRoute));
		nearMe.findViewById(R.id.imageViewCloseRoute).performClick();
		nearMe.findViewById(R.id.imageButtonHideRoute).performClick();
		assertFalse(drawn().contains("RouteOverlay"));
		assertFalse(nearMe.findViewById(R.id.imageButtonHideRoute).isEnabled());

		press("Loom & Thread", DETAILS);
		Device.settle();
		nearMe.findViewById(R.id.imageViewRoute).performClick();
		Device.settle(() -> shown(R.id.linearLayoutRoute));
		// This route goes to the place whose details were shown. Its single step gives 2 rows, and
		// the details panel has closed.
		assertEquals("Near 40.749837, -73.988243", text(R.id.textViewTo));
		assertEquals(2, table.getChildCount());
		assertFalse(shown(R.id.linearLayoutDetails));
	}

	// Search rules: the page loop ends after the last full page; places outside the radius or of a hidden category are neither listed nor drawn
	@Test
	public void searchKeepsToRadiusAndShownCategories() throws Exception {
		// Written before Device.start, so the activity has the 400 radius and the hidden shoe
		// category from its first search.
		RuntimeEnvironment.getApplication().getSharedPreferences("MeldaVanPreferencesFile", 0).edit()
				.putInt("radius", 400).putBoolean("showShoe", false).commit();
		nearMe = Device.start();
		Device.locate(40.749118, -73.988243);
		// 10 shops in range: two full pages
		assertEquals("Places (10)", text(R.id.buttonPlaces));
		// Against search()'s 12 at the same point, the count drops by 2 and the list by 4. Lantern
		// Court Galleria and Opal Workshop are gone from both, while Heel & Sole and Stride Shoe
		// Co. are counted but neither listed nor drawn.
		assertEquals("clothing_store: Cobalt Coat Co.; Loom & Thread; Velvet Hanger;\n"
				+ "beauty_salon: Bloom Beauty Bar; silk nail studio;\n"
				+ "jewelry_store: Garnet & Gold; Little Pearl Jewelers;\n"
				+ "shopping_mall: Meridian Arcade;\n", Device.list(nearMe));
		String drawn = drawn();
		for (String name : new String[] { "Lantern Court", "Opal", "Heel", "Stride" }) {
			assertFalse(name, drawn.contains(name));
		}
		assertTrue(drawn.contains("Meridian Arcade"));
	}

	// Rule: the one-shot listeners end at the first search, and when the screen goes before a fix; the periodic one stays
	@Test
	public void locationListenersEnd() throws Exception {
		LocationManager manager = Device.locationManager();
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		nearMe = Device.start();
		// A second activity is created and destroyed before any fix, so its listeners must be gone
		// as well.
		Robolectric.buildActivity(NearMe.class).setup().destroy();
		Device.locate(40.749118, -73.988243);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			// Only nearMe remains on each provider. A listener still registered, whether one-shot
			// or from the destroyed activity, would show up in this list.
			assertEquals(Arrays.asList(nearMe), shadowOf(manager).getLocationUpdateListeners(provider));
		}
	}

	// A failed search leaves the screen usable: no progress dialog, nothing listed, and a later fix searches again
	@Test
	public void failedSearch() throws Exception {
		nearMe = Device.start();
		// Set after start, so only this search goes to an address where the connection fails.
		System.setProperty("mapview.api", "http://127.0.0.1:1/");
		try {
			Device.locate(40.749118, -73.988243);
		} finally {
			// Restores the stub's address even if locate throws, so the later fix and the other
			// tests reach the stub.
			Device.startServices();
		}
		assertFalse(Device.busy());
		assertEquals("Places (0)", text(R.id.buttonPlaces));
		assertEquals("", Device.list(nearMe));
		Device.locate(40.743, -73.99);
		assertEquals("Places (2)", text(R.id.buttonPlaces));
		assertEquals("clothing_store: Cobalt Coat Co.;\njewelry_store: Silver Finch;\n", Device.list(nearMe));
	}
}
