/*
 * Checkpoint tile that copies the player's bound into a shared static on touch, and resets a timer
 * in levels whose name ends in ext2.
 */
package me.calvadex.boxgame.block;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.Bound;

public class BlockCheckpoint extends Block
{
	public static final Bound checkpoint = new Bound(0F, 0F, 0F, 0F);

	@Override
	public boolean onCollide()
	{
		checkpoint.set(D.p.bound);
		if(LReg.active.name.endsWith("ext2"))
			D.options.ext2_time = 0;
		return false;
	}
}
