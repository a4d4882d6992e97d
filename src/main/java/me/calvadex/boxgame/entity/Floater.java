/*
 * Moves a gray 0.8 square around the active level in 0.1 steps along one of four directions held
 * in rotation, keeping a solid surface on one side: the left while wall is false, the right while
 * it is true. Each enabled tick probes that side and the front through Level.collide, then turns,
 * moves, or both. flying counts ticks since the last straight move along a surface. From 70 on,
 * the floater stops moving and draw hides it, and past 150 it resets to the level start.
 */
package me.calvadex.boxgame.entity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.util.Utils;

public class Floater {
	/**
	 * Hits against the floater count only while it is enabled.
	 */
	private final Bound bound = new Bound(0, 0, 0.8F, 0.8F) {
		@Override
		public boolean collide(Bound other) {
			return Floater.this.enabled && super.collide(other);
		}
	};
	private final Bound collider = new Bound();
	public boolean enabled = false;
	private int rotation = 1;
	private int flying;
	private boolean wall = false;

	private final Paint paint = new Paint();

	public Floater() {
		paint.setColor(Color.GRAY);
	}

	public void tick() {
		if (enabled) {
			flying++;

			// Example: in open space the hugged side is free every tick, so it turns and moves
			// each tick, circling a 0.1 square while flying climbs to 70.
			if (flying < 70) {
				if (wall && !right()) {
					turn(true);
					move();
				} else if (!wall && !left()) {
					turn(false);
					move();
				} else if (front()) {
					if (wall) {
						turn(false);
					} else {
						turn(true);
					}
				} else {
					flying = 0;
					move();
				}
			}
			if (flying > 150) {
				bound.set(LReg.active.start);

				wall = false;
				rotation = 1;
				flying = 0;
			}

			bound.x = Utils.round2(bound.x);
			bound.y = Utils.round2(bound.y);
		}
	}

	private boolean front() {
		Level level = LReg.active;

		bound.x = Utils.round2(bound.x);
		bound.y = Utils.round2(bound.y);

		// Rotation 0 to 3 maps to +y, +x, -y, -x; the probe is a copy of bound shifted 0.1 that
		// way, so bound itself stays put.
		switch (rotation) {
			case 0:
				return level.collide(collider.set(bound).move(0, 0.1F).round());
			case 1:
				return level.collide(collider.set(bound).move(0.1F, 0).round());
			case 2:
				return level.collide(collider.set(bound).move(0, -0.1F).round());
			case 3:
				return level.collide(collider.set(bound).move(-0.1F, 0).round());
		}
		return false;
	}

	private boolean left() {
		Level level = LReg.active;

		switch ((rotation + 3) % 4) {
			case 0:
				return level.collide(collider.set(bound).move(0, 0.1F).round());
			case 1:
				return level.collide(collider.set(bound).move(0.1F, 0).round());
			case 2:
				return level.collide(collider.set(bound).move(0, -0.1F).round());
			case 3:
				return level.collide(collider.set(bound).move(-0.1F, 0).round());
		}
		return false;
	}

	private boolean right() {
		Level level = LReg.active;

		switch ((rotation + 1) % 4) {
			case 0:
				return level.collide(collider.set(bound).move(0, 0.1F).round());
			case 1:
				return level.collide(collider.set(bound).move(0.1F, 0).round());
			case 2:
				return level.collide(collider.set(bound).move(0, -0.1F).round());
			case 3:
				return level.collide(collider.set(bound).move(-0.1F, 0).round());
		}
		return false;
	}

	private void turn(boolean up) {
		// Adding 3 is a step of -1 kept within 0 to 3; for example, rotation 0 turned down gives
		// 3.
		rotation = (rotation + (up ? 1 : 3)) % 4;
	}

	private void move() {
		switch (rotation) {
			case 0:
				bound.move(0, 0.1F).round();
				break;
			case 1:
				bound.move(0.1F, 0).round();
				break;
			case 2:
				bound.move(0, -0.1F).round();
				break;
			case 3:
				bound.move(-0.1F, 0).round();
				break;
		}
	}

	public void draw(Canvas c) {
		if (enabled && flying < 70) {
			c.drawRect(bound.getRectF(), paint);
		}
	}
}
