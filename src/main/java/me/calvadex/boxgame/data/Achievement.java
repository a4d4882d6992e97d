/*
 * Tracks unlocked achievements as bits of one static int, shows a sliding banner for each new one,
 * and lists all of them in a dialog. achieve sets a bit and hands the id to show, which keeps a
 * queue so that one banner is on screen at a time. Each banner schedules the next when its display
 * time ends. view and bit build the row layout and its round icon, used both for banners and for
 * the rows of the list dialog's adapter, where the row at position p stands for the bit 1 << p.
 */
package me.calvadex.boxgame.data;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.R;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.views.Draw;

public class Achievement {
	/**
	 * Each constant except TEST is a distinct single bit, from 1 << 0 to 1 << 12, so they combine
	 * in done; the list dialog orders them by bit value, not by declaration order, e.g.
	 * SOUND_PLAYER (1 << 8) comes before SWITCH_100 (1 << 10).
	 */
	public static final int TEST = 0,
		DIE_1000 = 0b1,
		DO_WHAT_IT_SAYS = 0b10,
		LOST_IN_LABYRINTH = 0b100,
		UNLOCK_ALL = 0b1000,
		ALL_STARS = 0b10000,
		PLAY_COOP = 0b100000,
		PLAY_DOWNLOADED = 0b1000000,
		BIG_MASTER = 0b10000000,
		SWITCH_100 = 0b10000000000,
		ROTATE_SETTINGS = 0b1000000000,
		SOUND_PLAYER = 0b100000000,
		JUMP_SSWITCH = 0b100000000000,
		FORGET_SWITCH = 0b1000000000000;
	public static final Bound area = new Bound();
	/**
	 * Bitmask of unlocked achievements, read and written by achieve, has and the list dialog.
	 */
	public static int done = 0;
	public static boolean isshowing = false;
	/**
	 * Ids waiting for a banner; the head is the one currently on screen, and it is removed only
	 * when its banner's display time ends.
	 */
	private static ArrayList<Integer> queue = new ArrayList<>();

	public static void achieve(@achivement final int achievementId) {
		// Unlocking twice shows the banner once. For TEST (0) this test always passes and done
		// does not change, so TEST is shown on every call.
		if ((done & achievementId) == 0) {
			done |= achievementId;
			show(achievementId, false);
		}
	}

	public static boolean has(@achivement final int achievementId) {return (done & achievementId) != 0;}

