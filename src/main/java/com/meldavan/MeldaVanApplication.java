/*
 * Holds process-wide state: the in-memory list of places, map and filter settings, ad counters,
 * and the DataManager that every database call goes through. onCreate must run first, because it
 * sets up Constants, creates the DataManager and the empty list. The wrappers treat a null manager
 * as closed or absent. Adding or removing a place writes to the database first and only touches
 * the list when that write succeeds, so the list follows the stored rows. backUp writes the list
 * as XML that SaxParser reads back in restoreFromFile, and error paths build a database status
 * report for the error mail and can end the process.
 */
package com.meldavan;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.Toast;

import com.meldavan.lite.R;
import com.library.generic.GenericConstants;
import com.library.generic.GenericUtils;
import com.library.mapview.MapViewConstants;
import com.library.mapview.Place;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class MeldaVanApplication extends Application {

	static final String			BACKUP_FILE						= "MeldaVanBackUp.xml";
	static final String			PREFS_NAME						= "MeldaVanPreferencesFile";

	/**
	 * In-memory copy of the stored places, filled from the database or by SaxParser during a
	 * restore; the id lookups below scan it in order.
	 */
	ArrayList<Place>			places;

	MapViewConstants.mapViewTypes	mapViewType;
	MapViewConstants.travelTypes	travelType;
	int							radius;
	Boolean						showClothing;
	Boolean						showShoe;
	Boolean						showJewelry;
	Boolean						showBeauty;
	Boolean						showShoppingMall;
	int							timesLastShowAd;
	boolean						allowShowAd;
	boolean						allowCloseDataBase;
	DataManager					dataManager;

	@Override
	public void onCreate() {
		super.onCreate();
		allowShowAd = true;
		allowCloseDataBase = true;
		// Constants are set up before any database work, because the helper builds its external
		// and backup paths from Constants values.
		Constants.initialize(getBaseContext());
		dataManager = new DataManager(getApplicationContext());
		initializeLists();
	}

	private void initializeLists() {
		places = new ArrayList<Place>();
	}

	/**
	 * Hands the application itself to DataManager.getAllPlaces; nothing happens when no manager
	 * exists.
	 */
	void loadAllFromDataBase() {
		if (dataManager != null) {
			dataManager.getAllPlaces(this);
			System.gc();
		}
	}

	/**
	 * Passes the package name to DataManager.open; without a manager the database counts as not
	 * open.
	 */
	boolean openDataBase() {
		boolean open;
		if (dataManager != null) {
			open = dataManager.open(getPackageName());
		} else {
			open = false;
		}
		return open;
	}

	boolean isDataBaseOpen() {
		boolean opened;
		if (dataManager != null) {
			opened = dataManager.isDataBaseOpen();
		} else {
			opened = false;
		}
		return opened;
	}

	void closeDataBase() {
		if (dataManager != null) {
			dataManager.close();
		}
	}

	void removeAllData() {
		if (dataManager != null) {
			dataManager.removeAllData();
		}
	}

	boolean existDataBaseLiteVersion() {
		boolean existDataBaseLiteVersion;
		if (dataManager != null) {
			existDataBaseLiteVersion = dataManager.existDataBaseLiteVersion();
		} else {
			existDataBaseLiteVersion = false;
		}
		return existDataBaseLiteVersion;
	}

	/**
	 * The report sent with the throwable comes from ReportDataBaseInformation. When
	 * exitApplication is true, the database is closed before the process kills itself, and
	 * System.exit follows as a second way out.
	 */
	void closeApplicationSendingErrorMail(Context context, Throwable throwable, boolean exitApplication) {
		// Send the error report to the developer and, if requested, close the application
		String title = context.getString(R.string.app_name);
		GenericConstants.reportTypes reportType = GenericConstants.reportTypes.error;
		GenericUtils.sendErrorReport(context, ReportDataBaseInformation(), throwable, "support@app.example", title, reportType);
		if (exitApplication) {
			closeDataBase();
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
			System.exit(0);
		}
	}

	/**
	 * The dialog cannot be cancelled, so its single button is the only way on. The help page opens
	 * only when online, and FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
	 * the application context. The app is then always closed with an error report, even if the
	 * browser fails to launch.
	 */
	void lowMemoryDetected(final Context context, final Throwable throwable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.error_small);
		builder.setMessage(getString(R.string.res_errorlowmemory));
		builder.setCancelable(false);
		builder.setNeutralButton(com.library.mapview.R.string.res_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// This code is executed when user clicks the button
				if (GenericUtils.isOnline(context)) {
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://blog.example/low-memory-help.html"));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				closeApplicationSendingErrorMail(context, throwable, true);
			}
		});
		builder.show();
	}

	/**
	 * Shows both the success toast and any error dialog.
	 */
	boolean addOrModifyPlace(Context context, Place place) {
		return addOrModifyPlace(context, place, true, true);
	}

	/**
	 * The database write comes first; on failure the list is untouched and false is returned. On
	 * success the list gains the place only if Place.equals finds no match already in it.
	 */
	boolean addOrModifyPlace(Context context, Place place, boolean showFavoriteAddedToast, boolean showError) {
		boolean placeAdded;
		boolean internalPlaceAdded = dataManager.persistPlace(place);
		if (!internalPlaceAdded) {
			if (showError) {
				GenericUtils.showError(context, String.format(getString(R.string.res_erroraddmodifyplacedatabase), place.name));
			}
			placeAdded = false;
		} else {
			// A modified place that the list already holds is not added again.
			if (!places.contains(place)) {
				places.add(place);
			}
			if (showFavoriteAddedToast) {
				Toast.makeText(context, getString(R.string.res_place_added), Toast.LENGTH_SHORT).show();
			}
			placeAdded = true;
		}
		return placeAdded;
	}

	/**
	 * The error is always shown. On success, List.remove drops the first element equal to the
	 * place.
	 */
	boolean removePlace(Context context, Place place) {
		boolean placeRemoved;
		boolean internalPlaceRemoved = dataManager.deletePlace(place);
		if (!internalPlaceRemoved) {
			GenericUtils.showError(context, String.format(getString(R.string.res_errordeleteplacedatabase), place.name));
			placeRemoved = false;
		} else {
			places.remove(place);
			Toast.makeText(context, getString(R.string.res_place_deleted), Toast.LENGTH_SHORT).show();
			placeRemoved = true;
		}
		return placeRemoved;
	}

	/**
	 * Returns the first place whose id matches, or null when none does.
	 */
	Place getPlaceById(int id) {
		Place place;
		Iterator<Place> iterator = places.iterator();
		while (iterator.hasNext()) {
			place = iterator.next();
			if (place.id == id) {
				return place;
			}
		}
		return null;
	}

	/**
	 * equals is called on each stored idSession, so places in the list need a non-null idSession;
	 * a null argument never matches.
	 */
	Place getPlaceByIdSession(String idSession) {
		Place place;
		Iterator<Place> iterator = places.iterator();
		while (iterator.hasNext()) {
			place = iterator.next();
			if (place.idSession.equals(idSession)) {
				return place;
			}
		}
		return null;
	}

	/**
	 * A backup in the given path wins. Otherwise the one under Constants.BACKUP_PATH_LITE is used.
	 * With neither, nothing changes. Errors are only logged.
	 */
	public void restoreFromFile(String path) {
		try {
			File file = new File(path, BACKUP_FILE);
			if (file.exists()) {
				SaxParser parser = new SaxParser();
				// Parse file
				parser.parse(new FileInputStream(file), this);
			} else {
				File fileLite = new File(Constants.BACKUP_PATH_LITE, BACKUP_FILE);
				if (fileLite.exists()) {
					SaxParser parser = new SaxParser();
					// Parse file
					parser.parse(new FileInputStream(fileLite), this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the backup file. Any exception stops the remaining steps, so a write failure also
	 * skips the database copy.
	 */
	void backUp(String path, Boolean copyDataBase) {
		try {
			// Recreate again the file
			File file = new File(path, BACKUP_FILE);
			FileWriter fstream = new FileWriter(file);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			out.write("<data>\n");
			// Ids in the file are renumbered by list position: three places are written as 1, 2
			// and 3, whatever their stored ids.
			int idPlace = 1;
			for (Place place : places) {
				out.write(getXmlFromPlace(place, idPlace));
				idPlace++;
			}
			out.write("</data>");
			out.flush();
			out.close();
			fstream.close();
			// When external storage is not writable, the file's mode is set to octal 0755 through
			// chmod; a failure there is only logged.
			if (!Environment.getExternalStorageDirectory().canWrite()) {
				try {
					chmod(file, 0755);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			System.gc();
			// The database file is copied only on request, and only with a manager.
			if (dataManager != null && copyDataBase) {
				dataManager.backupDataBase(getPackageName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Change permissions in internal memory
	 */
	public int chmod(File path, int mode) throws Exception {
		// Looks up the platform's android.os.FileUtils.setPermissions(String, int, int, int) by
		// reflection and calls it statically with a null receiver. It throws if the class or
		// method cannot be found.
		Class<?> fileUtils = Class.forName("android.os.FileUtils");
		Method setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
		return (Integer) setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
	}

	/**
	 * Text fields are URL-encoded so XML-special characters become escapes that SaxParser decodes;
	 * for example "A & B" is written as "A+%26+B". Vicinity is left out when null or empty.
	 * placeType is written as its ordinal, so reordering that enum changes what old backups mean.
	 */
	private String getXmlFromPlace(Place place, int idPlace) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\t<place>\n");
		stringBuilder.append("\t\t<idPlace>").append(idPlace).append("</idPlace>\n");
		stringBuilder.append("\t\t<idSession>").append(URLEncoder.encode(place.idSession)).append("</idSession>\n");
		stringBuilder.append("\t\t<name>").append(URLEncoder.encode(place.name)).append("</name>\n");
		if (place.vicinity != null && !place.vicinity.equals("")) {
			stringBuilder.append("\t\t<vicinity>").append(URLEncoder.encode(place.vicinity)).append("</vicinity>\n");
		}
		stringBuilder.append("\t\t<reference>").append(URLEncoder.encode(place.reference)).append("</reference>\n");
		stringBuilder.append("\t\t<placeType>").append(place.placeType.ordinal()).append("</placeType>\n");
		stringBuilder.append("\t\t<latitude>").append(place.latitude).append("</latitude>\n");
		stringBuilder.append("\t\t<longitude>").append(place.longitude).append("</longitude>\n");
		stringBuilder.append("\t</place>\n");
		return stringBuilder.toString();
	}

	/**
	 * Return a report with DataBase status
	 * 
	 * @return String
	 */
	String ReportDataBaseInformation() {
		// Lists the build's market type, the list size, per-table row counts, the database version
		// and table count, then the paths and backup status.
		String report = "";

		report += "Market = " + Constants.apkOutputType.name() + "\n\n";

		report += "Memory Places = " + places.size() + "\n\n";

		// DATABASE
		report += dataManager.getReportNumRegistersInTables();
		report += "DataBase version = " + dataManager.getDataBaseVersion() + "\n";
		report += "Tables in DataBase = " + dataManager.getNumApplicationTables() + "\n\n";

		// PATHS
		if (Environment.getExternalStorageDirectory().canWrite() && !getPackageName().toLowerCase(Locale.getDefault()).contains(".lite")) {
			report += "DataBase path = " + Constants.SDCARD_DATABASE_PATH + "\n";
		} else {
			report += "DataBase path = /data/data/" + getPackageName().toLowerCase(Locale.getDefault()) + "/databases/" + "\n";
		}
		report += "Temp path = " + Constants.TEMP_PATH + "\n\n";

		// BACKUP
		File sdCardBackupFile;
		if (getPackageName().toLowerCase(Locale.getDefault()).contains(".lite")) {
			report += "Backup path = " + Constants.BACKUP_PATH_LITE + "\n";
			sdCardBackupFile = new File(Constants.BACKUP_PATH_LITE, BACKUP_FILE);
		} else {
			report += "Backup path = " + Constants.BACKUP_PATH + "\n";
			sdCardBackupFile = new File(Constants.BACKUP_PATH, BACKUP_FILE);
		}
		// Size and last-modified time appear only when the backup file exists; otherwise a blank
		// line keeps the section spacing.
		if (sdCardBackupFile.exists()) {
			report += "Backup size = " + Formatter.formatFileSize(getApplicationContext(), sdCardBackupFile.length()) + "\n";
			Calendar lastModified = Calendar.getInstance();
			lastModified.setTimeInMillis(sdCardBackupFile.lastModified());
			report += "Backup last modified = " + GenericUtils.calendarToString(lastModified) + "\n\n";
		} else {
			report += "\n";
		}

		return report;
	}
}
