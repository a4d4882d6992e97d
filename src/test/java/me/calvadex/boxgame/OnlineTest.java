/*
 * Robolectric tests of the account, upload, rank, message, text-key report and ban paths against
 * the Firebase Realtime Database, driven mostly through the options menu's Account dialogs. The
 * store is emptied before and after each test. Tests seed what they need with account and upload,
 * then read results back with value, which waits for one single-value listener answer. A dialog's
 * answer is taken from the toast its click shows, through enter and toastAfter. The last test
 * checks the store's own listener, removal and transaction behaviour, which the other tests rely
 * on.
 */
package me.calvadex.boxgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.util.DrawUtils;
import me.calvadex.boxgame.util.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class OnlineTest {
	/**
	 * One reference to the store's root, shared by every test and helper.
	 */
	private static final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

	@Before
	public void clear() {
		db.setValue(null);
	}

	@After
	public void restore() {
		// The store and the main menu's tab live as long as the JVM: other tests expect neither a
		// ban list nor the DOWNLOAD tab.
		db.setValue(null);
		DrawUtils.tab = 0;
	}

	@Test
	public void createAccountChecksNameAndPasswordsThenOpensTheAccountMenu() throws Exception {
		// ann is seeded first so that the duplicate-name check can be tried.
		account("ann", "pw1", "");
		options();
		Start.step("click:Account");
		Start.step("click:Create new Account:");
		// Each of . # $ [ ] in a name is refused with the same message.
		for (char c : ".#$[]".toCharArray()) assertEquals("Invalid Characters in Username are .#$[]/", enter("a" + c, "pw1", "pw1"));
		// Two characters are too short, while the three of pw1 are accepted.
		assertEquals("The Password is to Short", enter("bob", "pw", "pw"));
		assertEquals("Passwords are different", enter("bob", "pw1", "pw2"));
		assertEquals("User ann already registered", enter("ann", "pw1", "pw1"));
		// The store still holds only ann, so none of the refused attempts wrote an account.
		assertEquals(1, ((Map<?, ?>) value("account")).size());
		assertEquals("Sucessfully created User \"bob\"", enter("bob", "pw1", "pw1"));
		// The password is stored under the account as it was typed.
		assertEquals("pw1", value("account/bob/password"));
		Start.step("click:Account");
		// After bob is created, the Account entry opens the logged-in menu with bob's name.
		assertTrue(Start.texts(Start.front()).containsAll(Arrays.asList("Account: bob", "Upload Level", "Download Level", "Log out")));
	}

	@Test
	public void loginTakesRanksAndDisplayNameFromTheAccountThenLogsOut() throws Exception {
		// Ranks are stored as one comma-separated string, which login splits into
		// LoginHandler.ranks.
		account("ann", "pw1", "$&4[A],feedback");
		db.child("account/ann/display").setValue("Annie");
		options();
		Start.step("click:Account");
		assertEquals("Wrong Password", enter("ann", "pw2", null));
		assertEquals("The User \"zed\" isn't registered", enter("zed", "pw1", null));
		// A name containing a dot gets the same answer as any other unknown name.
		assertEquals("The User \"z.ed\" isn't registered", enter("z.ed", "pw1", null));
		assertEquals("Sucessfully logged in as User \"ann\"", enter("ann", "pw1", null));
		assertEquals(Arrays.asList("$&4[A]", "feedback"), LoginHandler.ranks);
		Start.step("click:Account");
		// The account line shows the display name Annie behind the "[A]" from the first rank, and
		// Message to Developer is listed.
		assertTrue(Start.texts(Start.front()).containsAll(Arrays.asList("Account: [A]Annie", "Message to Developer")));
		// A rank change in the store reaches LoginHandler.ranks within a short run, without a new
		// login.
		db.child("account/ann/rank").setValue("beta");
		Start.run(50);
		assertEquals(Arrays.asList("beta"), LoginHandler.ranks);
		assertEquals("Logged out", toastAfter("click:Log out"));
		assertNull(LoginHandler.user);
		assertTrue(LoginHandler.ranks.isEmpty());
		// the account's rank listener is gone with the login
		db.child("account/ann/rank").setValue("debug.draw,beta");
		Start.run(50);
		assertTrue(LoginHandler.ranks.isEmpty());
	}

	@Test
	public void anUploadIsListedSortedPlayedAsDownAndItsOwnerRenamesDeletesAndRestoresIt() throws Exception {
		account("ann", "pw1", "");
		options();
		// Two uploads by other users with fixed times of 1000 and 2000, both older than ann's
		// upload below.
		upload("Attic | zed", "lv2", 1000);
		upload("Bog | abe", "lv3", 2000);
		login("ann", "pw1");
		// Upload Level sends the active level, so its data is compared with what gets stored.
		String data = Loader.getLevelData(LReg.active);
		Start.step("click:Account");
		Start.step("click:Upload Level");
		Start.field(0, "Cave");
		assertEquals("Uploaded Level as \"Cave\"", toastAfter("click:OK"));
		// The key is the title, " | ", then the user.
		assertEquals(data, value("Levels/Cave | ann/data"));

		Start.step("click:Account");
		Start.step("click:Download Level");
		// The default order is by title: Attic, Bog, Cave.
		assertEquals(Arrays.asList("Attic", "Bog", "Cave"), titles());
		// By time the newest comes first: Cave (now), Bog (2000), Attic (1000); by user the order
		// is abe's Bog, ann's Cave, zed's Attic.
		String[][] orders = {{"Cave", "Bog", "Attic"}, {"Bog", "Cave", "Attic"}};
		String[] sorts = {"Time", "User"};
		for (int i = 0; i < 2; i++) {
			Start.step("click:" + sorts[i]);
			assertEquals(Arrays.asList(orders[i]), titles());
		}

		closeDialogs();
		Start.launch(null);
		Start.step("click:DOWNLOAD");
		// The main menu's DOWNLOAD tab shows the newest-first order.
		assertEquals(Arrays.asList(orders[0]), titles());
		Start.step("long:Attic");
		// A long press on another user's upload opens nothing, so the front view is still the main
		// window's.
		assertSame("no menu for another's upload", Start.main.getWindow().getDecorView(), Start.front());
		Start.step("long:Cave");
		Start.step("click:Rename");
		Start.field(0, "Den");
		Start.step("click:OK");
		// Rename writes the data under the new key and removes the old key.
		assertEquals(data, value("Levels/Den | ann/data"));
		assertNull(value("Levels/Cave | ann"));
		Start.step("click:Delete");
		assertNull(value("Levels/Den | ann"));
		// Restore writes the deleted upload back with the same data.
		Start.step("click:Restore");
		assertEquals(data, value("Levels/Den | ann/data"));
		closeDialogs();
		// Clicking an upload loads it into the level named "down".
		Start.step("click:Den");
		assertEquals("down", LReg.active.name);
		assertEquals(data, Loader.getLevelData(LReg.active));
	}

	@Test
	public void theRankEditorListsTheAccountsAndStoresANewRank() throws Exception {
		// ann logs in with the "rank" rank and opens Edit Ranks; bob is seeded with a last time of
		// 0 and a version string.
		account("ann", "pw1", "rank");
		account("bob", "pw1", "beta");
		db.child("account/bob/last").setValue(0L);
		db.child("account/bob/version").setValue("bxgm_0.1.1/NONE");
		options();
		login("ann", "pw1");
		Start.step("click:Account");
		Start.step("click:Edit Ranks");
		ListView lv = Start.views(ListView.class).get(0);
		// ann's row shows "online" and a version written by her login; bob's row shows his last
		// time as Utils.date formats it, followed by his stored version.
		assertTrue(row(lv, "ann"), row(lv, "ann").endsWith("online\n                 bxgm_0.1.2/NONE"));
		assertTrue(row(lv, "bob"), row(lv, "bob").endsWith(Utils.date(0, true) + "\n                 bxgm_0.1.1/NONE"));
		Start.click(row(lv, "bob"), false);
		Start.run(100);
		// The editor's first field starts out with bob's current rank.
		assertEquals("beta", Start.views(EditText.class).get(0).getText().toString());
		Start.field(0, "$dev$,beta");
		Start.step("click:OK");
		// The "$dev$" token is stored in its expanded form, while "beta" is kept as typed.
		assertEquals("$&2&l[&aDEV&2],beta", value("account/bob/rank"));
	}

	@Test
	public void aMessageToTheDeveloperIsStoredWithItsTime() throws Exception {
		account("ann", "pw1", "feedback");
		options();
		login("ann", "pw1");
		Start.step("click:Account");
		Start.step("click:Message to Developer");
		Start.field(0, "Bug");
		Start.field(1, "It breaks");
		long before = System.currentTimeMillis();
		assertEquals("Message sent.", toastAfter("click:OK"));
		// Messages go under msg/19/feedback and are keyed as "title | user".
		assertEquals("It breaks", value("msg/19/feedback/Bug | ann/text"));
		// The stored time is text in this date pattern; once parsed, it must lie between the click
		// and now.
		long time = new SimpleDateFormat("d. MMMM y   k:mm.ss.SSS", Locale.getDefault()).parse((String) value("msg/19/feedback/Bug | ann/time")).getTime();
		assertTrue(time >= before && time <= System.currentTimeMillis());
		// a title keeps none of the characters that the store takes for no key
		Start.step("click:Account");
		Start.step("click:Message to Developer");
		Start.field(0, "v1.2 [map]");
		assertEquals("Message sent.", toastAfter("click:OK"));
		// "v1.2 [map]" is stored as "v12 map"; the Realtime Database does not allow . $ # [ ] / in
		// keys.
		assertEquals("It breaks", value("msg/19/feedback/v12 map | ann/text"));
	}

	/** An upload's name keeps none of the characters that the store takes for no key; an upload whose login is gone says so. */
	@Test
	public void anUploadNameLosesWhatTheStoreRefusesAndALostLoginSaysSo() throws Exception {
		account("ann", "pw1", "");
		options();
		login("ann", "pw1");
		Start.step("click:Account");
		Start.step("click:Upload Level");
		Start.field(0, "v1.5 [hard]");
		// "v1.5 [hard]" loses its dot and brackets and becomes "v15 hard".
		assertEquals("Uploaded Level as \"v15 hard\"", toastAfter("click:OK"));
		assertEquals(Loader.getLevelData(LReg.active), value("Levels/v15 hard | ann/data"));
		Start.step("click:Account");
		Start.step("click:Upload Level");
		// the password changes elsewhere: the first OK logs out, the second finds no login
		db.child("account/ann/password").setValue("pw2");
		Start.step("click:OK");
		assertNull(LoginHandler.user);
		assertEquals("Logged out", toastAfter("click:OK"));
	}

	/** Edit Player's OK keeps the tail length and the rainbow step when their fields are empty or hold only a sign. */
	@Test
	public void editPlayerKeepsTheTailValuesOfEmptyFields() throws Exception {
		account("ann", "pw1", "tail.color,tail.rain");
		options();
		login("ann", "pw1");
		// The values before editing, which an empty field and a lone "-" must leave unchanged.
		int length = D.options.style.length;
		float step = D.options.style.colorR;
		Start.step("click:Account");
		Start.step("click:Edit Player");
		Start.step("click:off");
		Start.step("click:rainbow");
		Start.field(0, "");
		Start.field(1, "-");
		Start.step("click:OK");
		// Choosing rainbow sets the tail to 'r'.
		assertEquals('r', D.options.style.tail);
		assertEquals(length, D.options.style.length);
		assertEquals(step, D.options.style.colorR, 0);
	}

	@Test
	public void anUnknownTextKeyIsReportedOnce() throws Exception {
		Start.launch(null);
		// A report already in the store for test.old must not be overwritten.
		db.child("msg/19/lang/test*old").setValue("first");
		// An unknown key comes back as the key itself.
		assertEquals("test.new", LanguageRegistry.get("test.new"));
		LanguageRegistry.get("test.old");
		assertEquals("first", value("msg/19/lang/test*old"));
		// Reports are keyed with '*' in place of '.', since keys may not contain dots, and the
		// stored text starts with LoginHandler.log() and " | ".
		String report = (String) value("msg/19/lang/test*new");
		assertTrue(report, report.startsWith(LoginHandler.log() + " | "));
		// With the report deleted, asking again writes nothing, so a key that was already reported
		// is not reported again.
		db.child("msg/19/lang/test*new").setValue(null);
		LanguageRegistry.get("test.new");
		assertNull(value("msg/19/lang/test*new"));
	}

	@Test
	public void aBannedDeviceIsSentToUninstallAndTheGameCloses() {
		// The ban list is comma-separated and includes this device's Build.SERIAL.
		db.child("banned").setValue("dev1," + Build.SERIAL);
		// The ban path calls System.exit(0) after finish(): refuse it, so the JVM lives and the test sees it.
		SecurityManager before = Start.refuseExit();
		try {
			Start.launch(null);
			fail("no exit");
		} catch (SecurityException e) {
			// The manager from Start.refuseExit turns System.exit(0) into this SecurityException.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Before exiting, the game asks to uninstall its own package through ACTION_DELETE.
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:me.calvadex.boxgame", uninstall.getDataString());
		assertTrue(Utils.getMain().isFinishing());
		// Options.banned is set; Options writes it and reads it back under "banned".
		assertTrue(D.options.banned);
	}

	@Test
	public void storeAbortKeepsTheValueListenersHearLaterChangesNullRemoves() {
		db.child("a/b").setValue(1);
		db.child("a/c").setValue("x");
		List<Object> heard = new ArrayList<>();
		ValueEventListener listener = into(heard);
		// A value listener fires once with the current value, then again on each change.
		db.child("a").addValueEventListener(listener);
		Start.run(20);
		db.child("a/c").setValue(null);
		Start.run(20);
		db.child("a").removeEventListener(listener);
		db.child("a/b").setValue(2);
		Start.run(20);
		// Numbers come back as Long, so 1 is heard as 1L, and nothing is heard after
		// removeEventListener.
		assertEquals(Arrays.asList(map("b", 1L, "c", "x"), map("b", 1L)), heard);
		// Removing the last child removes "a" itself.
		db.child("a/b").setValue(null);
		assertNull(value("a"));
		db.child("t").setValue("first");
		db.child("t").runTransaction(new Transaction.Handler() {
			public Transaction.Result doTransaction(MutableData d) {
				d.setValue("second");
				// Aborting leaves "first" in place and reports committed as false.
				return Transaction.abort();
			}

			public void onComplete(DatabaseError e, boolean committed, DataSnapshot s) {
				assertFalse(committed);
			}
		});
		assertEquals("first", value("t"));
	}

	/** Seeds an account as LoginHandler reads it: its password and comma-separated ranks. */
	private static void account(String user, String pass, String rank) {
		db.child("account").child(user).setValue(map("password", pass, "rank", rank));
	}

	private static void upload(String key, String level, long time) {
		// The level data and the time are both stored as strings under the upload key "title |
		// user".
		db.child("Levels").child(key).setValue(map("data", Loader.getLevelData(LReg.getByName(level)), "time", String.valueOf(time)));
	}

	/**
	 * Builds a map from alternating keys and values, so map("b", 1L, "c", "x") gives {b=1, c=x};
	 * an odd count fails on the missing last value.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Collects the value of each snapshot; a cancelled listen adds nothing.
	 */
	private static ValueEventListener into(final List<Object> values) {
		return new ValueEventListener() {
			public void onDataChange(DataSnapshot s) {
				values.add(s.getValue());
			}

			public void onCancelled(DatabaseError e) {
			}
		};
	}

	/**
	 * Reads a path once and allows a run of 20 for the answer; a missing path reads as null, and
	 * no answer at all fails on get(0).
	 */
	private static Object value(String path) {
		List<Object> v = new ArrayList<>();
		db.child(path).addListenerForSingleValueEvent(into(v));
		Start.run(20);
		return v.get(0);
	}

	/** Launches Main, closes the changelog and opens the options. */
	private static void options() throws Exception {
		Start.launch(null);
		Start.step("click:OK");
		Start.step("key:O");
	}

	private static void login(String user, String pass) throws Exception {
		Start.step("click:Account");
		enter(user, pass, null);
	}

	/** Fills the login dialog (pass2 for a new account) and answers the new toast, else null. */
	private static String enter(String user, String pass, String pass2) throws Exception {
		Start.field(0, user);
		Start.field(1, pass);
		// The third field is filled only when creating an account.
		if (pass2 != null) Start.field(2, pass2);
		return toastAfter("click:OK");
	}

	/**
	 * Compares toast counts, so an older toast is never taken as the answer.
	 */
	private static String toastAfter(String step) throws Exception {
		int n = ShadowToast.shownToastCount();
		Start.step(step);
		return ShadowToast.shownToastCount() > n ? ShadowToast.getTextOfLatestToast() : null;
	}

	/** The three uploads' names in the order the front window's level list shows them (it fills in the background). */
	private static List<String> titles() {
		List<String> t = new ArrayList<>();
		// Polls up to 100 times with a run of 50 in between until all three uploads appear;
		// retainAll keeps the list's own order.
		for (int i = 0; i < 100 && t.size() < 3; i++) {
			Start.run(50);
			t = Start.texts(Start.views(ListView.class).get(0));
			t.retainAll(Arrays.asList("Attic", "Bog", "Cave"));
		}
		return t;
	}

	/**
	 * A row holds the user between two spaces and a newline; null when no row matches.
	 */
	private static String row(ListView lv, String user) {
		for (String t : Start.texts(lv)) if (t.contains("  " + user + "\n")) return t;
		return null;
	}

	/**
	 * Cancels each dialog that Robolectric has recorded as shown.
	 */
	private static void closeDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs()) d.cancel();
	}
}
