/*
 * Launches Main with the launcher intent, closes the changelog with OK, and checks that the front
 * window's texts include the title, every menu section and the lv1 row with its two stars.
 */
package me.calvadex.boxgame;

import static org.junit.Assert.assertTrue;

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
		Start.step("click:OK");
		List<String> shown = Start.texts(Start.front());
		for (String text : new String[]{"BoxGame", "LVL", "DRAW", "COOP", "EXTRA", "DOWNLOAD", "lv1 ☆☆"})
			assertTrue(text + " in " + shown, shown.contains(text));
	}
}
