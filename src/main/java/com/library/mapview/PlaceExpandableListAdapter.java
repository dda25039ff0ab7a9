/*
 * Feeds an ExpandableListView from a shared list of places. generateChildrens splits the places
 * into the parallel lists groups and childrens, one pair per shown category that has matches, and
 * every getter reads those two lists by position. The constructor builds them with an empty
 * filter, which matches every name. Rows are built in code, and favorites get a delete button that
 * reports the place to a listener. getOverlayIndex maps a row back to an item of its category's
 * map overlay, so the places list must keep the order the overlays were filled in.
 */
package com.library.mapview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the places by category: one group per shown category that has places, in placeTypes
 * order, and its places in list order, filtered on the name by generateChildrens.
 */
public class PlaceExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Label resources in placeTypes order, indexed by ordinal.
	 */
	private static final int[]							NAMES		= { R.string.res_clothing_store,
			R.string.res_beauty_salon, R.string.res_jewelry_store, R.string.res_shoe_store,
			R.string.res_shopping_mall };
	private Context										context;
	private ArrayList<Place>							places;
	/**
	 * Indexed by placeTypes ordinal, in the order of the constructor's five flags.
	 */
	private boolean[]									shown;
	private ArrayList<MapViewConstants.placeTypes>		groups		= new ArrayList<MapViewConstants.placeTypes>();
	private ArrayList<ArrayList<Place>>					childrens	= new ArrayList<ArrayList<Place>>();
	private OnFavoriteDeletedListener					favoriteDeletedListener;

	public interface OnFavoriteDeletedListener {
		void FavoriteDeleted(Place place);
	}

	public PlaceExpandableListAdapter(Context context, ArrayList<Place> places, Boolean showClothing,
			Boolean showBeauty, Boolean showJewelry, Boolean showShoe, Boolean showShoppingMall) {
		this.context = context;
		this.places = places;
		// Unboxing a null flag throws here.
		this.shown = new boolean[] { showClothing, showBeauty, showJewelry, showShoe, showShoppingMall };
		generateChildrens("");
	}

	/**
	 * Rebuilds the groups and children, keeping the places whose name contains filter (any case).
	 */
	public void generateChildrens(String filter) {
		// A null filter throws; the empty string is contained in every name, so it keeps all
		// places.
		String text = filter.toLowerCase(Locale.getDefault());
		// The lists are cleared and refilled here without notifying observers.
		groups.clear();
		childrens.clear();
		for (MapViewConstants.placeTypes placeType : MapViewConstants.placeTypes.values()) {
			if (shown[placeType.ordinal()]) {
				ArrayList<Place> children = new ArrayList<Place>();
				for (Place place : places) {
					if (place.placeType == placeType
							&& place.name.toLowerCase(Locale.getDefault()).contains(text)) {
						children.add(place);
					}
				}
				// Empty categories get no group, so group positions need not equal ordinals: with
				// only beauty and shoe places, group 1 is shoe_store.
				if (children.size() > 0) {
					groups.add(placeType);
					childrens.add(children);
				}
			}
		}
	}

	/**
	 * The child's index among all places of its category in list order, which is its item index
	 * in the category overlay.
	 */
	public int getOverlayIndex(int groupPosition, int childPosition) {
		Place child = getChild(groupPosition, childPosition);
		int index = 0;
		for (Place place : places) {
			// Matches by identity, not equal content. For places [A clothing, B beauty, C
			// clothing] and child C it returns 1, since only A is a clothing place before C.
			if (place == child) {
				return index;
			}
			if (place.placeType == child.placeType) {
				index++;
			}
		}
		// Reached only when the child is no longer in places.
		return -1;
	}

	public void setFavoriteDeletedListener(OnFavoriteDeletedListener listener) {
		favoriteDeletedListener = listener;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childrens.get(groupPosition).size();
	}

	@Override
	public MapViewConstants.placeTypes getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Place getChild(int groupPosition, int childPosition) {
		return childrens.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, which change whenever filtering regroups the rows, which is why
		// hasStableIds is false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses the platform's one-line item; the text is the category label followed by its
		// count, such as (3).
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView).setText(context.getString(NAMES[getGroup(groupPosition).ordinal()])
				+ " (" + getChildrenCount(groupPosition) + ")");
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		final Place place = getChild(groupPosition, childPosition);
		// 8 density-independent pixels; the row's left padding is five times that, which indents
		// the children.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);

		// convertView is never reused, so every call builds a new row.
		LinearLayout linearLayoutRow = new LinearLayout(context);
		linearLayoutRow.setGravity(Gravity.CENTER_VERTICAL);
		linearLayoutRow.setPadding(padding * 5, padding, padding, padding);

		LinearLayout linearLayoutTexts = new LinearLayout(context);
		linearLayoutTexts.setOrientation(LinearLayout.VERTICAL);
		TextView textViewName = new TextView(context);
		textViewName.setText(place.name);
		textViewName.setTextSize(16);
		textViewName.setTypeface(null, Typeface.BOLD);
		linearLayoutTexts.addView(textViewName);
		TextView textViewVicinity = new TextView(context);
		textViewVicinity.setText(place.vicinity);
		textViewVicinity.setTextColor(Color.GRAY);
		linearLayoutTexts.addView(textViewVicinity);
		// Width 0 with weight 1 lets the texts take whatever space the delete button leaves.
		linearLayoutRow.addView(linearLayoutTexts, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		if (place.isFavorite) {
			// Not focusable, so that the row itself stays clickable.
			ImageButton imageButtonDelete = new ImageButton(context);
			imageButtonDelete.setImageResource(android.R.drawable.ic_menu_delete);
			imageButtonDelete.setFocusable(false);
			imageButtonDelete.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (favoriteDeletedListener != null) {
						// The captured place is the row's own place, even after the list is
						// filtered again.
						favoriteDeletedListener.FavoriteDeleted(place);
					}
				}
			});
			linearLayoutRow.addView(imageButtonDelete);
		}
		return linearLayoutRow;
	}
}
