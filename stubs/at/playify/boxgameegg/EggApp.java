// Stand-in for the companion egg app (package at.playify.boxgameegg), another program that cannot
// be had: its version name and a few plain placeholder egg pictures (one solid shape each), served
// as its drawables. The start and the tests install it into Robolectric's package manager:
//   shadowOf(context.getPackageManager()).installPackage(EggApp.info());
//   ShadowPackageManager.resources.put(EggApp.PACKAGE, EggApp.resources(context));
package at.playify.boxgameegg;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.List;

public class EggApp {
	public static final String PACKAGE = "at.playify.boxgameegg", VERSION = "egg_0.1";
	private static final List<String> NAMES = Arrays.asList("rege", "datw", "rain", "evt1", "evt2", "evt3");
	private static final int[] COLORS = {Color.BLUE, Color.DKGRAY, Color.CYAN, Color.RED, Color.GREEN, Color.YELLOW};
	/** Ids like aapt's: package 0x7f, type drawable, entry = index in NAMES. */
	private static final int ID = 0x7f020000;

	public static PackageInfo info() {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionName = VERSION;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		return info;
	}

	/** The companion's resources: its drawables, looked up as an installed app's are (getIdentifier, getDrawable). */
	public static Resources resources(Context context) {
		Resources base = context.getResources();
		return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override public int getIdentifier(String name, String type, String pkg) {
				return "drawable".equals(type) && PACKAGE.equals(pkg) && NAMES.contains(name) ? ID + NAMES.indexOf(name) : 0;
			}
			@Override public Drawable getDrawable(int id, Theme theme) {
				int i = id - ID;
				if (i < 0 || i >= NAMES.size()) throw new NotFoundException("Resource ID #0x" + Integer.toHexString(id));
				Bitmap bit = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bit);
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(COLORS[i]);
				if (i == 2) for (int x = 2; x < 32; x += 8) c.drawRect(x, x / 2, x + 2, x / 2 + 10, p); // rain: a few streaks
				else if (i > 2) c.drawRect(6, 6, 26, 26, p); // evt1-3: squares
				else c.drawCircle(16, 16, 14, p); // eggs: discs
				return new BitmapDrawable(this, bit);
			}
		};
	}
}
