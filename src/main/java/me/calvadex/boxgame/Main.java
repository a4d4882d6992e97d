/*
 * Main game activity: it sets up a full-screen landscape window and loads the shared state held in
 * D. It then checks for updates, builds the game views and either loads a level from an incoming
 * link or NFC URI or shows the main menu. Lifecycle callbacks save options and switch NFC
 * foreground dispatch on and off. Focus changes lock or unlock either the menu animation thread or
 * the tick thread. The NFC push callback builds a URI whose query parameters loadfromintent reads
 * back, so one device can hand a level, position or server address to another.
 */
package me.calvadex.boxgame;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Random;
import java.util.Set;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.data.Options;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.network.DropBoxHandler;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.DrawUtils;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.util.debug.Debug;
import me.calvadex.boxgame.views.ButtonBar;
import me.calvadex.boxgame.views.Darkener;
import me.calvadex.boxgame.views.GameView;
import me.calvadex.boxgame.views.Gui;
import me.calvadex.boxgame.wireless.SinglePlayer;

public class Main extends Activity {
	public RelativeLayout view;
	public View mainmenuview, optionsview;
	public Darkener darkener;
	public ButtonBar buttons;
	public Gui.AnimateThread mainmenuthread;
	public final static Random r = new Random();
	public final static String hiddencode = "1214123431423423";
	/**
	 * Created in onCreate only when D.nfc exists; onResume hands it to enableForegroundDispatch.
	 */
	private PendingIntent pend;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		preparewindow();
		
		view = new RelativeLayout(this);
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
		// D.load must run first, because everything below reads D.options, D.game, D.toaster and
		// D.nfc.
		D.load(this);
		try {
			LoginHandler.set(LoginHandler.user, LoginHandler.pass, null);
		} catch (Exception e) {
			Utils.show(e);
		}
		try {
			LoginHandler.logdata();
		} catch (Exception e) {
			Utils.show(e);
		}
		// The else binds to the inner if, so nothing is checked when neither update rank is held.
		// An UPDATE intent goes straight to the download GUI with its "last" extra. Otherwise the
		// "last" node is read once from Firebase.
		if (LoginHandler.rank("update.version") || LoginHandler.rank("update.egg"))
		if ("me.calvadex.boxgame.UPDATE".equals(getIntent().getAction()))
			DropBoxHandler.gui("bxgm_0.1.2", getIntent().getStringExtra("last"));
		else
			FirebaseDatabase.getInstance().getReference("last").addListenerForSingleValueEvent(new ValueEventListener(){
				@Override public void onDataChange(DataSnapshot snap){
					if (LoginHandler.rank("update.version")) {
						String last = Utils.toString(snap.child("game").getValue());
						// Only a non-null value that differs from the built-in version string
						// opens the download GUI, so a matching stored version does nothing.
						if (last != null && !last.equals("bxgm_0.1.2")) {
							D.toaster.show(LanguageRegistry.get("update.found"));
							DropBoxHandler.gui("bxgm_0.1.2", last);
						}
					}
					if (LoginHandler.rank("update.egg")) {
						String last = Utils.toString(snap.child("egg").getValue());
						if (last != null && !last.equals(Egg.version())) {
							D.toaster.show(LanguageRegistry.get("update.found"));
							DropBoxHandler.gui(Egg.version(), last);
						}
					}
				}
				@Override public void onCancelled(DatabaseError err){ Utils.show(err); }
			});
		
		// The game stays paused behind the main menu until removemainmenu clears the flag.
		D.options.pause = true;
		D.game = new GameView(this);
		// Views added later are drawn on top, so the darkener covers both the game and the button
		// bar.
		view.addView(D.game);
		view.addView(buttons = new ButtonBar(this));
		view.addView(darkener = new Darkener(this));
		
		Utils.size(Utils.size);
		RelativeLayout bottomBar = new RelativeLayout(this);
		bottomBar.setTag("a_bottom");
		// Integer division happens before the float scale. At 1920x1080 the bar is 960 wide and
		// 1080/18=60, 60*2.5=150 high; at a height of 1000 it is 1000/18=55, 55*2.5=137.5,
		// truncated to 137.
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(Utils.size.x / 2, (int) ((Utils.size.y / 18) * 2.5F));
		bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		view.addView(bottomBar, bottomParams);
		
