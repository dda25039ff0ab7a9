/*
 * Base map screen that the app's activities extend: a subclass calls onCreate(Bundle, int) with
 * its layout, and this class binds the shared MeldaVanApplication, adds ads in packages whose name
 * contains ".lite", and handles the options menu and the back key. Only when the running class's
 * simple name is NearMe does it load preferences on create, ask before exiting on back, and close
 * the database and save preferences on destroy. Preferences flow from SharedPreferences into
 * fields of the application object, which ConfigDialog and the menu actions change and
 * persistPreferences writes back.
 */
package com.meldavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meldavan.lite.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.maps.MapActivity;
import com.library.generic.GenericConstants;
import com.library.generic.GenericUtils;
import com.library.mapview.MapViewConstants;

import java.io.File;
import java.util.Locale;

public class BasicMapActivity extends MapActivity {

	/**
	 * Shared state read and written by every method here and by ConfigDialog; it is null from the
	 * end of onDestroy onward.
	 */
	MeldaVanApplication meldaVanApplication;
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * -1 means no screen layout is saved; otherwise it holds the value that openOptionsMenu
	 * replaced and onOptionsMenuClosed must put back.
	 */
	int originalScreenLayout = -1;

	/**
	 * Copies stored values into the application object, with every filter on, walking, map view
	 * and radius 450 as defaults when a key is absent.
	 */
	private void loadPreferences() {
		
		//Read the preferences
		SharedPreferences settings = getSharedPreferences(MeldaVanApplication.PREFS_NAME, MODE_PRIVATE);
		meldaVanApplication.showClothing = settings.getBoolean("showClothing", true);
		meldaVanApplication.showBeauty = settings.getBoolean("showBeauty", true);
		meldaVanApplication.showJewelry = settings.getBoolean("showJewelry", true);
		meldaVanApplication.showShoe = settings.getBoolean("showShoe", true);
		meldaVanApplication.showShoppingMall = settings.getBoolean("showShoppingMall", true);
		// Enums are stored by ordinal, so a stored int must be a valid index into values();
		// reordering the enum constants changes what saved settings mean.
		meldaVanApplication.travelType = MapViewConstants.travelTypes.values()[settings.getInt("travelType", MapViewConstants.travelTypes.walking.ordinal())];
		meldaVanApplication.mapViewType = MapViewConstants.mapViewTypes.values()[settings.getInt("mapViewType", MapViewConstants.mapViewTypes.map.ordinal())];
		meldaVanApplication.radius = settings.getInt("radius", 450);
		// Counts starts: a stored 2 is loaded as 3, which is enough for onCreate to try an
		// interstitial.
		meldaVanApplication.timesLastShowAd = settings.getInt("timesLastShowAd", 0) + 1;
	}

