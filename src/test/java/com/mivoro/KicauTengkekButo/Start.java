/*
 * Opens one screen through Phone, lets it settle, renders its whole window into a 480 by 800 PNG
 * under target/, then prints the action bar title, each visible row's title and custom text, and
 * the now-playing title.
 */
package com.mivoro.KicauTengkekButo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches the screen named by -Dscreen (default Audio113338) the
 * way the launcher does, saves a screenshot under target/ and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "Audio113338");
		Phone phone = new Phone();
		Activity activity = phone.open(screen).get();
		phone.settle();

		View root = activity.getWindow().getDecorView();
		// EXACTLY specs followed by layout give the view tree a fixed frame that matches the
		// bitmap; without the layout pass the views would draw at zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot-" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// The quality value of 100 has no effect on PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screenshot: " + file.getAbsolutePath());
		// The cast requires the screen to be a SherlockListActivity; any other activity type
		// throws ClassCastException.
		System.out.println("Action bar: " + ((com.actionbarsherlock.app.SherlockListActivity)activity).getSupportActionBar().getTitle());
		ListView list = activity.findViewById(android.R.id.list);
		// Only rows that exist as child views are printed, not every item in the adapter.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			System.out.println("Row " + i + ": " + ((TextView)list.getChildAt(i).findViewById(R.id.title_text)).getText()
					+ " | " + ((TextView)list.getChildAt(i).findViewById(R.id.custom_text)).getText());
		}
		System.out.println("Now playing: " + ((TextView)activity.findViewById(R.id.track_title)).getText());
	}
}
