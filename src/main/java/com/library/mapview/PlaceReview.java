/*
 * Holds what one author wrote about a place: name, date, text and ratings.
 */
package com.library.mapview;

import java.util.ArrayList;
import java.util.Calendar;

public class PlaceReview {

	public String				authorName;
	public Calendar				date;
	public ArrayList<String>	ratings	= new ArrayList<String>();
	public String				text;
}
