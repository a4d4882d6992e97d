/*
 * Runs one game tick for the player while holding the lock on its bound. It reads keyboard and
 * on-screen buttons into three flags, applies jumping and gravity, then moves the player in small
 * steps through collide. collide returns the bounds to shift together (the player plus any pushed
 * boxes), or an empty list when the move is blocked. After moving, it passes the bound to the
 * style trail, fires the handlers of overlapped blocks, and runs extra rules for level names
 * ending in ext1, ext2 or ext3. The collider, moving and bounds fields are scratch objects reused
 * on each call.
 */
package me.calvadex.boxgame.entity;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.block.BlockExtended;
import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.util.debug.Debug;
import me.calvadex.boxgame.views.GameView;

public class Player {
	public final Bound bound = new Bound(0, 0, 0.8F, 0.8F);
	/**
	 * Blocks whose onCollide runs in this order when the player touches them; the first one that
	 * returns true ends the tick.
	 */
	private final Block[] touchBlocks = {BReg.getBlock("respawn"), BReg.getBlock("bounce"), BReg.getBlock("check"), BReg.getBlock("finish")};
	public final PlayerAbility ability = new PlayerAbility();
	public float motionY;
	public int jumps;
	/**
	 * Index 0 is left, 1 is right and 2 is jump; all three are rebuilt on every tick.
	 */
	public final boolean[] button = {false, false, false};
	/**
	 * These are only checked when D.options.beta_boxes is set. collide indexes the bounds scratch
	 * array by box, so bounds must have at least as many entries as boxes.
	 */
	public final Bound[] boxes = {
			new Bound(10, 10, 0.8F, 0.8F)
	};
	/**
	 * Remembers that the jump button was down on an earlier tick, so a held key does not jump
	 * again.
	 */
	private boolean wasJumpDown = false;
	private final Bound collider = new Bound();
	private final ArrayList<Block> touched = new ArrayList<>();
	private final Bound[] bounds = {new Bound()};
	public final ArrayList<Bound> ext1 = new ArrayList<>();
	/**
	 * Each list is iterated and changed only inside a synchronized block on the list itself.
	 */
	public final ArrayList<Bound> ext3 = new ArrayList<>();

