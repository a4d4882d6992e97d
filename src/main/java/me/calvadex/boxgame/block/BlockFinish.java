/*
 * Handles reaching the finish block by awarding achievements, logging a Firebase Analytics event,
 * showing a completion toast and then switching to the level named by the active level's next
 * field. The behaviour depends on the active level's name: "down" and "draw" levels skip the
 * progress records. All other levels call LReg.done and LReg.nodeath, and "lv" and extra levels
 * may also earn the completion achievements. The block's colour cycles its hue with
 * TickThread.ticks.
 */
package me.calvadex.boxgame.block;

import android.graphics.Color;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import me.calvadex.boxgame.data.Achievement;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.Utils;

public class BlockFinish extends Block
{
	// Keeps the hue fixed instead of cycling it with the ticks
	public static boolean keep;
	/**
	 * Shared hue/saturation/value buffer; getColor overwrites only the hue entry on each call.
	 */
	private final float[] hsv = {33, 255, 255};

	@Override
	public boolean onCollide()
	{
		if(D.options.control == 3)
			Achievement.achieve(Achievement.SOUND_PLAYER);
		if(LReg.active.name.startsWith("down"))
		{
			Bundle bundle = new Bundle();
			bundle.putString("level", LReg.active.name);
			FirebaseAnalytics.getInstance(Utils.getMain()).logEvent("finish_downloaded", bundle);
			Achievement.achieve(Achievement.PLAY_DOWNLOADED);
			// The first star is always shown filled; the second is filled only when the run was
			// deathless.
			D.toaster.show("done:  &r&6&l\u2605" + (D.options.deathless ? "&r&6&l\u2605" : "&r&7&l\u2606"));
		}
		else if(LReg.active.name.startsWith("draw"))
		{
			// No save for the custom levels
			D.toaster.show("done:  " + LReg.active.disp() + "&r\nnow:   " + LReg.getByName(LReg.active.next).disp());
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putString("level", LReg.active.name);
			FirebaseAnalytics.getInstance(Utils.getMain()).logEvent("finish_level_" + LReg.active.name, bundle);

			if(LReg.active.name.equals("lv1") && D.options.deathless)
				Achievement.achieve(Achievement.DO_WHAT_IT_SAYS);

			if(LReg.active.name.startsWith("coop"))
				Achievement.achieve(Achievement.PLAY_COOP);

			// Progress is recorded before the toast and the achievement scans below, which read
			// LReg.nodeath, played and unlocked.
			LReg.done(LReg.active.name);

			if(D.options.deathless)
				LReg.nodeath(LReg.active.name);

			D.toaster.show("done:  " + LReg.active.disp() + " &r&6&l\u2605" + (LReg.nodeath.contains(LReg.active.name) ? "&r&6&l\u2605" : "&r&7&l\u2606") +
					"&r\nnow:   " + LReg.getByName(LReg.active.next).disp() + " " + (LReg.played.contains(LReg.active.next) ? "&r&6&l\u2605" : "&r&7&l\u2606") +
					(LReg.nodeath.contains(LReg.active.next) ? "&r&6&l\u2605" : "&r&7&l\u2606"));
			// BIG_MASTER requires every extra level to be played, deathless and unlocked.
			if(LReg.extra.contains(LReg.active))
			{
				boolean all = true;
				for(Level level : LReg.extra)
				{
					if(!LReg.played.contains(level.name) || !LReg.nodeath.contains(level.name) || !LReg.unlocked.contains(level.name))
					{
						all = false;
						break;
					}
				}
				if(all)
					Achievement.achieve(Achievement.BIG_MASTER);
			}
			else if(LReg.active.name.startsWith("lv"))
			{
				boolean allStars = true;
				for(Level level : LReg.lv)
				{
					if(!LReg.played.contains(level.name) || !LReg.nodeath.contains(level.name) || !LReg.unlocked.contains(level.name))
					{
						allStars = false;
						break;
					}
				}
				if(allStars)
					Achievement.achieve(Achievement.ALL_STARS);

				boolean unlocked = true;
				for(Level level : LReg.lv)
				{
					if(!LReg.unlocked.contains(level.name))
					{
						unlocked = false;
						break;
					}
				}
				if(unlocked)
					Achievement.achieve(Achievement.UNLOCK_ALL);
			}
		}
		// A level whose name ends in "ext1" stays active instead of moving to its next level.
		if(!LReg.active.name.endsWith("ext1"))
			LReg.setActive(LReg.active.next, true);
		// Re-arms the deathless flag for the next attempt, after every branch above has read it.
		D.options.deathless = true;
		return true;
	}

	@Override
	public int getColor(int x, int y)
	{
		if(x == -1 || y == -1) { hsv[0] = 269; return Color.HSVToColor(hsv); }
		// Example: with ticks at 725 and keep false the hue is 5; the -1 coordinates above always
		// get 269.
		hsv[0] = keep ? 269 : TickThread.ticks % 360;
		return Color.HSVToColor(hsv);
	}
}
