/*
 * Holds a player's look as a comma-separated text: body color, hue step, tail color, trail length,
 * style keyword, tail character with a t/f flag, and an optional event number. Each tick it
 * records the player bound into a trail of shrinking copies, and draw paints the trail, the body
 * and optional bitmaps. load, save, equals, onTick and draw lock on the private bound field, so
 * loading, ticking and drawing from different threads do not interleave. bounds starts empty, so
 * the trail appears only after load or draw sizes it from length.
 */
package me.calvadex.boxgame.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;

import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.views.Draw;

public class PlayerStyle implements Serializable {
	public int colorP, colorT, length;
	public float colorR;
	public char tail = 'o';
	public String style = "";
	public boolean eggspand;
	public int event;

	private Bound[] bounds = new Bound[0];
	private final Bound bound = new Bound(0, 0, 0, 0);
	private final Bound bound2 = new Bound(0, 0, 0, 0);
	private final Bound.rectf rect = new Bound.rectf();
	private final Paint paint = new Paint();

	/**
	 * Reads the parts in order. For example, "ff00ff00,7,ff00ffff,25,bord,rt" gives tail 'r' with
	 * eggspand true. A negative length becomes 25. If fewer than six parts arrive, the exception
	 * is shown and the fields set before it are kept. event keeps its old value when there is no
	 * seventh part.
	 */
	public PlayerStyle load(String in) {
		synchronized (bound) {
			try {
				String[] s = in.split(",");
				colorP = Utils.parseHex(s[0], Color.GREEN);
				colorR = Utils.parseFloat(s[1], 7) % 360;
				colorT = Utils.parseHex(s[2], Color.CYAN);
				int len = Utils.parseInt(s[3], 25);
				length = len < 0 ? 25 : len;
				if (s.length > 6) {
					event = Utils.parseInt(s[6], event);
				}
				style = s[4];
				tail = s[5].charAt(0);
				eggspand = s[5].charAt(1) == 't';
				if (length != bounds.length) {
					Bound[] bounds = new Bound[length];
					for (int i = 0; i < bounds.length; i++) {
						bounds[i] = new Bound(0, 0, 0, 0);
					}
					this.bounds = bounds;
				}
			} catch (Exception e) {
				Utils.show(e);
			}
			return this;
		}
	}

	/**
	 * Writes the same layout that load reads; event is added only when it is not zero.
	 */
	public String save() {
		synchronized (bound) {
			//colorP','colorR','colorT','length','style','tail
			return Integer.toHexString(colorP) + "," + colorR % 360 + "," + Integer.toHexString(colorT) + "," + length + "," + style + "," + tail + (eggspand ? "t" : "f") + (event != 0 ? "," + event : "");
		}
	}

	@Override
	public String toString() {
		return save();
	}

