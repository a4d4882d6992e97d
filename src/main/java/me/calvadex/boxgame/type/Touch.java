package me.calvadex.boxgame.type;

import android.view.MotionEvent;

import me.calvadex.boxgame.util.Utils;

public class Touch {

    private static MotionEvent event;
    /**
     * Positions are in a 32 by 18 grid, independent of screen pixels.
     */
    public static final Bound bound = new Bound(0F, 0F, 0F, 0F);

    /**
     * Every reader uses the last event stored here; before the first call they throw
     * NullPointerException.
     */
    public static void set(MotionEvent event) {
        Touch.event = event;
    }

    /** Returns only the position of the touch that caused the event. */
    public static float x() {
        // With a width of 1920 pixels, x 960 gives 16.
        return event.getX(event.getActionIndex()) * 32F / Utils.size.x;
    }

    public static float y() {
        return event.getY(event.getActionIndex()) * 18F / Utils.size.y;
    }

    /**
     * Position of a pointer in the current MotionEvent.
     *
     * @param i index of the pointer to return.
     */
    public static float x(int i) {
        return event.getX(i) * 32F / Utils.size.x;
    }

    public static float y(int i) {
        return event.getY(i) * 18F / Utils.size.y;
    }

    /**
     * Returns the index of the touch that caused the event.
     * Use it with x(i) and y(i) to get the position of that touch.
     */
    public static int index() {
        return event.getActionIndex();
    }

    /** Returns the number of fingers/touches on the screen */
    public static int all() {
        return event.getPointerCount();
    }

    public static boolean up() {
        int act = event.getActionMasked();
        // True when any finger is lifted, not only the last one.
        return act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP;
    }

    public static boolean down() {
        int act = event.getActionMasked();
        return act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN;
    }

    public static boolean move() {
        int act = event.getActionMasked();
        return act == MotionEvent.ACTION_MOVE;
    }

    @Override
    public String toString() {
        return "Touch(x:" + x() + ",y:" + y() + ",i:" + index() + "," + (down() ? "DOWN" : up() ? "UP" : move() ? "MOVE" : "UNDEF") + ")";
    }
}
