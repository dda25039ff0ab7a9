package com.meldavan;

import android.content.Context;
import android.os.Environment;

import com.library.generic.GenericConstants;

import java.io.File;
import java.util.Locale;

public class Constants {

	static final String ADMOB_ID_BANNER = "ADMOB_BANNER_UNIT_ID";
	static final String ADMOB_ID_INTERSTITIAL = "ADMOB_INTERSTITIAL_UNIT_ID";
	static final String BLOG_URI = "http://blog.example";
	static final String BLOG_URI_LOWMEMORY = BLOG_URI + "/2013/03/what-do-you-have-to-do-in-case-of.html";
	static final String EMAIL_FASHIONPLACESCUSTOMERHELP = "support@mail.example";
	static final String FACEBOOK_URI = "http://www.facebook.com/examplepage/";
	static final String GOOGLEPLUS_URI = "https://plus.google.com/000000000000000000000/";
	static final String PINTEREST_URI = "http://pinterest.com/exampleuser/example-board/";
	static final String TWITTER_URI = "http://twitter.com/#!/example_user";
	static final String YOUTUBE_URI = "http://www.youtube.com/playlist?list=EXAMPLE_PLAYLIST_ID";
	static final GenericConstants.apkOutputTypes apkOutputType = GenericConstants.apkOutputTypes.google;
	static String SDCARD_PATH;
	static String SDCARD_DATABASE_PATH;
	static String TEMP_PATH;
	static String BACKUP_PATH;
	static String BACKUP_PATH_LITE;

	/**
	 * Runs only once, with a non-null TEMP_PATH marking it done. Paths depend on whether external
	 * storage is writable at that moment. For package com.meldavan.lite the temp path is
	 * <external>/MeldaVan/com.meldavan.lite/temp/.
	 */
	public static void initialize(Context context) {

		if (TEMP_PATH != null)
			return;

		GenericConstants.initializeConstants(apkOutputType);
		
		if (Environment.getExternalStorageDirectory().canWrite())
		{
			SDCARD_PATH = Environment.getExternalStorageDirectory() + "/MeldaVan/";
			TEMP_PATH = SDCARD_PATH + context.getPackageName().toLowerCase(Locale.getDefault()) + "/temp/";
			SDCARD_DATABASE_PATH = SDCARD_PATH + context.getPackageName().toLowerCase(Locale.getDefault()) + "/databases/";
			BACKUP_PATH = SDCARD_PATH;
			BACKUP_PATH_LITE = SDCARD_PATH;
			
			File path = new File(TEMP_PATH);
			if (!path.exists())
			{
				path.mkdirs();
			}
			path = new File(SDCARD_DATABASE_PATH);
			if (!path.exists())
			{
				path.mkdirs();
			}
			
		}
		else
		{
			// In this branch SDCARD_PATH stays null, the database folder is a private internal one,
			// and TEMP_PATH has no trailing slash.
			TEMP_PATH = context.getFilesDir().toString();
			SDCARD_DATABASE_PATH = context.getDir("databases", Context.MODE_PRIVATE) + "/";
			BACKUP_PATH = context.getDir("backup", Context.MODE_PRIVATE) + "/";
			BACKUP_PATH_LITE = "/data/data/com.meldavan.lite/app_backup/";
		}
	}
}
