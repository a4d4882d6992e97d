/*
 * Renders the game field and turns key and touch input into game state. onDraw scales the canvas
 * to a 32 by 18 unit field and draws the level, highlights, players, effects and overlays while
 * holding the lock on D.p.bound. It then draws the button bar that the static buttons method
 * paints into buttonsbit from the two markers on m.buttons. dispatchTouchEvent splits the screen
 * into three zones at those same markers and fills the buttons flags through arr. dispatchKeyEvent
 * records keystate, collects typed commands between '&' presses, and toggles menus, pause and
 * restart in the shared D.options.
 */
package me.calvadex.boxgame.views;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Arrays;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.block.BlockCheckpoint;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.data.Options;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.type.Touch;
import me.calvadex.boxgame.util.DrawUtils;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.util.debug.Debug;
import me.calvadex.boxgame.wireless.Connection;
import me.calvadex.boxgame.wireless.SinglePlayer;

public class GameView extends View
{
	private final Main			m;
	/**
	 * Pressed state per button index. In normal play it is rebuilt from the current pointers on
	 * each touch, and it keeps its values while a menu, pause or draw mode takes the touch; the
	 * drawn bar labels index 0 left, 1 right and 2 jump, and scheme 3 maps every zone to index 3.
	 */
	public final boolean[]		buttons			= new boolean[4];
	private final Paint			yellow			= new Paint();
	private final Bound.rectf	r				= new Bound.rectf();
	/**
	 * Held state indexed by Android key code and shared by every instance; a press sets it and a
	 * release clears it, and key codes of 279 or more are not recorded.
	 */
	public final static boolean[]	keystate		= new boolean[279];
	private final Paint			check			= new Paint();
	private final Paint			p				= new Paint();
	/**
	 * Camera centre in field units for the zoomed view; each frame it moves a tenth of the way
	 * toward the player's centre.
	 */
	private final PointF		zoom			= new PointF();
	private final Paint			boxpaint		= new Paint();
	private final Bound			rain			= new Bound();
	/**
	 * Fades from transparent at the centre to black at 1.5 units, and CLAMP keeps black for the
	 * rest of the 40-unit circle it fills.
	 */
	private final Shader		rad				= new RadialGradient(0, 0, 1.5f, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
	public boolean				iscmding;
	// button index for the left, middle and right touch zone, per control scheme
	private final static int[][]	arr				= { { 0, 1, 2 }, { 0, 2, 1 }, { 2, 0, 1 }, { 3, 3, 3 } };
	/**
	 * Created once when the class loads, and only if on-screen buttons are enabled then; 3200 by
	 * 200 pixels maps onto the 32 by 2 unit strip at the bottom, 100 pixels per unit.
	 */
	public static Bitmap		buttonsbit		= D.options.buttons ? Bitmap.createBitmap(3200, 200, Bitmap.Config.ARGB_8888) : null;
	private final SpannableStringBuilder	chatBuilder = new SpannableStringBuilder();
	
	/**
	 * Repaints the button bar from scratch; it does nothing if the bitmap is absent or recycled,
	 * and leaves the bitmap cleared for control scheme 3.
	 */
	public static void buttons(final Main m)
	{
		if (GameView.buttonsbit == null || GameView.buttonsbit.isRecycled()) return;
		final Canvas buttoncan = new Canvas(GameView.buttonsbit);
		
		buttoncan.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		if (D.options.control >= 0 && D.options.control <= 2)
		{
			buttoncan.drawCircle(150, 50, 150, Draw.buttonback);
			// Marker x values go from screen pixels to bitmap pixels: on a 1600-pixel-wide screen
			// with markers at 400 and 1200, lp is 800, rp is 2400 and jp is 3200. Each pill is two
			// radius-150 circles at y 50 joined by a rectangle down to y 200, so neighbouring
			// pills meet at lp and rp.
			final float lp = 100 * 32 * Math.min(m.buttons.marker.x(), m.buttons.marker2.x()) / Utils.size.x, rp = 100 * 32 * Math.max(m.buttons.marker.x(), m.buttons.marker2.x()) / Utils.size.x, jp = 100 * 32;
			buttoncan.drawCircle(lp - 150, 50, 150, Draw.buttonback);
			buttoncan.drawRect(150, 50, lp - 150, 200, Draw.buttonback);
			// Labels follow arr: scheme 0 reads left, right, jump; scheme 1 reads left, jump,
			// right; scheme 2 reads jump, left, right.
			buttoncan.drawText(LanguageRegistry.get((D.options.control == 0 || D.options.control == 1 ? "buttons.left" : "buttons.jump")), lp / 2, 170, Draw.write);
			final Paint p = new Paint();
			p.setShader(new LinearGradient(0, 0, 0, 50, 0x0000FF00, Color.GREEN, Shader.TileMode.CLAMP));
			buttoncan.drawCircle(lp + 150, 50, 150, Draw.buttonback);
			buttoncan.drawCircle(rp - 150, 50, 150, Draw.buttonback);
			buttoncan.drawRect(lp + 150, 50, rp - 150, 200, Draw.buttonback);
			buttoncan.drawText(LanguageRegistry.get(D.options.control == 0 ? "buttons.right" : D.options.control == 1 ? "buttons.jump" : "buttons.left"), lp + (rp - lp) / 2, 170, Draw.write);
			buttoncan.drawCircle(rp + 150, 50, 150, Draw.buttonback);
			buttoncan.drawCircle(jp - 150, 50, 150, Draw.buttonback);
			buttoncan.drawRect(rp + 150, 50, jp - 150, 200, Draw.buttonback);
			buttoncan.drawText(LanguageRegistry.get(D.options.control == 0 ? "buttons.jump" : "buttons.right"), rp + (jp - rp) / 2, 170, Draw.write);
			// The circles rise above y 50, so the top 50-pixel strip is painted with Draw.clear
			// and then with the gradient from transparent green at y 0 to opaque green at y 50.
			buttoncan.drawRect(0, 0, jp, 50, Draw.clear);
			buttoncan.drawRect(0, 0, jp, 50, p);
		}
	}
	
	public GameView(final Main m)
	{
		super(m);
		this.m = m;
		this.check.setColor(Color.argb(128, 181, 160, 153));
		this.yellow.setColor(Color.YELLOW);
		this.boxpaint.setColor(Color.LTGRAY);
	}
	
	/**
	 * Command text typed since the opening '&'; it only grows while iscmding is true.
	 */
	private String cmdstr = "";
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		try
		{
			canvas.save();
			synchronized (D.p.bound)
			{
				// One unit is a thirty-second of the width and an eighteenth of the height, so
				// every later world coordinate lies in a 32 by 18 field.
				canvas.scale(this.getWidth() / 32F, this.getHeight() / 18F);
				// Restored after the grid, so the zoom reaches the world and grid but not the
				// button bar, chat or logo.
				canvas.save();
				if (D.options.beta_zoomed && !D.options.draw)
				{
					// Example: with zoom.x at 10 and the player centred at x 20, zoom.x becomes
					// 11. Translating by 16/1.3 minus zoom puts that point at the middle of the
					// enlarged view.
					final float scale = 1.3f;
					canvas.scale(scale, scale);
					this.zoom.x += (-this.zoom.x + D.p.bound.cx()) / 10;
					this.zoom.y += (-this.zoom.y + D.p.bound.cy()) / 10;
					canvas.translate(-this.zoom.x + 16 / scale, -this.zoom.y + 9 / scale);
					canvas.drawColor(Color.rgb(51, 181, 229));
					canvas.drawRect(-1, -1, 33, 19, this.yellow);
				}
				
				// A one-unit line at x 4 whose top steps from 0 to 4.5 and repeats every ten
				// ticks.
				canvas.drawLine(4, (TickThread.ticks % 10) / 2f, 4, (TickThread.ticks % 10) / 2f + 1, Draw.PauseBackground);
				
				final Bitmap lvlbit = LReg.active.onDraw();
				canvas.drawBitmap(lvlbit, this.r.s(lvlbit), this.r.s(0, 0, 32, 18), Draw.dark);
				
				// Only levels whose name ends in ext1 or ext3 draw their matching bound list, and
				// each list is locked while it is iterated.
				if (LReg.active.name.endsWith("ext1"))
				{
					synchronized (D.p.ext1)
					{
						for (Bound bound : D.p.ext1) canvas.drawRect(bound.getRectF(), Draw.red);
					}
				}
				else if (LReg.active.name.endsWith("ext3"))
				{
					synchronized (D.p.ext3)
					{
						for (Bound bound : D.p.ext3) canvas.drawRect(bound.getRectF(), Draw.yellow);
					}
				}
				
				if (D.options.showdeaths) LReg.active.drawDeaths(canvas);
				
				if (D.options.beta_boxes) for (Bound box : D.p.boxes) canvas.drawRect(box.getRectF(), this.boxpaint);
				
				canvas.drawRect(BlockCheckpoint.checkpoint.getRectF(), this.check);
				
				final String lvl = LReg.active.nameD;
				
				// Remote players appear only when their level equals the active nameD. Their tags
				// are drawn in a second pass, so no body covers a tag.
				for (WirelessPlayer wp : D.connect.players()) 
				{
					if(lvl.equals(wp.level)) wp.style.draw(canvas);
				}
				
				if (Connection.nametags)
				{
					for (WirelessPlayer wp : D.connect.players())
					{
						if(lvl.equals(wp.level)) wp.drawTag(canvas);
					}
				}
				
				// The local player and then the floater are drawn after every remote player, on
				// top of them.
				D.options.style.draw(canvas);
				D.floater.draw(canvas);
				
				if (D.options.style.style.equalsIgnoreCase("rege") && Egg.isegg("rege"))
				{
					// The rain tile scrolls left one unit per ten ticks and down one unit per
					// five, wrapping at 32 and 18; at tick 100 it sits at x -10, y 2. The three
					// further draws move the bound by a tile height or width to fill the area left
					// uncovered.
					this.rain.set(-(TickThread.ticks / 10F) % 32, (TickThread.ticks / 5F) % 18, 32, 18);
					canvas.drawBitmap(Egg.bit("rain"), this.r.s(Egg.bit("rain")), this.rain.getRectF(), Draw.write);
					canvas.drawBitmap(Egg.bit("rain"), this.r.s(Egg.bit("rain")), this.rain.move(0, -18).getRectF(), Draw.write);
					canvas.drawBitmap(Egg.bit("rain"), this.r.s(Egg.bit("rain")), this.rain.move(32, 0).getRectF(), Draw.write);
					canvas.drawBitmap(Egg.bit("rain"), this.r.s(Egg.bit("rain")), this.rain.move(0, 18).getRectF(), Draw.write);
				}
				
				// && binds tighter, so Connection.keller alone turns on the darkness. The
				// radius-40 circle is wider than the field's diagonal of about 36.7 units, so it
				// covers the whole view from any player position.
				if (Connection.keller || D.options.style.style.equals("datw") && Egg.isegg("datw"))
				{
					canvas.save();
					canvas.translate(D.p.bound.cx(), D.p.bound.cy());
					this.p.setShader(this.rad);
					canvas.drawCircle(0, 0, 40, this.p);
					canvas.restore();
				}
			}
			
			// The bit with value 2 in drawmode overlays a one-unit grid and a small square at the
			// field centre (16, 9).
			if ((D.options.drawmode & 0b10) != 0)
			{
				for (int i = 0; i < 32; i++) canvas.drawLine(i, 0, i, 18, Draw.PauseBackground);
				for (int i = 0; i < 18; i++) canvas.drawLine(0, i, 32, i, Draw.PauseBackground);
				canvas.drawRect(15.9f, 8.9f, 16.1f, 9.1f, Draw.PauseBackground);
			}
			canvas.restore();
			// Drawn into rows 16 to 18 after the zoom is undone, and skipped when the bitmap is
			// null or recycled.
			if (D.options.buttons && GameView.buttonsbit != null && !GameView.buttonsbit.isRecycled()) canvas.drawBitmap(GameView.buttonsbit, this.r.s(0, 0, 3200, 200), this.r.s(0, 16, 32, 18), Draw.PauseBackground);
			
			this.m.buttons.deaths.setText(ButtonBar.text);
			// The chat text is rebuilt only when list_update is set. The flag is cleared and the
			// list read under the list's lock, and each item is formatted and ended with a
			// newline.
			if (ButtonBar.list_update)
			{
				synchronized (ButtonBar.list)
				{
					ButtonBar.list_update = false;
					this.chatBuilder.clear();
					for (Gui.Item item : ButtonBar.list)
					{
						Spannable s = Utils.format(item.disp.toString());
						this.chatBuilder.append(s).append("\n");
					}
				}
				this.m.buttons.chat.setText(this.chatBuilder);
			}
			if (D.options.beta_logo) Draw.drawLogo(canvas);
			canvas.restore();
		}
		catch (Exception e)
		{
			// A failure anywhere ends the frame early; the stack trace is printed, reported to
			// Firebase Crash unless running as debug, and shown as a toast.
			e.printStackTrace();
			if (!Options.runasDebug) FirebaseCrash.report(e);
			D.toaster.show(Debug.getString("", e));
		}
	}
	
