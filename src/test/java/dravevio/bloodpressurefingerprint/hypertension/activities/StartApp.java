/*
 * Launches MainActivity once under Robolectric, runs what the main looper has queued, then dumps
 * the main window and each dialog still showing. For each window, show prints its visible view
 * tree through print and renders the window into a PNG file.
 */
package dravevio.bloodpressurefingerprint.hypertension.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: `mvn -q test -Dtest=StartApp`. Robolectric launches MainActivity as a phone would; this
 * prints each visible view of the main screen and of each dialog open on it, and saves each window
 * as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the messages queued during setup, so the first-run dialogs and the layout are in
		// place before anything is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		show("main", activity.getWindow().getDecorView());
		int n = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dismissed dialogs stay in the shown list, so only those still showing are dumped;
			// the numbering counts only these, starting at dialog1.
			if (dialog.isShowing()) {
				show("dialog" + ++n, dialog.getWindow().getDecorView());
			}
		}
	}

	private static void show(String name, View window) throws Exception {
		System.out.println("== " + name);
		print(window);
		// The bitmap takes the size the window was laid out to; ARGB_8888 keeps transparency, and
		// PNG output ignores the quality value 100.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/" + name + ".png");
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A view with an id prints its resource entry name, plus its text if it is a TextView; a
		// TextView without an id prints only its text; other views without an id print nothing but
		// are still searched for children.
		if (view.getId() != View.NO_ID) {
			System.out.println(view.getResources().getResourceEntryName(view.getId())
					+ (view instanceof TextView ? ": " + ((TextView)view).getText() : ""));
		} else if (view instanceof TextView) {
			System.out.println("(text): " + ((TextView)view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
