/*
 * Builds and shows a modal dialog for the search radius as soon as it is constructed, starting the
 * seek bar and its label from the application's radius. The label follows the slider as it moves,
 * and Cancel discards the change. Accept stores the slider value as the radius, saves preferences
 * and calls UpdateAll, so the context must be a BasicMapActivity or the cast throws.
 */
package com.meldavan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldavan.lite.R;

public class ConfigDialog {

	public ConfigDialog(final Context context, final MeldaVanApplication meldaVanApplication){
		
		final View view = LayoutInflater.from(context).inflate(R.layout.configdialog, null);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarRadius);
		seekBar.setProgress(meldaVanApplication.radius);

		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() 
				{         
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{         
						TextView textViewRadius = (TextView)view.findViewById(R.id.textViewRadius);
						// The label is formatted from the res_searchradius resource, with the
						// progress value as its argument.
						textViewRadius.setText(String.format(context.getString(R.string.res_searchradius), progress));
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{         
					}         
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
					}
				});

		// Shows the starting radius, because no change event fires before the user moves the
		// slider.
		TextView textViewRadius = (TextView)view.findViewById(R.id.textViewRadius);
		textViewRadius.setText(String.format(context.getString(R.string.res_searchradius), 
				meldaVanApplication.radius));

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(android.R.drawable.ic_menu_preferences);

		//Add title
		builder.setTitle(R.string.res_config);

		//To put the view into the dialog
		builder.setView(view);

		builder.setCancelable(false);

		builder.setPositiveButton(com.library.mapview.R.string.res_accept,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				SeekBar seekBar = (SeekBar)view.findViewById(R.id.seekBarRadius);
				// The slider value is used directly as the radius, with no scaling.
				meldaVanApplication.radius = seekBar.getProgress();

				BasicMapActivity basicMapActivity = (BasicMapActivity)context;
				basicMapActivity.persistPreferences(false);
				basicMapActivity.UpdateAll();
			}
		}
				);

		builder.setNegativeButton(com.library.mapview.R.string.res_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}
				);

		builder.show();
	}
}
