/*
 * Draws a circular restart icon on an Android button and, on a tap released inside it, respawns
 * the player in the active level and unpauses the game. The constructor renders two shared
 * bitmaps, an arrow and a round frame, which onDraw layers with the arrow turned back by the
 * static rotate angle; a click acts only while rotate is 360 and then sets it to 0.
 */
package me.calvadex.boxgame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.Button;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.Utils;

public class RestartButton extends Button{
    public static int rotate = 360;

    private static Bitmap bitmap, bitmap2;

    public RestartButton(){
        super(Utils.getMain());
        // Sized 2.5/32 of the screen width by 2.5/18 of its height, then scaled so drawing uses a
        // 500 by 500 grid.
        bitmap = Bitmap.createBitmap((int) (Utils.size.x * 2.5F / 32), (int) (Utils.size.y * 2.5F / 18), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.scale(bitmap.getWidth() / 500F, bitmap.getHeight() / 500F);
        bitmap.eraseColor(0);
        c.drawCircle(250, 250, 249, Draw.dark);
        c.drawCircle(250, 250, 200, Draw.clear);
        c.drawCircle(250, 250, 125, Draw.dark);
        // Rotating by -63 degrees around the centre tilts only the bar; rotating back keeps the
        // triangle upright.
        c.rotate(-63, 250, 250);
        c.drawRect(45, 180, 160, 220, Draw.dark);
        c.rotate(63, 250, 250);
        RestartButton.triangle(10, 250, 175, 250, 100, 400, c, Draw.clear);

        bitmap2 = Bitmap.createBitmap((int) (Utils.size.x * 2.5F / 32), (int) (Utils.size.y * 2.5F / 18), Bitmap.Config.ARGB_8888);
        c = new Canvas(bitmap2);
        c.scale(bitmap2.getWidth() / 500F, bitmap2.getHeight() / 500F);
        c.drawRect(0, 0, 500, 500, Draw.dark);
        c.drawCircle(250, 250, 245, Draw.clear);

        setBackgroundColor(0);
    }

    static void triangle(float x1, float y1, float x2, float y2, float x3, float y3, Canvas c, Paint p){
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        c.drawPath(path, p);
    }

    @Override
    public boolean performClick() {
        if(rotate == 360){
            rotate = 0;
            LReg.active.spawn(true);
            D.options.pause = false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(e.getSource() != 999) if (e.getAction() == MotionEvent.ACTION_UP && e.getX() <= getWidth() && e.getY() <= getHeight() && e.getX() >= 0 && e.getY() >= 0)
            performClick();
        // The tick lock is released after every touch, click or not; the event is consumed unless
        // drawing mode is on with no options menu and no pause.
        TickThread.lock.unlock();
        return !D.options.draw || D.options.optmenu || D.options.pause;
    }

    @Override
    protected void onDraw(Canvas c) {
        setBackgroundColor(0);
        // The view becomes 2.5 by 2.5 units, so 5/4 is its centre; save and restore confine the
        // rotation to the arrow bitmap.
        c.scale(getWidth() / 2.5F, getHeight() / 2.5F);
        c.save();
        c.rotate(-rotate, 5 / 4F, 5 / 4F);
        c.drawBitmap(bitmap, Draw.r.s(bitmap), Draw.r.s(0, 0, 2.5F, 2.5F), Draw.dark);
        c.restore();
        c.drawBitmap(bitmap2, Draw.r.s(bitmap), Draw.r.s(0, 0, 2.5F, 2.5F), Draw.dark);
    }
}
