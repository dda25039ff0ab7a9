/*
 * Runs the app once as a user first sees it. It starts the stub, builds NearMe, sends a fix from
 * the lat and lng properties or the tests' usual point, and expands the view. It then prints the
 * counts and each listed place with its vicinity, and draws the window into target/start.png.
 * NATIVE graphics mode makes drawing produce real pixels, and the qualifiers give a 400 by 720 dp
 * screen.
 */
package com.meldavan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.library.mapview.Place;
import com.meldavan.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: the app as a user first sees it, with the host's part played by Device.
 * Its name keeps it out of `mvn test`; run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {

	@Test
	public void start() throws Exception {
		Device.startServices();
		NearMe nearMe = Device.start();
		// Run with -Dlat and -Dlng to search elsewhere; parseDouble throws on a value that is not
		// a number.
		Device.locate(Double.parseDouble(System.getProperty("lat", "40.749118")),
				Double.parseDouble(System.getProperty("lng", "-73.988243")));
		nearMe.findViewById(R.id.imageButtonExpand).performClick();
		Device.settle();

		System.out.println(((Button) nearMe.findViewById(R.id.buttonPlaces)).getText() + "   "
				+ ((Button) nearMe.findViewById(R.id.buttonFavorites)).getText());
		ExpandableListAdapter adapter = ((ExpandableListView) nearMe.findViewById(R.id.expandableListViewElements))
				.getExpandableListAdapter();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			System.out.println(adapter.getGroup(group));
			for (int child = 0; child < adapter.getChildrenCount(group); child++) {
				Place place = (Place) adapter.getChild(group, child);
				System.out.println("\t" + place.name + ", " + place.vicinity);
			}
		}

		View window = nearMe.getWindow().getDecorView();
		// The window is measured and laid out at its current size with EXACTLY specs, so draw()
		// works on a settled layout.
		window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
		window.layout(0, 0, window.getWidth(), window.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory and overwrites any earlier file. The
		// target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The window is in target/start.png");
	}
}
