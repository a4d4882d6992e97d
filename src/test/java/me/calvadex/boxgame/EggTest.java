/*
 * Tests the easter-egg features under Robolectric by driving Main through the Start helpers with
 * the companion package installed. Each test types /egg commands, then checks D.options' found
 * eggs and chosen style, the entries of the style chooser, or pixels of the rendered game view.
 * Most tests begin with play(). The last test removes the companion package again and checks that
 * no egg can be found without it.
 */
package me.calvadex.boxgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import at.playify.boxgameegg.EggApp;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.Egg;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class EggTest {
	/** Installs the companion, launches Main and starts lv1. */
	private static void play() throws Exception {
		Start.installEgg();
		Start.play();
	}

	/**
	 * Renders the current game view into a fresh ARGB bitmap of the view's size, so tests can
	 * compare pixels before and after a command.
	 */
	private static Bitmap drawGame() {
		Bitmap b = Bitmap.createBitmap(D.game.getWidth(), D.game.getHeight(), Bitmap.Config.ARGB_8888);
		D.game.draw(new Canvas(b));
		return b;
	}

	@Test
	public void regeIsFoundWornAndRains() throws Exception {
		play();
		Bitmap before = drawGame();
		Start.type("&/egg rege&");
		assertTrue(D.options.eggs.contains("rege"));
		assertEquals("rege", D.options.style.style);
		// A rain streak over the sky: the darker of the rain picture's colour and the sky's (Draw.write darkens).
		int rain = Egg.bit("rain").getPixel(3, 5), sky = before.getPixel(before.getWidth() / 2, before.getHeight() / 4);
		// Each channel takes the lower of the two values: for example, rain (40, 90, 200) over sky
		// (120, 180, 255) gives (40, 90, 200).
		int streak = Color.rgb(Math.min(Color.red(rain), Color.red(sky)), Math.min(Color.green(rain), Color.green(sky)), Math.min(Color.blue(rain), Color.blue(sky)));
		Bitmap after = drawGame();
		int[] px = new int[after.getWidth() * after.getHeight()];
		after.getPixels(px, 0, after.getWidth(), 0, 0, after.getWidth(), after.getHeight());
		assertTrue("no rain drawn", Arrays.stream(px).anyMatch(p -> p == streak));
		// Reuses px for the earlier frame, which has the same size; finding no streak there shows
		// that the colour comes from the rain and not from the level itself.
		before.getPixels(px, 0, after.getWidth(), 0, 0, after.getWidth(), after.getHeight());
		assertFalse(Arrays.stream(px).anyMatch(p -> p == streak));
	}

	@Test
	public void datwDarkensAllButThePlayersSurroundings() throws Exception {
		play();
		Start.type("&/egg datw&");
		Bitmap b = drawGame();
		// The view is taken as 32 cells wide, and the same cell size is used vertically, so a
		// 1280-pixel-wide bitmap gives 40-pixel cells.
		float cell = b.getWidth() / 32F;
		assertEquals(Color.BLACK, b.getPixel(b.getWidth() / 2, b.getHeight() / 4));
		// Samples half a cell above the player's centre, which must stay lit.
		int near = b.getPixel((int) (D.p.bound.cx() * cell), (int) ((D.p.bound.cy() - 0.5F) * cell));
		assertTrue(Integer.toHexString(near), Color.blue(near) > 100);
	}

	@Test
	public void unknownEggNamesAreUnknownCommands() throws Exception {
		play();
		Start.type("&/egg nope&");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unknown Command: \"/egg nope\""));
		// A bare /egg without a name is rejected the same way, and neither attempt stores an egg
		// or sets a style.
		Start.type("&/egg&");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unknown Command: \"/egg\""));
		assertTrue(D.options.eggs.isEmpty());
		assertEquals("", D.options.style.style);
	}

	@Test
	public void theStyleChooserListsTheFoundEggs() throws Exception {
		play();
		Start.type("&/egg rege&");
		Start.type("&/egg datw&");
		// /p wants the hour of day plus two; typed again if the hour turned meanwhile.
		for (int i = 0; i < 2 && !Start.texts(Start.front()).contains("Customize Player"); i++)
			Start.type("&/p " + (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) + "&");
		// After this click the front window lists full first, then the found eggs in the order
		// asserted.
		Start.step("click:datw");
		assertEquals(Arrays.asList("full", "datw", "rege"), Start.texts(Start.front()));
		// A long press forgets a found egg; "full" stays.
		Start.step("long:datw");
		Start.step("long:full");
		assertEquals(Arrays.asList("full", "rege"), Start.texts(Start.front()));
		assertFalse(D.options.eggs.contains("datw"));
		Start.step("click:rege");
		// Confirming with OK stores the chosen egg as the style.
		Start.step("click:OK");
		assertEquals("rege", D.options.style.style);
	}

	@Test
	public void longPressOnCreditsTakesTheEggOff() throws Exception {
		play();
		Start.type("&/egg rege&");
		// The O key opens the options; the long press on Credits then sets the style back to full.
		Start.step("key:O");
		Start.step("long:Credits");
		assertEquals("full", D.options.style.style);
	}

	@Test
	public void withoutTheCompanionThereAreNoEggs() throws Exception {
		// Installed, then removed: launching Main (onResume) must read the companion again.
		Start.installEgg();
		// Because the package is removed after installEgg, only the launch can notice that it is
		// gone, and the version then reads NONE.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(EggApp.PACKAGE);
		Start.launch(null);
		assertEquals("NONE", Egg.version());
		// Closes the first dialog with OK and starts lv1 by hand, since play() would install the
		// companion again.
		Start.step("click:OK");
		Start.step("click:lv1");
		Start.type("&/egg rege&");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unknown Command"));
		assertFalse(D.options.eggs.contains("rege"));
	}
}
