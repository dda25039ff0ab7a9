/*
 * Finds shops of five categories around the user's position, shows them together with stored
 * favorites on a map and in a filterable expandable list, and can open a place's details or a
 * route to it. onCreate opens the database, builds the overlays and calls getLocation, whose
 * one-shot listeners or five-second fallback timer pass the first fix to updateLocation.
 * updateLocation runs a paged search on a worker thread, then AddOverlaysToMap rebuilds every
 * overlay on the UI thread and handler calls ShowHide to put them on the map and refresh the list.
 * Marker taps return through DetailsChangedListener, which loads details off the UI thread before
 * showDetails, and RouteChangedListener, whose DirectionsAsyncTask ends in
 * RouteCalculatedListener. The isSearching flag is shared by the search, details and large-photo
 * paths so that only one of these loads runs at a time, and favorites, travel type, map type,
 * radius and category flags live on meldaVanApplication.
 */
package com.meldavan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldavan.lite.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.library.generic.GenericUtils;
import com.library.mapview.CircleOverlay;
import com.library.mapview.DirectionsAsyncTask;
import com.library.mapview.DirectionsAsyncTask.OnRouteCalculatedListener;
import com.library.mapview.MapViewConstants.mapViewTypes;
import com.library.mapview.MapViewConstants.showPlacesTypes;
import com.library.mapview.MapViewConstants.travelTypes;
import com.library.mapview.MapViewUtils;
import com.library.mapview.Place;
import com.library.mapview.PlaceExpandableListAdapter;
import com.library.mapview.PlaceExpandableListAdapter.OnFavoriteDeletedListener;
import com.library.mapview.PlaceItemizedOverlay;
import com.library.mapview.PlaceItemizedOverlay.OnDetailsChangedListener;
import com.library.mapview.PlaceItemizedOverlay.OnRouteChangedListener;
import com.library.mapview.PlacePhoto;
import com.library.mapview.PlaceReview;
import com.library.mapview.Route;
import com.library.mapview.RouteOverlay;
import com.library.mapview.Segment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the listener for the periodic GPS and network updates that updateLocation
 * registers after the first search; one-shot first fixes go to locationListenerGps and
 * locationListenerNetwork instead.
 */
public class NearMe extends BasicMapActivity implements LocationListener {

	private MapView mapView = null;
	private MapController mapController = null;
	private ProgressDialog progressDialog;
	/**
	 * Set on the UI thread before a search, a details load or a large-photo load starts, and
	 * cleared by handler, handlerDetails or handlerDetailsPhoto. While it is true, updateLocation,
	 * DetailsChangedListener and the photo click skip their work.
	 */
	private boolean isSearching;
	/**
	 * The last calculated route. While it is non-null, ShowHide draws it with the route markers,
	 * RefreshButtons enables the route buttons and CreateItemizedOverlays keeps the current
	 * placeItemizedOverlayRoute.
	 */
	private Route route;
	/**
	 * Search results. The search thread replaces the whole list and fills it page by page; it
	 * starts empty in onCreate and is null only after onDestroy, which is what ShowHide and
	 * AddOverlaysToMap test for.
	 */
	private ArrayList<Place> places;
	/**
	 * Chooses whether the list, the locate button and list taps use the result overlays (places)
	 * or the favorite overlays (favorites).
	 */
	private showPlacesTypes showPlacesType;
	/**
	 * Fallback timer started by getLocation; the one-shot listeners cancel it when a real fix
	 * arrives first.
	 */
	private CountDownTimer countDownTimerGetLocation;
	/**
	 * Becomes true in the first updateLocation call that starts a search, so the periodic location
	 * registration there is made once.
	 */
	private boolean isFirstTime;

	/**
	 * One overlay per category for results and one per category for favorites. AddOverlaysToMap
	 * replaces all of them with new objects on every refresh, so code must read these fields at
	 * use time rather than keep references.
	 */
	private PlaceItemizedOverlay placeItemizedOverlayClothing;
	private PlaceItemizedOverlay placeItemizedOverlayBeauty;
	private PlaceItemizedOverlay placeItemizedOverlayJewelry;
	private PlaceItemizedOverlay placeItemizedOverlayShoe;
	private PlaceItemizedOverlay placeItemizedOverlayShoppingMall;
	private PlaceItemizedOverlay placeItemizedOverlayClothingFavorite;
	private PlaceItemizedOverlay placeItemizedOverlayBeautyFavorite;
	private PlaceItemizedOverlay placeItemizedOverlayJewelryFavorite;
	private PlaceItemizedOverlay placeItemizedOverlayShoeFavorite;
	private PlaceItemizedOverlay placeItemizedOverlayShoppingMallFavorite;
	/**
	 * Holds at most one item after each rebuild: the user's position, which is the start of every
	 * route and the centre of the radius circle.
	 */
	private PlaceItemizedOverlay placeItemizedOverlayMe;
	/**
	 * Holds one marker per route segment followed by the start and end markers, in that order.
	 */
	private PlaceItemizedOverlay placeItemizedOverlayRoute;