	/**
	 * Writes the same keys that loadPreferences reads. It does nothing once the application
	 * reference is null, which onDestroy sets it to. Exceptions are only printed, so a failed save
	 * keeps the earlier stored values. persistVersion also stores the current versionName under
	 * "version".
	 */
	void persistPreferences(boolean persistVersion) {

		try 
		{
			if (meldaVanApplication!= null)
			{
				//Save user preferences. We need an Editor object to make changes. All objects are from android.context.Context
				SharedPreferences settings = getSharedPreferences(MeldaVanApplication.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("showClothing", meldaVanApplication.showClothing);
				editor.putBoolean("showBeauty", meldaVanApplication.showBeauty);
				editor.putBoolean("showJewelry", meldaVanApplication.showJewelry);
				editor.putBoolean("showShoe", meldaVanApplication.showShoe);
				editor.putBoolean("showShoppingMall", meldaVanApplication.showShoppingMall);
				editor.putInt("travelType", meldaVanApplication.travelType.ordinal());
				editor.putInt("mapViewType", meldaVanApplication.mapViewType.ordinal());
				editor.putInt("radius", meldaVanApplication.radius);
				editor.putInt("timesLastShowAd", meldaVanApplication.timesLastShowAd);

				if (persistVersion)
				{
					//Reset version name
					try {
						// A NameNotFoundException skips only the version key; the other edits are
						// still committed.
						editor.putString("version", getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				// Commit the edits
				editor.commit();
			}	 
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * The database is closed before preferences are saved, and temp files are deleted before the
	 * activity finishes; the process is then killed by its own pid.
	 */
	void exit() {
		// Close alls persistent resources
		meldaVanApplication.closeDataBase();

		//Save preferences
		persistPreferences(false);

		GenericUtils.deleteTempFiles(Constants.TEMP_PATH);

		//Finish and kill the process
		setResult(Activity.RESULT_OK);
		finish();
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);	
		System.exit(0);		
	}

	void backWithResultOk() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	void backWithResultCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Modal confirmation: Yes runs the full exit, and No only dismisses, leaving the screen as it
	 * was.
	 */
	void exitQuestion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.res_exit_question));
		builder.setCancelable(false);
		builder.setPositiveButton(com.library.mapview.R.string.res_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				exit();
			}
		});
		builder.setNegativeButton(com.library.mapview.R.string.res_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Yes finishes with RESULT_CANCELED and skips the database close and preference save that exit
	 * performs.
	 */
	void backWithQuestion() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.res_lost_changes) + "\n" + getString(R.string.res_exit_question));
		builder.setCancelable(false);
		builder.setPositiveButton(com.library.mapview.R.string.res_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		builder.setNegativeButton(com.library.mapview.R.string.res_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}	

	@Override
	protected void onPause() {
		// The banner is paused before the activity pauses and resumed after it resumes, so it is
		// active only while the screen is in the foreground.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onDestroy() {
		// Each ad reference is dropped here so nothing keeps the destroyed activity alive.
		if (adView != null)  {
			adView.destroy();
			adView = null;
		}

		if (interstitial != null) {
			interstitial = null;
		}

		// Only NearMe saves on destroy, and this must come before the application reference is set
		// to null below.
		if (getClass().getSimpleName().equals(NearMe.class.getSimpleName())) {
			if (meldaVanApplication.allowCloseDataBase)   {
				meldaVanApplication.closeDataBase();
			}
			persistPreferences(false);
		}

		meldaVanApplication = null;
		// Detaches listeners and drawables from the whole content view tree so the views can be
		// released.
		GenericUtils.unbindReferences(getWindow().getDecorView().findViewById(android.R.id.content));
		super.onDestroy();
	}

	// Called when the activity is first created and 
	// when user change the screen rotation
	public void onCreate(Bundle savedInstanceState, int layoutResId) {
		// The layout must be set before any findViewById below, including the banner container and
		// the menu button.
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);

		meldaVanApplication = (MeldaVanApplication) getApplication();

		if (getClass().getSimpleName().equals(NearMe.class.getSimpleName())) {
			//Read preferences
			loadPreferences();
		}

		// The lite version shows ads
		if (getPackageName().toLowerCase(Locale.getDefault()).contains(".lite")) {
			String className = getClass().getSimpleName();
			if (className.equals(NearMe.class.getSimpleName())) {
				// The interstitial needs a start count above 2 and allowShowAd set; when both
				// hold, the count goes back to 0, so with allowShowAd kept true an ad appears on
				// every third start.
				if (meldaVanApplication.timesLastShowAd > 2) {
					if (interstitial == null && meldaVanApplication.allowShowAd) {
						meldaVanApplication.timesLastShowAd = 0;							
						// Create the interstitial.
						interstitial = new InterstitialAd(this);
						interstitial.setAdUnitId(Constants.ADMOB_ID_INTERSTITIAL);

						// Create ad request.
						AdRequest adRequest = Utils.getAdRequest(this);

						// Request load
						interstitial.loadAd(adRequest);

						// Check if the Interstitial is loaded to deploy it
						interstitial.setAdListener(new AdListener() {
							// Shown as soon as loading finishes, unless onDestroy has already
							// cleared the reference.
							public void onAdLoaded() {
								if (interstitial != null && interstitial.isLoaded())  {
									interstitial.show();
								}
							}

							public void onAdFailedToLoad (int errorCode) {
							}
						});
					}
				}
			}
			// Cleared after the first lite onCreate of any screen, so no later NearMe creation
			// loads an interstitial while this stays false.
			meldaVanApplication.allowShowAd = false;

			// Create an ad.
			adView = new AdView(this);
			adView.setAdUnitId(Constants.ADMOB_ID_BANNER);
			adView.setAdSize(AdSize.SMART_BANNER);

			LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);

			// Layouts without linearLayoutMain get no visible banner, but adView is still set, so
			// the pause, resume and destroy calls still run on it.
			if (linearLayoutMain != null) {
				// Add the AdView to the view hierarchy. The view will have no size
				// until the ad is loaded.
				linearLayoutMain.addView(adView, 0);

				// Start loading the ad in the background.
				AdRequest adRequest = Utils.getAdRequest(this);
				adView.loadAd(adRequest);
			}
		}

