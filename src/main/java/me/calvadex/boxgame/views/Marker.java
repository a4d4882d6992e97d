/*
 * A view that draws a triangle marking one touch-zone boundary. x() and pos both add 1.25 32nds of
 * the screen width to the view's left edge, and GameView reads x() as the boundary in screen
 * pixels. pos is refreshed on every layout change and every setX call.
 */
package me.calvadex.boxgame.views;

import android.graphics.Canvas;
import android.view.View;

import me.calvadex.boxgame.util.Utils;

public class Marker extends View
{
	public float	pos;
	
	public Marker()
	{
		super(Utils.getMain());
		this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
			{
				Marker.this.pos = v.getX() + Utils.size.x / 32 * 1.25F;
			}
		});
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		canvas.scale(this.getWidth() / 500f, this.getHeight() / 500f);
		canvas.translate(250, 0);
		// After the shift to the horizontal middle, the triangle's base spans x -100 to 100 along
		// the bottom edge and its apex is at height 300.
		RestartButton.triangle(-100, 500, 100, 500, 0, 300, canvas, Draw.dark);
	}
	
	public float x()
	{
		return this.getX() + Utils.size.x / 32 * 1.25F;
	}
	
	@Override
	public void setX(final float x)
	{
		this.pos = Utils.size.x / 32 * 1.25F + x;
		super.setX(x);
	}
	
}
