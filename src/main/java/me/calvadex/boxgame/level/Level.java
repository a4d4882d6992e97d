package me.calvadex.boxgame.level;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;

import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.block.BlockCheckpoint;
import me.calvadex.boxgame.data.Achievement;
import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.entity.Player;
import me.calvadex.boxgame.type.Bound;

/**
 * One level: an 18 by 32 grid of registered blocks, indexed [y][x], and its start bound.
 */
public class Level {
    private static final Paint deathPaint = new Paint();

    static {
        deathPaint.setColor(Color.argb(90, 255, 0, 0));
    }

    /**
     * nameD is the key of the level's per-level state (deaths, switches, network); it equals name.
     */
    public String name, nameD, next;
    /**
     * Mutated in place, never replaced. A fresh level starts at the default spawn (Bound.isSpawnPos).
     */
    public final Bound start = new Bound(0.1F, 0.1F, 0.8F, 0.8F);
    private String disp;
    // Replaced as a whole by setBlock(Block[][]), which other threads (network, loader) call.
    private volatile Block[][] blocks = new Block[18][32];

    public Level() {
        this(null);
    }

    public Level(String name) {
        this.name = nameD = name;
        Block air = BReg.getBlock("air");
        for (Block[] row : blocks) Arrays.fill(row, air);
    }

    public Level next(String next) {
        this.next = next;
        return this;
    }

    public Level disp(String disp) {
        this.disp = disp;
        return this;
    }

    /**
     * Levels registered without a display name (the draw levels) show their name.
     */
    public String disp() {
        return disp == null ? name : disp;
    }

    public void register(String name) {
        this.name = nameD = name;
        LReg.register(this);
    }

    /**
     * Copies the values, because LReg passes one shared scratch bound to every level.
     */
    public Level start(Bound b) {
        start.set(b);
        return this;
    }

    /**
     * The rows are copied, so the caller's array stays independent of the level.
     */
    public void setBlock(Block[][] b) {
        Block[][] copy = new Block[18][];
        for (int y = 0; y < 18; y++) copy[y] = Arrays.copyOf(b[y], 32);
        blocks = copy;
    }

    /**
     * Cells off the grid are ignored (the draw brush reaches past the edges).
     */
    public void setBlock(int x, int y, Block b) {
        if (x >= 0 && y >= 0 && x < 32 && y < 18) blocks[y][x] = b;
    }

    /**
     * Copies the blocks of the level with the given name, which must already have them.
     */
    public void clone(String level) {
        setBlock(LReg.getByName(level).blocks);
    }

    /**
     * Cells off the grid hold the solid "outside" block, so the edges of the level are walls.
     */
    public Block get(int x, int y) {
        return x < 0 || y < 0 || x >= 32 || y >= 18 ? BReg.getBlock("outside") : blocks[y][x];
    }

    /**
     * Whether the bound overlaps a solid cell. With noclip nothing is solid.
     */
    public boolean collide(Bound b) {
        if (D.p.ability.noclip) return false;
        for (int x = (int) Math.floor(b.x); x < b.x + b.w; x++)
            for (int y = (int) Math.floor(b.y); y < b.y + b.h; y++)
                if (get(x, y).collide(b, x, y, false)) return true;
        return false;
    }

    /**
     * Puts the player on the checkpoint. A death is counted, marked under nameD and ends the
     * ext1/ext2 runs; every spawn restarts their timers.
     */
    public void spawn(boolean death) {
        Player p = D.p;
        // Same lock order as the tick and draw code: the player's bound first, then the lists.
        synchronized (p.bound) {
            if (death) {
                D.options.deathcount++;
                D.options.deathless = false;
                synchronized (D.options.deaths) {
                    D.options.deaths.get(nameD).add(new Bound(p.bound.x, p.bound.y, p.bound.w, p.bound.h));
                }
                if (name.endsWith("ext1")) D.options.ext1_last_time = D.options.ext1_time;
                if (D.options.deathcount >= 1000) Achievement.achieve(Achievement.DIE_1000);
            }
            D.options.ext1_time = 0;
            D.options.ext2_time = 0;
            p.bound.set(BlockCheckpoint.checkpoint);
            p.motionY = 0;
            p.jumps = 0;
            synchronized (p.ext1) {
                p.ext1.clear();
            }
            synchronized (p.ext3) {
                p.ext3.clear();
            }
        }
    }

    /**
     * One pixel per cell, coloured anew on every call (finish, vanish and switch colours change).
     */
    public Bitmap onDraw() {
        Block[][] b = blocks;
        int[] pixels = new int[32 * 18];
        for (int y = 0; y < 18; y++)
            for (int x = 0; x < 32; x++)
                pixels[y * 32 + x] = b[y][x].getColor(x, y);
        return Bitmap.createBitmap(pixels, 32, 18, Bitmap.Config.ARGB_8888);
    }

    /**
     * The canvas is in grid units; each death is marked where the player was.
     */
    public void drawDeaths(Canvas c) {
        synchronized (D.options.deaths) {
            for (Bound b : D.options.deaths.get(nameD)) c.drawRect(b.getRectF(), deathPaint);
        }
    }
}
