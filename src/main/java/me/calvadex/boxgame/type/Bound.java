package me.calvadex.boxgame.type;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

/**
 * Mutable rectangle, mostly in the 32 by 18 grid of a level. Every mutator changes this bound
 * and returns it, so calls can be chained.
 */
public class Bound {

    public float x, y, w, h;
    private RectF rectF;

    public Bound() {
    }

    public Bound(float x, float y, float w, float h) {
        set(x, y, w, h);
    }

    public Bound set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Bound set(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        return this;
    }

    /** Copies the values; the other bound stays independent. */
    public Bound set(Bound b) {
        return set(b.x, b.y, b.w, b.h);
    }

    /** Changes the size around the centre. */
    public Bound setwh(float w, float h) {
        x += (this.w - w) / 2;
        y += (this.h - h) / 2;
        this.w = w;
        this.h = h;
        return this;
    }

    public Bound setCenter(float cx, float cy) {
        x = cx - w / 2;
        y = cy - h / 2;
        return this;
    }

    /** Sets only the values that are not NaN, so /tp 3 4 keeps the size. */
    public Bound setNaN(float x, float y, float w, float h) {
        if (!Float.isNaN(x)) this.x = x;
        if (!Float.isNaN(y)) this.y = y;
        if (!Float.isNaN(w)) this.w = w;
        if (!Float.isNaN(h)) this.h = h;
        return this;
    }

    public Bound move(float dx, float dy) {
        x += dx;
        y += dy;
        return this;
    }

    /** Rounds all values to two decimals, which stops float drift from the 0.01 steps. */
    public Bound round() {
        return set(round(x), round(y), round(w), round(h));
    }

    private static float round(float f) {
        return Math.round(f * 100) / 100F;
    }

    /** Grows by d on every side around the centre (shrinks when negative); 0 changes nothing. */
    public Bound grow(float d) {
        return set(x - d, y - d, w + 2 * d, h + 2 * d);
    }

    /** Scales all four values, e.g. by 10 from grid units to thumbnail pixels. */
    public Bound multiply(float f) {
        return set(x * f, y * f, w * f, h * f);
    }

    /** Overlap test; bounds that only touch at an edge or corner do not collide. */
    public boolean collide(Bound b) {
        return x < b.x + b.w && b.x < x + w && y < b.y + b.h && b.y < y + h;
    }

    public float cx() {
        return x + w / 2;
    }

    public float cy() {
        return y + h / 2;
    }

    /** Lies completely inside the 32 by 18 level. */
    public boolean inLevel() {
        return x >= 0 && y >= 0 && x + w <= 32 && y + h <= 18;
    }

    /** Whether the touch of the current event lies inside. */
    public boolean containsTouch() {
        float tx = Touch.x(), ty = Touch.y();
        return tx >= x && tx < x + w && ty >= y && ty < y + h;
    }

    /** The default spawn a reset level starts at. */
    public boolean isSpawnPos() {
        return x == 0.1F && y == 0.1F && w == 0.8F && h == 0.8F;
    }

    /** Whether the size differs from the default 0.8 by 0.8 and so has to be sent. */
    public boolean sendSize() {
        return w != 0.8F || h != 0.8F;
    }

    /** The same RectF object is handed out each time with the current values. */
    public RectF getRectF() {
        if (rectF == null) rectF = new RectF();
        rectF.set(x, y, x + w, y + h);
        return rectF;
    }

    /** "x,y,w,h" with the given delimiter; round gives two decimals for display. */
    public String toSimpleString(String delim, boolean round) {
        return round ? round(x) + delim + round(y) + delim + round(w) + delim + round(h)
                : x + delim + y + delim + w + delim + h;
    }

    /** Reads "x y w h", the form of toSimpleString(" ", false). */
    public static Bound parse(String s) {
        String[] p = s.trim().split("\\s+");
        return new Bound(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
    }

    /** Moves every bound; false when the list is empty. */
    public static boolean moveAll(List<Bound> bounds, float dx, float dy) {
        for (Bound b : bounds) b.move(dx, dy);
        return !bounds.isEmpty();
    }

    /** Rounds every bound in place and returns the same list. */
    public static List<Bound> roundAll(List<Bound> bounds) {
        for (Bound b : bounds) b.round();
        return bounds;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Bound)) return false;
        Bound b = (Bound) o;
        return Float.compare(x, b.x) == 0 && Float.compare(y, b.y) == 0 && Float.compare(w, b.w) == 0 && Float.compare(h, b.h) == 0;
    }

    @Override
    public int hashCode() {
        return ((Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(w)) * 31 + Float.floatToIntBits(h);
    }

    @Override
    public String toString() {
        return "Bound(" + toSimpleString(",", false) + ")";
    }

    /**
     * Reusable rects for Canvas.drawBitmap. The Rect overloads alternate between two objects, so
     * two calls in one drawBitmap (src and dst) never get the same one.
     */
    public static class rectf {

        private final Rect[] rects = {new Rect(), new Rect()};
        private final RectF rectF = new RectF();
        private int i;

        /** Left, top, right, bottom. */
        public Rect s(int l, int t, int r, int b) {
            Rect rect = rects[i ^= 1];
            rect.set(l, t, r, b);
            return rect;
        }

        /** The whole bitmap. */
        public Rect s(Bitmap bit) {
            return s(0, 0, bit.getWidth(), bit.getHeight());
        }

        /** Left, top, right, bottom. */
        public RectF s(float l, float t, float r, float b) {
            rectF.set(l, t, r, b);
            return rectF;
        }
    }
}
