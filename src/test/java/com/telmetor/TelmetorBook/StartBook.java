/*
 * Steps book time in 100 ms slices until the seconds property runs out or the book finishes. In
 * each slice it runs any services the book asked to start, prints the page line when it changes,
 * idles, then prints the sounds opened during that slice. Afterwards it draws the decor view into
 * an ARGB bitmap and writes it as a PNG.
 */
package com.telmetor.TelmetorBook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, an example and not a test: runs the app in Robolectric from the launcher intent,
 * lets book time pass, prints what the screen shows and each sound that starts, and saves
 * target/screen.png. See README.md for the command and its -D options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land") // the book asks for landscape, and a device turns the screen for it
public class StartBook {

	@Test
	public void start() throws Exception {
		// Boolean.getBoolean reads system properties, so each flag is false unless set to true
		// with -D. soundMillis defaults to 1500.
		ActivityController<OpenBook> controller = BookHost.launch(
				Boolean.getBoolean("AutoPlay"), Boolean.getBoolean("RecordingMode"),
				Boolean.getBoolean("uservoice"), Boolean.getBoolean("istablet"),
				Long.getLong("soundMillis", 1500));
		OpenBook book = controller.get();
		ServiceController<AudioService> pageTurn = null;
		String shown = "";
		int heard = 0;
		// seconds defaults to 10, giving 101 slices from 0 to 10000 ms.
		for (long ms = 0; ms <= 1000 * Long.getLong("seconds", 10) && !book.isFinishing(); ms += 100) {
			// Android runs the services that the book starts; Robolectric only records them.
			for (Intent started; (started = shadowOf(book.getApplication()).getNextStartedService()) != null;) {
				// The previous page-turn service is destroyed first, so its player is released
				// before the next one plays.
				if (pageTurn != null)
					pageTurn.destroy();
				pageTurn = Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1);
			}
			String now = book.tvPageNo.getText() + ", paragraph " + book.currentParaNo
					+ (book.tvParagraph.getVisibility() == View.VISIBLE ? ": " + book.tvParagraph.getText() : "");
			// Only a changed line is printed; shown is updated inside the format call.
			if (!now.equals(shown))
				System.out.println(String.format("%6.1f s  %s", ms / 1000.0, shown = now));
			BookHost.idleUntil(ms + 100);
			for (; heard < BookHost.sounds.size(); heard++)
				System.out.println(String.format("%6.1f s  sound %s", (ms + 100) / 1000.0, BookHost.sounds.get(heard)));
		}
		if (book.isFinishing())
			System.out.println("the book closed");

		View screen = book.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
