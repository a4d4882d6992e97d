/*
 * Checks that launching the app first shows a changelog dialog with dark text on a light
 * background, and that pressing OK brings up the main menu. The native graphics mode makes the
 * dialog draw real pixels, so the test can compare the luminance of one sampled background pixel
 * with the text colour.
 */
package me.calvadex.boxgame;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartTest {
	@Test
	public void startShowsTheMainMenu() throws Exception {
		Start.launch(null);
		// the changelog's black text stands on a light dialog background
		View changelog = Start.front();
		Bitmap b = Bitmap.createBitmap(changelog.getWidth(), changelog.getHeight(), Bitmap.Config.ARGB_8888);
		changelog.draw(new Canvas(b));
		// Samples one point of the drawn dialog: for a 400×200 view that is pixel (300, 100).
		float background = Color.luminance(b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 2));
		// Luminance runs from 0 to 1, so black text (0) needs a background above 0.5.
		assertTrue(background + " behind black", background - Color.luminance(text(changelog).getCurrentTextColor()) > 0.5F);
		Start.step("click:OK");
		List<String> shown = Start.texts(Start.front());
		for (String text : new String[]{"BoxGame", "LVL", "DRAW", "COOP", "EXTRA", "DOWNLOAD", "lv1 ☆☆"})
			assertTrue(text + " in " + shown, shown.contains(text));
	}

	private static TextView text(View v) {
		// Searches depth-first and returns the first TextView whose text begins with "Changelog",
		// or null if none exists, which makes the caller throw.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Changelog")) return (TextView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = text(((ViewGroup) v).getChildAt(i));
			if (t != null) return t;
		}
		return null;
	}
}