	/**
	 * The default handler found when onCreate runs, restored by onDestroy.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler;

	/**
	 * Called with each route a DirectionsAsyncTask returns. It fills the route panel, builds a
	 * fresh route overlay and then redraws the map. The mapView check skips the work when the
	 * activity has been destroyed before the task finished.
	 */
	private OnRouteCalculatedListener RouteCalculatedListener = new OnRouteCalculatedListener() {

		@Override
		public void RouteCalculated(Route newRoute) {

			if (mapView != null) {

				route = newRoute;

				// The expand button is shown but disabled while the route panel is open; the route
				// panel's close button enables it again.
				ImageButton imageButtonExpand = (ImageButton) findViewById(R.id.imageButtonExpand);
				imageButtonExpand.setVisibility(View.VISIBLE);
				imageButtonExpand.setEnabled(false);

				ImageButton imageButtonCollapse = (ImageButton) findViewById(R.id.imageButtonCollapse);
				imageButtonCollapse.setVisibility(View.GONE);

				// Only one side panel is open at a time: the element list and the details panel
				// are hidden before the route panel is shown.
				LinearLayout linearLayoutElements = (LinearLayout) findViewById(R.id.linearLayoutElements);
				linearLayoutElements.setVisibility(View.GONE);

				LinearLayout linearLayoutDetails = (LinearLayout) findViewById(R.id.linearLayoutDetails);
				linearLayoutDetails.setVisibility(View.GONE);

				ScrollView scrollViewRoute = (ScrollView) findViewById(R.id.scrollViewRoute);
				// A new route starts at the top of the panel even if the previous one was
				// scrolled.
				scrollViewRoute.scrollTo(0, 0);

				TextView textViewFrom = (TextView) findViewById(R.id.textViewFrom);
				textViewFrom.setText(route.start_address);

				TextView textViewTo = (TextView) findViewById(R.id.textViewTo);
				textViewTo.setText(route.end_address);

				TextView textViewDuration = (TextView) findViewById(R.id.textViewDuration);
				textViewDuration.setText(route.durationText);

				TextView textViewDistance = (TextView) findViewById(R.id.textViewDistance);
				textViewDistance.setText(route.distanceText);

				TextView textViewWarnings = (TextView) findViewById(R.id.textViewWarnings);
				textViewWarnings.setText(route.getWarning());

				TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayoutRoute);
				// Rows of the previous route are removed, otherwise the new instructions would be
				// appended below them.
				tableLayout.removeAllViews();

				Drawable marker = NearMe.this.getResources().getDrawable(
						com.library.mapview.R.drawable.route_marker);
				// A new overlay per route, so no markers of an earlier route remain;
				// CreateItemizedOverlays does not replace it while route is non-null.
				placeItemizedOverlayRoute = new PlaceItemizedOverlay(marker,
						mapView, false);

				// Each segment gives an instruction row, a distance row and one overlay item.
				// Segment items are added before the start and end markers, so row tag i is the
				// overlay index of segment i: with 3 segments, items 0 to 2 are the segments, 3 is
				// the start and 4 is the end.
				for (int i = 0; i < route.getSegments().size(); i++) {
					Segment segment = route.getSegments().get(i);

					// Shows a row with a instruction
					TableRow tableRow = new TableRow(
							NearMe.this.mapView.getContext());
					// The segment index stored here is read back in onClick to find the matching
					// overlay item.
					tableRow.setTag(i);
					tableRow.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							try {
								TableRow tableRow = (TableRow) v;
								// Tapping a row acts like tapping that segment's marker on the
								// map; any failure is only logged.
								OverlayItem overlayItem = placeItemizedOverlayRoute
										.getItem((Integer) tableRow.getTag());
								if (overlayItem != null) {
									placeItemizedOverlayRoute.onTap(
											overlayItem.getPoint(),
											NearMe.this.mapView);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

					TextView textViewInstruction = new TextView(
							NearMe.this.mapView.getContext());
					// Instructions are numbered from 1, so segment 0 shows as "1. ..." both here
					// and in its marker title.
					textViewInstruction.setText((i + 1) + ". "
							+ segment.getInstruction());
					textViewInstruction.setLayoutParams(new TableRow.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					textViewInstruction.setTextColor(Color.parseColor("#595658"));
					tableRow.addView(textViewInstruction);

					tableLayout
					.addView(tableRow,
							new TableLayout.LayoutParams(
									LayoutParams.FILL_PARENT,
									LayoutParams.WRAP_CONTENT));

					// Shows another row with distance
					tableRow = new TableRow(NearMe.this.mapView.getContext());

					// A 1-pixel-high line with weight 1 fills the row's free width to the left of
					// the distance, with a 5-pixel gap before it.
					View view = new View(NearMe.this.mapView.getContext());
					view.setBackgroundColor(Color.parseColor("#595658"));
					TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(
							0, 1);
					tableRowParams.gravity = Gravity.CENTER_VERTICAL;
					tableRowParams.weight = 1;
					tableRowParams.setMargins(0, 0, 5, 0);
					view.setLayoutParams(tableRowParams);
					tableRow.addView(view);

					TextView textViewSegmentDistance = new TextView(
							NearMe.this.mapView.getContext());
					textViewSegmentDistance.setTextSize(12);
					textViewSegmentDistance.setText(segment.distanceText);
					tableRowParams = new TableRow.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					tableRowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					textViewSegmentDistance.setLayoutParams(tableRowParams);
					textViewSegmentDistance.setTextColor(Color.parseColor("#595658"));
					tableRow.addView(textViewSegmentDistance);

					// The distance row goes under its instruction row, so each segment takes two
					// rows of the table.
					tableLayout.addView(tableRow, new TableRow.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));

					// Add an ItemizedOverlay for segment
					OverlayItem overlayItem = new OverlayItem(
							segment.startPoint(), (i + 1) + ". "
									+ segment.getInstruction(), "");
					placeItemizedOverlayRoute.addOverlay(overlayItem, null);
				}

				// Add an ItemizedOverlay to start point
				String address = MapViewUtils.getAdressFromPoint(
						NearMe.this, route.startGeoPoint);
				OverlayItem overlayItem = new OverlayItem(route.startGeoPoint,
						address, "");
				marker = NearMe.this.getResources().getDrawable(
						com.library.mapview.R.drawable.start_marker);
				// The drawable's bounds are set to centre it on its point before it becomes the
				// item's own marker.
				placeItemizedOverlayRoute.boundCenterMarker(marker);
				overlayItem.setMarker(marker);
				placeItemizedOverlayRoute.addOverlay(overlayItem, null);

				// Add an ItemizedOverlay to end point
				address = MapViewUtils.getAdressFromPoint(
						NearMe.this, route.destinationGeoPoint);
				overlayItem = new OverlayItem(route.destinationGeoPoint,
						address, "");
				marker = NearMe.this.getResources().getDrawable(
						com.library.mapview.R.drawable.end_marker);
				placeItemizedOverlayRoute.boundCenterMarker(marker);
				overlayItem.setMarker(marker);
				placeItemizedOverlayRoute.addOverlay(overlayItem, null);

				// Shows Route Panel
				LinearLayout linearLayoutRoute = (LinearLayout) findViewById(R.id.linearLayoutRoute);
				linearLayoutRoute.setVisibility(View.VISIBLE);

				// ShowHide rebuilds the map's overlay list, which now includes the route line and
				// placeItemizedOverlayRoute because route is set.
				ShowHide();
				RefreshButtons();
			}
		}
	};

	/**
	 * Called by a place overlay with the point to route to. The route starts at the user's
	 * position, so the first item of the Me overlay is read.
	 */
	private OnRouteChangedListener RouteChangedListener = new OnRouteChangedListener() {

		@Override
		public void RouteChanged(GeoPoint endGeoPoint) {

			// The route always starts at the first item of the Me overlay, so there is no route
			// before the first location fix.
			if (placeItemizedOverlayMe.size() == 0) {
				return;
			}
			GeoPoint startGeoPoint = placeItemizedOverlayMe.getItem(0)
					.getPoint();
			// A new task is made for each request because an AsyncTask can be executed only once;
			// its result arrives in RouteCalculatedListener.
			DirectionsAsyncTask directionsTask = new DirectionsAsyncTask();
			directionsTask.setRouteCalculatedListener(RouteCalculatedListener);
			directionsTask.execute(startGeoPoint, endGeoPoint,
					meldaVanApplication.travelType);
		}
	};

	/**
	 * Called by a place overlay when a place's details are asked for. Already loaded details are
	 * shown at once; otherwise they are loaded on a worker thread and shown through
	 * handlerDetails.
	 */
	private OnDetailsChangedListener DetailsChangedListener = new OnDetailsChangedListener() {

		@Override
		public void DetailsChanged(Place place) {

			// A second request while another load runs is dropped, not queued.
			if (!isSearching) {
				isSearching = true;

				// The element list and route panel are closed and the expand button disabled
				// before the details panel opens.
				ImageButton imageButtonExpand = (ImageButton) findViewById(R.id.imageButtonExpand);
				imageButtonExpand.setVisibility(View.VISIBLE);
				imageButtonExpand.setEnabled(false);

				ImageButton imageButtonCollapse = (ImageButton) findViewById(R.id.imageButtonCollapse);
				imageButtonCollapse.setVisibility(View.GONE);

				LinearLayout linearLayoutElements = (LinearLayout) findViewById(R.id.linearLayoutElements);
				linearLayoutElements.setVisibility(View.GONE);

				LinearLayout linearLayoutRoute = (LinearLayout) findViewById(R.id.linearLayoutRoute);
				linearLayoutRoute.setVisibility(View.GONE);

				if (!place.detailsAreLoaded) {
					// The dialog cannot be cancelled, so the user waits until the worker thread
					// dismisses it.
					progressDialog = new ProgressDialog(NearMe.this);
					progressDialog
					.setMessage(getString(com.library.mapview.R.string.res_loadingwait));
					progressDialog.setCancelable(false);
					progressDialog.show();

					new Thread() {
						public void run() {

							try {
								// getShopDetails fills the place's details, and each photo's
								// getImage is called here, on the worker thread, before
								// showDetails calls it again on the UI thread.
								MapViewUtils.getShopDetails(mapView
										.getContext(), place);
								for (PlacePhoto placePhoto : place.photos) {
									placePhoto.getImage();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Set even when the load threw, so the same place is not loaded again
							// on the next tap and showDetails shows whatever fields were filled.
							place.detailsAreLoaded = true;
							// handlerDetails runs on the UI thread, clears isSearching and calls
							// showDetails; it reads only the place in obj, not the -1.
							handlerDetails.sendMessage(handlerDetails
									.obtainMessage(-1, place));
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					}.start();
				} else {
					// No load is started, so the flag set above is cleared at once.
					isSearching = false;
					showDetails(place);
				}
			}
		}
	};

	/**
	 * Fills the details panel from one place and shows it, running on the UI thread. Every action
	 * button gets a new listener on each call, replacing the one set for the previously shown
	 * place, so the listeners always act on the place passed here.
	 */
	private void showDetails(final Place place) {

		if (mapView != null) {

			// Shows Details Panel
			ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewDetails);
			// The panel is reused for every place, so it is scrolled back to the top.
			scrollView.scrollTo(0, 0);

			RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBarRating);
			ratingBar.setRating(place.rating);

			TextView textViewLabelPlaceName = (TextView) findViewById(R.id.textViewLabelPlaceName);
			textViewLabelPlaceName.setText(place.name);

			TextView textViewLabelPlaceAdress = (TextView) findViewById(R.id.textViewLabelPlaceAdress);
			textViewLabelPlaceAdress.setText(place.vicinity);

			ImageView imageViewRoute = (ImageView) findViewById(R.id.imageViewRoute);
			// Asks for a route from the user's position to this place; nothing happens before the
			// first location fix.
			imageViewRoute.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					if (placeItemizedOverlayMe.size() == 0) {
						return;
					}
					GeoPoint startGeoPoint = placeItemizedOverlayMe.getItem(0)
					.getPoint();
					// Degrees are turned into the integer microdegrees GeoPoint expects: latitude
					// 40.5 becomes 40500000, with any fraction below a microdegree cut off.
					GeoPoint endGeoPoint = new GeoPoint((int) (place.latitude * 1E6),
							(int) (place.longitude * 1E6));
					DirectionsAsyncTask directionsTask = new DirectionsAsyncTask();
					directionsTask
					.setRouteCalculatedListener(RouteCalculatedListener);
					directionsTask.execute(startGeoPoint, endGeoPoint,
							meldaVanApplication.travelType);

				}
			});

			ImageView imageViewStreetView = (ImageView) findViewById(R.id.imageViewStreetView);
			imageViewStreetView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					MapViewUtils.ShowStreetView(new GeoPoint(
							(int) (place.latitude * 1E6),
							(int) (place.longitude * 1E6)), NearMe.this);
				}

			});

			ImageView imageViewContactAdd = (ImageView) findViewById(R.id.imageViewContactAdd);
			imageViewContactAdd.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// Creates a contact from the place's name, phone number and vicinity, passing
					// null for the other fields.
					GenericUtils.AddContactEntry(NearMe.this, place.name, null,
							null, place.phoneNumber, null, place.vicinity);
				}

			});

			// The call button asks for confirmation before starting a call to the place's number.
			ImageView imageViewAction = (ImageView) findViewById(R.id.imageViewCall);
			imageViewAction.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							NearMe.this);
					builder.setMessage(String
							.format(
									getString(com.library.mapview.R.string.res_phonecall_question),
									place.phoneNumber));
					builder.setCancelable(false);
					builder.setPositiveButton(com.library.mapview.R.string.res_yes,
							new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int id) {

							try {
								Intent callIntent = new Intent(
										Intent.ACTION_CALL);
								// The number is placed after "tel:" in the call Intent's URI; a
								// failure to start the call is only logged.
								callIntent.setData(Uri.parse("tel:"
										+ place.phoneNumber));
								startActivityForResult(callIntent, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					builder.setNegativeButton(com.library.mapview.R.string.res_no,
							new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int id) {

							dialog.cancel();
						}
					});

					builder.show();
				}
			});

			TextView textViewLabel = (TextView) findViewById(R.id.textViewLabelPlacePhone);
			textViewLabel.setText(place.phoneNumber);
			// A null or empty number hides the number and dims the call button with alpha 80 out
			// of 255; otherwise both are shown and fully opaque.
			if (place.phoneNumber == null || place.phoneNumber.equals("")) {
				textViewLabel.setVisibility(View.GONE);
				imageViewAction.setEnabled(false);
				imageViewAction.setAlpha(80);
			} else {
				textViewLabel.setVisibility(View.VISIBLE);
				imageViewAction.setEnabled(true);
				imageViewAction.setAlpha(255);
			}

			// Without the call permission, the number and call button are hidden whatever the
			// number is.
			if (!GenericUtils.hasCallPhonePermision(this, this
					.getPackageName())) {
				textViewLabel.setVisibility(View.GONE);
				imageViewAction.setVisibility(View.GONE);
			}

			// From here imageViewAction refers to the website button; the same variable is reused
			// for the favorite button further down.
			imageViewAction = (ImageView) findViewById(R.id.imageViewNavigate);
			imageViewAction.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(place.website));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			textViewLabel = (TextView) findViewById(R.id.textViewLabelPlaceWebSite);
			textViewLabel.setText(place.website);
			// A null or empty website hides its label and dims and disables the website button.
			if (place.website == null || place.website.equals("")) {
				textViewLabel.setVisibility(View.GONE);
				imageViewAction.setEnabled(false);
				imageViewAction.setAlpha(80);
			} else {
				textViewLabel.setVisibility(View.VISIBLE);
				imageViewAction.setEnabled(true);
				imageViewAction.setAlpha(255);
			}

			// Passes the place's position to onTap of the overlay for its category, choosing the
			// result or favorite overlay by showPlacesType; a place type outside the five cases
			// does nothing.
			ImageView imageViewLocate = (ImageView) findViewById(R.id.imageViewLocate);
			imageViewLocate.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					switch (place.placeType) {
					case clothing_store:
						if (showPlacesType == showPlacesTypes.places) {
							placeItemizedOverlayClothing.onTap(
									new GeoPoint((int) (place.latitude * 1E6),
											(int) (place.longitude * 1E6)),
											mapView);
						} else {
							placeItemizedOverlayClothingFavorite.onTap(
									new GeoPoint((int) (place.latitude * 1E6),
											(int) (place.longitude * 1E6)),
											mapView);
						}
						break;
					case beauty_salon:
						if (showPlacesType == showPlacesTypes.places) {
							placeItemizedOverlayBeauty.onTap(new GeoPoint(
									(int) (place.latitude * 1E6), (int) (place.longitude * 1E6)),
									mapView);
						} else {
							placeItemizedOverlayBeautyFavorite.onTap(
									new GeoPoint((int) (place.latitude * 1E6),
											(int) (place.longitude * 1E6)),
											mapView);
						}
						break;
					case jewelry_store:
						if (showPlacesType == showPlacesTypes.places) {
							placeItemizedOverlayJewelry.onTap(new GeoPoint(
									(int) (place.latitude * 1E6), (int) (place.longitude * 1E6)),
									mapView);
						} else {
							placeItemizedOverlayJewelryFavorite.onTap(
									new GeoPoint((int) (place.latitude * 1E6),
											(int) (place.longitude * 1E6)),
											mapView);
						}
						break;
					case shoe_store:
						if (showPlacesType == showPlacesTypes.places) {
							placeItemizedOverlayShoe.onTap(new GeoPoint(
									(int) (place.latitude * 1E6), (int) (place.longitude * 1E6)),
									mapView);
						} else {
							placeItemizedOverlayShoeFavorite.onTap(
									new GeoPoint((int) (place.latitude * 1E6),
											(int) (place.longitude * 1E6)),
											mapView);
						}
						break;
					case shopping_mall:
						if (showPlacesType == showPlacesTypes.places) {
							placeItemizedOverlayShoppingMall
							.onTap(new GeoPoint(
									(int) (place.latitude * 1E6),
									(int) (place.longitude * 1E6)),
									mapView);
						} else {
							placeItemizedOverlayShoppingMallFavorite
							.onTap(new GeoPoint(
									(int) (place.latitude * 1E6),
									(int) (place.longitude * 1E6)),
									mapView);
						}
						break;
					}

				}
			});

			// Stores a copy of the place flagged as favorite; on success the button is dimmed, the
			// favorites are sorted and the overlays are rebuilt around the new favorite.
			imageViewAction = (ImageView) findViewById(R.id.imageViewFavorite);
			imageViewAction.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Place newPlace = place.Clone();
					newPlace.isFavorite = true;
					if (meldaVanApplication.addOrModifyPlace(NearMe.this, newPlace)) {

						ImageView imageViewFavorite = (ImageView) findViewById(R.id.imageViewFavorite);
						imageViewFavorite.setAlpha(80);
						imageViewFavorite.setEnabled(false);

						MapViewUtils.SortPlaces(meldaVanApplication.places);
						// The Me overlay's centre is read as an argument, before AddOverlaysToMap
						// replaces that overlay, so the rebuilt Me item keeps the user's position.
						AddOverlaysToMap(new GeoPoint((int) (newPlace.latitude * 1E6),
								(int) (newPlace.longitude * 1E6)), placeItemizedOverlayMe.getCenter());
						ShowHide();
					}
				}
			});

			// A place already stored under the same idSession cannot be added again, so its
			// favorite button starts dimmed and disabled.
			if (meldaVanApplication.getPlaceByIdSession(place.idSession) != null) {
				imageViewAction.setAlpha(80);
				imageViewAction.setEnabled(false);
			} else {
				imageViewAction.setAlpha(255);
				imageViewAction.setEnabled(true);
			}

			// Shares the place through a chooser. When the place has a photo and it saves to a
			// file, the first photo is attached as image/png; otherwise the share is text/plain.
			ImageView imageViewShare = (ImageView) findViewById(R.id.imageViewShare);
			imageViewShare.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {

					try {
						Uri imageUri = null;
						if (place.photos.size() > 0) {
							File file = GenericUtils.saveBitmapToFile(Constants.TEMP_PATH, "Photo.png",
									place.photos.get(0).getImage());
							if (file != null) {
								imageUri = Uri.fromFile(file);
							}
						}

						Intent share = new Intent(android.content.Intent.ACTION_SEND);
						if (imageUri != null) {
							share.putExtra(Intent.EXTRA_STREAM, imageUri);
						}
						share.setType(imageUri != null ? "image/png" : "text/plain");
						share.putExtra(android.content.Intent.EXTRA_SUBJECT, place.name);
						// The share text is the place's share information followed by three line
						// breaks and a fixed link.
						share.putExtra(android.content.Intent.EXTRA_TEXT,
								place.GetShareInformation(NearMe.this) + "\n\n\n" + "http://style-notes.example");
						startActivity(Intent.createChooser(share, getResources().getString(
								R.string.res_sendusing)));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});

			TextView textViewLabelPlaceHours = (TextView) findViewById(R.id.textViewLabelPlaceHours);
			TextView textViewPlaceHours = (TextView) findViewById(R.id.textViewPlaceHours);
			// The hours label, text and separator are hidden together when the place has no hours.
			textViewPlaceHours.setText(place.GetHours());
			View viewPlaceHours = findViewById(R.id.viewPlaceHours);

			if (place.hours.size() == 0) {
				textViewLabelPlaceHours.setVisibility(View.GONE);
				textViewPlaceHours.setVisibility(View.GONE);
				viewPlaceHours.setVisibility(View.GONE);
			} else {
				textViewLabelPlaceHours.setVisibility(View.VISIBLE);
				textViewPlaceHours.setVisibility(View.VISIBLE);
				viewPlaceHours.setVisibility(View.VISIBLE);
			}

			TextView textViewLabelPlaceReviews = (TextView) findViewById(R.id.textViewLabelPlaceReviews);

			LinearLayout linearLayoutReviews = (LinearLayout) findViewById(R.id.linearLayoutReviews);
			// Reviews of the previously shown place are removed before the new ones are added.
			linearLayoutReviews.removeAllViews();
			View viewPlaceReviews = findViewById(R.id.viewPlaceReviews);

			if (place.reviews.size() == 0) {
				textViewLabelPlaceReviews.setVisibility(View.GONE);
				linearLayoutReviews.setVisibility(View.GONE);
				viewPlaceReviews.setVisibility(View.GONE);
			} else {
				textViewLabelPlaceReviews.setVisibility(View.VISIBLE);
				linearLayoutReviews.setVisibility(View.VISIBLE);
				viewPlaceReviews.setVisibility(View.VISIBLE);

				// Each review adds five views in order: author, date, joined ratings, text and a
				// 1-pixel divider.
				for (PlaceReview placeReview : place.reviews) {

					TextView textView = new TextView(mapView.getContext());
					textView.setTextSize(12);
					textView.setText(placeReview.authorName);
					textView.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					textView.setTextColor(Color.parseColor("#4481EA"));
					linearLayoutReviews.addView(textView);

					textView = new TextView(mapView.getContext());
					textView.setTextSize(10);
					textView.setText(GenericUtils
							.calendarToString(placeReview.date));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, 0, 6);
					textView.setLayoutParams(layoutParams);
					textView.setTextColor(Color.parseColor("#595658"));
					linearLayoutReviews.addView(textView);

					// Ratings are joined with ", " and the trailing separator cut off: ["a", "b"]
					// gives "a, b, " and then "a, b"; no ratings leave an empty string.
					String ratings = "";
					for (String rating : placeReview.ratings) {
						ratings += rating + ", ";
					}
					if (ratings.length() > 0) {
						ratings = ratings.substring(0, ratings.length() - 2);
					}

					textView = new TextView(mapView.getContext());
					textView.setTextSize(12);
					textView.setText(ratings);
					textView.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					textView.setTextColor(Color.parseColor("#595658"));
					linearLayoutReviews.addView(textView);

					textView = new TextView(mapView.getContext());
					textView.setTextSize(12);
					textView.setText(placeReview.text);
					layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 6, 0, 0);
					textView.setLayoutParams(layoutParams);
					textView.setTextColor(Color.parseColor("#595658"));
					linearLayoutReviews.addView(textView);

					View view = new View(mapView.getContext());
					view.setBackgroundColor(Color.parseColor("#595658"));
					layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, 1);
					layoutParams.setMargins(0, 0, 0, 10);
					view.setLayoutParams(layoutParams);
					linearLayoutReviews.addView(view);
				}
			}

			TextView textViewLabelPlacePhotos = (TextView) findViewById(R.id.textViewLabelPlacePhotos);

			LinearLayout linearLayoutPhotos = (LinearLayout) findViewById(R.id.linearLayoutPhotos);
			// Thumbnails of the previously shown place are removed before the new ones are added.
			linearLayoutPhotos.removeAllViews();
			View viewPlacePhotos = findViewById(R.id.viewPlacePhotos);

			if (place.photos.size() == 0) {
				textViewLabelPlacePhotos.setVisibility(View.GONE);
				linearLayoutPhotos.setVisibility(View.GONE);
				viewPlacePhotos.setVisibility(View.GONE);
			} else {
				textViewLabelPlacePhotos.setVisibility(View.VISIBLE);
				linearLayoutPhotos.setVisibility(View.VISIBLE);
				viewPlacePhotos.setVisibility(View.VISIBLE);

				// Each photo shows as a thumbnail; a click opens the large-photo panel and loads
				// the large image on a worker thread if it is missing.
				for (final PlacePhoto placePhoto : place.photos) {
					ImageView imageView = new ImageView(mapView.getContext());
					imageView.setImageBitmap(placePhoto.getImage());
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					layoutParams.setMargins(0, 0, 0, 10);
					imageView.setLayoutParams(layoutParams);

					imageView.setOnClickListener(new ImageView.OnClickListener() {

						@Override
						public void onClick(View v) {

							ImageView imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhoto);
							// An already loaded large image is shown at once; otherwise the view
							// is cleared so the previous photo does not stay while loading.
							if (placePhoto.imageLarge == null) {
								imageViewPhoto.setImageBitmap(null);
							} else {
								imageViewPhoto.setImageBitmap(placePhoto
										.getImageLarge());
							}

							LinearLayout linearLayoutPhoto = (LinearLayout) findViewById(R.id.linearLayoutPhoto);
							linearLayoutPhoto.setVisibility(View.VISIBLE);

							// When another load is running, no load starts and the panel stays
							// open with an empty image.
							if (placePhoto.imageLarge == null && !isSearching) {
								isSearching = true;
								progressDialog = new ProgressDialog(
										NearMe.this);
								progressDialog
								.setMessage(getString(com.library.mapview.R.string.res_loadingwait));
								progressDialog.setCancelable(false);
								progressDialog.show();

								new Thread() {
									public void run() {
										// handlerDetailsPhoto puts the loaded image into the large
										// view on the UI thread and clears isSearching.
										placePhoto.getImageLarge();
										handlerDetailsPhoto
										.sendMessage(handlerDetailsPhoto
												.obtainMessage(-1,
														placePhoto));
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
									}
								}.start();
							}
						}
					});

					linearLayoutPhotos.addView(imageView);
				}
			}

			// The panel is shown after all of its content is set.
			LinearLayout linearLayoutDetails = (LinearLayout) findViewById(R.id.linearLayoutDetails);
			linearLayoutDetails.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * These handlers are created while the activity is constructed on the UI thread, so their
	 * messages run there and may touch views.
	 */
	private Handler handlerDetailsPhoto = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The large image is read again from the photo, now that the worker thread has loaded
			// it.
			isSearching = false;

			ImageView imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhoto);
			imageViewPhoto.setImageBitmap(((PlacePhoto) msg.obj)
					.getImageLarge());
		}
	};
	private Handler handlerDetails = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			isSearching = false;
			showDetails((Place) msg.obj);
		}
	};

	/**
	 * Added in degrees to both fallback coordinates in updateLocation when no location is given.
	 */
	double increment = 0;
	/**
	 * Receives the message the search thread sends after posting the overlay rebuild. Both go
	 * through the UI thread's message queue in that order, so ShowHide runs after AddOverlaysToMap
	 * and puts the new overlays on the map.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (mapView != null) {
				ShowHide();
			}

			isSearching = false;
		}
	};

	/**
	 * Replaces every overlay field with a new, empty overlay. The ten place overlays are built
	 * with true as the third argument and get both the route and details listeners; the Me overlay
	 * is built with false and gets neither.
	 */
	private void CreateItemizedOverlays() {
		if (mapView != null) {

			Drawable marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.clothing_store);
			placeItemizedOverlayClothing = new PlaceItemizedOverlay(marker,
					mapView, true);
			placeItemizedOverlayClothing
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayClothing
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.clothing_store_favorite);
			placeItemizedOverlayClothingFavorite = new PlaceItemizedOverlay(
					marker, mapView, true);
			placeItemizedOverlayClothingFavorite
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayClothingFavorite
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.beauty_salon);
			placeItemizedOverlayBeauty = new PlaceItemizedOverlay(marker,
					mapView, true);
			placeItemizedOverlayBeauty
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayBeauty
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.beauty_salon_favorite);
			placeItemizedOverlayBeautyFavorite = new PlaceItemizedOverlay(
					marker, mapView, true);
			placeItemizedOverlayBeautyFavorite
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayBeautyFavorite
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.jewelry_store);
			placeItemizedOverlayJewelry = new PlaceItemizedOverlay(marker,
					mapView, true);
			placeItemizedOverlayJewelry
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayJewelry
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.jewelry_store_favorite);
			placeItemizedOverlayJewelryFavorite = new PlaceItemizedOverlay(
					marker, mapView, true);
			placeItemizedOverlayJewelryFavorite
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayJewelryFavorite
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.shoe_store);
			placeItemizedOverlayShoe = new PlaceItemizedOverlay(marker,
					mapView, true);
			placeItemizedOverlayShoe
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayShoe
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.shoe_store_favorite);
			placeItemizedOverlayShoeFavorite = new PlaceItemizedOverlay(marker,
					mapView, true);
			placeItemizedOverlayShoeFavorite
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayShoeFavorite
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.shopping_mall);
			placeItemizedOverlayShoppingMall = new PlaceItemizedOverlay(marker,
					mapView, true);
			placeItemizedOverlayShoppingMall
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayShoppingMall
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(
					com.library.mapview.R.drawable.shopping_mall_favorite);
			placeItemizedOverlayShoppingMallFavorite = new PlaceItemizedOverlay(
					marker, mapView, true);
			placeItemizedOverlayShoppingMallFavorite
			.setOnRouteChangedListener(RouteChangedListener);
			placeItemizedOverlayShoppingMallFavorite
			.setOnDetailsChangedListener(DetailsChangedListener);

			marker = NearMe.this.getResources().getDrawable(com.library.mapview.R.drawable.me_marker);
			placeItemizedOverlayMe = new PlaceItemizedOverlay(marker, mapView,
					false);

			// The route markers are kept while a route is shown. A new route makes its own overlay.
			if (route == null) {
				marker = NearMe.this.getResources().getDrawable(
						com.library.mapview.R.drawable.route_marker);
				placeItemizedOverlayRoute = new PlaceItemizedOverlay(marker,
						mapView, false);
			}
		}
	}

	// /////Methods

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The flag is set false while state is saved; onRestoreInstanceState and onCreate set it
		// back to true.
		super.onSaveInstanceState(outState);
		meldaVanApplication.allowCloseDataBase = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		meldaVanApplication.allowCloseDataBase = true;
	}

	/**
	 * Sets up the database, map, location request and every button listener, then refreshes the
	 * buttons and may show the what's new dialog.
	 */
	public void onCreate(Bundle savedInstanceState) {

		// The base activity takes the layout resource and provides meldaVanApplication.
		super.onCreate(savedInstanceState, R.layout.nearme);

		// The flag is read outside this class.
		meldaVanApplication.allowCloseDataBase = true;
		// This is installed for the lifetime of the activity, and onDestroy puts back the earlier one.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread
		.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
				this, meldaVanApplication));

		// Opens the database if it is not open yet
		if (!meldaVanApplication.isDataBaseOpen()) {
			if (meldaVanApplication.openDataBase()) {
				// Favorites come from the database into meldaVanApplication.places and are sorted
				// before any overlay is filled.
				meldaVanApplication.loadAllFromDataBase();
				MapViewUtils.SortPlaces(meldaVanApplication.places);
			} else {
				// The dialog has one button, and it ends the process; the activity cannot go on
				// without the database.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.error_small);
				builder.setMessage(getString(R.string.res_erroropendatabase));
				builder.setCancelable(false);
				builder.setNeutralButton(com.library.mapview.R.string.res_accept,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int id) {

						int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);
						System.exit(0);
					}
				});
				builder.show();
			}
		}

		// Creating and setting the map.
		places = new ArrayList<Place>();

		showPlacesType = showPlacesTypes.places;

		mapView = (MapView) findViewById(R.id.mapa);
		mapView.setBuiltInZoomControls(true);
		mapView.setTraffic(false);

		mapController = mapView.getController();
		// The map opens at zoom level 17.
		mapController.setZoom(17);

		// The favorite overlays are filled at once, so a favorite opens from the list before any
		// location fix.
		AddOverlaysToMap(null, null);

		// Look if the network location provider is turned on
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			if (!locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(com.library.mapview.R.string.res_turnon);
				builder.setCancelable(false);
				builder.setPositiveButton(com.library.mapview.R.string.res_accept,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						Intent myIntent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(myIntent);
						backWithResultOk();
					}
				});
				builder.show();
			} else {
				getLocation();
			}
		}

		// Finds UI components
		final ImageButton imageButtonExpand = (ImageButton) findViewById(R.id.imageButtonExpand);
		final ImageButton imageButtonCollapse = (ImageButton) findViewById(R.id.imageButtonCollapse);

		// Sets event listeners to UI components
		imageButtonExpand.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				imageButtonExpand.setVisibility(View.GONE);
				imageButtonCollapse.setVisibility(View.VISIBLE);
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutElements);
				linearLayout.setVisibility(View.VISIBLE);
			}
		});

		imageButtonCollapse.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				imageButtonExpand.setVisibility(View.VISIBLE);
				imageButtonCollapse.setVisibility(View.GONE);
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutElements);
				linearLayout.setVisibility(View.GONE);
			}
		});

		// Recalculates the route and shows its details
		ImageButton imageButtonShowRouteDetails = (ImageButton) findViewById(R.id.imageButtonShowRouteDetails);
		imageButtonShowRouteDetails.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Balloons are hidden before a new route replaces the current one.
				HideAllBalloons();
				DirectionsAsyncTask directionsTask = new DirectionsAsyncTask();
				directionsTask.setRouteCalculatedListener(RouteCalculatedListener);
				directionsTask.execute(route.startGeoPoint, route.destinationGeoPoint,
						meldaVanApplication.travelType);
			}
		});

		// Hide Route
		ImageButton imageButtonHideRoute = (ImageButton) findViewById(R.id.imageButtonHideRoute);
		imageButtonHideRoute.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// With route cleared, ShowHide drops the route line and markers and RefreshButtons
				// dims both route buttons.
				route = null;
				HideAllBalloons();
				ShowHide();
				RefreshButtons();
			}
		});

		ImageButton imageButtonSatellite = (ImageButton) findViewById(R.id.imageButtonSatellite);
		imageButtonSatellite.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// The map type is kept on meldaVanApplication; RefreshButtons applies it to the
				// map and swaps the two buttons.
				meldaVanApplication.mapViewType = mapViewTypes.satellite;
				RefreshButtons();
			}
		});

		ImageButton imageButtonMap = (ImageButton) findViewById(R.id.imageButtonMap);
		imageButtonMap.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				meldaVanApplication.mapViewType = mapViewTypes.map;
				RefreshButtons();
			}
		});

		ImageButton imageButtonLocation = (ImageButton) findViewById(R.id.imageButtonLocation);
		imageButtonLocation.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Taps the Me item when the user's position is known; nothing happens before the
				// first fix.
				if (placeItemizedOverlayMe.size() > 0) {
					placeItemizedOverlayMe.onTap(0);
				}
			}
		});

		ImageButton imageButtonLayers = (ImageButton) findViewById(R.id.imageButtonLayers);
		imageButtonLayers.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// The view is registered only for the time the menu is opened, so a long press on
				// the button does not open it.
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
			}
		});

		ImageView imageViewCloseRoute = (ImageView) findViewById(R.id.imageViewCloseRoute);
		imageViewCloseRoute.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				LinearLayout linearLayoutRoute = (LinearLayout) findViewById(R.id.linearLayoutRoute);
				linearLayoutRoute.setVisibility(View.GONE);
				ImageButton imageButtonExpand = (ImageButton) findViewById(R.id.imageButtonExpand);
				// Closing the route panel enables the expand button again and lets RefreshButtons
				// re-enable the route buttons, since the panel is now hidden.
				imageButtonExpand.setEnabled(true);

				RefreshButtons();
			}
		});

		ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
		imageButtonBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				exitQuestion();
			}
		});

		// Switching travel type stores it, updates the buttons and asks for a new route between
		// the same two points as the current one.
		ImageButton imageButtonRouteDriving = (ImageButton) findViewById(R.id.imageButtonRouteDriving);
		imageButtonRouteDriving.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				meldaVanApplication.travelType = travelTypes.driving;
				RefreshButtons();

				HideAllBalloons();
				DirectionsAsyncTask directionsTask = new DirectionsAsyncTask();
				directionsTask.setRouteCalculatedListener(RouteCalculatedListener);
				directionsTask.execute(route.startGeoPoint, route.destinationGeoPoint,
						meldaVanApplication.travelType);
			}
		});

		ImageButton imageButtonRouteWalking = (ImageButton) findViewById(R.id.imageButtonRouteWalking);
		imageButtonRouteWalking.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				meldaVanApplication.travelType = travelTypes.walking;
				RefreshButtons();

				HideAllBalloons();
				DirectionsAsyncTask directionsTask = new DirectionsAsyncTask();
				directionsTask.setRouteCalculatedListener(RouteCalculatedListener);
				directionsTask.execute(route.startGeoPoint, route.destinationGeoPoint,
						meldaVanApplication.travelType);
			}
		});

		ImageView imageViewCloseDetails = (ImageView) findViewById(R.id.imageViewCloseDetails);
		imageViewCloseDetails.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				LinearLayout linearLayoutDetails = (LinearLayout) findViewById(R.id.linearLayoutDetails);
				linearLayoutDetails.setVisibility(View.GONE);
				ImageButton imageButtonExpand = (ImageButton) findViewById(R.id.imageButtonExpand);
				// Closing the details panel enables the expand button again.
				imageButtonExpand.setEnabled(true);
			}
		});

		ImageView imageViewClosePhoto = (ImageView) findViewById(R.id.imageViewClosePhoto);
		imageViewClosePhoto.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				LinearLayout linearLayoutPhoto = (LinearLayout) findViewById(R.id.linearLayoutPhoto);
				linearLayoutPhoto.setVisibility(View.GONE);
			}
		});

		final ExpandableListView expandableListViewElements = (ExpandableListView) findViewById(R.id.expandableListViewElements);
		expandableListViewElements
		.setOnChildClickListener(new OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent,
					View v, int groupPosition, int childPosition,
					long id) {

				ExpandableListView expandableListViewElements = (ExpandableListView) findViewById(R.id.expandableListViewElements);

				PlaceExpandableListAdapter placeExpandableListAdapter = (PlaceExpandableListAdapter) expandableListViewElements
				.getExpandableListAdapter();

				// A filter drops children, so the tapped child's place is looked up in its category
				// overlay, where AddPlacesToMap put the category's places in list order.
				childPosition = placeExpandableListAdapter.getOverlayIndex(groupPosition, childPosition);
				switch (placeExpandableListAdapter
						.getGroup(groupPosition)) {
				case clothing_store:
					if (showPlacesType == showPlacesTypes.places) {
						placeItemizedOverlayClothing.onTap(childPosition);
					} else {
						placeItemizedOverlayClothingFavorite
						.onTap(childPosition);
					}
					break;
				case beauty_salon:
					if (showPlacesType == showPlacesTypes.places) {
						placeItemizedOverlayBeauty.onTap(childPosition);
					} else {
						placeItemizedOverlayBeautyFavorite
						.onTap(childPosition);
					}
					break;
				case jewelry_store:
					if (showPlacesType == showPlacesTypes.places) {
						placeItemizedOverlayJewelry.onTap(childPosition);
					} else {
						placeItemizedOverlayJewelryFavorite
						.onTap(childPosition);
					}
					break;
				case shoe_store:
					if (showPlacesType == showPlacesTypes.places) {
						placeItemizedOverlayShoe.onTap(childPosition);
					} else {
						placeItemizedOverlayShoeFavorite
						.onTap(childPosition);
					}
					break;
				case shopping_mall:
					if (showPlacesType == showPlacesTypes.places) {
						placeItemizedOverlayShoppingMall
						.onTap(childPosition);
					} else {
						placeItemizedOverlayShoppingMallFavorite
						.onTap(childPosition);
					}
					break;
				}
				// Returning false leaves the click unconsumed.
				return false;
			}
		});

		EditText editTextFilter = (EditText) findViewById(R.id.editTextFilter);
		editTextFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable e) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Each change regenerates the adapter's children from the whole filter text; a null
			// text is treated as empty.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				PlaceExpandableListAdapter placeExpandableListAdapter = (PlaceExpandableListAdapter) expandableListViewElements
				.getExpandableListAdapter();
				if (placeExpandableListAdapter != null) {

					String text = "";
					if (s != null) {
						text = s.toString();
					}
					placeExpandableListAdapter.generateChildrens(text);
					placeExpandableListAdapter.notifyDataSetChanged();
				}
			}
		});

		Button buttonPlaces = (Button) findViewById(R.id.buttonPlaces);
		buttonPlaces.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Switching between results and favorites builds a new adapter for the chosen list
				// and updates which button is disabled.
				showPlacesType = showPlacesTypes.places;
				SetPlaceExpandableListAdapter();
				RefreshButtons();
			}
		});

		Button buttonFavorites = (Button) findViewById(R.id.buttonFavorites);
		buttonFavorites.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				showPlacesType = showPlacesTypes.favorites;
				SetPlaceExpandableListAdapter();
				RefreshButtons();
			}
		});

		// On displays at least 600 pixels wide, the route and details panels, the list and the
		// filter field get a fixed width of 450 pixels.
		if (getWindowManager().getDefaultDisplay().getWidth() >= 600) {
			LinearLayout linearLayoutRoute = (LinearLayout) findViewById(R.id.linearLayoutRoute);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayoutRoute
			.getLayoutParams();
			layoutParams.width = 450;
			linearLayoutRoute.setLayoutParams(layoutParams);

			LinearLayout linearLayoutDetails = (LinearLayout) findViewById(R.id.linearLayoutDetails);
			RelativeLayout.LayoutParams layoutParamsDetails = (RelativeLayout.LayoutParams) linearLayoutDetails
			.getLayoutParams();
			layoutParamsDetails.width = 450;
			linearLayoutDetails.setLayoutParams(layoutParamsDetails);

			expandableListViewElements.setLayoutParams(new LinearLayout.LayoutParams(
					450, LayoutParams.WRAP_CONTENT));
			editTextFilter.setLayoutParams(new LinearLayout.LayoutParams(
					450, LayoutParams.WRAP_CONTENT));
		}

		RefreshButtons();

		// Look if the Whatsnew message should be shown
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = getSharedPreferences(MeldaVanApplication.PREFS_NAME, MODE_PRIVATE);
		String versionPref = prefs.getString("version", "");
		if (!versionPref.equals(version)) {
			// When offline, neither the dialog nor persistPreferences runs.
			if (GenericUtils.isOnline(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(String.format(
						getString(R.string.res_whatsnews), version));
				builder.setCancelable(false);
				builder.setPositiveButton(com.library.mapview.R.string.res_yes,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int id) {

						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("http://style-notes.example"));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				builder.setNegativeButton(com.library.mapview.R.string.res_no,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int id) {

						dialog.cancel();
					}
				});

				builder.show();
				persistPreferences(true);
			}
		}
	}

	/**
	 * Hides the balloons of all twelve overlays; it relies on AddOverlaysToMap having created
	 * them.
	 */
	private void HideAllBalloons() {
		placeItemizedOverlayClothing.hideAllBalloons();
		placeItemizedOverlayBeauty.hideAllBalloons();
		placeItemizedOverlayJewelry.hideAllBalloons();
		placeItemizedOverlayShoe.hideAllBalloons();
		placeItemizedOverlayShoppingMall.hideAllBalloons();
		placeItemizedOverlayClothingFavorite.hideAllBalloons();
		placeItemizedOverlayBeautyFavorite.hideAllBalloons();
		placeItemizedOverlayJewelryFavorite.hideAllBalloons();
		placeItemizedOverlayShoeFavorite.hideAllBalloons();
		placeItemizedOverlayShoppingMallFavorite.hideAllBalloons();
		placeItemizedOverlayMe.hideAllBalloons();
		placeItemizedOverlayRoute.hideAllBalloons();
	}

	/**
	 * Syncs the controls with the current state: the selected travel type and list mode are dimmed
	 * or disabled, the map type is applied to the map, and the route buttons are enabled only when
	 * a route exists and its panel is hidden.
	 */
	private void RefreshButtons() {

		ImageButton imageButtonRouteDriving = (ImageButton) findViewById(R.id.imageButtonRouteDriving);
		ImageButton imageButtonRouteWalking = (ImageButton) findViewById(R.id.imageButtonRouteWalking);
		switch (meldaVanApplication.travelType) {
		case driving:
			imageButtonRouteDriving.setAlpha(80);
			imageButtonRouteDriving.setEnabled(false);
			imageButtonRouteWalking.setAlpha(255);
			imageButtonRouteWalking.setEnabled(true);
			break;
		case walking:
			imageButtonRouteDriving.setAlpha(255);
			imageButtonRouteDriving.setEnabled(true);
			imageButtonRouteWalking.setAlpha(80);
			imageButtonRouteWalking.setEnabled(false);
			break;
		}

		ImageButton imageButtonSatellite = (ImageButton) findViewById(R.id.imageButtonSatellite);
		ImageButton imageButtonMap = (ImageButton) findViewById(R.id.imageButtonMap);
		switch (meldaVanApplication.mapViewType) {
		case map:
			mapView.setSatellite(false);
			imageButtonSatellite.setVisibility(View.VISIBLE);
			imageButtonMap.setVisibility(View.GONE);
			break;
		case satellite:
			mapView.setSatellite(true);
			imageButtonSatellite.setVisibility(View.GONE);
			imageButtonMap.setVisibility(View.VISIBLE);
			break;
		}

		Button buttonPlaces = (Button) findViewById(R.id.buttonPlaces);
		Button buttonFavorites = (Button) findViewById(R.id.buttonFavorites);
		switch (showPlacesType) {
		case places:
			buttonPlaces.setEnabled(false);
			buttonFavorites.setEnabled(true);
			break;
		case favorites:
			buttonPlaces.setEnabled(true);
			buttonFavorites.setEnabled(false);
			break;
		}

		ImageButton imageButtonShowRouteDetails = (ImageButton) findViewById(R.id.imageButtonShowRouteDetails);
		ImageButton imageButtonHideRoute = (ImageButton) findViewById(R.id.imageButtonHideRoute);
		if (route != null) {
			LinearLayout linearLayoutRoute = (LinearLayout) findViewById(R.id.linearLayoutRoute);
			// While the route panel is visible, both route buttons stay dimmed even though a route
			// exists.
			if (linearLayoutRoute.getVisibility() == View.VISIBLE) {
				imageButtonShowRouteDetails.setAlpha(80);
				imageButtonShowRouteDetails.setEnabled(false);
				imageButtonHideRoute.setAlpha(80);
				imageButtonHideRoute.setEnabled(false);
			} else {
				imageButtonShowRouteDetails.setAlpha(255);
				imageButtonShowRouteDetails.setEnabled(true);
				imageButtonHideRoute.setAlpha(255);
				imageButtonHideRoute.setEnabled(true);
			}
		} else {
			imageButtonShowRouteDetails.setAlpha(80);
			imageButtonShowRouteDetails.setEnabled(false);
			imageButtonHideRoute.setAlpha(80);
			imageButtonHideRoute.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Remove listeners
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			// The periodic registration made in updateLocation uses this activity as the listener,
			// and the one-shot listeners of getLocation may still be waiting for a first fix.
			locationManager.removeUpdates(NearMe.this);
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
		}

		// Callbacks that arrive later, such as a search result, a route or a location fix, check
		// mapView and skip their UI work once it is null.
		mapView = null;
		mapController = null;

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (places != null) {
			places.clear();
			places = null;
		}

		placeItemizedOverlayClothing = null;
		placeItemizedOverlayBeauty = null;
		placeItemizedOverlayJewelry = null;
		placeItemizedOverlayShoe = null;
		placeItemizedOverlayShoppingMall = null;
		placeItemizedOverlayClothingFavorite = null;
		placeItemizedOverlayBeautyFavorite = null;
		placeItemizedOverlayJewelryFavorite = null;
		placeItemizedOverlayShoeFavorite = null;
		placeItemizedOverlayShoppingMallFavorite = null;
		placeItemizedOverlayMe = null;
		placeItemizedOverlayRoute = null;
		route = null;

		if (countDownTimerGetLocation != null) {
			// Cancelled so that the fallback does not run after the activity is gone.
			countDownTimerGetLocation.cancel();
			countDownTimerGetLocation = null;
		}

		// This puts back the handler that was the default before onCreate.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The soft keyboard stays hidden when the window gets focus, so the filter field does not
		// open it by itself.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * This recentres the map, rebuilds all overlays and refills them from the result and favorite
	 * lists. It runs on the UI thread, also after a search.
	 */
	private void AddOverlaysToMap(GeoPoint geopointToCenterMap,
			GeoPoint geopointMe) {

		if (mapView != null) {
			try {
				// The map is moved only when a centre is given; onCreate passes null for both
				// points.
				if (mapController != null && geopointToCenterMap != null) {
					mapController.animateTo(geopointToCenterMap);
				}

				// This replaces the overlays with new, empty ones on every refresh, all but the
				// route overlay while a route is shown. Items are then added again from the place
				// lists below.
				CreateItemizedOverlays();

				// The Me overlay gets one item per rebuild, labelled with the resolved address, once
				// the user's position is known.
				if (placeItemizedOverlayMe != null && geopointMe != null) {

					// Me
					String address = MapViewUtils.getAdressFromPoint(
							NearMe.this, geopointMe);
					OverlayItem overlayItem = new OverlayItem(geopointMe,
							getString(com.library.mapview.R.string.res_me), address);
					placeItemizedOverlayMe.addOverlay(overlayItem, null);
				}

				// Places
				if (places != null) {
					// Results are added only while places exists; favorites are added on every
					// rebuild, so they show before any search.
					MapViewUtils.AddPlacesToMap(places,
							placeItemizedOverlayClothing,
							placeItemizedOverlayBeauty,
							placeItemizedOverlayJewelry,
							placeItemizedOverlayShoe,
							placeItemizedOverlayShoppingMall);
				}

				// Favorites
				MapViewUtils.AddPlacesToMap(meldaVanApplication.places,
						placeItemizedOverlayClothingFavorite,
						placeItemizedOverlayBeautyFavorite,
						placeItemizedOverlayJewelryFavorite,
						placeItemizedOverlayShoeFavorite,
						placeItemizedOverlayShoppingMallFavorite);
			} catch (Exception e) {
				// A failure is only logged and can leave overlays partly filled.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts a search around a location unless one is running. The search runs on a worker thread
	 * behind a non-cancellable dialog, and on the first call this also registers the activity for
	 * periodic updates.
	 */
	protected void updateLocation(Location location) {
		if (mapView != null && !isSearching) {

			isSearching = true;
			GeoPoint geopointMe;
			// Coordinates become microdegrees: latitude 40.749118 becomes 40749118; without a
			// location fixed fallback coordinates are used, each shifted by increment.
			if (location != null) {
				geopointMe = new GeoPoint(
						(int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
			} else {
				// New York
				Double latitud = (40.749118 + increment) * 1E6;
				Double longitud = (-73.988243 + increment) * 1E6;
				geopointMe = new GeoPoint(latitud.intValue(), longitud
						.intValue());
			}

			// The field points to the newest dialog, which is the one onDestroy dismisses.
			progressDialog = new ProgressDialog(NearMe.this);
			progressDialog.setIcon(com.library.mapview.R.drawable.clock_small);
			progressDialog.setTitle(com.library.mapview.R.string.res_search);
			progressDialog.setMessage(getString(com.library.mapview.R.string.res_searchingwait));
			progressDialog.setCancelable(false);
			progressDialog.show();

			final GeoPoint geopointToSearch = geopointMe;

			new Thread() {
				public void run() {

					try {
						// The field gets a new list, which is filled page by page while the UI
						// thread may read it.
						places = new ArrayList<Place>();
						String nextPageToken = null;

						// getShops adds one page to places and returns the next page token. A
						// non-empty token leads to a pause of up to 2000 ms on the thread's own
						// monitor and another request; null or "" ends the loop.
						do {
							// Microdegrees are turned back into degrees: 40749118 / 1E6 gives
							// 40.749118.
							nextPageToken = MapViewUtils.getShops(
									geopointToSearch.getLatitudeE6() / 1E6,
									geopointToSearch.getLongitudeE6() / 1E6,
									meldaVanApplication.radius, places,
									nextPageToken);
							if (nextPageToken != null
									&& !nextPageToken.equals("")) {
								synchronized (this) {
									wait(2000);
								}
							}
						} while (nextPageToken != null
								&& !nextPageToken.equals(""));
						MapViewUtils.SortPlaces(places);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// This runs on the UI thread, after the search, even when the search threw. In
					// that case, places holds whatever pages arrived before the failure.
					runOnUiThread(new Runnable() {
						public void run() {
							AddOverlaysToMap(geopointToSearch, geopointToSearch);
						}
					});

					// Sent after the rebuild is posted, so handler's ShowHide runs after it;
					// handler also clears isSearching.
					handler.sendEmptyMessage(0);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			}.start();

			// The periodic registration is made once, by the first call that gets this far.
			if (!isFirstTime) {
				isFirstTime = true;

				// Looking for updates
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					// The existing registrations are dropped first so that this activity is never
					// registered twice per provider and no one-shot listener is left waiting.
					locationManager.removeUpdates(this);
					locationManager.removeUpdates(locationListenerGps);
					locationManager.removeUpdates(locationListenerNetwork);
					if (locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// Updates come at most every 300000 ms (five minutes) and after at least
						// 50 metres. Each goes to onLocationChanged and starts a new search unless
						// one is running.
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 300000, 50f, this);
					}
					if (locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 300000, 50f,
								this);
					}
				}
			}
		}
	}

	/**
	 * Builds a new list adapter for the current mode from places or the favorites, with the five
	 * category flags, then sets the button labels. It needs places to be non-null.
	 */
	private void SetPlaceExpandableListAdapter() {

		ExpandableListView expandableListViewElements = (ExpandableListView) findViewById(R.id.expandableListViewElements);
		PlaceExpandableListAdapter placeExpandableListAdapter = null;

		switch (showPlacesType) {
		case places:
			placeExpandableListAdapter = new PlaceExpandableListAdapter(this, places,
					meldaVanApplication.showClothing, meldaVanApplication.showBeauty,
					meldaVanApplication.showJewelry, meldaVanApplication.showShoe,
					meldaVanApplication.showShoppingMall);
			break;
		case favorites:
			placeExpandableListAdapter = new PlaceExpandableListAdapter(this,
					meldaVanApplication.places, meldaVanApplication.showClothing,
					meldaVanApplication.showBeauty, meldaVanApplication.showJewelry,
					meldaVanApplication.showShoe, meldaVanApplication.showShoppingMall);
			break;
		}

		EditText editTextFilter = (EditText) findViewById(R.id.editTextFilter);
		// The current filter text is applied to the new adapter, so switching mode keeps the
		// filter.
		if (editTextFilter.getText().length() > 0) {
			placeExpandableListAdapter.generateChildrens(editTextFilter.getText().toString());
			placeExpandableListAdapter.notifyDataSetChanged();
		}

		placeExpandableListAdapter
		.setFavoriteDeletedListener(new OnFavoriteDeletedListener() {

			@Override
			public void FavoriteDeleted(final Place place) {

				AlertDialog.Builder builder = new AlertDialog.Builder(NearMe.this);

				// Only the wording differs between modes; the place given by the adapter is
				// removed the same way.
				if (showPlacesType == showPlacesTypes.places) {
					builder.setMessage(String.format(
							getString(R.string.res_delete_question),
							getString(R.string.res_place)));
				} else {
					builder.setMessage(String.format(
							getString(R.string.res_delete_question),
							getString(R.string.res_favorite)));
				}

				builder.setCancelable(false);
				builder.setPositiveButton(com.library.mapview.R.string.res_yes,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int id) {

						// After a removal the overlays are rebuilt and the map and list refreshed.
						if (meldaVanApplication.removePlace(NearMe.this, place)) {
							UpdateMap();
						}
					}
				});

				builder.setNegativeButton(com.library.mapview.R.string.res_no,
						new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int id) {

						dialog.cancel();
					}
				});

				builder.show();
			}
		});

		expandableListViewElements.setAdapter(placeExpandableListAdapter);

		Button buttonPlaces = (Button) findViewById(R.id.buttonPlaces);
		// Button labels show the counts, such as the resource string formatted with 12 when the
		// search found 12 places.
		buttonPlaces.setText(String.format(getString(R.string.res_places),
				places.size()));
		Button buttonFavorites = (Button) findViewById(R.id.buttonFavorites);
		buttonFavorites.setText(String.format(getString(R.string.res_favorites),
				meldaVanApplication.places.size()));
	}

	/**
	 * Searches again from the last known location, preferring GPS over network; when neither gives
	 * one, nothing happens. It reads mapView's context, so it needs mapView to be set.
	 */
	public void UpdateAll() {

		LocationManager locationManager = (LocationManager) mapView.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {

			Location locationGps = null;
			Location locationNetwork = null;
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationGps = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationNetwork = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (locationGps != null) {
				updateLocation(locationGps);
			} else if (locationNetwork != null) {
				updateLocation(locationNetwork);
			}
		}
	}

	/**
	 * Rebuilds the overlays around the current Me centre, read before AddOverlaysToMap replaces
	 * the Me overlay, then refreshes the map and list.
	 */
	public void UpdateMap() {

		HideAllBalloons();
		AddOverlaysToMap(placeItemizedOverlayMe.getCenter(), placeItemizedOverlayMe.getCenter());
		ShowHide();
	}

	/**
	 * Rebuilds the list adapter and the map's overlay list from the current overlay fields, then
	 * redraws. Overlays are drawn in list order: circle, each shown category as results then
	 * favorites, Me, then route line and markers, so later ones are drawn on top.
	 */
	private void ShowHide() {
		if (places != null) {

			SetPlaceExpandableListAdapter();

			List<Overlay> mapPlaceOverlays = mapView.getOverlays();
			// Clearing drops the overlay objects of the previous rebuild before the current fields
			// are added.
			mapPlaceOverlays.clear();

			if (placeItemizedOverlayMe.size() > 0) {
				GeoPoint geoPointMe = placeItemizedOverlayMe.getItem(0)
				.getPoint();
				// The circle is centred on the user's position, and radii above 50 are enlarged by
				// 150: radius 1000 draws 1150, radius 50 draws 50.
				mapPlaceOverlays.add(new CircleOverlay(this,
						geoPointMe.getLatitudeE6() / 1E6, geoPointMe.getLongitudeE6() / 1E6,
						(meldaVanApplication.radius > 50 ? meldaVanApplication.radius + 150
								: meldaVanApplication.radius)));
			}

			if (meldaVanApplication.showClothing) {
				mapPlaceOverlays.add(placeItemizedOverlayClothing);
				mapPlaceOverlays.add(placeItemizedOverlayClothingFavorite);
			}

			if (meldaVanApplication.showBeauty) {
				mapPlaceOverlays.add(placeItemizedOverlayBeauty);
				mapPlaceOverlays.add(placeItemizedOverlayBeautyFavorite);
			}

			if (meldaVanApplication.showJewelry) {
				mapPlaceOverlays.add(placeItemizedOverlayJewelry);
				mapPlaceOverlays.add(placeItemizedOverlayJewelryFavorite);
			}

			if (meldaVanApplication.showShoe) {
				mapPlaceOverlays.add(placeItemizedOverlayShoe);
				mapPlaceOverlays.add(placeItemizedOverlayShoeFavorite);
			}

			if (meldaVanApplication.showShoppingMall) {
				mapPlaceOverlays.add(placeItemizedOverlayShoppingMall);
				mapPlaceOverlays.add(placeItemizedOverlayShoppingMallFavorite);
			}

			mapPlaceOverlays.add(placeItemizedOverlayMe);

			if (route != null) {
				RouteOverlay routeOverlay = new RouteOverlay(route,
						Color.parseColor("#44a6d5"));
				mapPlaceOverlays.add(routeOverlay);
				mapPlaceOverlays.add(placeItemizedOverlayRoute);
			}

			mapView.invalidate();
		}
	}

	/**
	 * Periodic updates from updateLocation's registration; each may start a new search.
	 */
	public void onLocationChanged(Location location) {

		updateLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contextmenu_nearme_chooseplacetype, menu);

		// Menu items 0 to 4 must be in the same order as the five category flags set here.
		menu.getItem(0).setChecked(meldaVanApplication.showClothing);
		menu.getItem(1).setChecked(meldaVanApplication.showBeauty);
		menu.getItem(2).setChecked(meldaVanApplication.showJewelry);
		menu.getItem(3).setChecked(meldaVanApplication.showShoe);
		menu.getItem(4).setChecked(meldaVanApplication.showShoppingMall);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;
		// The check mark is toggled here and the new state stored in the matching flag; ShowHide
		// then adds or drops that category's two overlays.
		item.setChecked(!item.isChecked());
		switch (item.getItemId()) {
		case R.id.menu_clothing:
			meldaVanApplication.showClothing = item.isChecked();
			handled = true;
			ShowHide();
			break;
		case R.id.menu_beauty:
			meldaVanApplication.showBeauty = item.isChecked();
			handled = true;
			ShowHide();
			break;
		case R.id.menu_jewelry:
			meldaVanApplication.showJewelry = item.isChecked();
			handled = true;
			ShowHide();
			break;
		case R.id.menu_shoes:
			meldaVanApplication.showShoe = item.isChecked();
			handled = true;
			ShowHide();
			break;
		case R.id.menu_shoppingmall:
			meldaVanApplication.showShoppingMall = item.isChecked();
			handled = true;
			ShowHide();
			break;
		default:
			// Items this menu does not know are passed to onOptionsItemSelected.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * One-shot listener for the first GPS fix: it cancels the fallback timer, unregisters itself
	 * and starts a search with the fix.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {

			if (countDownTimerGetLocation != null) {
				countDownTimerGetLocation.cancel();
			}

			if (mapView != null) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					// Only this listener is removed here. The other provider's listener can still
					// deliver a fix until the first search removes it, and updateLocation ignores
					// that fix while a search is running.
					locationManager.removeUpdates(locationListenerGps);
				}
				updateLocation(location);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Same as the GPS listener, for the first network fix. The other provider's listener stays
	 * registered until updateLocation removes it, and its fix is dropped while a search runs.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {

			if (countDownTimerGetLocation != null) {
				countDownTimerGetLocation.cancel();
			}

			if (mapView != null) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					locationManager.removeUpdates(locationListenerNetwork);
				}
				updateLocation(location);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Asks every enabled provider for updates with no minimum time or distance and starts a
	 * five-second timer. The first fix goes through its listener to updateLocation; when the timer
	 * ends first, it unregisters both listeners and uses the last known location instead.
	 */
	public void getLocation() {

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			}
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						locationListenerNetwork);
			}

			// Falls back to the last known location if no update arrives in time
			countDownTimerGetLocation = new CountDownTimer(5000, 5000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					LocationManager locationManager = (LocationManager) NearMe.this
					.getSystemService(Context.LOCATION_SERVICE);
					if (locationManager != null) {

						Location locationGps = null;
						Location locationNetwork = null;
						// Listeners are removed only for enabled providers, the same condition
						// under which getLocation registered them.
						if (locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							locationManager
							.removeUpdates(locationListenerGps);
							locationGps = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
						if (locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							locationManager
							.removeUpdates(locationListenerNetwork);
							locationNetwork = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}

						// A GPS location is preferred; when neither provider has a last known
						// location, no search starts.
						if (locationGps != null) {
							updateLocation(locationGps);
						} else if (locationNetwork != null) {
							updateLocation(locationNetwork);
						}
					}
				}
			}.start();
		}
	}
}
