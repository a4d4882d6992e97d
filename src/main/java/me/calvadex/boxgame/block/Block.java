/*
 * Base tile type. Chainable setters fix its colour and solidity, and register records its name and
 * character. One reused unit bound is moved to each cell that is tested.
 */
package me.calvadex.boxgame.block;

import android.graphics.Color;

import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.type.Bound;

public class Block
{
	public char chr;
	public String name;

	final Bound bound = new Bound(0F, 0F, 1F, 1F);
	boolean collide = true;
	private int color = Color.rgb(51, 181, 229);

	public Block color(int color)
	{
		this.color = color;
		return this;
	}

	public Block collide(boolean collide)
	{
		this.collide = collide;
		return this;
	}

	public void register(String name, char chr)
	{
		BReg.register(name, chr, this);

		this.chr = chr;
		this.name = name;
	}

	public boolean collide(Bound bound, int x, int y, boolean ground)
	{
		// A block with collide off still hits when ground is true. The shared bound is moved to x,
		// y before the overlap test.
		return (collide || ground) && bound.collide(this.bound.set(x, y));
	}

	public boolean onCollide()
	{
		return false;
	}

	public int getColor(int x, int y)
	{
		return color;
	}
}
