/*
 * Static helpers that the screens share: mailing error reports, copying and deleting files,
 * checking the network and a permission, showing an error dialog, formatting dates, adding a
 * contact, saving a bitmap and freeing a destroyed screen's views. None of them keeps state
 * between calls. The ones that start activities or show dialogs need a Context that is able to do
 * so.
 */
package com.library.generic;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.library.mapview.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GenericUtils {

	/**
	 * Opens a chooser to mail the report, plus the stack trace when there is a throwable. The
	 * context may be the Application, so the chooser starts in a new task.
	 */
	public static void sendErrorReport(Context context, String report, Throwable throwable, String email, String title,
			GenericConstants.reportTypes reportType) {
		try {
			String text = report;
			// With a throwable, the mail body is the report, then a line break, then the full
			// stack trace as printStackTrace writes it.
			if (throwable != null) {
				StringWriter stringWriter = new StringWriter();
				throwable.printStackTrace(new PrintWriter(stringWriter));
				text += "\n" + stringWriter.toString();
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			// The subject is the title, a space and the enum name, so title App with
			// reportTypes.error gives App error.
			intent.putExtra(Intent.EXTRA_SUBJECT, title + " " + reportType.name());
			intent.putExtra(Intent.EXTRA_TEXT, text);
			Intent chooser = Intent.createChooser(intent, title);
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
		} catch (Exception e) {
			// Any failure, such as having no app to take the chooser, is only logged, so reporting
			// an error never throws to the caller.
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the folder's tree depth first and returns whether the folder itself was deleted. The
	 * children's results are ignored, so one undeletable file inside makes the final delete return
	 * false.
	 */
	public static boolean deleteDirectory(File path) {
		// listFiles gives null for a plain file or an unreadable folder, and then only path.delete
		// runs.
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return path.delete();
	}

	/**
	 * Creates the destination's folder when it is missing, and overwrites the destination.
	 */
	public static void copyFile(String origin, String destination) throws IOException {
		File destinationFile = new File(destination);
		// A bare file name has no parent, so no folder is created and the name resolves against
		// the working folder.
		if (destinationFile.getParentFile() != null) {
			destinationFile.getParentFile().mkdirs();
		}
		try (InputStream in = new FileInputStream(origin); OutputStream out = new FileOutputStream(destinationFile)) {
			byte[] buffer = new byte[8192];
			int length;
			// Copies in 8 KB chunks until read returns -1 at the end of the origin; both streams
			// are closed even when a write fails.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void showError(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.error_small);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.res_accept, null);
		builder.show();
	}

	public static String calendarToString(Calendar calendar) {
		// A new format on each call means no SimpleDateFormat instance is shared between threads;
		// the pattern gives year-month-day and then 24-hour time.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		return simpleDateFormat.format(calendar.getTime());
	}

	/**
	 * Deletes the files in the folder; subfolders are left.
	 */
	public static void deleteTempFiles(String path) {
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				// Only plain files are removed; a folder that does not exist gives null, and then
				// nothing happens.
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Frees a destroyed screen's views: drops the background drawables' callbacks and removes the
	 * children of every group but AdapterViews, which do not allow removeAllViews.
	 */
	public static void unbindReferences(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				// Children are unbound before their parent empties itself, because after
				// removeAllViews getChildAt would no longer reach them.
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					unbindReferences(viewGroup.getChildAt(i));
				}
				if (!(view instanceof AdapterView)) {
					viewGroup.removeAllViews();
				}
			}
		} catch (Exception e) {
			// Nothing to do, the view is being discarded
		}
	}

	public static void AddContactEntry(Context context, String name, String company, String email, String phone, String notes,
			String address) {
		// Opens the contact editor filled with these values; nothing is saved until the user
		// confirms there.
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		intent.putExtra(ContactsContract.Intents.Insert.NOTES, notes);
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
		context.startActivity(intent);
	}

	public static boolean hasCallPhonePermision(Context context, String packageName) {
		// Asks about the named package, which need not be the caller's own.
		return context.getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, packageName) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Writes the bitmap as PNG to dir/name. Returns null when there is no bitmap or it cannot be
	 * written.
	 */
	public static File saveBitmapToFile(String dir, String name, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect. An existing file is
			// overwritten, and a missing folder makes the open fail, which returns null.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
