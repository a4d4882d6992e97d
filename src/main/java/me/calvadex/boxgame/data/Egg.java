package me.calvadex.boxgame.data;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;

import me.calvadex.boxgame.util.Utils;

/**
 * The eggs live in the companion app at.playify.boxgameegg: an egg is one of its drawables, named
 * like the egg (rege, datw, ...), and the overlays (rain, evt1-3) are drawables there as well.
 */
public class Egg {
	private static final String PKG = "at.playify.boxgameegg";
	/** Decoded pictures by name; a name the companion lacks maps to null. */
	private static final HashMap<String, Bitmap> bits = new HashMap<>();
	/** null until the first use or load(); "NONE" when the companion is not installed. */
	private static String version;
	private static Resources res;

	/** Reads the companion again (it may have been installed, updated or removed meanwhile). */
	public static synchronized void load() {
		bits.clear();
		PackageManager pm = Utils.getContext().getPackageManager();
		try {
			version = pm.getPackageInfo(PKG, 0).versionName;
			res = pm.getResourcesForApplication(PKG);
		} catch (PackageManager.NameNotFoundException e) {
			version = "NONE";
			res = null;
		}
	}

	public static synchronized String version() {
		if (version == null) load();
		return version;
	}

	public static synchronized boolean isegg(String name) {
		if (version == null) load();
		return res != null && res.getIdentifier(name, "drawable", PKG) != 0;
	}

	/** Called every frame, so each picture is decoded once and then served from the cache. */
	public static synchronized Bitmap bit(String name) {
		if (!bits.containsKey(name))
			bits.put(name, isegg(name) ? ((BitmapDrawable) res.getDrawable(res.getIdentifier(name, "drawable", PKG), null)).getBitmap() : null);
		return bits.get(name);
	}

	/** Called every game tick. The egg overlays move with TickThread.ticks (GameView), so nothing is left to advance here. */
	public static void tick() {
	}
}
