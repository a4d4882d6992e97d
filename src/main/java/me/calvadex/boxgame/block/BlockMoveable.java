package me.calvadex.boxgame.block;

import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.wireless.SinglePlayer;

public class BlockMoveable extends BlockExtended
{
	@Override
	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		// For the ground test, the box is widened by 0.05 on each side along one axis at a time,
		// so edges count and corners do not.
		return ground ? (this.bound.set(x - 0.05F, y, 1.1F, 1).collide(bound) || this.bound.set(x, y - 0.05F, 1, 1.1F).collide(bound))
				: this.bound.set(x, y, 1, 1).collide(bound);
	}

	@Override
	public void onCollide(int x, int y, String level, boolean byserver)
	{
		// This is the player centre's offset from the block centre.
		float xd = D.p.bound.cx() - x - 0.5F;
		float yd = D.p.bound.cy() - y - 0.5F;
		boolean vertical = xd + yd > 0.0F;
		// vertical is true when |yd| > |xd|. Example: xd=0.1, yd=0.8 gives vertical true, and the
		// block goes to y-1, away from the player.
		vertical ^= xd - yd > 0.0F;
		Level l = LReg.getByName(level);
		// Moveable blocks only get pushed into air
		Block air = BReg.getBlock("air");
		int px = x + (vertical ? 0 : (xd + yd > 0.0F ? -1 : 1));
		int py = y + (vertical ? (xd + yd > 0.0F ? -1 : 1) : 0);
		// The block moves only into air. Otherwise it stays put.
		if(l.get(px, py) == air)
		{
			l.setBlock(px, py, this);
			l.setBlock(x, y, air);
		}
		// Draw levels are saved after every push.
		if(l.name.startsWith("draw"))
		{
			D.options.saveDraw(l);
		}
		// In multiplayer the whole level is sent, whether or not the block moved.
		if(!(D.connect instanceof SinglePlayer))
			D.connect.send("dw" + Loader.getLevelData(l) + "$" + l.name);
	}
}
