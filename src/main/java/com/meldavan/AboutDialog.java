/*
 * Shows an information dialog with the application's name and version name, built and displayed as
 * soon as the constructor runs.
 */
package com.meldavan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.meldavan.lite.R;

public class AboutDialog {

	/**
	 * Builds and shows the dialog from the constructor: the application's name and version name.
	 */
	public AboutDialog(Context context) {

		// Stays empty if the package lookup fails, so the dialog still shows with a blank version.
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(android.R.drawable.ic_dialog_info);

		builder.setMessage(String.format(context.getString(R.string.res_version), context.getString(R.string.app_name), versionName));

		// A null listener: the button only closes the dialog.
		builder.setPositiveButton(com.library.mapview.R.string.res_accept, null);

		builder.show();
	}
}
