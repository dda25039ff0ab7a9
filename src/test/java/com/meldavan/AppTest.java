/*
 * Robolectric tests of the near-me screen's start-up, favorites storage, backup and restore,
 * options menu, exit and error notices. Each test builds the activity with start, which sets n and
 * app; preferences committed before start are what the app reads at start-up. Helpers drive
 * dialogs and menus as a user would. They read results back from the application's place list, the
 * map overlays and the intents the activity started. The tests therefore assert on what is shown
 * and stored, not on internals.
 */
package com.meldavan;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.library.generic.GenericConstants;
import com.library.mapview.MapViewConstants.mapViewTypes;
import com.library.mapview.MapViewConstants.placeTypes;
import com.library.mapview.MapViewConstants.travelTypes;
import com.library.mapview.Place;
import com.meldavan.lite.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * What rests on the favorites database, the menu, the exit and the notices.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	NearMe n;
	/**
	 * Both are set only by start; restart replaces them with the new activity and its application
	 * object.
	 */
	MeldaVanApplication app;

	@After
	public void after() {
		// The app installs a crash handler in front of the existing one (see crashReport), so
		// clearing it keeps one test's handler out of the next.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	void start() {
		n = Device.start();
		app = n.meldaVanApplication;
	}

	// Back, then Yes: the app ends and starts again in the same process
	void restart() {
		assertTrue(Device.exits(() -> {
			n.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			click(dialog(), BUTTON_POSITIVE);
		}));
		start();
	}

	static SharedPreferences prefs() {
		// The same preferences file the application reads, so values committed before start act as
		// stored state.
		return RuntimeEnvironment.getApplication().getSharedPreferences(MeldaVanApplication.PREFS_NAME, 0);
	}

	static Place place(String name, placeTypes type) {
		Place p = new Place();
		// Session id and reference are derived from the name, so a restored copy can be checked
		// field by field; id stays 0, so the first save inserts.
		p.idSession = "s" + name;
		p.name = name;
		p.reference = "r" + name;
		p.placeType = type;
		p.latitude = 40.7501;
		p.longitude = -73.9876;
		p.isFavorite = true;
		return p;
	}

	// As the details' Favorite button does
	Place favorite(String name, placeTypes type) {
		Place p = place(name, type);
		assertTrue(app.addOrModifyPlace(n, p));
		return p;
	}

	String names() {
		// Lists app.places in its own order, which shows the sort.
		ArrayList<String> s = new ArrayList<String>();
		for (Place p : app.places) {
			s.add(p.name);
		}
		return s.toString();
	}

	String mapTitles() {
		String s = "";
		for (Overlay o : ((MapView) n.findViewById(R.id.mapa)).getOverlays()) {
			// The instanceof test sits in the loop condition, so overlays that are not itemized
			// add nothing.
			for (int i = 0; o instanceof ItemizedOverlay && i < ((ItemizedOverlay<?>) o).size(); i++) {
				s += ((ItemizedOverlay<?>) o).getItem(i).getTitle() + ";";
			}
		}
		return s;
	}

	String text(int id) {
		return ((TextView) n.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	// The button's listener runs on the main looper
	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Without idling, the posted work would not have run when the next assertion checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void menu(int id) {
		n.onOptionsItemSelected(new RoboMenuItem(id));
	}

	static Intent started() {
		// Each call takes the next started activity off the queue, so successive calls read them
		// in start order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String report(Intent chooser) {
		// Reads the text of the send intent wrapped inside a chooser.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	// Database opened, lite banner, no interstitial at the second start, what's-new once, favorites loaded sorted
	@Test
	public void startUp() {
		// A stored count of 1 becomes 2 at this start, one short of the interstitial (see
		// interstitial, where 2 becomes 0).
		prefs().edit().putInt("timesLastShowAd", 1).commit();
		start();
		assertTrue(app.isDataBaseOpen());
		assertTrue(((LinearLayout) n.findViewById(R.id.linearLayoutMain)).getChildAt(0) instanceof AdView);
		assertEquals(2, app.timesLastShowAd);
		// Before any search the two buttons show their labels with no counts.
		assertEquals("Places Favorites", text(R.id.buttonPlaces) + " " + text(R.id.buttonFavorites));
		// No version is stored yet, so the what's-new question is the latest dialog.
		assertEquals("New in version 1.0: see what has changed?", message(dialog()));
		Place zeta = favorite("Zeta Shoes", placeTypes.shoe_store);
		favorite("alpha Coats", placeTypes.clothing_store);
		restart();
		// After the restart the latest dialog is still the exit question, so what's-new was not
		// shown twice.
		assertEquals("Exit?", message(dialog()));
		// Sorted ignoring case: by code point "Zeta" would come first, since 'Z' sorts before 'a'.
		assertEquals("[alpha Coats, Zeta Shoes]", names());
		Place loaded = app.places.get(1);
		// A fresh object read from the database, carrying the same id and type.
		assertNotSame(zeta, loaded);
		assertTrue(loaded.isFavorite && loaded.id == zeta.id && loaded.placeType == placeTypes.shoe_store);
	}

	// The interstitial is tried at the third start, and its count starts again
	@Test
	public void interstitial() {
		prefs().edit().putInt("timesLastShowAd", 2).commit();
		start();
		assertEquals(0, app.timesLastShowAd);
	}

	// With the network provider off, the turn-on dialog sends to the location settings
	@Test
	public void turnOn() {
		// A stored version skips the what's-new dialog, so the latest dialog is the turn-on one.
		prefs().edit().putString("version", "1.0").commit();
		shadowOf(Device.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		n = Robolectric.buildActivity(NearMe.class).setup().get();
		AlertDialog d = dialog();
		assertEquals(n.getString(com.library.mapview.R.string.res_turnon), message(d));
		click(d, BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
		// Going to the settings also ends the activity.
		assertTrue(n.isFinishing());
	}

	// A favorite deleted from the list after the question leaves the list, the map and the database
	@Test
	public void deleteFavorite() throws Exception {
		prefs().edit().putInt("radius", 150).commit();
		Device.startServices();
		start();
		favorite("Zeta Shoes", placeTypes.shoe_store);
		Device.locate(40.749118, -73.988243);
		assertTrue(mapTitles().contains("Zeta Shoes;"));
		n.findViewById(R.id.buttonFavorites).performClick();
		ExpandableListView list = n.findViewById(R.id.expandableListViewElements);
		// Builds the first favorite's row as the adapter would; its second child is the delete
		// control.
		ViewGroup row = (ViewGroup) list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		row.getChildAt(1).performClick();
		// Answering No keeps the place.
		click(dialog(), BUTTON_NEGATIVE);
		assertEquals(1, app.places.size());
		row.getChildAt(1).performClick();
		assertEquals("Delete this favorite?", message(dialog()));
		click(dialog(), BUTTON_POSITIVE);
		assertTrue(app.places.isEmpty());
		// The list, the button count, the map and the table all drop the place.
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Favorites (0)", text(R.id.buttonFavorites));
		assertFalse(mapTitles().contains("Zeta Shoes;"));
		assertTrue(app.dataManager.getReportNumRegistersInTables().contains("Places = 0"));
	}

	// Backup writes the XML that restore reads back, replacing the favorites
	@Test
	public void backupRestore() {
		start();
		// The ampersand and angle brackets must survive the XML round trip.
		Place a = place("A & B <Coats>", placeTypes.clothing_store);
		a.vicinity = "1 Elm St";
		assertTrue(app.addOrModifyPlace(n, a));
		favorite("Mall", placeTypes.shopping_mall);
		menu(R.id.menu_backup);
		// Added after the backup, so the restore must remove it.
		favorite("Later", placeTypes.shoe_store);
		menu(R.id.menu_restore);
		assertEquals("[A & B <Coats>, Mall]", names());
		Place r = app.places.get(0);
		// Id 1 again, not a number after the three earlier inserts.
		assertTrue(r.isFavorite && r.id == 1 && r.placeType == placeTypes.clothing_store && r.latitude == a.latitude
				&& r.longitude == a.longitude);
		assertEquals(a.idSession + a.reference + a.vicinity, r.idSession + r.reference + r.vicinity);
		// Reloading from the database gives the same list, so the restore was stored, not only
		// held in memory.
		app.loadAllFromDataBase();
		assertEquals("[A & B <Coats>, Mall]", names());
	}

	// Settings saves the radius and searches again with it
	@Test
	public void settings() throws Exception {
		Device.startServices();
		start();
		// A last known position gives the new search a point to search around.
		shadowOf(Device.locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
				Device.location(40.749118, -73.988243));
		menu(R.id.menu_config);
		AlertDialog d = dialog();
		((SeekBar) d.findViewById(R.id.seekBarRadius)).setProgress(175);
		// The bar's progress is shown directly as metres.
		assertEquals("Search radius: 175 m", ((TextView) d.findViewById(R.id.textViewRadius)).getText().toString());
		click(d, BUTTON_POSITIVE);
		assertEquals(175, prefs().getInt("radius", 0));
		Device.settle();
		assertEquals("Places (3)", text(R.id.buttonPlaces));
	}

	// Each link and store page opens its URI; about; send report with the database report
	@Test
	public void menuPages() {
		start();
		favorite("Zeta Shoes", placeTypes.shoe_store);
		int[] ids = { R.id.menu_blog, R.id.menu_facebook, R.id.menu_twitter, R.id.menu_googleplus, R.id.menu_pinterest,
				R.id.menu_personalcloset, R.id.menu_mywarranties, R.id.menu_tidyhouse, R.id.menu_avatardesigner };
		String[] uris = { Constants.BLOG_URI, Constants.FACEBOOK_URI, Constants.TWITTER_URI, Constants.GOOGLEPLUS_URI,
				Constants.PINTEREST_URI, GenericConstants.PERSONAL_CLOSET_LITE_URI, GenericConstants.MY_WARRANTIES_LITE_URI,
				GenericConstants.TIDYHOUSE_LITE_URI, GenericConstants.AVATARDESIGNER_LITE_URI };
		for (int i = 0; i < ids.length; i++) {
			menu(ids[i]);
			Intent intent = started();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(uris[i], intent.getDataString());
			// The first five entries are web links; the rest must be store pages.
			assertTrue(i < 5 || uris[i].startsWith("market://details?id="));
		}
		menu(R.id.menu_about);
		assertEquals("MeldaVan Lite version 1.0", message(dialog()));
		menu(R.id.menu_sendreport);
		Intent chooser = started();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = report(chooser);
		// The report carries the Places line from getReportNumRegistersInTables and the table
		// count.
		assertTrue(text, text.contains("\nPlaces = 1\n") && text.contains("Tables in DataBase = " + DataManagerHelper.DATABASE_TABLES));
	}

	// The options menu: backup with favorites, restore with a backup file and online, item 3 online
	@Test
	public void menuEnabling() {
		start();
		Menu menu = new MenuBuilder(n);
		n.onCreateOptionsMenu(menu);
		n.onPrepareOptionsMenu(menu);
		// Order is backup, restore, item 3: no favorites disables backup, no backup file disables
		// restore.
		assertEquals("false false true", enabled(menu));
		favorite("Zeta Shoes", placeTypes.shoe_store);
		menu(R.id.menu_backup);
		n.onPrepareOptionsMenu(menu);
		assertEquals("true true true", enabled(menu));
		// A null active network makes the app offline, which turns off restore and item 3 but not
		// backup.
		shadowOf((ConnectivityManager) n.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		n.onPrepareOptionsMenu(menu);
		assertEquals("true false false", enabled(menu));
	}

	static String enabled(Menu m) {
		return m.getItem(0).isEnabled() + " " + m.getItem(1).isEnabled() + " " + m.getItem(3).isEnabled();
	}

	// The Back button and the Back key ask; Yes closes the database, saves preferences, deletes temp files and ends
	@Test
	public void exit() throws Exception {
		start();
		// A file in the temp folder, which a confirmed exit must delete.
		File temp = new File(Constants.TEMP_PATH, "t.tmp");
		assertTrue(temp.createNewFile());
		n.findViewById(R.id.imageButtonBack).performClick();
		AlertDialog d = dialog();
		assertEquals("Exit?", message(d));
		click(d, BUTTON_NEGATIVE);
		// No closes the dialog and keeps the activity running.
		assertFalse(d.isShowing() || n.isFinishing());
		// In-memory settings changed without any dialog; only the exit's save can carry them to
		// the next start.
		app.radius = 777;
		app.showShoe = false;
		app.travelType = travelTypes.driving;
		app.mapViewType = mapViewTypes.satellite;
		NearMe first = n;
		restart();
		assertTrue(first.isFinishing());
		assertFalse(temp.exists());
		assertTrue(app.radius == 777 && !app.showShoe && app.travelType == travelTypes.driving);
		assertTrue(((MapView) n.findViewById(R.id.mapa)).isSatellite());
		// With no stored count, each of the two starts adds one.
		assertEquals(2, app.timesLastShowAd);
	}

	// An uncaught exception sends the error report, then the earlier handler runs, also after the screen is rebuilt
	@Test
	public void crashReport() {
		// An array so the lambda can record what it saw.
		Throwable[] seen = new Throwable[1];
		// The earlier handler keeps the exception only if an activity was already started when it
		// ran, so the assertion proves the report goes out first.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = shadowOf(RuntimeEnvironment.getApplication())
				.peekNextStartedActivity() != null ? e : null);
		start();
		// Rebuilding the screen repeats the activity's set-up; the handler chain must still end in
		// the earlier handler.
		n.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		RuntimeException boom = new RuntimeException("boom");
		// Called directly, so the exception never really unwinds the test thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		assertSame(boom, seen[0]);
		String text = report(started());
		assertTrue(text, text.contains("RuntimeException: boom") && text.contains("\nPlaces = 0\n"));
	}

	// The low-memory notice opens the help page when online, sends the error report and ends
	@Test
	public void lowMemory() {
		start();
		app.lowMemoryDetected(n, new OutOfMemoryError("low"));
		AlertDialog d = dialog();
		assertEquals("The device is low on memory and the application has to close.", message(d));
		// The notice cannot be dismissed with Back.
		assertFalse(shadowOf(d).isCancelable());
		assertTrue(Device.exits(() -> click(d, BUTTON_NEUTRAL)));
		// The chooser came last
		assertTrue(report(started()).contains("OutOfMemoryError: low"));
		assertEquals("http://blog.example/low-memory-help.html", started().getDataString());
		// Ending the app closed the database.
		assertFalse(app.isDataBaseOpen());
	}

	// The lite notice; Buy opens the full edition's store page
	@Test
	public void liteNotice() {
		start();
		Utils.showErrorLiteVersion(n, "Only in the full edition");
		AlertDialog d = dialog();
		assertEquals("Only in the full edition", message(d));
		click(d, BUTTON_NEUTRAL);
		assertEquals("market://details?id=com.meldavan", started().getDataString());
	}

	// Rule: a restore stops at a placeType out of range; only the places read before it stay
	@Test
	public void restoreOutOfRange() throws Exception {
		start();
		favorite("Old", placeTypes.shoe_store);
		// Written by hand in the backup folder, replacing whatever a backup would have made.
		try (FileWriter w = new FileWriter(new File(Constants.BACKUP_PATH, MeldaVanApplication.BACKUP_FILE))) {
			// Types 4, 5 and 0: with five types, 5 is out of range, so reading stops there and
			// "Late" is never read.
			w.write("<data>" + xml("Good", 4) + xml("Bad", 5) + xml("Late", 0) + "</data>");
		}
		menu(R.id.menu_restore);
		// "Old" is gone too, so the table was emptied before the places were read.
		assertEquals("[Good]", names());
		app.loadAllFromDataBase();
		assertEquals("[Good]", names());
		// Ordinal 4 is shopping_mall.
		assertEquals(placeTypes.shopping_mall, app.places.get(0).placeType);
	}

	/**
	 * Builds one place element; it has no vicinity.
	 */
	static String xml(String name, int type) {
		return "<place><idSession>s</idSession><name>" + name + "</name><reference>r</reference><placeType>" + type
				+ "</placeType><latitude>40.7</latitude><longitude>-73.9</longitude></place>";
	}

	// Rule: before any location fix a stored favorite opens from the list, its Route does nothing, and a delete redraws the map
	@Test
	public void favoritesBeforeFix() {
		start();
		favorite("Zeta Shoes", placeTypes.shoe_store);
		favorite("Mall", placeTypes.shopping_mall);
		// Restarting loads the favorites from the database and leaves the app with no position
		// yet.
		restart();
		n.findViewById(R.id.buttonFavorites).performClick();
		BrowseTest.tapChild(n, 0, 0);
		// No address line shows, since these favorites were saved without a vicinity.
		assertEquals("Zeta Shoes|Route|Details|", BrowseTest.balloons(n));
		// Route without a position must change nothing and not throw.
		BrowseTest.pressBalloon(n, "Route");
		// Groups follow the type order, so shoe_store, with its only child Zeta Shoes, comes
		// before shopping_mall.
		ExpandableListView list = n.findViewById(R.id.expandableListViewElements);
		((ViewGroup) list.getExpandableListAdapter().getChildView(0, 0, false, null, list)).getChildAt(1).performClick();
		click(dialog(), BUTTON_POSITIVE);
		// Only the other favorite stays on the map.
		assertEquals("Mall;", mapTitles());
	}

	// Rules: persistPlace inserts a new place and updates a stored one, which the list keeps once; a place not stored is neither saved nor removed
	@Test
	public void storageRules() {
		start();
		Place p = favorite("First", placeTypes.jewelry_store);
		int id = p.id;
		// The insert's row id replaced the 0.
		assertTrue(id > 0);
		p.name = "Renamed";
		// Now an update: same id, and the list keeps one entry.
		assertTrue(app.addOrModifyPlace(n, p));
		assertEquals(id, p.id);
		assertEquals("[Renamed]", names());
		app.loadAllFromDataBase();
		assertEquals("[Renamed]", names());
		Place ghost = place("Ghost", placeTypes.shoe_store);
		// An id with no row: the update touches nothing, so saving fails, and deleting fails too.
		ghost.id = 999;
		assertFalse(app.addOrModifyPlace(n, ghost));
		assertEquals("Ghost could not be saved.", message(dialog()));
		assertFalse(app.removePlace(n, ghost));
		assertEquals("Ghost could not be deleted.", message(dialog()));
		assertEquals("[Renamed]", names());
	}
}
