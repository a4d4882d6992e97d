/*
 * Hazard tile that respawns the active level on touch unless god mode is on.
 */
package me.calvadex.boxgame.block;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.Bound;

public class BlockRespawn extends Block
{
	@Override
	public boolean onCollide()
	{
		if(!D.p.ability.god)
			LReg.active.spawn(true);
		return true;
	}

	@Override
	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		// Ground checks use a bound cut by 0.01 on the y side. Other checks hit only in god mode,
		// so it then acts solid.
		return ground ? bound.collide(this.bound.set(x, y + 0.01F, 1, 0.99F))
				: D.p.ability.god && bound.collide(this.bound.set(x, y, 1, 1));
	}
}
