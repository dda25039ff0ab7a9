/*
 * Holds the store addresses of this app's full edition and of the other apps. They stay null until
 * initializeConstants is called with the market the build targets.
 */
package com.library.generic;

public class GenericConstants {

	public enum apkOutputTypes {
		google
	}

	public enum reportTypes {
		error, report
	}

	public static String	FASHION_PLACES_FULL_URI;
	public static String	PERSONAL_CLOSET_LITE_URI;
	public static String	MY_WARRANTIES_LITE_URI;
	public static String	TIDYHOUSE_LITE_URI;
	public static String	AVATARDESIGNER_LITE_URI;

	/**
	 * Sets the store pages of the full edition and of the other apps for the given market.
	 */
	public static void initializeConstants(apkOutputTypes apkOutputType) {
		// google is the only market, so every call sets all five addresses; a null argument throws
		// before any of them is set.
		switch (apkOutputType) {
		case google:
			FASHION_PLACES_FULL_URI = "market://details?id=com.meldavan";
			PERSONAL_CLOSET_LITE_URI = "market://details?id=com.example.personalcloset.lite";
			MY_WARRANTIES_LITE_URI = "market://details?id=com.example.mywarranties.lite";
			TIDYHOUSE_LITE_URI = "market://details?id=com.example.tidyhouse.lite";
			AVATARDESIGNER_LITE_URI = "market://details?id=com.example.avatardesigner.lite";
			break;
		}
	}
}
