package me.calvadex.boxgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import me.calvadex.boxgame.level.LReg;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameTest {
	@Test
	public void playingLv1ToItsFinishUnlocksLv2() throws Exception {
		Start.launch(null);
		Start.step("click:OK");
		Start.step("click:lv1");
		assertEquals("lv1", LReg.active.name);
		Start.key("D", 1500);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("done:  First Try ★"));
		assertEquals("lv2", LReg.active.name);
		assertTrue(LReg.unlocked.contains("lv2"));
		assertTrue(LReg.played.contains("lv1"));
	}
}