		GameView.buttons(this);
		setContentView(view);
		// Links and NFC tags open straight into a level with started=false, which skips the main
		// menu.
		if ("android.nfc.action.NDEF_DISCOVERED".equals(getIntent().getAction()) || ("android.intent.action.VIEW".equals(getIntent().getAction()))) {
			loadfromintent(getIntent().getData(), false);
		} else
			Gui.mainmenu(0, this);
		// A stored version that differs from this build shows the changelog once.
		if (!"bxgm_0.1.2".equals(D.options.version)) {
			Gui.changelog(this);
			// remove downloaded update packages left over from the previous version
			try {
				File dir = getExternalCacheDir();
				if (dir != null) {
					File[] files = dir.listFiles();
					if (files != null) for (File file : files) if (file.getName().endsWith(".apk")) file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			if (D.nfc != null) {
				// SINGLE_TOP makes NFC intents arrive through onNewIntent on this instance rather
				// than start a new activity.
				pend = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				D.nfc.setNdefPushMessageCallback(new nfcsender(), this, this);
			}
		} catch (Exception e) {
			Utils.show(e);
		}
		
		super.onCreate(savedInstanceState);
	}
	
	private void loadfromintent(Uri uri, boolean started) {
		// Recognised parameters are data, lvl, ip, cmd and px, py, pw, ph; any of them may be
		// absent.
		String data = uri.getQueryParameter("data");
		String lvl = uri.getQueryParameter("lvl");
		String ip = uri.getQueryParameter("ip");
		String cmd = uri.getQueryParameter("cmd");
		if (data != null) {
			// On first launch, level data without a target goes into the "down" slot, and that
			// slot's recorded deaths are cleared.
			if (lvl == null && !started) {
				lvl = "down";
				Set list = D.options.deaths.get("down");
				if (list != null) list.clear();
			}
			// Without load permission, only the "down" slot accepts foreign data.
			if (!DrawUtils.allowload() && !"down".equals(lvl))
				D.toaster.show("$W" + LanguageRegistry.get("command.load.permission"));
			else {
				// The sender writes '$' as '*' in the URI, so it is mapped back here before
				// parsing.
				if (!Loader.load(data.replace('*', '$'), lvl == null ? null : LReg.getByName(lvl), true)) D.toaster.show("$W" + LanguageRegistry.get("command.load.invalid"));
				if (LReg.active.name.startsWith("draw")) D.options.saveDraw(LReg.active);
			}
		}
		if (lvl != null) LReg.setActive(lvl, false);
		
		String px = uri.getQueryParameter("px");
		// Each bound field uses the current value as the parse fallback; e.g. px=abc or a missing
		// px leaves x as it is.
		if (px != null) D.p.bound.x = Utils.parseFloat(px, D.p.bound.x);
		String py = uri.getQueryParameter("py");
		if (py != null) D.p.bound.y = Utils.parseFloat(py, D.p.bound.y);
		String pw = uri.getQueryParameter("pw");
		if (pw != null) D.p.bound.w = Utils.parseFloat(pw, D.p.bound.w);
		String ph = uri.getQueryParameter("ph");
		if (ph != null) D.p.bound.h = Utils.parseFloat(ph, D.p.bound.h);
		
		if (ip != null) {
			// The ip parameter comes from the "server" NFC mode and connects this device as a
			// client.
			D.client.start(ip);
		}
		if (cmd != null)
			D.cmd.run(cmd, Options.runasDebug);
	}
	
	/**
	 * Called again from onResume, so the orientation and window flags are reapplied after
	 * returning.
	 */
	private void preparewindow() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		try {
			// Sends touches directly to the content view. Any exception is reported and the event
			// counts as consumed.
			return findViewById(android.R.id.content).dispatchTouchEvent(e);
		} catch (Exception e1) {
			Utils.show(e1);
			return true;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the cached screen size used for layout after rotation or resize.
		Utils.size(Utils.size);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// With the menu shown, focus unlocks its animation thread and losing focus locks it. In
		// game, focus unlocks the tick thread and losing focus pauses, unless the options menu is
		// open.
		if (D.options.mainmenu) if (hasFocus) mainmenuthread.lock.unlock();
		else mainmenuthread.lock.lock();
		else if (hasFocus) TickThread.lock.unlock();
		else if (!D.options.optmenu) D.options.pause = true;
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		try {
			// debug only: load a level from lvl.txt in the external cache dir
			if (Options.runasDebug && event.getAction() == MotionEvent.ACTION_DOWN) {
				// Only the first line of the file is read as level data. Deleting the file
				// afterwards stops the next touch from reloading it.
				File file = new File(getExternalCacheDir() + "/lvl.txt");
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					if (!Loader.load(reader.readLine(), null, false)) D.toaster.show("INVALID");
					if (LReg.active.name.startsWith("draw")) D.options.saveDraw(LReg.active);
				}
				if (!file.delete()) Log.e("BoxGame", "Not deleted");
				TickThread.lock.unlock();
				return true;
			} else return super.dispatchGenericMotionEvent(event);
		} catch (Exception e) {
			// A missing or unreadable file ends up here and the event is still consumed.
			Utils.show(e);
			return true;
		}
	}
	