		// Every layout passed to onCreate needs imageButtonMenu; without it findViewById returns
		// null and the listener call throws.
		ImageButton imageButton = (ImageButton)findViewById(R.id.imageButtonMenu);

		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		// The on-screen menu button is forced visible only on large and xlarge screens; on others
		// it keeps the visibility set in the layout.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==
				Configuration.SCREENLAYOUT_SIZE_LARGE || (getResources().getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE)  {
			imageButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Xlarge (4) is above large (3), so on xlarge the menu opens with the screen size reported as
	 * large; smaller sizes open the menu unchanged.
	 */
	@Override
	public void openOptionsMenu() {

		Configuration config = getResources().getConfiguration();

		// On screens bigger than large, pretend a large screen while the menu is open;
		// the original layout is restored in onOptionsMenuClosed
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// Keeps the first saved value if the menu is opened again before it is closed, so the
			// true layout is not replaced by the forced one.
			if (originalScreenLayout == -1) {
				originalScreenLayout = config.screenLayout;
			}
			// The whole screenLayout field is replaced by the size value alone, so the other
			// layout bits are also gone until the menu closes.
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
		}
		else {        
			super.openOptionsMenu();
		}
	}

	/**
	 * Puts back the layout saved by openOptionsMenu and resets the marker to -1; with nothing
	 * saved, it does nothing.
	 */
	public void onOptionsMenuClosed(Menu menu) {
		if (originalScreenLayout != -1) {
			Configuration config = getResources().getConfiguration();
			config.screenLayout = originalScreenLayout;
			originalScreenLayout = -1;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back on NearMe asks whether to exit the app; on any other screen it finishes with
		// RESULT_OK, and both cases consume the key.
		String className = getClass().getSimpleName();

		switch ( keyCode ) {

		case KeyEvent.KEYCODE_BACK:

			if (className.equals(NearMe.class.getSimpleName()))
				exitQuestion();
			else
				backWithResultOk();

			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Required by MapActivity; these screens report that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Empty hook, called after ConfigDialog saves a new radius; subclasses override it to reload
	 * their data.
	 */
	public void UpdateAll() {
	}


	/**
	 * Empty hook, called after a restore from backup; subclasses override it to redraw the map.
	 */
	public void UpdateMap() {
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater=this.getMenuInflater();
		menuInflater.inflate(R.menu.menu,menu);
		return true;
	}


	/**
	 * Items are addressed by position, so this depends on the item order in R.menu.menu; positions
	 * 0, 1 and 3 start disabled, and any other item keeps its state.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {

		//Disabled by default
		menu.getItem(0).setEnabled(false);
		menu.getItem(1).setEnabled(false);
		menu.getItem(3).setEnabled(false);

		File root = Environment.getExternalStorageDirectory();

		if (root.canWrite()) {
			if (meldaVanApplication.places.size() > 0) {
				// Backup is offered only when storage is writable and at least one place exists.
				menu.getItem(0).setEnabled(true);
			}
		}

		if (root.canRead()) {			
			// Search backup file
			File backUp = new File(Constants.SDCARD_PATH, MeldaVanApplication.BACKUP_FILE);
			if (backUp.exists()) {
				menu.getItem(1).setEnabled(true);
			}
		}

		if (GenericUtils.isOnline(this)) {
			menu.getItem(3).setEnabled(true);
		}
		else {
			// Restore requires readable storage, an existing backup file and a connection; when
			// offline, it is disabled even if the other conditions hold.
			menu.getItem(1).setEnabled(false);
		}

		return true;
	}

	
    /**
     * Each link item opens its URI with ACTION_VIEW, and a failure, such as having no app that can
     * view it, is only printed; every handled id returns true, and other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	
        boolean result = false;
        Intent intent;
        
        switch (item.getItemId())
        {	
            case R.id.menu_backup:
            	meldaVanApplication.backUp(Constants.BACKUP_PATH, true);
                return true;
            case R.id.menu_restore:            	
                // The map is redrawn after the restore so the restored places appear.
                meldaVanApplication.restoreFromFile(Constants.BACKUP_PATH);
            	UpdateMap();
                return true;               
            case R.id.menu_config:            	
                new ConfigDialog(this, meldaVanApplication);
                return true;  
            case R.id.menu_blog:
	            try
	            {
	                intent = new Intent(Intent.ACTION_VIEW);
	                intent.setData(Uri.parse(Constants.BLOG_URI));
	                startActivity(intent);
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }
                return true;
            case R.id.menu_facebook:
	    		try
	    		{	
	    			intent = new Intent(Intent.ACTION_VIEW);  			       					
	    			intent.setData(Uri.parse(Constants.FACEBOOK_URI));			
	    			startActivity(intent);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
                return true;          			
            case R.id.menu_twitter:
	    		try
	    		{	
	    			intent = new Intent(Intent.ACTION_VIEW);  			       					
	    			intent.setData(Uri.parse(Constants.TWITTER_URI));			
	    			startActivity(intent);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
                return true; 
            case R.id.menu_googleplus:
	    		try
	    		{	
	    			intent = new Intent(Intent.ACTION_VIEW);  			       					
	    			intent.setData(Uri.parse(Constants.GOOGLEPLUS_URI));			
	    			startActivity(intent);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
                return true;  
            case R.id.menu_pinterest:
	    		try
	    		{	
	    			intent = new Intent(Intent.ACTION_VIEW);  			       					
	    			intent.setData(Uri.parse(Constants.PINTEREST_URI));			
	    			startActivity(intent);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
                return true;                      
            case R.id.menu_about:
                new AboutDialog(this);
                return true; 
            case R.id.menu_sendreport:
            	// Sends a report with the application's database information and no exception
            	// attached.
            	GenericUtils.sendErrorReport(this, meldaVanApplication.ReportDataBaseInformation(), null, 
        				Constants.EMAIL_FASHIONPLACESCUSTOMERHELP, getString(R.string.app_name), GenericConstants.reportTypes.report);
                return true;  
            case R.id.menu_personalcloset:
	    		try
	    		{	
	    			intent = new Intent(Intent.ACTION_VIEW);  			       					
	    			intent.setData(Uri.parse(GenericConstants.PERSONAL_CLOSET_LITE_URI));			
	    			startActivity(intent);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
                return true;  
            case R.id.menu_mywarranties:
	    		try
	    		{	
	    			intent = new Intent(Intent.ACTION_VIEW);  			       					
	    			intent.setData(Uri.parse(GenericConstants.MY_WARRANTIES_LITE_URI));			
	    			startActivity(intent);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
                return true;  
            case R.id.menu_tidyhouse:
	    		try
	    		{	
	    			intent = new Intent(Intent.ACTION_VIEW);  			       					
	    			intent.setData(Uri.parse(GenericConstants.TIDYHOUSE_LITE_URI));			
	    			startActivity(intent);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
                return true;  
            case R.id.menu_avatardesigner:
	    		try
	    		{	
	    			intent = new Intent(Intent.ACTION_VIEW);  			       					
	    			intent.setData(Uri.parse(GenericConstants.AVATARDESIGNER_LITE_URI));			
	    			startActivity(intent);
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
                return true;  
            default:
                break;
        }
        result = super.onOptionsItemSelected(item);
    
        return result;
    }
}