	public static void gui(final Main main) {
		final ListView lv = new ListView(main);
		lv.setAdapter(new adapter(main));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (LoginHandler.rank("debug.achievement") || D.options.debug) {
					// Toggles bit 1 << position, so a user with the debug rank or the debug option
					// can lock and unlock any of the 13 entries by tapping it.
					done ^= 1 << position;
					((adapter) lv.getAdapter()).notifyDataSetChanged();
				}
			}
		});
		new AlertDialog.Builder(main).setTitle(LanguageRegistry.get("achievement.title")).setView(lv).show();
	}

	public static void show(@achivement final int achievementId, boolean now) {
		// now is true only when one banner hands over to the next queued id, which is already
		// queued and must not be added again; a normal call shows at once only when nothing is
		// queued, and otherwise just waits its turn.
		if (queue.isEmpty() || now) {
			if (!now) queue.add(achievementId);
			Utils.run(new Runnable() {
				@Override
				public void run() {
					Main main = Utils.getMain();
					final View achievementView = view(achievementId, main, true);
					// Starts above its final place by the banner height, 2.5/18 of the screen
					// height, then slides down to y 0 while fading in.
					achievementView.setY(-(Utils.size.y * 2.5f) / 18.0f);
					achievementView.setAlpha(0);
					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(Utils.size.x / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
					p.addRule(RelativeLayout.CENTER_HORIZONTAL);
					achievementView.setLayoutParams(p);
					((RelativeLayout) main.view.findViewWithTag("a_bottom")).addView(achievementView);
					achievementView.animate().y(0).alpha(1).setDuration(500).withEndAction(new Runnable() {
						@Override
						public void run() {
							((ViewGroup) achievementView.getParent()).removeView(((ViewGroup) achievementView.getParent()).findViewWithTag("a_current"));
							// The line above removed the previous banner, tagged a_current, only
							// after this one had slid in over it; this one now takes the tag so
							// the next banner can remove it the same way.
							achievementView.setTag("a_current");
							// alpha stays clamped at 1, so this animation only waits before the next step
							achievementView.animate().alpha(2).setDuration(5000).withEndAction(new Runnable() {
								@Override
								public void run() {
									// Dropping the head here is what lets later calls of show
									// start at once; the following id is shown with now true, and
									// this view stays until that banner replaces it.
									queue.remove(0);
									if (!queue.isEmpty()) show(queue.get(0), true); else {
										isshowing = false;
										// With nothing left, the last banner fades out over one
										// second and removes itself if still attached.
										achievementView.animate().alpha(0).setDuration(1000).withEndAction(new Runnable() {
											@Override
											public void run() {
												ViewGroup group = ((ViewGroup) achievementView.getParent());
												if (group != null) group.removeView(achievementView);
											}
										});
									}
								}
							});
						}
					});
				}
			});
		} else queue.add(achievementId);
	}

	private static View view(@achivement final int achievementId, Main main, boolean achieved) {
		RelativeLayout root = new RelativeLayout(main);
		ImageView background = new ImageView(main);
		background.setImageResource(R.drawable.rounded_rect);
		background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		root.addView(background, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// Reports its measured width equal to its height, so the icon stays square at whatever
		// height the row gets.
		ImageView icon = new ImageView(main) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				int height = getMeasuredHeight();
				setMeasuredDimension(height, height);
			}
		};
		icon.setImageBitmap(bit(achieved));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(5, 5, 5, 5);
		icon.setId(View.generateViewId());
		root.addView(icon, layoutParams);

		TextView title = new TextView(main);
		// Keys depend on the id's bit value and the state, e.g. LOST_IN_LABYRINTH unlocked reads
		// "achievement.4.title.true"; locked rows use the ".false" title and hide the message.
		title.setText(Utils.format(LanguageRegistry.get("achievement." + achievementId + ".title." + achieved)));
		title.setId(View.generateViewId());
		title.setTypeface(null, Typeface.BOLD);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(5, 5, 5, 5);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		root.addView(title, layoutParams);

		TextView message = new TextView(main);
		if (achieved) message.setText(Utils.format(LanguageRegistry.get("achievement." + achievementId + ".message.true"))); else message.setText(Utils.format("&7???"));
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(5, 5, 5, 5);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		layoutParams.addRule(RelativeLayout.BELOW, title.getId());
		root.addView(message, layoutParams);
		return root;
	}

	private static Bitmap bit(boolean achieved) {
		// Icon edge in pixels, the same as the banner height: a screen height of 1080 gives 1080 /
		// 18 * 2.5 = 150.
		int size = (int) ((Utils.size.y / 18) * 2.5f);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(achieved ? Color.GREEN : Color.RED);
		// After scaling and translating, drawing uses a 500 by 500 box with its origin at the
		// centre, so the shapes below fit any bitmap size.
		canvas.scale(bitmap.getWidth() / 500f, bitmap.getHeight() / 500f);
		canvas.translate(250, 250);
		canvas.drawCircle(0, 0, 200, paint);
		// The inner circle of radius 160 is drawn with Draw.clear over the filled circle of radius
		// 200, leaving a ring.
		canvas.drawCircle(0, 0, 160, Draw.clear);
		// Unlocked draws a rotated check mark from rectangles and round caps; locked draws four
		// arms, each turned 90 degrees from the last and starting at 45, giving an X.
		if (achieved) {
			canvas.translate(0, -20);
			canvas.rotate(45);
			canvas.drawRect(-50, 100, 50, 60, paint);
			canvas.drawCircle(-50, 80, 20, paint);
			canvas.drawCircle(50, 80, 20, paint);
			canvas.drawCircle(50, -80, 20, paint);
			canvas.drawRect(30, -80, 70, 80, paint);
		} else for (int i = 0; i < 4; i++) {
			canvas.rotate(45);
			canvas.drawRect(0, -20, 100, 20, paint);
			canvas.drawCircle(100, 0, 20, paint);
			canvas.rotate(45);
		}
		return bitmap;
	}

	public static class adapter extends ArrayAdapter<Integer> {
		private final Main main;

		adapter(Main main) {
			// The list holds 13 empty entries only to set the row count; getView derives each row
			// from its position and ignores the item.
			super(main, R.layout.support_simple_spinner_dropdown_item, Arrays.asList(new Integer[13]));
			this.main = main;
		}

		@Override
		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			// Rows are built fresh on each call without reusing convertView, so a toggle in done
			// shows up after notifyDataSetChanged.
			return view(1 << position, main, (1 << position & done) != 0);
		}
	}

	/**
	 * Lets lint flag calls to achieve, has, show or view that pass an int other than these
	 * constants.
	 */
	@android.support.annotation.IntDef({DIE_1000, LOST_IN_LABYRINTH, FORGET_SWITCH, SOUND_PLAYER, ROTATE_SETTINGS, JUMP_SSWITCH, DO_WHAT_IT_SAYS, PLAY_DOWNLOADED, PLAY_COOP, BIG_MASTER, SWITCH_100, UNLOCK_ALL, ALL_STARS, TEST})
	@interface achivement {

	}
}