	/**
	 * Milliseconds of the last back press; 0 means no press counts yet, and every touch resets it
	 * to 0.
	 */
	private long lastback;
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		TickThread.lock.unlock();
		final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		final int keyCode = event.getKeyCode();
		// Both presses and releases update keystate, so the volume-key test at the end sees only
		// keys still held.
		if (keyCode < GameView.keystate.length) GameView.keystate[keyCode] = down;
		
		if (down)
		{
			// Characters of type CONTROL are not appended, so such keys can reach the KEYCODE_DEL
			// branch, which drops the last character.
			final char c = (char) event.getUnicodeChar();
			// '&' starts typing a command and runs it on the second press
			if (c == '&')
			{
				if (this.iscmding)
				{
					// Characters outside 0 to 127 are stripped before running. The '&' keys are
					// never appended, so typing &/show& runs /show.
					this.cmdstr = this.cmdstr.replaceAll("[^\\x00-\\x7F]", "");
					Debug.blue("RUN \"" + this.cmdstr + "\"");
					D.cmd.run(true, this.cmdstr);
					this.cmdstr = "";
				}
				// Toggled after running, so the first '&' opens a command and the second one runs
				// and closes it.
				this.iscmding ^= true;
			}
			else if (this.iscmding && Character.getType(c) != Character.CONTROL) this.cmdstr = this.cmdstr + c;
			
			else if (this.iscmding && keyCode == KeyEvent.KEYCODE_DEL && !this.cmdstr.isEmpty()) this.cmdstr = this.cmdstr.substring(0, this.cmdstr.length() - 1);
			
		}
		
