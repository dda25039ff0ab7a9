/*
 * Keeps the app's SQLite file at an external path taken from Constants.SDCARD_DATABASE_PATH
 * instead of the helper's default location. createDataBase lets SQLiteOpenHelper build the file in
 * the package's internal databases folder, where onCreate adds the Places table. It then copies
 * that file to the external path and deletes the internal folder once the copy opens.
 * openDataBase, existDataBase and the non-lite backup all work on the external copy, while
 * restoreAll and removeAllData act on a handle the caller passes in.
 */
package com.meldavan;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.library.generic.GenericUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class DataManagerHelper extends SQLiteOpenHelper {

	private Context							context;
	static final int						DATABASE_VERSION	= 1;
	private static final String				DATABASE_NAME		= "MeldaVan.db";
	/**
	 * Set in the constructor from the lower-cased package name; getReadableDatabase creates the
	 * file here, and createDataBase later deletes this whole folder.
	 */
	private String							INTERNAL_DATABASE_PATH;
	private String							INTERNAL_DATABASE_LITE_PATH;
	static final String						TABLE_PLACES		= "Places";
	static final String						TABLE_SQLITE_SEQUENCE = "sqlite_sequence";
	static final int						DATABASE_TABLES		= 3;

	/**
	 * AUTOINCREMENT on idPlace makes SQLite track the last id in the sqlite_sequence table named
	 * by TABLE_SQLITE_SEQUENCE.
	 */
	private static final String				SQL_CREATE_TABLE_PLACES = "CREATE TABLE " + TABLE_PLACES + " ("
																		+ "idPlace INTEGER PRIMARY KEY AUTOINCREMENT, "
																		+ "idSession TEXT, "
																		+ "name TEXT, "
																		+ "vicinity TEXT, "
																		+ "reference TEXT, "
																		+ "placeType INTEGER, " 
																		+ "latitude INTEGER, "
																		+ "longitude INTEGER" + ")";

	public DataManagerHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.INTERNAL_DATABASE_PATH = "/data/data/" + context.getPackageName().toLowerCase(Locale.getDefault()) + "/databases/";
		this.INTERNAL_DATABASE_LITE_PATH = "/data/data/com.meldavan.lite/databases/";
		this.context = context;
	}

	/**
	 * Returns true when the external file already opens or the copy completes, and false only when
	 * copying throws IOException.
	 */
	public boolean createDataBase() {
		boolean dataBaseCreated;
		if (!existDataBase()) {
			// By calling this method an empty database will be created into the default system path
			// of your application so we are going to be able to overwrite that database with our
			// database.
			this.getReadableDatabase();
			try {
				copyDataBase();
				// The internal folder is removed only after the copied file opens read-write, so a
				// bad copy leaves the source file in place.
				if (existDataBase()) {
					/* Delete old internal folder when database is copied to SD Card */
					GenericUtils.deleteDirectory(new File(INTERNAL_DATABASE_PATH));
				}
				dataBaseCreated = true;
			} catch (IOException e) {
				e.printStackTrace();
				dataBaseCreated = false;
			}
		} else {
			dataBaseCreated = true;
		}
		return dataBaseCreated;
	}

	boolean existDataBaseLiteVersion() {
		return new File(INTERNAL_DATABASE_LITE_PATH, DATABASE_NAME).exists();
	}

	/**
	 * Opening read-write throws SQLiteException when the file is missing or unreadable; the handle
	 * is closed at once and only its success is reported.
	 */
	private boolean existDataBase() {
		SQLiteDatabase sqliteDatabase = null;
		String dataBasePath = Constants.SDCARD_DATABASE_PATH + DATABASE_NAME;
		try {
			sqliteDatabase = SQLiteDatabase.openDatabase(dataBasePath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException sqliteException) {
			// database doesn't exist yet.
		}
		if (sqliteDatabase != null) {
			sqliteDatabase.close();
		}
		return sqliteDatabase != null;
	}

	private void copyDataBase() throws IOException {
		String origin = INTERNAL_DATABASE_PATH + DATABASE_NAME;
		String destination = Constants.SDCARD_DATABASE_PATH + DATABASE_NAME;
		GenericUtils.copyFile(origin, destination);
	}

	/**
	 * A package name containing ".lite" copies from the fixed lite internal folder, otherwise from
	 * the external copy; the target is always Constants.BACKUP_PATH.
	 */
	void backupDataBase() throws IOException {
		String origin;
		String destination = Constants.BACKUP_PATH + DATABASE_NAME;
		if (context.getPackageName().toLowerCase(Locale.getDefault()).contains(".lite")) {
			// Check if the app is free or pro version to copy DB
			origin = INTERNAL_DATABASE_LITE_PATH + DATABASE_NAME;
		} else {
			origin = Constants.SDCARD_DATABASE_PATH + DATABASE_NAME;
		}
		GenericUtils.copyFile(origin, destination);
	}

	/**
	 * Each call opens a new read-write handle that the caller owns and must close; a missing file
	 * raises an exception here.
	 */
	public SQLiteDatabase openDataBase() throws SQLException {
		String dataBasePath = Constants.SDCARD_DATABASE_PATH + DATABASE_NAME;
		return SQLiteDatabase.openDatabase(dataBasePath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create tables
		db.execSQL(SQL_CREATE_TABLE_PLACES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs no schema migration.
		System.gc();
	}

	/**
	 * Probes Places with a full query whose cursor is closed at once; any exception, such as a
	 * missing table, leads to creating the table, and an existing table is left untouched.
	 */
	void restoreAll(SQLiteDatabase db) {
		try {
			db.query(TABLE_PLACES, null, null, null, null, null, null).close();
		} catch (Exception exception) {
			db.execSQL(SQL_CREATE_TABLE_PLACES);
		}
	}

	/**
	 * Deletes every row but keeps the table and its sqlite_sequence entry, so new ids continue
	 * after the highest one used.
	 */
	void removeAllData(SQLiteDatabase db) {
		db.execSQL("Delete from " + TABLE_PLACES);
	}

}
