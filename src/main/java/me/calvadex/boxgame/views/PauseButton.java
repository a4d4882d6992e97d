/*
 * Draws a button that flips D.options.pause when a touch is released inside it, with an icon
 * shaped by the static pause value. The icon is drawn into a static 500 by 500 bitmap shared by
 * every instance, then scaled onto the view. MainMenuButton reads the same pause value to size and
 * hide its own icon.
 */
package me.calvadex.boxgame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.Button;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.Utils;

public class PauseButton extends Button
{
	/**
	 * Starts at 100, where MainMenuButton hides itself.
	 */
	public static int			pause	= 100;
	private final static Path	path	= new Path();
	private final static Bitmap	bit		= Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
	private final static Canvas	can		= new Canvas(PauseButton.bit);
	
	public PauseButton()
	{
		super(Utils.getMain());
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	public boolean performClick()
	{
		D.options.pause ^= true;
		return true;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// A release inside the view bounds, from any source but 999, toggles pause and then
		// unlocks TickThread.lock.
		if (event.getAction() == MotionEvent.ACTION_UP && event.getSource() != 999 && event.getX() <= this.getWidth() && event.getY() <= this.getHeight() && event.getX() >= 0 && event.getY() >= 0)
		{
			this.performClick();
			TickThread.lock.unlock();
		}
		return !D.options.draw || D.options.optmenu || D.options.pause;
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		canvas.scale(this.getWidth() / 500f, this.getHeight() / 500f);
		PauseButton.can.save();
		PauseButton.can.translate(250, 250);
		PauseButton.can.drawRect(-250, -250, 250, 250, Draw.dark);
		// The rotation is 0.9 degrees per unit of pause, so 90 degrees at 100.
		PauseButton.can.rotate(PauseButton.pause * 9f / 10);
		PauseButton.path.reset();
		// At pause 100 each quad is a 300 by 100 bar (the top one spans y -150 to -50), and the
		// 90-degree turn stands them upright side by side. At pause 0 each quad collapses to a
		// triangle meeting the other at (150, 0), which together form one triangle pointing toward
		// +x.
		PauseButton.path.moveTo(-150, -150);
		PauseButton.path.lineTo(150, -PauseButton.pause * 1.5f);
		PauseButton.path.lineTo(150, -PauseButton.pause * 0.5f);
		PauseButton.path.lineTo(-150, -PauseButton.pause * 0.5f);
		PauseButton.path.close();
		
		PauseButton.path.moveTo(-150, 150);
		PauseButton.path.lineTo(150, PauseButton.pause * 1.5f);
		PauseButton.path.lineTo(150, PauseButton.pause * 0.5f);
		PauseButton.path.lineTo(-150, PauseButton.pause * 0.5f);
		PauseButton.path.close();
		// Drawn with Draw.clear over the Draw.dark square filled above.
		PauseButton.can.drawPath(PauseButton.path, Draw.clear);
		PauseButton.can.restore();
		canvas.drawBitmap(PauseButton.bit, 0, 0, null);
	}
}
