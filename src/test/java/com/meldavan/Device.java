/*
 * Drives the app under Robolectric as a device would. startServices starts one web-service stub
 * per JVM and points the mapview.api property at it. start builds NearMe with fresh storage, and
 * locate feeds a network fix and then calls settle. settle alternates main-looper runs with short
 * sleeps until its condition holds, so results the app's threads post back reach the screen. busy
 * and list read that screen, exits traps System.exit, and ShadowXml runs android.util.Xml.parse on
 * the JDK's SAX parser.
 */
package com.meldavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.util.Xml;

import com.library.mapview.Place;
import com.meldavan.lite.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import webservices.WebServicesStub;

/**
 * Plays the device's part for the start and the tests: the web services' replacement, the launch
 * from the manifest, a location fix, and time for the app's threads and dialogs.
 */
class Device {

	/**
	 * Shared by every test in the JVM: it is started on the first call, reused afterwards and
	 * never stopped here.
	 */
	static WebServicesStub server;

	/**
	 * A second call starts no new server but sets mapview.api again, which undoes a test that
	 * pointed it elsewhere, as failedSearch does.
	 */
	static void startServices() throws IOException {
		if (server == null) {
			server = WebServicesStub.start();
		}
		System.setProperty("mapview.api", server.getBase());
	}

	/**
	 * The network location provider is on, as on most devices.
	 */
	static NearMe start() {
		// Constants keeps its paths for the whole JVM: each test gets its own storage.
		Constants.TEMP_PATH = null;
		Constants.initialize(RuntimeEnvironment.getApplication());
		// setup() creates, starts and resumes the activity in one call, so the provider has to be
		// on before it runs.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return Robolectric.buildActivity(NearMe.class).setup().get();
	}

	/**
	 * Runs what ends the app and tells whether it asked to exit; the exit is refused, so the
	 * tests go on.
	 */
	@SuppressWarnings("removal")
	static boolean exits(Runnable action) {
		// checkPermission allows everything, including the setSecurityManager(null) in finally.
		// Only checkExit throws, so System.exit unwinds out of action as a SecurityException.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			// Removed whether action exited, returned or threw, so later tests run without it.
			System.setSecurityManager(null);
		}
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * A fix from the network provider, as the device gives it, then time for the search.
	 */
	static void locate(double latitude, double longitude) throws InterruptedException {
		// The shadow hands the fix to the listeners registered for the network provider, which
		// include the activity after start.
		shadowOf(locationManager()).simulateLocation(location(latitude, longitude));
		settle();
	}

	/**
	 * ShadowDialog lists every dialog shown so far, so isShowing is what picks the progress
	 * dialogs that are still up.
	 */
	static boolean busy() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the main looper until no progress dialog shows.
	 */
	static void settle() throws InterruptedException {
		settle(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !busy();
			}
		});
	}

	static void settle(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 50 ms, about 20 s, before failing. Each round runs what is queued
		// on the main looper and then checks done. It sleeps only if done is false, which gives
		// background threads time to post more.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the app did not settle");
	}

	/** Each listed group with its places. */
	static String list(NearMe nearMe) {
		// Empty when the adapter has no groups. Otherwise it gives one line per group, such as
		// "shoe_store: Heel & Sole; Stride Shoe Co.;", with each child cast to Place.
		ExpandableListAdapter adapter = ((ExpandableListView) nearMe.findViewById(R.id.expandableListViewElements))
				.getExpandableListAdapter();
		String list = "";
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			list += adapter.getGroup(group) + ":";
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				list += " " + ((Place) adapter.getChild(group, child)).name + ";";
			}
			list += "\n";
		}
		return list;
	}

	/**
	 * Stands in for Android's native Expat parser, which Robolectric lacks: android.util.Xml.parse
	 * (the restore's SaxParser) through the JDK's SAX parser; robolectric.properties names it.
	 */
	@Implements(Xml.class)
	public static class ShadowXml {
		@Implementation
		protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// android.sax matches elements by local name
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			InputSource source = new InputSource(in);
			// Xml.Encoding names use underscores where charset names have hyphens: UTF_8 becomes
			// UTF-8 and ISO_8859_1 becomes ISO-8859-1.
			source.setEncoding(encoding.name().replace('_', '-'));
			reader.parse(source);
		}
	}
}
