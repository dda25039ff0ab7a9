/*
 * Sends an error report with the database information for any uncaught exception, then passes the
 * exception to the handler that was the default when this was created.
 */
package com.meldavan;

import android.content.Context;

import com.meldavan.lite.R;
import com.library.generic.GenericConstants;
import com.library.generic.GenericUtils;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;
	private Context context;
	private MeldaVanApplication meldaVanApplication;

	public CustomExceptionHandler(Context context, MeldaVanApplication meldaVanApplication) {
		// Must be created before it is installed, or it would capture and call itself.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.context = context;
		this.meldaVanApplication = meldaVanApplication;
	}

	public void uncaughtException(Thread t, Throwable e) {
		GenericUtils.sendErrorReport(context, meldaVanApplication.ReportDataBaseInformation(), e, 
				Constants.EMAIL_FASHIONPLACESCUSTOMERHELP, context.getString(R.string.app_name), GenericConstants.reportTypes.error);

		// If there was no earlier handler, the report is the only action taken.
		if (defaultUEH != null) {
			defaultUEH.uncaughtException(t, e); 
		}
	}
}