	/**
	 * Requires mainmenuview to be attached to a parent. Unlocking TickThread lets the game resume
	 * after the menu has paused it.
	 */
	public void removemainmenu() {
		((ViewGroup) mainmenuview.getParent()).removeView(mainmenuview);
		if (mainmenuthread != null && !mainmenuthread.isInterrupted()) mainmenuthread.interrupt();
		mainmenuthread = null;
		mainmenuview = null;
		D.options.mainmenu = false;
		D.options.pause = false;
		TickThread.lock.unlock();
		System.gc();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		try {
			// Only the initial key-down of Back closes the menu; repeats and other keys go to the
			// game view.
			if (D.options.mainmenu && e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getRepeatCount() == 0 && e.getAction() == KeyEvent.ACTION_DOWN) {
				removemainmenu();
				return true;
			} else return D.game.dispatchKeyEvent(e);
		} catch (Exception e1) {
			Utils.show(e1);
			return true;
		}
	}
	
	@Override public void onDestroy() {
		if (D.options != null)
			D.options.save();
		// Drops any network session, whether client, server or single-player.
		if (D.connect != null) D.connect.disconnect();
		System.gc();
		super.onDestroy();
	}
	
	@Override protected void onNewIntent(Intent intent){
		if ("android.nfc.action.NDEF_DISCOVERED".equals(intent.getAction()) ||
			("android.intent.action.VIEW".equals(intent.getAction())))
			loadfromintent(intent.getData(), true);
		else if ("me.calvadex.boxgame.UPDATE".equals(intent.getAction())) {
			// Unlike onCreate, only the version rank is checked here.
			if (LoginHandler.rank("update.version")) DropBoxHandler.gui("bxgm_0.1.2", intent.getStringExtra("last"));
		} else
			Debug.red("onNewIntent():" + intent);
	}
	
	@Override
	protected void onPause() {
		if (D.nfc != null)
			D.nfc.disableForegroundDispatch(this);
		if (D.options != null)
			D.options.save();
		System.gc();
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Egg data is reloaded on every resume.
		Egg.load();
		if (D.nfc != null)
			D.nfc.enableForegroundDispatch(this, pend, null, null);
		super.onResume();
		preparewindow();
		System.gc();
	}
	
	/**
	 * Picks the payload by the nfc option, compared case-insensitively. The application record
	 * makes the receiving device open this package.
	 */
	private class nfcsender implements NfcAdapter.CreateNdefMessageCallback {
		@Override public NdefMessage createNdefMessage(NfcEvent event) {
			// "data" sends the full level with '$' written as '*'; loadfromintent reverses this.
			if (D.options.nfc.equalsIgnoreCase("data"))
				return new NdefMessage(NdefRecord.createUri(Uri.parse("http://levels.example/play" +
					"?data=" + Loader.getLevelData(LReg.active).replace("$", "*"))),
					NdefRecord.createApplicationRecord("me.calvadex.boxgame"));
			else if (D.options.nfc.equalsIgnoreCase("lvl"))
				return new NdefMessage(NdefRecord.createUri(Uri.parse("http://levels.example/play" +
					"?lvl=" + LReg.active.name)),
					NdefRecord.createApplicationRecord("me.calvadex.boxgame"));
			else if (D.options.nfc.equalsIgnoreCase("pos"))
				return new NdefMessage(NdefRecord.createUri(Uri.parse("http://levels.example/play" +
					"?lvl=" + LReg.active.name +
					"&px=" + D.p.bound.x +
					"&py=" + D.p.bound.y +
					"&pw=" + D.p.bound.w +
					"&ph=" + D.p.bound.h)),
						NdefRecord.createApplicationRecord("me.calvadex.boxgame"));
			else if (D.options.nfc.equalsIgnoreCase("server")) {
				// When playing alone, hosting starts first; the receiver passes the shared IP to
				// D.client.start.
				if (D.connect instanceof SinglePlayer) D.server.start();
				return new NdefMessage(NdefRecord.createUri(Uri.parse("http://levels.example/play" +
					"?ip=" + D.connect.getIP())),
					NdefRecord.createApplicationRecord("me.calvadex.boxgame"));
			}
			// An unknown mode sends only the application record, so the receiver just opens the
			// app.
			return new NdefMessage(NdefRecord.createApplicationRecord("me.calvadex.boxgame"));
		}
	}
}