	@Override
	public boolean equals(Object o) {
		synchronized (bound) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof PlayerStyle)) {
				return false;
			}
			PlayerStyle s = (PlayerStyle) o;
			// Compares each field that save writes, so two styles are equal exactly when they save
			// the same text, apart from float formatting.
			return !(colorP != s.colorP || colorT != s.colorT || length != s.length || colorR != s.colorR || tail != s.tail || !style.equals(s.style) || eggspand != s.eggspand || event != s.event);
		}
	}

	/**
	 * Entry 0 copies the newest bound, or is zero-sized when tail is 'o'. Each older entry copies
	 * the one before it and is scaled to (length - i)/length of the player size. With length 25,
	 * entry 24 is 1/25 of the width.
	 */
	public void onTick(Bound b) {
		synchronized (bound) {
			bound.set(b);
			if (bounds.length != 0) {
				if (tail != 'o') {
					bounds[0].set(b);
				} else {
					bounds[0].set(0, 0, 0, 0);
				}
				for (int i = bounds.length - 1; i > 0; i--) {
					bounds[i].set(bounds[i - 1]).setwh(b.w * (bounds.length - i) / bounds.length, b.h * (bounds.length - i) / bounds.length);
				}
			}
		}
	}

	public void draw(Canvas canvas) {
		synchronized (bound) {
			// Resizes the trail when length changed outside load.
			if (bounds.length != length) {
				bounds = new Bound[length];
				for (int i = 0; i < bounds.length; i++) {
					bounds[i] = new Bound(0, 0, 0, 0);
				}
			}
			if (style.equalsIgnoreCase("line")) {
				paint.setStyle(Paint.Style.STROKE);
			} else {
				paint.setStyle(Paint.Style.FILL);
			}
			//trail
			paint.setColor(colorP);
			// The trail is painted from the oldest entry to the newest, so newer and larger
			// squares cover older ones.
			switch (tail) {
				case 'r':
					float[] hsvP = new float[3];
					Color.colorToHSV(colorP, hsvP);
					float[] hsv = new float[3];
					hsv[1] = hsvP[1];
					hsv[2] = hsvP[2];
					for (int i = bounds.length - 1; i >= 0; i--) {
						if (bounds[i] != null) {
							// Shifts the hue by -colorR per entry and wraps it into 0 to 360. With
							// hue 120, colorR 7 and i 20: 120 - 140 = -20, and the wrap gives 340.
							hsv[0] = (((hsvP[0] + i * -colorR) % 360) + 360) % 360;
							paint.setColor(Color.HSVToColor(hsv));
							canvas.drawRect(bounds[i].getRectF(), paint);
							if (style.equalsIgnoreCase("bord")) {
								canvas.drawRect(bounds[i].getRectF(), Draw.border);
							}
						}
					}
					break;
				case 'c':
					int tma = ((colorT >> 24) & 0xFF), pa = ((colorP >> 24) & 0xFF);
					int tmr = ((colorT >> 16) & 0xFF), pr = ((colorP >> 16) & 0xFF);
					int tmg = ((colorT >> 8) & 0xFF), pg = ((colorP >> 8) & 0xFF);
					int tmb = ((colorT >> 0) & 0xFF), pb = ((colorP >> 0) & 0xFF);
					for (int i = bounds.length - 1; i >= 0; i--) {
						if (bounds[i] != null) {
							// Blends each ARGB channel linearly from colorP at entry 0 to colorT
							// at the last entry. Math.max keeps the divisor at least 1 when length
							// is 1.
							paint.setColor(Color.argb((int) (pa + (tma - pa) / Math.max(1, bounds.length - 1.0F) * i), (int) (pr + (tmr - pr) / Math.max(1, bounds.length - 1.0F) * i), (int) (pg + (tmg - pg) / Math.max(1, bounds.length - 1.0F) * i), (int) (pb + (tmb - pb) / Math.max(1, bounds.length - 1.0F) * i)));
							canvas.drawRect(bounds[i].getRectF(), paint);
							if (style.equalsIgnoreCase("bord")) {
								canvas.drawRect(bounds[i].getRectF(), Draw.border);
							}
						}
					}
					break;
			}

			// The body is drawn last, over the trail.
			paint.setColor(colorP);
			canvas.drawRect(bound.getRectF(), paint);
			Bitmap bit = Egg.bit(style);
			if (bit != null) {
				// When eggspand is set, the style bitmap is drawn 0.4 larger than the body.
				canvas.drawBitmap(bit, rect.s(bit), bound2.set(bound).grow(eggspand ? 0.4F : 0).getRectF(), Draw.write);
			}
			if (style.equalsIgnoreCase("bord")) {
				canvas.drawRect(bound.getRectF(), Draw.border);
			}
			// The "pack" style always draws the evt2 bitmap on the upper half of the body,
			// whatever the event. Events 1 and 3 draw one body height above, grown by 0.1.
			if (style.equalsIgnoreCase("pack")) {
				Bound b = bound2.set(bound).move(0, -bound.h / 2);
				b.h /= 2;
				canvas.drawBitmap(Egg.bit("evt2"), rect.s(Egg.bit("evt2")), b.getRectF(), Draw.write);
			} else {
				switch (event) {
					case 2:
						Bound b = bound2.set(bound).move(0, -bound.h / 2);
						b.h /= 2;
						canvas.drawBitmap(Egg.bit("evt2"), rect.s(Egg.bit("evt2")), b.getRectF(), Draw.write);
						break;
					case 1:
						canvas.drawBitmap(Egg.bit("evt1"), rect.s(Egg.bit("evt1")), bound2.set(bound).grow(0.1f).move(0, -bound.h).getRectF(), Draw.write);
						break;
					case 3:
						canvas.drawBitmap(Egg.bit("evt3"), rect.s(Egg.bit("evt3")), bound2.set(bound).grow(0.1f).move(0, -bound.h).getRectF(), Draw.write);
						break;
				}
			}
		}
	}

	/**
	 * Zeroes the trail so it does not streak from the old position; unlike the other methods, it
	 * does not take the lock.
	 */
	public void levelchange() {
		for (Bound b : bounds) {
			b.set(0, 0, 0, 0);
		}
	}
}
