/*
 * Keeps favorite places in the Places table of a SQLite database that DataManagerHelper opens.
 * open must succeed before any other call, since every query goes through the db field it sets,
 * and close releases it. The place type is stored as its enum ordinal and read back through the
 * same ordinal.
 */
package com.meldavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.library.mapview.MapViewConstants;
import com.library.mapview.Place;

import java.io.IOException;
import java.util.Locale;

/**
 * Reads and writes the favorites in the Places table of the database that DataManagerHelper
 * provides.
 */
public class DataManager {

	private DataManagerHelper	dataManagerHelper;
	private SQLiteDatabase		db;

	public DataManager(Context context) {
		dataManagerHelper = new DataManagerHelper(context);
	}

	/**
	 * Lite packages keep the database in the helper's internal file; the others open the external
	 * copy. A missing Places table is created.
	 */
	public boolean open(String packageName) {
		try {
			// Any package name containing ".lite", in any case, takes the helper's own database;
			// other names first create the external copy, then open it.
			if (packageName.toLowerCase(Locale.getDefault()).contains(".lite")) {
				db = dataManagerHelper.getWritableDatabase();
			} else {
				dataManagerHelper.createDataBase();
				db = dataManagerHelper.openDataBase();
			}
			dataManagerHelper.restoreAll(db);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean isDataBaseOpen() {
		return db != null && db.isOpen();
	}

	public void close() {
		if (db != null) {
			db.close();
		}
		dataManagerHelper.close();
	}

	/**
	 * Replaces the application's places with the stored ones, all of them favorites.
	 */
	public void getAllPlaces(MeldaVanApplication meldaVanApplication) {
		// Cleared first, so the list holds only what the table holds; if the query throws, the
		// list stays empty.
		meldaVanApplication.places.clear();
		Cursor cursor = db.query(DataManagerHelper.TABLE_PLACES, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			Place place = new Place();
			place.id = cursor.getInt(cursor.getColumnIndexOrThrow("idPlace"));
			place.idSession = cursor.getString(cursor.getColumnIndexOrThrow("idSession"));
			place.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			place.vicinity = cursor.getString(cursor.getColumnIndexOrThrow("vicinity"));
			place.reference = cursor.getString(cursor.getColumnIndexOrThrow("reference"));
			// The stored number indexes the enum's values, so 4 gives the fifth type; a number
			// past the last type throws.
			place.placeType = MapViewConstants.placeTypes.values()[cursor.getInt(cursor.getColumnIndexOrThrow("placeType"))];
			place.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
			place.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
			place.isFavorite = true;
			meldaVanApplication.places.add(place);
		}
		cursor.close();
	}

	/**
	 * Inserts a place whose id is 0 and gives it the new row id; otherwise updates the row with its
	 * id. Returns whether a row was written.
	 */
	public boolean persistPlace(Place place) {
		try {
			ContentValues values = new ContentValues();
			values.put("idSession", place.idSession);
			values.put("name", place.name);
			values.put("vicinity", place.vicinity);
			values.put("reference", place.reference);
			// Saved as the ordinal, so reordering placeTypes would change what stored rows mean.
			values.put("placeType", place.placeType.ordinal());
			values.put("latitude", place.latitude);
			values.put("longitude", place.longitude);
			// Id 0 marks a place never stored; insertOrThrow's new row id becomes its id, so a
			// second call updates instead of inserting again.
			if (place.id == 0) {
				place.id = (int) db.insertOrThrow(DataManagerHelper.TABLE_PLACES, null, values);
				return true;
			}
			// An id with no row updates nothing and returns false; no row is inserted for it.
			return db.update(DataManagerHelper.TABLE_PLACES, values, "idPlace = ?", new String[] { String.valueOf(place.id) }) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean deletePlace(Place place) {
		try {
			// True only if a row with the place's id existed.
			return db.delete(DataManagerHelper.TABLE_PLACES, "idPlace = ?", new String[] { String.valueOf(place.id) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void deleteAllPlaces() {
		// Deletes every row but leaves the AUTOINCREMENT counter; autonumericInitialize resets it.
		db.delete(DataManagerHelper.TABLE_PLACES, null, null);
	}

	public void removeAllData() {
		dataManagerHelper.removeAllData(db);
	}

	/**
	 * Resets the Places AUTOINCREMENT counter, so the next row gets id 1.
	 */
	public boolean autonumericInitialize() {
		try {
			// Only the Places row of the sequence table changes; with no such row nothing happens
			// and true is still returned.
			db.execSQL("UPDATE " + DataManagerHelper.TABLE_SQLITE_SEQUENCE + " SET seq = 0 WHERE name = ?",
					new Object[] { DataManagerHelper.TABLE_PLACES });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean existDataBaseLiteVersion() {
		return dataManagerHelper.existDataBaseLiteVersion();
	}

	public void backupDataBase(String packageName) throws IOException {
		dataManagerHelper.backupDataBase();
	}

	public String getReportNumRegistersInTables() {
		// Returns one line of the form "Places = 3" followed by a blank line.
		return DataManagerHelper.TABLE_PLACES + " = " + DatabaseUtils.queryNumEntries(db, DataManagerHelper.TABLE_PLACES) + "\n\n";
	}

	public int getDataBaseVersion() {
		return db.getVersion();
	}

	public int getNumApplicationTables() {
		// Counts every table SQLite lists, its internal sqlite_sequence included.
		return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = ?", new String[] { "table" });
	}
}
