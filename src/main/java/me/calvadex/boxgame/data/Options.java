package me.calvadex.boxgame.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.calvadex.boxgame.block.BlockSwitch;
import me.calvadex.boxgame.entity.PlayerStyle;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.util.Utils;

/**
 * Settings and progress, kept in the SharedPreferences "options" (Message reads its "user" and
 * "rank" keys). The constructor restores what save() wrote, including the state other classes hold
 * in static fields: LReg.played/unlocked/nodeath, Achievement.done, BlockSwitch.switched and
 * LoginHandler's user, pass and ranks.
 */
public class Options {
	public static boolean runasDebug = false;

	// written by the UI, command and network threads, read by the tick and menu threads
	public volatile boolean pause, optmenu, mainmenu;
	public boolean draw, debug, editgui, buttons = true, showdeaths, beta_zoomed, beta_logo, beta_boxes, deathless = true, banned;
	/** control scheme 0..3; drawmode bits 1 actions, 2 grid, 4 fill, 8 corners, 16 brush */
	public int control, deathcount, drawmode;
	/** in ticks (71 per second) */
	public int ext1_time, ext1_record_time, ext1_last_time, ext2_time;
	/** the 7×7 brush, row by row */
	public final boolean[] drawfield = new boolean[49];
	public String drawblock = "ground", cmd, lastip, nfc = "lvl", version;
	public final PlayerStyle style = new PlayerStyle();
	public final HashSet<String> eggs = new HashSet<>();
	/** death marks per level key; get creates a missing entry, so every level has a list */
	public final HashMap<String, HashSet<Bound>> deaths = new HashMap<String, HashSet<Bound>>() {
		@Override
		public HashSet<Bound> get(Object key) {
			HashSet<Bound> set = super.get(key);
			if (set == null && key instanceof String) put((String) key, set = new HashSet<>());
			return set;
		}
	};
	/** the level active at the last save, for D.load */
	String level;

	public Options() {
		SharedPreferences p = prefs();
		debug = p.getBoolean("debug", debug);
		buttons = p.getBoolean("buttons", buttons);
		showdeaths = p.getBoolean("showdeaths", showdeaths);
		beta_zoomed = p.getBoolean("beta_zoomed", beta_zoomed);
		beta_logo = p.getBoolean("beta_logo", beta_logo);
		beta_boxes = p.getBoolean("beta_boxes", beta_boxes);
		deathless = p.getBoolean("deathless", deathless);
		banned = p.getBoolean("banned", banned);
		control = p.getInt("control", control);
		deathcount = p.getInt("deathcount", deathcount);
		drawmode = p.getInt("drawmode", drawmode);
		ext1_record_time = p.getInt("ext1_record_time", ext1_record_time);
		ext1_last_time = p.getInt("ext1_last_time", ext1_last_time);
		String field = p.getString("drawfield", "");
		// without a saved brush only its centre is set
		for (int i = 0; i < drawfield.length; i++) drawfield[i] = i < field.length() ? field.charAt(i) == '1' : i == 24;
		drawblock = p.getString("drawblock", drawblock);
		cmd = p.getString("cmd", cmd);
		lastip = p.getString("lastip", lastip);
		nfc = p.getString("nfc", nfc);
		version = p.getString("version", version);
		style.load(p.getString("style", "ff00ff00,7,ff00ffff,25,,of"));
		eggs.addAll(set(p, "eggs"));
		// one line per level: "<key>:x y w h;x y w h;…"
		for (String line : p.getString("deaths", "").split("\n")) {
			int i = line.indexOf(':');
			if (i > 0) for (String b : line.substring(i + 1).split(";")) if (!b.isEmpty()) deaths.get(line.substring(0, i)).add(Bound.parse(b));
		}
		level = p.getString("level", null);

		restore(LReg.played, set(p, "played"));
		restore(LReg.unlocked, set(p, "unlocked"));
		restore(LReg.nodeath, set(p, "nodeath"));
		Achievement.done = p.getInt("achievements", 0);
		BlockSwitch.switched.clear();
		for (String s : set(p, "switched")) BlockSwitch.switched.put(s, true);
		LoginHandler.user = p.getString("user", null);
		LoginHandler.pass = p.getString("pass", null);
		LoginHandler.ranks = new ArrayList<>();
		for (String s : p.getString("rank", "").split(",")) if (!s.isEmpty()) LoginHandler.ranks.add(s);
	}

	/** Writes everything; safe to call at any time after the constructor. */
	public void save() {
		StringBuilder field = new StringBuilder();
		for (boolean b : drawfield) field.append(b ? '1' : '0');
		StringBuilder dead = new StringBuilder();
		synchronized (deaths) {
			for (Map.Entry<String, HashSet<Bound>> e : deaths.entrySet()) if (!e.getValue().isEmpty()) {
				dead.append(e.getKey()).append(':');
				for (Bound b : e.getValue()) dead.append(b.toSimpleString(" ", false)).append(';');
				dead.append('\n');
			}
		}
		HashSet<String> switched = new HashSet<>();
		for (Map.Entry<String, Boolean> e : BlockSwitch.switched.entrySet()) if (e.getValue() == Boolean.TRUE) switched.add(e.getKey());
		prefs().edit()
			.putBoolean("debug", debug).putBoolean("buttons", buttons).putBoolean("showdeaths", showdeaths)
			.putBoolean("beta_zoomed", beta_zoomed).putBoolean("beta_logo", beta_logo).putBoolean("beta_boxes", beta_boxes)
			.putBoolean("deathless", deathless).putBoolean("banned", banned)
			.putInt("control", control).putInt("deathcount", deathcount).putInt("drawmode", drawmode)
			.putInt("ext1_record_time", ext1_record_time).putInt("ext1_last_time", ext1_last_time)
			.putString("drawfield", field.toString()).putString("drawblock", drawblock).putString("cmd", cmd)
			.putString("lastip", lastip).putString("nfc", nfc).putString("version", version)
			.putString("style", style.save()).putStringSet("eggs", new HashSet<>(eggs)).putString("deaths", dead.toString())
			.putString("level", LReg.active.name)
			.putStringSet("played", new HashSet<>(LReg.played)).putStringSet("unlocked", new HashSet<>(LReg.unlocked))
			.putStringSet("nodeath", new HashSet<>(LReg.nodeath)).putInt("achievements", Achievement.done)
			.putStringSet("switched", switched)
			.putString("user", LoginHandler.user).putString("pass", LoginHandler.pass)
			.putString("rank", TextUtils.join(",", LoginHandler.ranks))
			.apply();
	}

	/** Keeps a draw level's blocks and start. */
	public void saveDraw(Level l) {
		prefs().edit().putString("draw_" + l.name, Loader.getLevelData(l)).apply();
	}

	/** Restores every draw level that saveDraw kept. */
	public void loadDraws() {
		SharedPreferences p = prefs();
		for (Level l : LReg.draw) {
			String data = p.getString("draw_" + l.name, null);
			if (data != null) Loader.load(data, l, false);
		}
	}

	private static SharedPreferences prefs() {return Utils.getContext().getSharedPreferences("options", Context.MODE_PRIVATE);}

	private static Set<String> set(SharedPreferences p, String key) {return p.getStringSet(key, Collections.<String>emptySet());}

	private static void restore(Set<String> to, Set<String> from) {
		to.clear();
		to.addAll(from);
	}
}
