/*
 * Draws a button that opens the main menu when a touch is released inside it. Its icon shrinks and
 * tilts as PauseButton.pause rises and disappears at 100. Drawing goes through a static 500 by 500
 * bitmap shared by every instance, which is then scaled onto the view.
 */
package me.calvadex.boxgame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.Button;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.Utils;

public class MainMenuButton extends Button
{
	public static int			pause;
	private final static Bitmap	bit	= Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
	private final static Canvas	can	= new Canvas(MainMenuButton.bit);
	
	public MainMenuButton()
	{
		super(Utils.getMain());
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	public boolean performClick()
	{
		System.gc();
		Gui.mainmenu(1, Utils.getMain());
		TickThread.lock.unlock();
		// True unless draw mode is on with neither the menu nor pause showing.
		return !D.options.draw || D.options.optmenu || D.options.pause;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// At pause 100 the button is neither drawn nor touchable, and returning false passes the
		// touch on.
		if (PauseButton.pause == 100) return false;
		// A release inside the view bounds counts as a click unless its source is 999.
		if (event.getSource() != 999 && event.getAction() == MotionEvent.ACTION_UP && event.getX() <= this.getWidth() && event.getY() <= this.getHeight() && event.getX() >= 0 && event.getY() >= 0) return this.performClick();
		
		return !D.options.draw || D.options.optmenu || D.options.pause;
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		if (PauseButton.pause == 100) return;
		// Example: pause 60 gives a 0.4 scale and a tilt of sin(300°)·10, about -8.7 degrees; at
		// pause 0 the icon is full size and upright.
		final int scale = 100 - PauseButton.pause;
		canvas.scale(this.getWidth() / 500f, this.getHeight() / 500f);
		MainMenuButton.can.save();
		MainMenuButton.can.translate(250, 250);
		MainMenuButton.can.drawRect(-250, -250, 250, 250, Draw.clear);
		MainMenuButton.can.scale(scale / 100f, scale / 100f);
		MainMenuButton.can.rotate((float) Math.sin(Math.toRadians(PauseButton.pause * 5)) * 10);
		MainMenuButton.can.drawRect(-250, -250, 250, 250, Draw.dark);
		MainMenuButton.can.drawCircle(0, 0, 220, Draw.clear);
		MainMenuButton.can.drawCircle(0, 0, 170, Draw.dark);
		MainMenuButton.can.drawText("H", 0, 110, Draw.clear);
		MainMenuButton.can.restore();
		
		canvas.drawBitmap(MainMenuButton.bit, 0, 0, null);
	}
}
