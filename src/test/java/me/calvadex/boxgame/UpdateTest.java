/*
 * Drives the in-app update flow through its entry points: an account's Update button, launch, an
 * update push, and the typed "run new" command. store() resets the process-wide database to one
 * account and a latest version, and restore() writes the prefs as if that account were already
 * logged in on bxgm_0.1.2. serve() starts a loopback HTTP server once and points the
 * "boxgame.update.host" property at it, so downloads fetch APK from it. Results arrive
 * asynchronously, so helpers poll Start.run until a toast, started activity or dialog appears.
 * Then the test checks toasts, the AutoUpdater dialog, notification 1000 and the intents that were
 * started.
 */
package me.calvadex.boxgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import me.calvadex.boxgame.network.IntentReceiver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class UpdateTest {
	/**
	 * The exact bytes served for bxgm_0.1.3.apk, compared later with the downloaded file.
	 */
	private static final byte[] APK = "bxgm_0.1.3 package".getBytes();
	/**
	 * Static and created only on the first serve() call, so every test in the process shares one
	 * server and its port.
	 */
	private static HttpServer host;

	@Test
	public void accountUpdateDownloadsTheNewVersionOrSaysWhyNot() throws Exception {
		// Must run before the download so the app's update host resolves to the local server.
		serve();
		// The rank "update.version" is what lets the Update button go ahead.
		store("update.version", "bxgm_0.1.3");
		Start.launch(null);
		Start.step("click:OK");
		Start.step("key:O");
		Start.step("click:Account");
		// Fields 0 and 1 take the user name and password that store() put under account/dev.
		Start.step("field:0:dev");
		Start.step("field:1:pw");
		Start.step("click:OK");
		Start.step("click:Account");
		Start.step("click:Update");
		assertEquals("new Version found", ShadowToast.getTextOfLatestToast());
		assertUpdateDialog("bxgm_0.1.3");
		Start.step("click:YES");
		Intent install = started();
		// The download is saved in the external cache, named after the version plus ".apk".
		File file = new File(app().getExternalCacheDir(), "bxgm_0.1.3.apk");
		assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
		assertEquals("Downloaded sucessfully", ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// a version the host lacks fails with the error toast and no installer
		FirebaseDatabase.getInstance().getReference("last/game").setValue("bxgm_0.1.4");
		Start.step("click:Update");
		Start.step("click:YES");
		// Polls up to 50 rounds, stopping early once the error toast shows.
		for (int i = 0; i < 50 && !"Error searching for Updates".equals(ShadowToast.getTextOfLatestToast()); i++) Start.run(50);
		assertEquals("Error searching for Updates", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// Not newer than the installed bxgm_0.1.2, so no dialog follows.
		FirebaseDatabase.getInstance().getReference("last/game").setValue("bxgm_0.1.2");
		Start.step("click:Update");
		assertEquals("No new Version found", ShadowToast.getTextOfLatestToast());
		// a developer takes the rank away while the menu is open
		FirebaseDatabase.getInstance().getReference("account/dev/rank").setValue("beta");
		// Gives the rank change time to reach the running app before the click.
		Start.run(100);
		Start.step("click:Update");
		assertEquals("Ask a Developer for Permission", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithTheRankOffersANewerVersion() throws Exception {
		store("update.version", "bxgm_0.1.3");
		// With the rank already in prefs, launching alone triggers the version check, without any
		// login steps.
		restore("update.version");
		Start.launch(null);
		assertEquals("new Version found", ShadowToast.getTextOfLatestToast());
		assertUpdateDialog("bxgm_0.1.3");
	}

	@Test
	public void updatePushLeadsThroughItsDownloadActionToTheDialog() throws Exception {
		// the store knows no newer version: only the push's version can bring up the dialog
		store("update.version", "bxgm_0.1.2");
		restore("update.version");
		push("update", null, "bxgm_0.1.3", null);
		// Update and message pushes both post under id 1000.
		Notification n = notifications().getNotification(1000);
		assertEquals("BoxGame Update available.", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("bxgm_0.1.2->bxgm_0.1.3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Download", n.actions[0].title);
		// Takes out the intent wrapped in the action's PendingIntent so the test can deliver it by
		// hand.
		Intent download = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		// Handling the Download action cancels the notification and starts Main with the UPDATE
		// action and the version in "last".
		Robolectric.buildService(IntentReceiver.class, download).create().startCommand(0, 1);
		assertEquals(0, notifications().size());
		Intent open = started();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		assertEquals("me.calvadex.boxgame.UPDATE", open.getAction());
		assertEquals("bxgm_0.1.3", open.getStringExtra("last"));
		Robolectric.buildActivity(Main.class, open).setup();
		Start.run(200);
		assertUpdateDialog("bxgm_0.1.3");
	}

	@Test
	public void messagePushNotifiesOnlyPlayersWithItsRanks() throws Exception {
		// Only the prefs rank matters here, and it holds "beta" but not "update.version".
		restore("beta");
		push("message", "Hello", "Server restarts at 8", null);
		Notification n = notifications().getNotification(1000);
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Server restarts at 8", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// neither replaces it: the player lacks "dev" and, for the update, "update.version"
		push("message", "Hello", "for developers", "beta,dev");
		push("update", null, "bxgm_0.1.3", null);
		// Still one notification, identical to the first, so neither later push posted anything.
		assertEquals(1, notifications().size());
		assertEquals(n, notifications().getNotification(1000));
	}

	@Test
	public void runNewPostsTheUpdateNotificationThatOpensTheDialog() throws Exception {
		store("update.version", "bxgm_0.1.2");
		restore("update.version");
		Start.launch(null);
		Start.type("&/run new bxgm_0.1.3&");
		Notification n = notifications().getNotification(1000);
		assertEquals("BoxGame Update available.", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("bxgm_0.1.2->bxgm_0.1.3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent download = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		assertEquals(IntentReceiver.class.getName(), download.getComponent().getClassName());
		assertEquals("me.calvadex.boxgame.UPDATE", download.getAction());
		// Main is running (singleTask): the opened intent arrives as a new intent
		Robolectric.buildService(IntentReceiver.class, download).create().startCommand(0, 1);
		assertEquals(0, notifications().size());
		Start.main.onNewIntent(started());
		Start.run(100);
		assertUpdateDialog("bxgm_0.1.3");
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The online store with the account dev/pw holding the ranks, and the latest game version. */
	private static void store(String ranks, String last) {
		// Clearing the root drops every path left by earlier tests in this process.
		FirebaseDatabase.getInstance().getReference().setValue(null);
		Map<String, String> account = new HashMap<>();
		account.put("password", "pw");
		account.put("rank", ranks);
		FirebaseDatabase.getInstance().getReference("account/dev").setValue(account);
		FirebaseDatabase.getInstance().getReference("last/game").setValue(last);
	}

	/** The prefs as the app saved them after dev logged in with the ranks on this version. */
	private static void restore(String ranks) {
		// commit() writes synchronously, so the values are in place before the app reads them.
		app().getSharedPreferences("options", Context.MODE_PRIVATE).edit().putString("user", "dev").putString("pass", "pw")
			.putString("rank", ranks).putString("version", "bxgm_0.1.2").commit();
	}

	/** Delivers a push as Android would. */
	private static void push(String body, String title, String text, String rank) {
		// Builds semicolon-separated key=value pairs and leaves out title and rank when null:
		// push("message", "Hello", "Hi", null) gives
		// "gcm.notification.body=message;google.c.a.c_l=Hi;gcm.notification.title=Hello".
		Start.push("gcm.notification.body=" + body + ";google.c.a.c_l=" + text + (title == null ? "" : ";gcm.notification.title=" + title) + (rank == null ? "" : ";rank=" + rank));
	}

	private static void assertUpdateDialog(String latest) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("AutoUpdater", shadowOf(d).getTitle().toString());
		// The "from" version bxgm_0.1.2 is the one restore() writes as the installed version.
		assertTrue(Start.texts(Start.front()).toString(), Start.texts(Start.front()).contains("New Version Found. Would you like to download this Version?\nbxgm_0.1.2 -> " + latest));
	}

	private static Intent started() {
		Intent i = null;
		// Polls up to 100 rounds for the next started activity and fails if none appears.
		for (int n = 0; n < 100 && (i = shadowOf(app()).getNextStartedActivity()) == null; n++) Start.run(50);
		assertNotNull(i);
		return i;
	}

	/** A plain local file server stands in for the update host, serving bxgm_0.1.3.apk. */
	private static void serve() throws Exception {
		if (host == null) {
			// Port 0 lets the system choose a free port on loopback only.
			host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			host.createContext("/", exchange -> {
				boolean found = exchange.getRequestURI().getPath().equals("/bxgm_0.1.3.apk");
				// The length −1 sends the 404 with no body; found requests get exactly APK.length
				// bytes.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
				try (OutputStream out = exchange.getResponseBody()) {
					if (found) out.write(APK);
				}
			});
			host.start();
		}
		// Set on every call, so each test points the property at the shared server's port.
		System.setProperty("boxgame.update.host", "http://127.0.0.1:" + host.getAddress().getPort());
	}
}
