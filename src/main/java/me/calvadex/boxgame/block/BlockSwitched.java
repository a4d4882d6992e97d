/*
 * Tile whose solidity and colour flip when the active level's switch entry is true; ground checks
 * always collide.
 */
package me.calvadex.boxgame.block;

import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.Bound;

public class BlockSwitched extends Block
{
	@Override
	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		// ^ binds tighter than ||, so ground overrides the flipped flag.
		return (collide ^ (BlockSwitch.switched.get(LReg.active.nameD) == Boolean.TRUE) || ground) &&
				bound.collide(this.bound.set(x, y));
	}

	@Override
	public int getColor(int x, int y)
	{
		return (collide ^ (BlockSwitch.switched.get(LReg.active.nameD) == Boolean.TRUE)) ? 0xff7324FA : 0xff5764F1;
	}
}
