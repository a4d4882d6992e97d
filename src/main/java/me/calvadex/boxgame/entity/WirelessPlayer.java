/*
 * Holds the state of a player connected over a socket: position, look, streams, level, name and
 * the worker thread. drawTag paints the name tag above its bound, and toString lists every field.
 */
package me.calvadex.boxgame.entity;

import android.graphics.Canvas;
import android.text.StaticLayout;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;

import me.calvadex.boxgame.type.Bound;

public class WirelessPlayer {
	public final Bound bound = new Bound(0, 0, 0.8F, 0.8F);
	public final PlayerStyle style = new PlayerStyle();
	public Socket socket;
	public BufferedReader in;
	public PrintWriter out;
	public String level;
	public String username;
	public StaticLayout nameTag;
	public int index;
	public Thread th;

	/**
	 * After scaling by 0.025, the translate of -500 and -50 moves 12.5 and 1.25 game units, so a
	 * layout 1000 units wide is centred on cx. nameTag must be set before this is called.
	 */
	public void drawTag(Canvas canvas) {
		canvas.save();
		canvas.translate(bound.cx(), bound.cy());
		canvas.scale(0.025F, 0.025F);
		canvas.translate(-500, -50);
		nameTag.draw(canvas);
		canvas.restore();
	}

	@Override
	public String toString() {
		return "WirelessPlayer(index=" + index + ",style=" + style.save() + ",socket=" + socket + ",bound=" + bound + ",name=" + username + ",in=" + in + ",out=" + out + ",level=" + level + ")";
	}
}
