package me.calvadex.boxgame.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.Button;

import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.util.Utils;

/**
 * A transparent button that draws a rounded-frame icon with ">_" and runs the configured command.
 */
public class CMDButton extends Button {
    /**
     * All instances share this 500x500 bitmap and canvas. The image is drawn in 500 units and
     * scaled to the view.
     */
    private static Bitmap bit;
    private static Canvas can;

    public CMDButton() {
        super(Utils.getMain());
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean performClick() {
        D.cmd.run(true, D.options.cmd);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no command set, touches are not consumed.
        if (D.options.cmd == null)
            return false;
        // source 999 is a release that ended a GUI drag
        if (event.getSource() != 999)
            if (event.getAction() == MotionEvent.ACTION_UP && event.getX() <= getWidth() && event.getY() <= getHeight() && event.getX() >= 0 && event.getY() >= 0)
                performClick();
        // Touches are consumed while not drawing, or while the options menu or pause is open.
        return !D.options.draw || D.options.optmenu || D.options.pause;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (D.options.cmd == null)
            return;
        if (bit == null) {
            bit = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            can = new Canvas(bit);
        }
        canvas.scale(getWidth() / 500f, getHeight() / 500f);
        can.save();
        can.translate(250, 250);
        // Filling the whole bitmap dark first wipes out the previous frame.
        can.drawRect(-250, -250, 250, 250, Draw.dark);
        // Corner circles of radius outer, and bars, clear a rounded frame. Refilling with radius
        // inner leaves a 30-unit-wide transparent outline.
        int x = 150, y = 120, outer = 70, inner = 40;
        can.drawCircle(-x, -y, outer, Draw.clear);
        can.drawCircle(x, -y, outer, Draw.clear);
        can.drawCircle(-x, y, outer, Draw.clear);
        can.drawCircle(x, y, outer, Draw.clear);
        can.drawRect(-x - outer, -y, x + outer, y, Draw.clear);
        can.drawRect(-x, -y - outer, x, y + outer, Draw.clear);

        can.drawCircle(-x, -y, inner, Draw.dark);
        can.drawCircle(x, -y, inner, Draw.dark);
        can.drawCircle(-x, y, inner, Draw.dark);
        can.drawCircle(x, y, inner, Draw.dark);
        can.drawRect(-x - inner, -y, x + inner, y, Draw.dark);
        can.drawRect(-x, -y - inner, x, y + inner, Draw.dark);
        // Draw.clear is shared, so each draw sets its text size: 300 bitmap units, as the bitmap is
        // already scaled to this view.
        Draw.clear.setTextSize(300);
        can.drawText(">_", 0, 110, Draw.clear);
        can.restore();
        canvas.drawBitmap(bit, 0, 0, null);
    }
}
