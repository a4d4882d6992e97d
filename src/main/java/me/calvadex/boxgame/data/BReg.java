/*
 * Static registry of blocks, looked up by name (lowercased with Locale.US, so lookups ignore case)
 * or by one char. Registering an existing name or char replaces the earlier block, and getBlocks
 * returns the name map's live values view.
 */
package me.calvadex.boxgame.data;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import me.calvadex.boxgame.block.Block;

public class BReg {
	private static final HashMap<String, Block> BlockRegistry = new HashMap<>();
	private static final HashMap<Character, Block> BlockRegistryChar = new HashMap<>();

	public static void register(String name, char c, @NonNull Block b) {
		BlockRegistry.put(name.toLowerCase(Locale.US), b);
		BlockRegistryChar.put(c, b);
	}

	public static Block getBlock(String name) {return BlockRegistry.get(name.toLowerCase(Locale.US));}

	public static Block getBlock(char c) {return BlockRegistryChar.get(c);}

	public static Collection<Block> getBlocks() {return BlockRegistry.values();}
}
