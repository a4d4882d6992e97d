/*
 * Holds paints and scratch rectangles shared by the views, set up once in the static initializer,
 * and draws the logo through a cached offscreen bitmap. clear erases pixels (CLEAR mode) and write
 * darkens (DARKEN mode), so on offscreen bitmaps both act as stencils. Every field is static, so a
 * paint change made by one view, such as a new text size, is seen by all the others.
 */
package me.calvadex.boxgame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import me.calvadex.boxgame.type.Bound;

public class Draw {
    public static final Paint write = new Paint();
    public static final Paint border = new Paint();
    public static final Paint dark = new Paint();
    public static final Paint clear = new Paint();
    public static final Bound.rectf r = new Bound.rectf(), r2 = new Bound.rectf();
    public static Paint red = new Paint();
    public static Paint yellow = new Paint();
    static final Paint light = new Paint();
    static final Paint PauseBackground = new Paint();
    static final Paint buttonback = new Paint();

    static {
        dark.setColor(Color.rgb(0, 92, 122));
        dark.setFilterBitmap(false);
        light.setColor(Color.rgb(51, 181, 229));
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clear.setStyle(Paint.Style.FILL);
        clear.setTextSize(300f);
        clear.setTextAlign(Paint.Align.CENTER);
        clear.setFakeBoldText(true);
        write.setStyle(Paint.Style.FILL);
        PauseBackground.setColor(Color.argb(100, 0, 0, 0));
        write.setColor(Color.BLACK);
        write.setFakeBoldText(true);
        write.setTextSize(100f);
        write.setTextAlign(Paint.Align.CENTER);
        write.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        border.setStyle(Paint.Style.STROKE);
        buttonback.setColor(Color.GREEN);
        red.setColor(Color.RED);
        yellow.setColor(Color.YELLOW);
    }

    /**
     * Offscreen bitmap and canvas for drawLogo, created on the first call and reused afterwards.
     */
    private static Bitmap bit;
    private static Canvas can;

    static void drawLogo(Canvas canvas) {
        if (bit == null) {
            bit = Bitmap.createBitmap(1050, 1000, Bitmap.Config.ARGB_8888);
            can = new Canvas(bit);
        }

        canvas.save();
        // 0.025714286 is 27/1050, so the 1050-pixel-wide bitmap spans 27 units of the caller's
        // coordinates, and its 1000-pixel height about 25.7.
        canvas.scale(0.025714286f, 0.025714286f);
        can.save();
        // Puts the origin at x 525, the horizontal center, so the shapes below are laid out around
        // x=0.
        can.translate(525, 350);
        // The reused bitmap is wiped before each redraw so earlier frames do not stay visible.
        can.drawPaint(clear);
        // Made fresh on each call: it takes dark's color but draws centered, bold text at 200
        // pixels.
        Paint t = new Paint();
        t.setColor(dark.getColor());
        t.setTextAlign(Paint.Align.CENTER);
        t.setTextSize(200);
        t.setFakeBoldText(true);
        can.drawText("LUMENFOX", 0, -200, t);
        // Four dark bars, each 50 tall, narrowing downward with half-widths 525, 375, 275 and 200.
        can.drawRect(-525, -100, 525, -50, dark);
        can.drawRect(-375, 0, 375, 50, dark);
        can.drawRect(-275, 100, 275, 150, dark);
        can.drawRect(-200, 200, 200, 250, dark);
        // The clear paint is passed for a triangle at both outer ends of each bar, trimming the
        // bar's lower corners on a slant.
        RestartButton.triangle(-525, -100, -525, -50, -400, -50, can, clear);
        RestartButton.triangle(-375, 0, -375, 50, -300, 50, can, clear);
        RestartButton.triangle(-275, 100, -275, 150, -225, 150, can, clear);
        RestartButton.triangle(-200, 200, -200, 250, -125, 250, can, clear);
        RestartButton.triangle(525, -100, 525, -50, 400, -50, can, clear);
        RestartButton.triangle(375, 0, 375, 50, 300, 50, can, clear);
        RestartButton.triangle(275, 100, 275, 150, 225, 150, can, clear);
        RestartButton.triangle(200, 200, 200, 250, 125, 250, can, clear);
        // A ring 50 wide, made by a 150-radius dark circle minus a 100-radius clear one, followed
        // by a stem and a round foot that a 50-wide clear slot and hole split, with a dark dot of
        // radius 50 left at the center.
        can.drawCircle(0, 0, 150, dark);
        can.drawCircle(0, 0, 100, clear);
        can.drawRect(-75, 100, 75, 225, dark);
        can.drawCircle(0, 225, 75, dark);
        can.drawRect(-25, -150, 25, 225, clear);
        can.drawCircle(0, 225, 25, clear);
        can.drawCircle(0, 0, 50, dark);
        can.restore();
        // Draws the cached bitmap at the caller's origin, still under the scale; the restore that
        // follows undoes the scale so the caller's transform is unchanged.
        canvas.drawBitmap(bit,0,0,dark);
        canvas.restore();
    }
}
