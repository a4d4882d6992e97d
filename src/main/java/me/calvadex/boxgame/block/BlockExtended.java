package me.calvadex.boxgame.block;

/**
 * These blocks get the cell, the level name and the server origin on collision, instead of a bare
 * flag.
 */
public abstract class BlockExtended extends Block
{
	/**
	 * Method called on block collision<br>
	 * You have to implement this method instead of onCollide()
	 * @param x Position of block, -1 when not called for a single block
	 * @param y Position of block, -1 when not called for a single block
	 */
	public abstract void onCollide(int x, int y, String level, boolean byserver);

}
