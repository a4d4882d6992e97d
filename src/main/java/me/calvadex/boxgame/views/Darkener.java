/*
 * Tints its area black by an amount set through the static dark. While the game is paused it also
 * draws a pause image and resumes the game when that image is tapped. The image is drawn once into
 * a 500 by 600 bitmap.
 */
package me.calvadex.boxgame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.type.Touch;

public class Darkener extends View {
    public static int dark = 0;
    private final Bound.rectf rect = new Bound.rectf();
    private final Bitmap pauseraw = Bitmap.createBitmap(500, 600, Bitmap.Config.ARGB_8888);

    public Darkener(Main m){
        super(m);
        Canvas c=new Canvas(pauseraw);
        c.drawRect(100,100,200,400,Draw.write);
        c.drawRect(300,100,400,400,Draw.write);
        c.drawText("Pause",250,500,Draw.write);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha is 100 - dark, so dark 0 gives alpha 100 of 255 and dark 100 skips the tint.
        if (dark != 100)
            canvas.drawColor(Color.argb(100 - dark, 0, 0, 0));
        // Drawing is now in grid cells. The image fills a 5 by 6 cell area, keeping the bitmap's
        // shape.
        canvas.scale(getWidth() / 32f, getHeight() / 18f);
        if (D.options.pause)
            canvas.drawBitmap(pauseraw,rect.s(0,0,500,600), rect.s(13.5f, 6.5f, 18.5f, 12.5f),Draw.PauseBackground);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch.set runs first, as containsTouch reads it.
        Touch.set(event);
        // This is the same 5x6-cell area the pause image is drawn into. Every touch inside it is
        // consumed, and only the release resumes the game.
        if (D.options.pause && Touch.bound.set(13.5f, 6.5f, 5, 6).containsTouch()) {
            if (Touch.up()) {
                D.options.pause = false;
                TickThread.lock.unlock();
            }
            return true;
        }
        return false;
    }
}
