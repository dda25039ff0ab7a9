/*
 * Downloads a place's photo by its reference and decodes it to a bitmap at a 200 or 800 pixel
 * maximum width. Each getter sets its flag before calling fetch, so each size is requested at most
 * once, and a failed fetch stays null.
 */
package com.library.mapview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URLEncoder;

/**
 * A photo of a place from the Places photo service: a thumbnail and a large image, each fetched
 * at most once.
 */
public class PlacePhoto {

	private static final int	THUMBNAIL_WIDTH	= 200;
	private static final int	LARGE_WIDTH		= 800;

	public String				reference;
	public Bitmap				image;
	public Bitmap				imageLarge;
	private boolean				imageFetched, imageLargeFetched;

	public Bitmap getImage() {
		if (!imageFetched) {
			imageFetched = true;
			image = fetch(THUMBNAIL_WIDTH);
		}
		return image;
	}

	public Bitmap getImageLarge() {
		if (!imageLargeFetched) {
			imageLargeFetched = true;
			imageLarge = fetch(LARGE_WIDTH);
		}
		return imageLarge;
	}

	private Bitmap fetch(int maxWidth) {
		try {
			InputStream in = MapViewUtils.open("place/photo?maxwidth=" + maxWidth + "&photoreference="
					+ URLEncoder.encode(reference, "UTF-8") + "&sensor=true");
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception yields null, and the getters then keep returning that null.
			return null;
		}
	}
}
