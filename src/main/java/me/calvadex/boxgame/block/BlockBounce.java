/*
 * Bouncy tile that collides only on ground checks and, on touch, pushes the player's vertical
 * motion positive and refills jumps.
 */
package me.calvadex.boxgame.block;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.type.Bound;

public class BlockBounce extends Block
{
	@Override
	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		return ground && bound.collide(this.bound.set(x, y));
	}

	@Override
	public boolean onCollide()
	{
		// A near-zero speed gets a fresh launch. A larger speed is made positive and scaled, e.g.
		// -0.5 with button 2 held gives 0.55.
		if(Math.abs(D.p.motionY) <= 0.02F)
			D.p.motionY = D.p.button[2] ? 0.2F : 0.02F;
		else
			D.p.motionY = Math.abs(D.p.motionY) * (D.p.button[2] ? 1.1F : 0.95F);
		D.p.jumps = D.p.ability.jump;
		return false;
	}
}
