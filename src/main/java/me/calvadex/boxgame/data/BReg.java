/*
 * Looks blocks up by a name, compared ignoring case, or by a single character code. Registering a
 * used name or character replaces the earlier block, and unknown keys give null.
 */
package me.calvadex.boxgame.data;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import me.calvadex.boxgame.block.Block;

public class BReg {
	private static final HashMap<String, Block> byName = new HashMap<>();
	private static final HashMap<Character, Block> byChar = new HashMap<>();

	public static void register(String name, char c, @NonNull Block b) {
		// Locale.US keeps lowercasing the same on every device locale, e.g. for the Turkish dotted
		// i.
		byName.put(name.toLowerCase(Locale.US), b);
		byChar.put(c, b);
	}

	public static Block getBlock(String name) {return byName.get(name.toLowerCase(Locale.US));}

	public static Block getBlock(char c) {return byChar.get(c);}

	/**
	 * The map's live value view, with one entry per distinct name.
	 */
	public static Collection<Block> getBlocks() {return byName.values();}
}
