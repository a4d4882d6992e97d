/*
 * Drives the game through Start's helpers the way a player would: launch and start lv1, type chat
 * commands, press keys, click texts in the front window. It then checks toasts, level and
 * achievement state, shown texts, and the lines a plain socket peer receives. The network tests
 * meet the game on loopback port 49149 and disconnect D.connect in a finally block, so the
 * connection ends even when an assertion fails.
 */
package me.calvadex.boxgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.calvadex.boxgame.data.Achievement;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.views.ButtonBar;

/** The plain slips of issue 7, each through the path a player takes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class SlipTest {
	/** 1: /spawn x y sets the active level's spawn. */
	@Test
	public void spawnSetsTheActiveLevelsSpawn() throws Exception {
		Start.play();
		// Start.type turns every character, the '&' ones included, into virtual keyboard key
		// events for Main.
		Start.type("&/spawn 3 4&");
		// Running the looper lets the command's toast appear before it is read.
		Start.run(100);
		assertEquals("Level spawn is 3.0 4.0 0.8 0.8", ShadowToast.getTextOfLatestToast());
		assertEquals(4, LReg.active.start.y, 0);
	}

	/** 6, 7, 8: English texts: ext1's 100 seconds, the NFC share rows, /help without raw keys. */
	@Test
	public void englishTextsShowTheirWords() throws Exception {
		// Must be set before Start.play launches Main, so the NFC rows can appear under Share.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Start.play();
		// Presses and releases O at once; the 500 ms run lets the window it opens appear before
		// click searches the front window.
		Start.key("O", 0);
		Start.run(500);
		Start.step("click:Share");
		Start.step("click:NFC : Teleport to Level");
		assertTrue(Start.texts(Start.front()).contains("NFC : Teleport to Position"));
		Start.type("&/help&");
		String help = Start.texts(Start.front()).toString();
		// Passing the help text as the message prints all of it if the check fails.
		assertFalse(help, help.contains("command."));
		Start.type("&/level ext1&");
		Start.run(300);
		assertTrue(ButtonBar.text, ButtonBar.text.contains("/100 Seconds (Last:"));
	}

	/** 10, 4, 2: a joining peer gets darkness in the 'op' line; /connect packet@n sends with "@0" or names a missing player. */
	@Test
	public void serverSendsOptionsAndPacketsToAJoiningPeer() throws Exception {
		Start.play();
		Start.type("&/connect server&");
		Start.key("O", 0);
		Start.run(500);
		Start.step("click:Multip.");
		Start.step("click:Optionen");
		Start.step("click:Darkness");
		// Connects as a peer to the server that "/connect server" started on this port.
		try (Socket peer = new Socket("127.0.0.1", 49149)) {
			// A 5 second read timeout makes a missing line fail the test instead of blocking it.
			peer.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
			// Autoflush sends the "rg" line at once, which registers the peer.
			new PrintWriter(peer.getOutputStream(), true).println("rgPeer");
			assertEquals("opCNdK@0", line(in, "op"));
			Start.type("&/connect tsHi@1&");
			// The peer must get the packet with "@0", though the command named "@1".
			assertEquals("tsHi@0", line(in, "tsHi"));
			Start.type("&/connect ab@7&");
			Start.run(100);
			assertEquals("Can't find Player \"7\"", ShadowToast.getTextOfLatestToast());
		} finally {
			D.connect.disconnect();
		}
	}

	/** A server started anew keeps running, and two peers that join at once get their own numbers. */
	@Test
	public void aRestartedServerStaysAndQuickPeersGetTheirOwnIndex() throws Exception {
		Start.play();
		Start.type("&/connect server&");
		Start.run(300);
		Start.type("&/connect server&");
		Start.run(500);
		assertSame(D.server, D.connect);
		// Both sockets connect back to back, before the game loop has run between them.
		try (Socket a = new Socket("127.0.0.1", 49149); Socket b = new Socket("127.0.0.1", 49149)) {
			// Polls for up to 3 seconds in 10 ms runs; it stops once two players are listed or
			// time is up.
			for (long end = System.currentTimeMillis() + 3000; D.connect.players().size() < 2 && System.currentTimeMillis() < end; ) Start.run(10);
			Set<Integer> indices = new HashSet<>();
			for (WirelessPlayer wp : D.connect.players()) indices.add(wp.index);
			// The set drops repeated indices, so two entries prove that each peer got its own
			// number.
			assertEquals(2, indices.size());
		} finally {
			D.connect.disconnect();
		}
	}

	/**
	 * Reads and discards lines until one starts with the prefix; the socket's read timeout bounds
	 * the wait.
	 */
	private static String line(BufferedReader in, String start) throws Exception {
		String line;
		do line = in.readLine(); while (!line.startsWith(start));
		return line;
	}

	/** 9: Multiplayer -> Connect to Server with 127*0*0*1 (keypad without a dot) connects to 127.0.0.1. */
	@Test
	public void serverIpDialogTurnsStarsIntoDots() throws Exception {
		Start.play();
		// Backlog 1 on loopback port 49149 is enough for the one connection the dialog makes.
		try (ServerSocket host = new ServerSocket(49149, 1, InetAddress.getLoopbackAddress())) {
			host.setSoTimeout(5000);
			Start.key("O", 0);
			Start.run(500);
			Start.step("click:Multip.");
			Start.step("click:Connect to Server");
			// Field 0 is the first text field of the front dialog in tree order.
			Start.field(0, "127*0*0*1");
			edit(Start.front()).onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertEquals("127.0.0.1", D.options.lastip);
			// accept returns only once the game has actually connected, and fails after the 5
			// second timeout.
			host.accept().close();
		} finally {
			D.connect.disconnect();
		}
	}

	/**
	 * Depth-first search that returns the first EditText in tree order, or null when there is
	 * none.
	 */
	private static EditText edit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	/** 5, 11: extras done do not award the lv achievements 16 and 8, all lv levels do; three in a row are each shown once, in turn. */
	@Test
	public void lvAchievementsCountTheLvLevelsAndShowInTurn() throws Exception {
		Start.play();
		// Marks every level matching "[eb].*" as played, passed without death and unlocked.
		for (String list : new String[]{"played", "nodeath", "unlocked"}) Start.type("&/list add " + list + " [eb].*&");
		Start.type("&/level lv9&");
		// Holds D for 1500 ms to walk through lv9.
		Start.key("D", 1500);
		assertTrue(LReg.played.contains("lv9"));
		assertEquals(0, Achievement.done);
		for (String list : new String[]{"played", "nodeath", "unlocked"}) Start.type("&/list add " + list + " lv.*&");
		final List<String> shown = new ArrayList<>();
		((ViewGroup) Start.main.view.findViewWithTag("a_bottom")).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				shown.add(Start.texts(child).get(0));
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {}
		});
		Start.type("&/level lv1&");
		Start.key("D", 1500);
		assertEquals("lv2", LReg.active.name);
		// Idles 20 seconds of looper time, so the queued popups show one after another.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(Arrays.asList("Like the Title", "Star-Lord", "Unlock"), shown);
	}
}
