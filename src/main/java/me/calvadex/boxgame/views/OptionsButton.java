/*
 * A gear-shaped options toggle. The constructor renders two static bitmaps, each 2.5 by 2.5 world
 * units in pixels: bit holds the gear and bit2 a fixed frame with a centre dot. onDraw spins the
 * gear by optrotate about its centre and lays the frame over it. While a pointer is held, the
 * static rotate flag is true; on release it turns false, and a release inside the bounds toggles
 * the options menu.
 */
package me.calvadex.boxgame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.Button;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.type.Touch;
import me.calvadex.boxgame.util.Utils;

public class OptionsButton extends Button
{
	private static Bitmap	bit, bit2;
	public static int		optrotate;
	
	public OptionsButton()
	{
		super(Utils.getMain());
		// At a width of 1920 this is 150 pixels; each new instance replaces both static bitmaps.
		OptionsButton.bit = Bitmap.createBitmap((int) (Utils.size.x * 2.5f / 32), (int) (Utils.size.y * 2.5f / 18), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(OptionsButton.bit);
		c.scale(OptionsButton.bit.getWidth() / 500f, OptionsButton.bit.getHeight() / 500f);
		c.translate(250, 250);
		c.drawCircle(0, 0, 249, Draw.dark);
		for (int i = 0; i < 8; i++)
		{
			c.rotate(45);
			// Each bar crosses the centre, so eight 45-degree steps give four distinct
			// orientations that cut eight teeth into the disc.
			c.drawRect(-200, -40, 200, 40, Draw.clear);
		}
		
		c.drawCircle(0, 0, 160, Draw.clear);
		
		OptionsButton.bit2 = Bitmap.createBitmap(OptionsButton.bit.getWidth(), OptionsButton.bit.getHeight(), Bitmap.Config.ARGB_8888);
		c = new Canvas(OptionsButton.bit2);
		c.scale(OptionsButton.bit2.getWidth() / 500f, OptionsButton.bit2.getHeight() / 500f);
		c.drawRect(0, 0, 500, 500, Draw.dark);
		c.drawCircle(250, 250, 245, Draw.clear);
		c.drawCircle(250, 250, 100, Draw.dark);
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	public boolean performClick()
	{
		Gui.options(!D.options.optmenu);
		return true;
	}
	
	public static boolean rotate;
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// In draw mode with no menu and no pause, touches are left unhandled for drawing.
		if (D.options.draw && !D.options.optmenu && !D.options.pause) return false;
		Touch.set(event);
		if (Touch.up())
		{
			if (event.getSource() != 999 && event.getAction() == MotionEvent.ACTION_UP && event.getX() <= this.getWidth() && event.getY() <= this.getHeight() && event.getX() >= 0 && event.getY() >= 0) this.performClick();
			OptionsButton.rotate = false;
		}
		else OptionsButton.rotate = true;
		TickThread.lock.unlock();
		return true;
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		// Maps the view to a 2.5 by 2.5 unit space, so the gear's centre is at (1.25, 1.25).
		canvas.scale(this.getWidth() / 2.5f, this.getHeight() / 2.5f);
		canvas.save();
		canvas.translate(1.25f, 1.25f);
		canvas.rotate(OptionsButton.optrotate);
		canvas.drawBitmap(OptionsButton.bit, Draw.r.s(OptionsButton.bit), Draw.r2.s(-1.25f, -1.25f, 1.25f, 1.25f), Draw.dark);
		canvas.restore();
		canvas.drawBitmap(OptionsButton.bit2, Draw.r.s(OptionsButton.bit2), Draw.r2.s(0, 0, 2.5f, 2.5f), Draw.dark);
	}
}