		// While a command is being typed, every key event is consumed and none of the shortcuts
		// below run.
		if (this.iscmding) return true;
		
		// Grouping is (draw mode and a volume key) or (O pressed); the menu toggles on the press.
		if (D.options.draw && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) || keyCode == KeyEvent.KEYCODE_O && down)
		{
			// Both press and release are consumed here, but only the press toggles the menu.
			if (down) Gui.options(!D.options.optmenu);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && down)
		{
			// A second back press within 250 ms of the last one opens the exit dialog, except in
			// scheme 3. Because lastback is 0 before the first press and after any touch, a touch
			// between presses cancels the pair.
			if (D.options.control != 3 && this.lastback != 0 && System.currentTimeMillis() - this.lastback < 250) new AlertDialog.Builder(this.getContext()).setTitle(LanguageRegistry.get("gui.exit")).setPositiveButton(LanguageRegistry.get("gui.yes"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					// Options are saved before the activity finishes.
					D.options.save();
					((Main) GameView.this.getContext()).finish();
				}
			}).setNegativeButton(LanguageRegistry.get("gui.no"), null).show();
			this.lastback = System.currentTimeMillis();
			// Every back press without repeat also toggles the options menu in draw or edit mode,
			// otherwise closes an open menu, otherwise toggles pause; in scheme 3 pause always
			// ends up false.
			if (D.options.draw || D.options.editgui) Gui.options(!D.options.optmenu);
			else if (D.options.optmenu) Gui.options(false);
			else D.options.pause = !D.options.pause && D.options.control != 3;
		}
		else if ((keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_C) && down)
		{
			// Debug mode runs /show; otherwise /showlite runs only when D.connect is not a
			// SinglePlayer.
			if (D.options.debug) D.cmd.run(true, "/show");
			else if (!(D.connect instanceof SinglePlayer)) D.cmd.run("/showlite", true);
		}
		else if (keyCode == KeyEvent.KEYCODE_P && down) D.options.pause ^= true;
		
		else if (keyCode == KeyEvent.KEYCODE_L && down)
		{
			if (D.options.cmd != null) D.cmd.run(true, D.options.cmd);
		}
		else if (keyCode == KeyEvent.KEYCODE_R && down)
		{
			// Restart works only once RestartButton.rotate has reached 360; it resets the
			// rotation, respawns the level and unpauses.
			if (RestartButton.rotate == 360)
			{
				RestartButton.rotate = 0;
				LReg.active.spawn(true);
				D.options.pause = false;
			}
		}
		else return D.options.control == 3 || GameView.keystate[KeyEvent.KEYCODE_VOLUME_DOWN] && GameView.keystate[KeyEvent.KEYCODE_VOLUME_UP];
		// Handled shortcuts end here with false; unhandled keys return true only in scheme 3 or
		// while both volume keys are held.
		return false;
	}
	
	/**
	 * True while the options menu or pause is shown, or in draw mode after passing the touch to
	 * DrawUtils.touchDraw; false only in normal play.
	 */
	private boolean handledraw()
	{
		if (D.options.optmenu || D.options.pause) return true;
		if (!D.options.draw) return false;
		DrawUtils.touchDraw();
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent e)
	{
		Touch.set(e);
		
		// Any touch breaks a back double-press.
		this.lastback = 0;
		TickThread.lock.unlock();
		// The flags are rebuilt only in normal play; otherwise they keep their last values.
		if (!this.handledraw() || Touch.up() && !D.options.draw && !D.options.optmenu && !D.options.pause)
		{
			// These are the same markers buttons() reads, so the touch zones line up with the
			// drawn pills.
			final float lp = Math.min(((Main) this.getContext()).buttons.marker.x(), ((Main) this.getContext()).buttons.marker2.x());
			final float rp = Math.max(((Main) this.getContext()).buttons.marker.x(), ((Main) this.getContext()).buttons.marker2.x());
			Arrays.fill(this.buttons, false);
			// The pointer being lifted is skipped, so releasing one finger clears its button while
			// other fingers keep theirs.
			for (int i = 0; i < Touch.all(); i++) if (i != Touch.index() || !Touch.up())
			{
				// x at or below lp picks the left zone, x at or above rp the right zone, anything
				// else the middle; in scheme 1 a middle touch sets buttons[2]. D.options.control
				// must be 0 to 3 to index arr.
				if (e.getX(i) <= lp) this.buttons[GameView.arr[D.options.control][0]] = true;
				
				else if (e.getX(i) >= rp) this.buttons[GameView.arr[D.options.control][2]] = true;
				
				else this.buttons[GameView.arr[D.options.control][1]] = true;
				
			}
		}
		// Every touch is consumed.
		return true;
	}
}
