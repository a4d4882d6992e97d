/*
 * Flips an on/off state for each level, keyed by the active level's nameD, each time the player
 * newly touches a switch, and sends the new state over D.connect.
 */
package me.calvadex.boxgame.block;

import java.util.HashMap;

import me.calvadex.boxgame.data.Achievement;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.Bound;

public class BlockSwitch extends BlockExtended
{
	public static final HashMap<String, Boolean> switched = new HashMap<>();

	private int toggles;
	private boolean collided;
	private boolean hascollided;

	@Override
	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		return ground ? this.bound.set(x, y, 1, 1).collide(bound) :
				this.bound.set(x + 0.05F, y + 0.05F, 0.9F, 0.9F).collide(bound);
	}

	@Override
	public void onCollide(int x, int y, String level, boolean byserver)
	{
		// A y of -1 clears contact, a real position sets it, and an x of -1 acts on the change, so
		// only a new contact toggles.
		if(y == -1)
			collided = false;
		else if(x == -1)
		{
			if(collided != hascollided)
			{
				if(collided)
				{
					toggles++;
					if(toggles > 100)
						Achievement.achieve(Achievement.SWITCH_100);

					// A missing entry counts as off, so the first toggle stores true.
					switched.put(LReg.active.nameD, switched.get(LReg.active.nameD) != Boolean.TRUE);
					D.connect.send("bs" + LReg.active.nameD + (switched.get(LReg.active.nameD) == Boolean.TRUE ? ",T" : ",F"));
				}

				hascollided = collided;
			}
		}
		else collided = true;
	}
}
