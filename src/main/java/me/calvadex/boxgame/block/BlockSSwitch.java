/*
 * Area switch. poses is a 32 by 18 grid indexed x*18+y, and a touch flags the 5 by 5 square around
 * the tile. A call with a -1 coordinate clears the grid and rebuilds it from each connected player
 * in the given level who stands on such a tile. BlockSSwitched reads the grid.
 */
package me.calvadex.boxgame.block;

import java.util.Arrays;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.Bound;

public class BlockSSwitch extends BlockExtended
{
	public boolean[] poses = new boolean[32 * 18];

	@Override
	public int getColor(int x, int y)
	{
		return 0xffB74A01;
	}

	@Override
	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		return ground ? this.bound.set(x, y, 1, 1).collide(bound) :
				this.bound.set(x + 0.05F, y + 0.05F, 0.9F, 0.9F).collide(bound);
	}

	@Override
	public void onCollide(int x, int y, String level, boolean byserver)
	{
		if(x != -1 && y != -1)
			setswitched(x, y);
		else
		{
			Arrays.fill(poses, false);
			for(WirelessPlayer wp : D.connect.players())
			{
				if(wp.level == null || !level.equals(wp.level))
					continue;
				float cx = wp.bound.cx(); float cy = wp.bound.cy();
				// Scans a window around the player's centre, as wide as its size plus one cell
				// each way, so every switch it can overlap is tested.
				for(int xx = (int)(-1F - wp.bound.w); xx <= wp.bound.w + 1F; xx++)
					for(int yy = (int)(-1F - wp.bound.h); yy <= wp.bound.h + 1F; yy++)
					{
						Block b = LReg.active.get((int)(xx + cx), (int)(yy + cy));
						if(b instanceof BlockSSwitch && b.collide(wp.bound, (int)(xx + cx), (int)(yy + cy), true))
							setswitched((int)(xx + cx), (int)(yy + cy));
					}
			}
		}
	}

	private void setswitched(int x, int y)
	{
		int sx = x - 2, sy = y - 2;
		// Walks the 25 cells of the square, e.g. i=7 gives an offset of (2,1) from corner sx, sy.
		// Cells off the grid are skipped, which keeps the index in bounds.
		for(int i = 24; i >= 0; i--)
		{
			int xx = (i % 5) + sx;
			int yy = (i / 5) + sy;
			if(xx >= 32 || yy >= 18 || xx <= -1 || yy <= -1) continue;
			poses[xx * 18 + yy] = true;
		}
	}
}
