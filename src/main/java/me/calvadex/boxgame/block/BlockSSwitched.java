/*
 * Gate tile driven by the area switch grid: flagged cells become passable and change colour, the
 * rest stay solid.
 */
package me.calvadex.boxgame.block;

import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.type.Bound;

public class BlockSSwitched extends Block
{
	@Override
	public int getColor(int x, int y)
	{
		return x == -1 || y == -1 ? 0xffffCB34 : isInRange(x, y) ? 0xff8FBF95 : 0xffffCB34;
	}

	@Override
	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		return !isInRange(x, y) && this.bound.set(x, y, 1, 1).collide(bound);
	}

	private boolean isInRange(int x, int y)
	{
		// Cells off the grid are never in range, which also keeps the array index valid.
		return !(x >= 32 || y >= 18 || x <= -1 || y <= -1) && ((BlockSSwitch)BReg.getBlock("sswitch")).poses[x * 18 + y];
	}
}
