package me.calvadex.boxgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import at.playify.boxgameegg.EggApp;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.level.LReg;

/**
 * The start: Robolectric hosts the app as Android would (the Application, then Main with the
 * launcher intent, or a VIEW intent for -Dlink=http://levels.example/play?...), on a landscape
 * screen, and plays the steps of -Dstart, separated by '|':
 * type:TEXT, key:NAME[:MS], tap:X,Y[:MS] (a cell of the 32x18 grid), drag:X1,Y1,X2,Y2[:MS],
 * click:TEXT, long:TEXT, field:N:TEXT (the n-th text field of the front dialog), done:N (its
 * keyboard's Done key), seek:N:VALUE (the n-th seek bar of the front dialog), wait:MS,
 * shot:FILE.png, store:PATH:VALUE (the online store's owner writes a text), push:KEY=VALUE;...
 * (a push message), restart, beam (another phone's NFC touch). -Degg=true installs the companion
 * egg app's stand-in first, -Dlang=de runs on a German device, -Dnfc=true on one with NFC. As
 * Android would, the start runs the services that the app starts, hands Main the intents sent to
 * it and prints the activities started for other apps.
 * The tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
	static Main main;
	private static ActivityController<Main> controller;
	private static int toasts;
	private static final List<Dialog> dialogs = new ArrayList<>();
	private static final List<Notification> posted = new ArrayList<>();
	/** Set by the start: it then does Android's part for what the app starts. */
	private static boolean host;

	/** The game ending its own process: refused, so that the run can say so. */
	static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			super("exit " + status);
			this.status = status;
		}
	}

	/** From now on System.exit throws Exit instead of ending the JVM; gives back the manager to restore. */
	static SecurityManager refuseExit() {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		return before;
	}

	@Test
	public void start() throws Exception {
		String lang = System.getProperty("lang");
		if (lang != null) {
			RuntimeEnvironment.setQualifiers("+" + lang);
			Locale.setDefault(new Locale(lang));
		}
		if (Boolean.getBoolean("egg")) installEgg();
		if (Boolean.getBoolean("nfc")) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		host = true;
		SecurityManager before = refuseExit();
		try {
			launch(System.getProperty("link"));
			String steps = System.getProperty("start", "");
			for (String step : steps.split("\\|")) if (!step.isEmpty()) step(step);
			run(300);
		} catch (Exception e) {
			Throwable t = e;
			while (t != null && !(t instanceof Exit)) t = t.getCause();
			if (t == null) throw e;
			host();
			System.out.println("the game ended its process: System.exit(" + ((Exit) t).status + ")");
			return;
		} finally {
			System.setSecurityManager(before);
		}
		System.out.println("level: " + LReg.active.name + "  player: " + D.p.bound.toSimpleString(" ", false) + "  deaths: " + D.options.deathcount);
	}

	static Main launch(String link) {
		return open(link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	private static Main open(Intent intent) {
		toasts = ShadowToast.shownToastCount();
		dialogs.clear();
		dialogs.addAll(ShadowDialog.getShownDialogs());
		controller = Robolectric.buildActivity(Main.class, intent);
		main = controller.get();
		controller.setup();
		run(200);
		return main;
	}

	/** Closes the game as Android would, its windows with it, and launches it again in the same process. */
	static void restart() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.getWindow().getDecorView().isAttachedToWindow()) d.getWindow().getWindowManager().removeViewImmediate(d.getWindow().getDecorView());
		controller.pause().stop().destroy();
		launch(null);
	}

	/** Launches Main, closes the changelog and starts lv1 from the main menu. */
	static void play() throws Exception {
		launch(null);
		step("click:OK");
		step("click:lv1");
	}

	/** Installs the companion egg app's stand-in, as the host's package manager would hold it. */
	static void installEgg() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).installPackage(EggApp.info());
		ShadowPackageManager.resources.put(EggApp.PACKAGE, EggApp.resources(context));
		Egg.load();
	}

	static void step(String step) throws Exception {
		System.out.println("> " + step);
		String[] s = step.split(":", 3);
		switch (s[0]) {
			case "type": type(step.substring(5)); break;
			case "key": key(s[1], s.length > 2 ? Integer.parseInt(s[2]) : 0); break;
			case "tap": String[] xy = s[1].split(","); tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), s.length > 2 ? Integer.parseInt(s[2]) : 50); break;
			case "drag": String[] c = s[1].split(","); drag(Float.parseFloat(c[0]), Float.parseFloat(c[1]), Float.parseFloat(c[2]), Float.parseFloat(c[3]), s.length > 2 ? Integer.parseInt(s[2]) : 300); break;
			case "click": click(step.substring(6), false); break;
			case "long": click(step.substring(5), true); break;
			case "field": field(Integer.parseInt(s[1]), s[2]); break;
			case "done": views(EditText.class).get(Integer.parseInt(s[1])).onEditorAction(EditorInfo.IME_ACTION_DONE); break;
			case "seek": seek(Integer.parseInt(s[1]), Integer.parseInt(s[2])); break;
			case "wait": run(Integer.parseInt(s[1])); break;
			case "shot": shot(s[1]); break;
			case "store": FirebaseDatabase.getInstance().getReference(s[1]).setValue(s[2]); break;
			case "push": push(step.substring(5)); break;
			case "restart": restart(); break;
			case "beam": beam(); break;
			default: throw new IllegalArgumentException("unknown step " + step);
		}
		run(100);
	}

	/** Lets real time pass for the game threads while the main looper runs what they post. */
	static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			report();
			if (host) host();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Prints each toast and each dialog as it appears. */
	private static void report() {
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) if (!dialogs.contains(d) && d.isShowing()) {
			dialogs.add(d);
			StringBuilder b = new StringBuilder("dialog:");
			if (d instanceof AlertDialog) {
				ShadowAlertDialog a = shadowOf((AlertDialog) d);
				if (a.getTitle() != null && a.getTitle().length() > 0) b.append(" [").append(a.getTitle()).append(']');
			}
			for (String t : texts(d.getWindow().getDecorView())) b.append(" | ").append(t);
			System.out.println(b);
		}
		for (StatusBarNotification n : notifications().getActiveNotifications()) if (!posted.contains(n.getNotification())) {
			posted.add(n.getNotification());
			StringBuilder b = new StringBuilder("notification ").append(n.getId()).append(": ");
			b.append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
			if (n.getNotification().actions != null) for (Notification.Action a : n.getNotification().actions) b.append(" [").append(a.title).append(']');
			System.out.println(b);
		}
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Delivers a push as Android does: the pairs become the string extras of the messaging event. */
	static void push(String pairs) {
		Intent in = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (String pair : pairs.split(";")) in.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		service(in);
	}

	/** Runs the service that the intent names or that its filter picks, as Android would. */
	private static void service(Intent intent) {
		ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		try {
			Robolectric.buildService(Class.forName(r.serviceInfo.name).asSubclass(Service.class), intent).create().startCommand(0, 1).destroy();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Android's part for what the app started: services run, Main gets its intents, other apps' activities are printed. */
	private static void host() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent i; (i = app.getNextStartedService()) != null; ) service(i);
		for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
			ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
			if (r == null || !Main.class.getName().equals(r.activityInfo.name))
				System.out.println("activity: " + i.getAction() + "  data: " + i.getDataString() + (i.getType() == null ? "" : "  type: " + i.getType()) + (i.getPackage() == null ? "" : "  package: " + i.getPackage())
						+ (i.getStringExtra(Intent.EXTRA_TEXT) == null ? "" : "  text: " + i.getStringExtra(Intent.EXTRA_TEXT)));
			else if (main.isDestroyed()) open(i);
			else controller.newIntent(i);
		}
	}

	/** The texts a view tree shows, list rows included. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) v;
			if (a.getAdapter() != null) for (int i = 0; i < a.getAdapter().getCount(); i++) collect(a.getAdapter().getView(i, null, a), out);
		} else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The front window: the newest dialog still showing, else the activity. */
	static View front() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : main.getWindow().getDecorView();
	}

	private static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing() && shown.get(i).getWindow().getDecorView().isAttachedToWindow()) return shown.get(i);
		return null;
	}

	static void type(String text) {
		KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		for (KeyEvent e : map.getEvents(text.toCharArray())) {
			main.dispatchKeyEvent(e);
			run(5);
		}
	}

	/** Presses a key in the front dialog, else in the game; a dialog that the press closed gets no release. */
	static void key(String name, int ms) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
		Dialog d = dialog();
		if (d != null) d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		else main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run(ms);
		if (d == null) main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		else if (d.isShowing()) d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Touches the centre of cell X,Y and lifts the finger after MS milliseconds of the game running. */
	static void tap(float x, float y, int ms) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x, y);
		run(ms);
		touch(t, MotionEvent.ACTION_UP, x, y);
	}

	/** Puts a finger down on cell X1,Y1, moves it in quarter cells to X2,Y2 over MS milliseconds and lifts it there. */
	static void drag(float x1, float y1, float x2, float y2, int ms) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x1, y1);
		int n = (int) Math.max(1, Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) * 4));
		for (int i = 0; i <= n; i++) {
			touch(t, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / n, y1 + (y2 - y1) * i / n);
			run(ms / (n + 1));
		}
		touch(t, MotionEvent.ACTION_UP, x2, y2);
	}

	private static void touch(long down, int action, float x, float y) {
		View v = main.getWindow().getDecorView();
		main.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, (x + 0.5F) * v.getWidth() / 32, (y + 0.5F) * v.getHeight() / 18, 0));
	}

	/**
	 * Clicks the view or list row in the front window that shows the text (or has it as tag), else
	 * the action of that title of the newest notification that has one.
	 */
	static void click(String text, boolean longClick) throws PendingIntent.CanceledException {
		if (click(front(), text, longClick)) return;
		List<Notification> active = notifications().getAllNotifications();
		if (!longClick) for (int i = posted.size() - 1; i >= 0; i--) if (active.contains(posted.get(i)) && posted.get(i).actions != null)
			for (Notification.Action a : posted.get(i).actions) if (text.contentEquals(a.title)) {
				a.actionIntent.send();
				return;
			}
		throw new IllegalStateException("nothing shows \"" + text + "\" in " + texts(front()));
	}

	private static boolean click(View v, String text, boolean longClick) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) v;
			if (a.getAdapter() != null) for (int i = 0; i < a.getAdapter().getCount(); i++) {
				View row = a.getAdapter().getView(i, null, a);
				if (shows(texts(row), text)) {
					// a spinner's item is picked from its drop-down: it becomes the selection
					if (a instanceof AbsSpinner) a.setSelection(i);
					else if (!longClick) a.performItemClick(row, i, a.getAdapter().getItemId(i));
					else a.getOnItemLongClickListener().onItemLongClick(a, row, i, a.getAdapter().getItemId(i));
					return true;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) if (click(((ViewGroup) v).getChildAt(i), text, longClick)) return true;
		}
		if (text.equals(v.getTag()) || v instanceof TextView && shows(Collections.singletonList(((TextView) v).getText().toString()), text)) {
			View c = v;
			// a label's row may hold the switch that it names
			if (!longClick && !c.isClickable() && c.getParent() instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) c.getParent()).getChildCount(); i++)
				if (((ViewGroup) c.getParent()).getChildAt(i) instanceof CompoundButton) c = ((ViewGroup) c.getParent()).getChildAt(i);
			while (!(longClick ? c.isLongClickable() : c.isClickable()) && c.getParent() instanceof View) c = (View) c.getParent();
			if (longClick) c.performLongClick(); else c.performClick();
			return true;
		}
		return false;
	}

	/** A text shows the given one when it equals it or starts with it and whitespace ("lv1" in "lv1 ☆☆"). */
	private static boolean shows(List<String> texts, String text) {
		for (String t : texts) if (t.equals(text) || t.startsWith(text) && Character.isWhitespace(t.charAt(text.length()))) return true;
		return false;
	}

	static void field(int n, String text) {
		views(EditText.class).get(n).setText(text);
	}

	/** The views of the type in the front window, in the order of its tree. */
	static <T extends View> List<T> views(Class<T> type) {
		List<T> out = new ArrayList<>();
		views(front(), type, out);
		return out;
	}

	private static <T extends View> void views(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
	}

	/** Moves the n-th seek bar of the front window to the value, as the user's drag ends: its listener hears fromUser. */
	static void seek(int n, int value) {
		ReflectionHelpers.callInstanceMethod(views(SeekBar.class).get(n), "setProgressInternal", ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
	}

	/** Android's part when another phone touches this one: asks Main's NFC callback for its message and prints its records. */
	static void beam() {
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(main);
		NdefMessage message = shadowOf(nfc).getNdefPushMessageCallback().createNdefMessage(ReflectionHelpers.callConstructor(NfcEvent.class, ClassParameter.from(NfcAdapter.class, nfc), ClassParameter.from(byte.class, (byte) 0)));
		for (NdefRecord r : message.getRecords())
			System.out.println("nfc: " + (r.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE ? new String(r.getType()) + " " + new String(r.getPayload()) : r.toUri()));
	}

	static void shot(String file) throws Exception {
		View v = front();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