	public void onTick() {
		synchronized (bound) {
			Level level = LReg.active;

			if (!D.options.draw) {
				//set buttons
				button[2] = button[1] = button[0] = false;
				if (!D.game.iscmding) {
					if (GameView.keystate[KeyEvent.KEYCODE_DPAD_LEFT] || GameView.keystate[KeyEvent.KEYCODE_A]) {
						button[0] = true;
					}
					if (GameView.keystate[KeyEvent.KEYCODE_DPAD_RIGHT] || GameView.keystate[KeyEvent.KEYCODE_D]) {
						button[1] = true;
					}
					if (GameView.keystate[KeyEvent.KEYCODE_SPACE] || GameView.keystate[KeyEvent.KEYCODE_W] || GameView.keystate[KeyEvent.KEYCODE_DPAD_UP]) {
						button[2] = true;
					}
					// Control mode 3 maps volume up, volume down and back to right, left and jump.
					if (D.options.control == 3) {
						if (GameView.keystate[KeyEvent.KEYCODE_VOLUME_UP]) {
							button[1] = true;
						}
						if (GameView.keystate[KeyEvent.KEYCODE_VOLUME_DOWN]) {
							button[0] = true;
						}
						if (GameView.keystate[KeyEvent.KEYCODE_BACK]) {
							button[2] = true;
						}
					}
				}
				// On-screen buttons are ORed in, so they work in every control mode.
				for (int i = 0; i < 3; i++) {
					if (D.game.buttons[i]) {
						button[i] = true;
					}
				}
				// A jump fires only when the button changes from up to down. With ability.jump at
				// 2, the player can jump twice before touching ground resets jumps. If no jumps
				// are left, wasJumpDown stays false, so a held button jumps as soon as the player
				// lands.
				if (button[2] != wasJumpDown) {
					if (wasJumpDown) {
						wasJumpDown = false;
					} else {
						if (jumps < ability.jump) {
							Debug.blue("Jumped:" + motionY);
							// A positive motionY means up, because the move below shifts by
							// -motionY.
							motionY = 0.201F;
							jumps++;
							wasJumpDown = true;
						}
					}
				}

				//y
				if (!ability.fly && !LReg.active.name.endsWith("ext4")) {
					// Gravity adds -0.01 to the speed on each tick; flying, or a level ending in
					// ext4, uses a fixed ±0.1 instead.
					motionY -= 0.01F;
				} else if (button[2]) {
					motionY = 0.1F;
				} else {
					motionY = -0.1F;
				}
				// Moves up to eleven steps of motionY/10 each and stops at the first blocked step.
				// For example, with motionY 0.2 each step is 0.02.
				for (int m = 0; m <= 10; m++) {
					if (!Bound.moveAll(collide(0, -motionY / 10), 0, -motionY / 10)) {
						// Falling onto something resets jumps; hitting a ceiling only stops the
						// upward speed.
						if (motionY <= 0) {
							motionY = 0;
							jumps = 0;
						} else {
							motionY = 0;
						}
						break;
					}
				}

				bound.round();

				//x
				float move;
				List<Bound> list;
				// Horizontal movement happens only when exactly one of left and right is pressed.
				if (button[0] != button[1]) {
					move = 0.01F;
					if (button[0]) {
						move = -move;
					}
					// First tries the full 0.11 move in one step. If that is blocked, it falls
					// back to 0.01 steps so the player still closes the gap to the wall.
					if (Bound.moveAll(list = Bound.roundAll(collide(move * 11, 0)), move * 11, 0)) {
						Bound.roundAll(list);
					} else {
						collider.set(bound);
						for (int m = 0; m < 10; m++) {
							if (Bound.moveAll(list = collide(move, 0), move, 0)) {
								Bound.roundAll(list);
							} else {
								break;
							}
						}
					}
				}
			}
			// The trail is updated even in draw mode, when the movement above is skipped.
			D.options.style.onTick(bound);
			//touched
			if (!D.options.draw || (D.options.drawmode & 1) != 0) {
				touched.clear();
				// The block checks run unless draw mode is on with bit 1 of drawmode cleared.
				float cx = bound.cx(), cy = bound.cy();
				//switch
				((BlockExtended) BReg.getBlock("switch")).onCollide(0, -1, level.nameD, false);
				((BlockExtended) BReg.getBlock("sswitch")).onCollide(-1, -1, level.nameD, false);
				//add to touched
				for (int x = (int) (-1 - bound.w); x <= bound.w + 1; x++) {
					for (int y = (int) (-1 - bound.h); y <= bound.h + 1; y++) {
						Block block = level.get((int) (x + cx), (int) (y + cy));
						int xx = (int) (x + cx);
						int yy = (int) (y + cy);
						// Only cells inside the 32×18 grid are tested. Extended blocks react at
						// once with their cell coordinates; other blocks are collected once each,
						// whatever cell they are in.
						if ((xx >= 0 && yy >= 0 && xx < 32 && yy < 18) && block.collide(bound, xx, yy, true)) {
							if (block instanceof BlockExtended) {
								((BlockExtended) block).onCollide(xx, yy, level.nameD, false);
							} else if (!touched.contains(block)) {
								touched.add(block);
							}
						}
					}
				}
				((BlockExtended) BReg.getBlock("switch")).onCollide(-1, 0, level.nameD, false);
				((BlockExtended) BReg.getBlock("vanish")).onCollide(-1, -1, level.nameD, false);
				//onCollide
				for (Block b : touchBlocks) {
					if (touched.contains(b)) {
						if (b.onCollide()) {
							// Returning here skips the level extras for this tick.
							return;
						}
					}
				}

				//specials
				if (level.name.endsWith("ext1")) {
					D.options.ext1_time++;
					if (D.options.ext1_time > D.options.ext1_record_time) {
						D.options.ext1_record_time = D.options.ext1_time;
					}
					if (D.options.ext1_time == 7100) {
						BReg.getBlock("finish").onCollide();
					}
					synchronized (ext1) {
						for (Iterator<Bound> it = ext1.iterator(); it.hasNext(); ) {
							Bound b = it.next();
							if (bound.collide(b)) {
								if (!D.p.ability.god) {
									LReg.active.spawn(true);
									return;
								}
							}
							if (b.y > 19) {
								it.remove();
							}
							b.move(0, 0.1f);
						}
						// On about one tick in six, a 0.8 square starts just above the top in a
						// random column, unless it would overlap an existing square.
						if (Main.r.nextInt(6) == 0) {
							Bound b = new Bound(Main.r.nextInt(32) + 0.1f, -0.9f, 0.8f, 0.8f);
							boolean collide = false;
							for (Bound bo : ext1) {
								if (collide = bo.collide(b)) {
									break;
								}
							}
							if (!collide) {
								ext1.add(b);
							}
						}
					}
				} else if (level.name.endsWith("ext3")) {
					// Squares are shrunk by grow(-0.004F) on each tick and removed once their
					// width or height is negative.
					synchronized (ext3) {
						for (Iterator<Bound> it = ext3.iterator(); it.hasNext(); ) {
							Bound b = it.next();
							if (b.w < 0 || b.h < 0) {
								it.remove();
							}
							b.grow(-0.004F);
						}
						if (Main.r.nextInt(4) == 0) {
							// Keeps drawing random positions until the square lies in the level
							// and overlaps neither the player nor another square.
							for (boolean create = false; !create; ) {
								Bound created = new Bound(Main.r.nextFloat() * 32, Main.r.nextFloat() * 18, 1, 1);
								create = created.inLevel() && !created.collide(bound);
								if (create) {
									for (Bound b : ext3) {
										if (created.collide(b)) {
											create = false;
											break;
										}
									}
								}
								if (create) {
									ext3.add(created);
								}
							}
						}
					}
				} else if (level.name.endsWith("ext2")) {
					D.options.ext2_time++;
					// Once 710 ticks have passed, the player respawns with a no-time message
					// unless god mode is on.
					if (D.options.ext2_time > 710 && !D.p.ability.god) {
						LReg.active.spawn(true);
						D.toaster.show(LanguageRegistry.get("extras.notime"));
					}
				}
			}
		}
	}

