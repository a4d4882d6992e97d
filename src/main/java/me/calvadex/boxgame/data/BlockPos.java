/*
 * Holds a fixed cell position and level name plus a mutable, untyped tag. getBlock looks up the
 * block through LReg on every call, and getTag casts the tag to the requested class.
 */
package me.calvadex.boxgame.data;

import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.level.LReg;

public class BlockPos {
	private final int x;
	private final int y;
	private final String lvl;
	private Object tag;

	public BlockPos(int x, int y, String lvl) {
		this.x = x;
		this.y = y;
		this.lvl = lvl;
	}

	public Block getBlock() {return LReg.getByName(lvl).get(x, y);}

	public <T> T getTag(Class<T> c) {return c.cast(tag);}

	public BlockPos setTag(Object o) {
		tag = o;
		return this;
	}

	/**
	 * This is an overload, not Object.equals. It compares all three fields and treats two null
	 * level names as equal.
	 */
	public boolean equals(int x, int y, String lvl) {return this.x == x && this.y == y && (this.lvl == null ? lvl == null : this.lvl.equals(lvl));}

	@Override
	public String toString() {
		return "BlockPos{" +
			"lvl='" + lvl + '\'' +
			", x=" + x +
			", y=" + y +
			", tag=" + tag +
			'}';
	}
}
