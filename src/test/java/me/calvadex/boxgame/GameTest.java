/*
 * Robolectric tests that drive the whole game through Start's helpers and then check the state
 * that stays behind: LReg's active level and progress sets, D.options, the toasts and the drawn
 * pixels. Most tests begin with Start.play() or Start.launch(null). LReg.active and the player's
 * abilities outlive a single test, so the tests that change them put them back before they end.
 * The last few tests check Bound.collide, Loader's level data and Locker directly, without a
 * running game.
 */
package me.calvadex.boxgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Vector;

import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.type.Locker;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.views.ButtonBar;
import me.calvadex.boxgame.views.CMDButton;
import me.calvadex.boxgame.views.PauseButton;

/**
 * Native graphics mode makes drawing fill real bitmap pixels, which the death-mark and icon tests
 * read back; the qualifiers give a 640 by 360 dp landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameTest {
	@Test
	public void playingLv1ToItsFinishUnlocksLv2() throws Exception {
		Start.play();
		assertEquals("lv1", LReg.active.name);
		// Holding D walks the player from lv1's start into its finish; the toast names the
		// finished level by the title that the LVL tab shows under lv1.
		Start.key("D", 1500);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("done:  First Try ★"));
		// Finishing moves on to lv2 and records progress in both sets: lv1 as played and lv2 as
		// unlocked.
		assertEquals("lv2", LReg.active.name);
		assertTrue(LReg.unlocked.contains("lv2"));
		assertTrue(LReg.played.contains("lv1"));
	}

	@Test
	public void mainMenuListsEachTabWithItsStars() throws Exception {
		// Emptying the store first means the DOWNLOAD tab can list only the upload seeded below.
		FirebaseDatabase.getInstance().getReference().setValue(null);
		Start.launch(null);
		// OK closes the changelog dialog shown at launch.
		Start.step("click:OK");
		// Upload keys have the form "title | user"; the tab is expected to show only the title,
		// "Hill".
		FirebaseDatabase.getInstance().getReference("Levels").child("Hill | bob").child("data").setValue(Loader.getLevelData(LReg.getByName("lv2")));
		// Putting coop1 into played and nodeath is expected to fill both of its stars, while an
		// untouched level such as coop6 keeps ☆☆.
		Start.type("&/list add played coop1&");
		Start.type("&/list add nodeath coop1&");
		shows("DOWNLOAD", "Hill");
		shows("DRAW", "draw", "draw19", "draw_ext4");
		shows("COOP", "coop1 ★★", "First Coop", "coop6 ☆☆");
		shows("EXTRA", "big1 ☆☆", "Flight Course", "ext4 ☆☆");
		shows("LVL", "lv1 ☆☆", "First Try", "lv72 ☆☆", "Hated Jumps");
	}

	@Test
	public void respawnBlockKillsAndMarksTheDeathPauseAndRestartWork() throws Exception {
		Start.play();
		Start.type("&/level lv3&");
		// O opens the options menu, Deaths toggles showdeaths (off by default in Options), and O
		// closes the menu again, so the death mark gets drawn.
		Start.key("O", 0);
		Start.step("click:Deaths");
		Start.key("O", 0);
		// lv3 starts at 0.6 8.2 with a respawn block at 3,8: walk right until the first death
		Start.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
		// Ticks run one at a time until the first death, with a three-second wall-clock limit so
		// that a player who never dies fails the asserts below instead of hanging.
		for (long end = System.currentTimeMillis() + 3000; D.options.deathcount == 0 && System.currentTimeMillis() < end; ) Start.run(1);
		Start.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
		Start.run(200);
		assertEquals(1, D.options.deathcount);
		assertEquals("1 Death", ButtonBar.text);
		// Respawn puts the player back at lv3's start: x only within 0.4 of 0.6, y within 0.01 of
		// 8.2.
		assertEquals(0.6F, D.p.bound.x, 0.4F);
		assertEquals(8.2F, D.p.bound.y, 0.01F);
		// Options.deaths creates an empty set for a missing key, so a death that left no mark
		// fails on next() rather than on a null.
		Bound mark = D.options.deaths.get("lv3").iterator().next();
		// The mark's right edge has to reach past 2.9, the column of the respawn block at x 3.
		assertTrue(mark.toString(), mark.x + mark.w > 2.9F);
		// the mark tints the air where the player died
		Bitmap b = Bitmap.createBitmap(D.game.getWidth(), D.game.getHeight(), Bitmap.Config.ARGB_8888);
		D.game.draw(new Canvas(b));
		// Screen pixels per grid cell, because a level is 32 by 18 cells.
		float cw = D.game.getWidth() / 32F, ch = D.game.getHeight() / 18F;
		// The pixel at the mark's centre has to be more than 40 redder than the pixel three cells
		// above it.
		assertTrue(Color.red(b.getPixel((int) (mark.cx() * cw), (int) (mark.cy() * ch))) > Color.red(b.getPixel((int) (mark.cx() * cw), (int) ((mark.cy() - 3) * ch))) + 40);

		// While P has paused the game, holding D must leave x exactly where it was.
		Start.key("P", 0);
		float x = D.p.bound.x;
		Start.key("D", 300);
		assertTrue(D.options.pause);
		assertEquals(x, D.p.bound.x, 0);
		Start.key("P", 0);
		// A second P resumes the game, and D moves the player right again.
		Start.key("D", 100);
		assertTrue(D.p.bound.x > x);
		// R restarts the level at exactly x 0.6, and the restart adds one to the death count.
		Start.key("R", 0);
		Start.run(100);
		assertEquals(0.6F, D.p.bound.x, 0);
		assertEquals(2, D.options.deathcount);
	}

	@Test
	public void progressAndSettingsSurviveARestart() throws Exception {
		Start.play();
		// drawsel and draw_ground are clicked so that the tap at cell 5,10 places ground there;
		// that cell is checked after the restart.
		Start.type("&/level draw&");
		Start.key("O", 0);
		Start.step("click:drawsel");
		Start.step("click:draw_ground");
		Start.tap(5, 10, 50);
		Start.key("O", 0);
		Start.step("click:drawsel");
		Start.key("O", 0);
		Start.type("&/level lv1&");
		// Finishing lv1 makes lv2 active, and R in lv2 counts one death and leaves one mark there.
		Start.key("D", 1500);
		Start.key("R", 0);
		Start.key("O", 0);
		// LJR is expected to leave control at 1, which is read back after the restart.
		Start.step("click:LJR");
		Start.key("O", 0);
		// the game still runs while the new Main is built
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(Start.main);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(Start.main);
		// Clearing the two sets means the asserts below pass only if the new Options restores
		// LReg.played and LReg.unlocked from SharedPreferences, as its constructor does.
		LReg.played.clear();
		LReg.unlocked.clear();

		Start.launch(null);
		// A toast starting with TickError would mean the tick thread failed while Main was being
		// rebuilt.
		assertFalse(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("TickError"));
		assertTrue(LReg.played.contains("lv1"));
		assertTrue(LReg.unlocked.contains("lv2"));
		assertEquals(1, D.options.deathcount);
		// Options.deaths.get never returns null, so this counts the marks restored from the saved
		// "deaths" text.
		assertEquals(1, D.options.deaths.get("lv2").size());
		assertEquals(1, D.options.control);
		// Options saves LReg.active's name under "level", and lv2 was active at the save.
		assertEquals("lv2", LReg.active.name);
		// The ground block placed before the restart has to come back with the draw level's saved
		// data.
		assertEquals("ground", LReg.getByName("draw").get(5, 10).name);
	}

	@Test
	public void consoleCommands() throws Exception {
		Start.play();
		Start.type("&/level lv5&");
		assertEquals("lv5", LReg.active.name);
		Start.type("&/tp 3 4&");
		// The toast shows the size still at 0.8 by 0.8, because /tp 3 4 sets only the position.
		assertEquals("Teleported to 3.0 4.0 0.8 0.8", ShadowToast.getTextOfLatestToast());
		// /tp closes the options menu; with none open the menu must still open afterwards
		Start.key("O", 0);
		assertTrue(D.options.optmenu);
		Start.key("O", 0);
		Start.type("&/pos&");
		Start.run(100);
		// The first text of the front window ends with the active level, lv5.
		assertTrue(Start.texts(Start.front()).toString(), Start.texts(Start.front()).get(0).endsWith("lvl:  lv5"));
		Start.type("&/fly&");
		Start.type("&/god&");
		Start.type("&/set jump 5&");
		assertTrue(D.p.ability.fly && D.p.ability.god);
		assertEquals(5, D.p.ability.jump);
		Start.type("&/clear blocks&");
		assertEquals("Blocks cleared", ShadowToast.getTextOfLatestToast());
		// /clear blocks leaves air at 12,17, where lv5 has its finish; /reset below brings the
		// finish back.
		assertEquals("air", LReg.getByName("lv5").get(12, 17).name);
		Start.type("&/list add played lv1&");
		Start.type("&/list get played&");
		Start.run(100);
		assertEquals("lv1", Start.texts(Start.front()).get(0));
		// /reset returns to lv1, empties played, removes fly and god, and restores lv5's blocks.
		Start.type("&/reset&");
		assertEquals("lv1", LReg.active.name);
		assertTrue(LReg.played.isEmpty());
		assertFalse(D.p.ability.fly || D.p.ability.god);
		assertEquals("finish", LReg.getByName("lv5").get(12, 17).name);
		Start.type("&/nope&");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unknown Command"));
	}

	@Test
	public void saveThenLoadRestoresADrawLevel() throws Exception {
		Start.play();
		Start.type("&/level lv2&");
		// /save puts lv2's data on the clipboard, where /load reads it, as the failing load below
		// shows.
		Start.type("&/save&");
		String lv2 = Loader.getLevelData(LReg.getByName("lv2"));
		Start.type("&/level draw&");
		Start.type("&/load&");
		assertEquals("Loaded Level", ShadowToast.getTextOfLatestToast());
		// The draw level now holds exactly lv2's blocks and start.
		assertEquals(lv2, Loader.getLevelData(LReg.getByName("draw")));
		// the player stands at the loaded start, not at the draw level's old one
		assertEquals(LReg.getByName("lv2").start.x, D.p.bound.x, 0.01F);
		assertEquals(LReg.getByName("lv2").start.y, D.p.bound.y, 0.01F);
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Clipboard text that is no level makes Loader.load return false, and a failed load leaves
		// the level unchanged.
		clip.setPrimaryClip(ClipData.newPlainText("", "no level"));
		Start.type("&/load&");
		assertEquals("Clipboard is not a Level", ShadowToast.getTextOfLatestToast());
		assertEquals(lv2, Loader.getLevelData(LReg.getByName("draw")));
	}

	@Test
	public void boundsCollideOnlyWhenTheyOverlap() {
		Bound a = new Bound(1, 1, 1, 1);
		// the neighbours on each side and at a corner only touch it
		for (float[] n : new float[][]{{0, 1}, {2, 1}, {1, 0}, {1, 2}, {2, 2}}) assertFalse(a.collide(new Bound(n[0], n[1], 1, 1)));
		// Placed at 1.99, the new bound overlaps a by 0.01 along x and by 0.5 along y, so they
		// collide: 1 < 2.99 and 1.99 < 2.
		assertTrue(a.collide(new Bound(1.99F, 1.5F, 1, 1)));
		// A bound lying wholly inside a collides as well.
		assertTrue(a.collide(new Bound(1.2F, 1.2F, 0.5F, 0.5F)));
	}

	@Test
	public void levelDataRoundTripsAndTheGridIsWalledIn() throws Exception {
		Start.launch(null);
		Level l = new Level("test");
		// Block i goes to cell (i*5, i*3), from 0,0 up to 25,15, so all six lie inside the 32 by
		// 18 grid.
		String[] names = {"ground", "respawn", "check", "sswitch", "sswitched", "move"};
		for (int i = 0; i < names.length; i++) l.setBlock(i * 5, i * 3, BReg.getBlock(names[i]));
		// A start with its own size is written with four fields, so load reads w and h back
		// instead of using the 0.8 default.
		l.start(new Bound(2.5F, 3.5F, 0.8F, 1.6F));
		String data = Loader.getLevelData(l);
		Level draw = LReg.getByName("draw3");
		assertTrue(Loader.load(data, draw, false));
		for (int i = 0; i < names.length; i++) assertEquals(names[i], draw.get(i * 5, i * 3).name);
		assertEquals(l.start, draw.start);
		// Writing the loaded level out again gives the same string, so the format round-trips.
		assertEquals(data, Loader.getLevelData(draw));
		// a "dw" packet names its level after a '$'
		assertTrue(Loader.load(Loader.getLevelData(LReg.getByName("lv2")) + "$draw4", null, false));
		assertEquals(Loader.getLevelData(LReg.getByName("lv2")), Loader.getLevelData(LReg.getByName("draw4")));
		// Text that is no level returns false and leaves draw3 as it was loaded above.
		assertFalse(Loader.load("no level", draw, false));
		assertEquals(data, Loader.getLevelData(draw));

		// The cell one step outside the grid on each side reads as the "outside" block.
		for (int[] c : new int[][]{{-1, 0}, {32, 0}, {0, -1}, {0, 18}}) assertEquals("outside", l.get(c[0], c[1]).name);
		// This bound sticks half a cell out past the left edge, so the level collides with it
		// unless noclip is on.
		Bound out = new Bound(-0.5F, 5, 0.8F, 0.8F);
		assertTrue(l.collide(out));
		D.p.ability.noclip = true;
		assertFalse(l.collide(out));
		// noclip is switched off again so that later tests collide normally.
		D.p.ability.noclip = false;
	}

	/** A tick error that comes back on each pass waits a tick between passes instead of spinning. */
	@Test
	public void aRecurringTickErrorWaitsATickBetweenPasses() throws Exception {
		Start.play();
		Level active = LReg.active;
		long before = passes();
		// With no active level every tick pass fails; active is put back before the assert so that
		// later tests still have a level.
		LReg.active = null;
		Start.run(300);
		LReg.active = active;
		// Fewer than 60 passes in those 300 shows the passes are spaced out and not spinning.
		assertTrue(String.valueOf(passes() - before), passes() - before < 60);
	}

	/**
	 * Sums every counter in TickThread.longs; only the difference before and after a run is used.
	 */
	private static long passes() {
		long n = 0;
		for (long l : TickThread.longs) n += l;
		return n;
	}

	/** OK in the command dialog runs the command and lets the paused game go on. */
	@Test
	public void theCommandDialogsOkResumesThePausedGame() throws Exception {
		Start.play();
		// P pauses first, so OK has to resume a game that is already paused.
		Start.key("P", 0);
		Start.run(300);
		Start.type("&/show&");
		// The dialog's first field takes the command, here one that moves the active level's start
		// to 3,4.
		Start.field(0, "/spawn 3 4");
		Start.step("click:OK");
		Start.run(300);
		// The spawn command ran, the tick lock is open again, and PauseButton.pause is back at
		// 100.
		assertEquals(4, LReg.active.start.y, 0);
		assertFalse(TickThread.lock.isLocked());
		assertEquals(100, PauseButton.pause);
	}

	/** In a draw level one press of a volume key opens the options; its release leaves them open. */
	@Test
	public void aVolumeKeyInADrawLevelOpensTheOptions() throws Exception {
		Start.play();
		Start.type("&/level draw3&");
		Start.key("O", 0);
		Start.step("click:drawsel");
		Start.key("O", 0);
		Start.run(300);
		// Drawing is on and the options menu is closed before the key, so the press itself has to
		// open the menu.
		assertTrue(D.options.draw && !D.options.optmenu);
		Start.key("VOLUME_UP", 0);
		// Running on past the key's release shows that the release does not close the menu again.
		Start.run(300);
		assertTrue(D.options.optmenu);
	}

	/** The command button's icon keeps its size within the button, whatever the button's height. */
	@Test
	public void theCommandButtonsIconKeepsItsShapeAtAnyHeight() throws Exception {
		Start.play();
		Start.type("&/cmd /pos&");
		CMDButton cmd = Start.main.buttons.cmd;
		// The transparent share may differ by at most 0.02 between 150 and 600 pixels, a height
		// four times as large.
		assertEquals(cleared(cmd, 150), cleared(cmd, 600), 0.02);
	}

	/** The share of transparent pixels in the view drawn at size x size. */
	private static double cleared(View v, int size) {
		// Exact measure specs and a matching layout make the view draw at size by size pixels.
		v.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, size, size);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		// Counts the fully transparent pixels; at 600 the divisor is 360000.
		for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) if (Color.alpha(b.getPixel(x, y)) == 0) n++;
		return n / (double) (size * size);
	}

	@Test
	public void lockerBlocksUntilUnlockedOrInterrupted() throws Exception {
		// Locker(true) starts locked, so runlock blocks the waiting thread.
		final Locker lock = new Locker(true);
		// A Vector, because two threads add to the list.
		final List<String> ends = new Vector<>();
		Runnable wait = () -> {
			try {
				lock.runlock();
				ends.add("opened");
			} catch (InterruptedException e) {
				ends.add("interrupted");
			}
		};
		Thread t = new Thread(wait);
		t.start();
		// After 200 ms the thread is still waiting.
		t.join(200);
		assertTrue(t.isAlive());
		// unlock releases the waiter, which records "opened".
		lock.unlock();
		t.join(2000);
		// Locked again so that the second waiter blocks until it is interrupted.
		lock.lock();
		t = new Thread(wait);
		t.start();
		t.join(200);
		assertTrue(t.isAlive());
		t.interrupt();
		t.join(2000);
		// Both endings in order: the first waiter released by unlock, the second by the interrupt.
		assertEquals(List.of("opened", "interrupted"), ends);
	}


	/** Clicks the tab and checks that its list shows each text. */
	private static void shows(String tab, String... texts) throws Exception {
		// Running 200 gives the tab time to fill its list before its texts are read; a missing
		// text fails with the whole shown list in the message.
		Start.click(tab, false);
		Start.run(200);
		List<String> shown = Start.texts(Start.front());
		for (String text : texts) assertTrue(text + " in " + shown, shown.contains(text));
	}
}