	private final ArrayList<Bound> moving = new ArrayList<>();

	/**
	 * Builds the list of bounds that a move by (x, y) would shift. The list is empty if the
	 * shifted player hits the level, another connected player, an ext3 square, or a box whose
	 * shifted bound would hit the level. The same list object is returned on every call.
	 */
	private ArrayList<Bound> collide(float x, float y) {
		collider.set(bound).move(x, y);
		if (y == 0) {
			// Only horizontal probes are rounded.
			collider.round();
		}
		moving.clear();
		if (LReg.active.collide(collider) || D.connect.collide(collider, LReg.active.nameD)) {
			return moving;
		}
		moving.add(bound);
		if (LReg.active.name.endsWith("ext3")) {
			for (Bound b : ext3) {
				if (collider.collide(b)) {
					moving.clear();
					return moving;
				}
			}
		}
		if (D.options.beta_boxes) {
			for (int l = 0; l < boxes.length; l++) {
				// A box that the moved player overlaps is tested at its own shifted position and
				// is pushed along if that position is free.
				if (collider.collide(bounds[l].set(boxes[l]))) {
					if (LReg.active.collide(bounds[l].move(x, y).round()) || D.connect.collide(bounds[l], LReg.active.nameD)) {
						moving.clear();
						return moving;
					}
					moving.add(boxes[l]);
				}
			}
		}
		return moving;
	}

	/**
	 * onTick reads fly, jump and god; jump is the number of jumps allowed before landing.
	 */
	public class PlayerAbility {
		public boolean fly = false;
		public int jump = 2;
		public boolean noclip = false;
		public boolean god = false;
	}
}
