/*
 * Makes touched blocks vanish for a while. Each touched position goes into poses with an age tag,
 * and every call with a -1 coordinate adds one to each age. Collision and colour both read that
 * age, and a position is dropped at age 200, which makes its block solid again.
 */
package me.calvadex.boxgame.block;

import android.graphics.Color;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.calvadex.boxgame.data.BlockPos;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.Bound;

public class BlockVanish extends BlockExtended
{
	private final Bound bound = new Bound(0F, 0F, 1F, 1F);
	public final Set<BlockPos> poses = Collections.newSetFromMap(new ConcurrentHashMap<>());

	@Override
	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		if(ground)
			return this.bound.set(x - 0.05F, y - 0.05F, 1.1F, 1.1F).collide(bound);

		// A tracked position stops colliding once its age passes 70: age 70 still blocks, age 71
		// lets the player through.
		for(BlockPos p : poses)
			if(p.equals(x, y, LReg.active.nameD))
				// Get age and return should collide
				return p.getTag(Integer.class) <= 70 && this.bound.set(x, y, 1, 1).collide(bound);

		return this.bound.set(x, y, 1, 1).collide(bound);
	}

	@Override
	public int getColor(int x, int y)
	{
		if(x < 0 || y < 0 || x > 32 || y > 18)
			return Color.rgb(238, 118, 0);
		for(BlockPos b : poses)
			if(b.equals(x, y, LReg.active.nameD))
			{
				if(b.getTag(Integer.class) > 70)
					return Color.rgb(154, 146, 103);
				// Up to age 70 the colour alternates every 5 ticks.
				if(b.getTag(Integer.class) % 10 < 5)
					return Color.rgb(238, 118, 0);
				else
					return Color.rgb(191, 134, 57);
			}
		return Color.rgb(238, 118, 0);
	}

	@Override
	public void onCollide(int x, int y, String level, boolean byserver)
	{
		if(x != -1 && y != -1)
		{
			// A block that is already tracked keeps its age, so touching it again does not restart
			// its countdown.
			for(BlockPos b : poses)
				if(b.equals(x, y, level))
					return;

			poses.add(new BlockPos(x, y, level).setTag(0));

			if(!byserver)
				D.connect.send("bv" + x + "," + y);
		}
		else
		{
			Iterator<BlockPos> iter = poses.iterator();
			while(iter.hasNext())
			{
				BlockPos p = iter.next();
				int t = p.getTag(Integer.class);
				if(t >= 200) iter.remove();
				else p.setTag(t + 1);
			}
		}
	}
}
