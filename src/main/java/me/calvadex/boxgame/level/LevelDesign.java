/*
 * Builds the grids of the built-in levels from a start position alone. Each level method passes
 * its start's x, y and height plus a variant to lay. lay fills a new 18 by 32 grid with air, lays
 * a ground row below the start, then puts any obstacle and the finish on the row the player stands
 * on. The finish sits six cells from the start column, to the right when that column is below 16
 * and to the left otherwise, so it stays inside the 32 columns.
 */
package me.calvadex.boxgame.level;

import java.util.Arrays;

import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.data.BReg;

/**
 * The layouts of the built-in levels, one method per level that LReg.restoreLevel fills. Each
 * call builds a fresh grid, so /reset restores the original. These are plain placeholder layouts
 * built around the start bound that LReg gives each level (its x, y and height).
 */
class LevelDesign {

    /**
     * A ground floor under the start, and a finish 6 cells along it towards the wider side. The
     * variant puts something halfway: 0 nothing, 1 a ground block to jump over, 2 a respawn block
     * to jump over, 3 the finish raised onto a ground block; -1 has no finish (ext1 is finished by
     * surviving). Starts with little headroom get variant 0.
     */
    private static Block[][] lay(float x, float y, float h, int variant) {
        // Rows are indexed by y (0..17) and columns by x (0..31), matching Level's [y][x] grid.
        Block[][] b = new Block[18][32];
        for (Block[] row : b) Arrays.fill(row, BReg.getBlock("air"));
        // Starts standing on the bottom edge (floor 18) use the solid outside as their floor.
        int floor = Math.round(y + h), row = floor - 1, px = (int) x, dir = px < 16 ? 1 : -1;
        // floor uses Math.round rather than a cast, because a float sum such as 15.2F + 0.8F need
        // not be exactly 16. A start at y 17.2 gives floor 18, which is past the grid, so no row
        // is filled and the off-grid outside block carries the player.
        if (floor < 18) Arrays.fill(b[floor], BReg.getBlock("ground"));
        // Variant -1 stops after the floor and places no finish at all.
        if (variant < 0) return b;
        // With the feet in row 0 or 1, every variant falls back to 0; lv13's start at y 1.2 gives
        // floor 2 and row 1, so only the finish is placed.
        if (row < 2) variant = 0;
        // lv2 (x 1.6, y 14.2) gets floor 15, row 14, px 1 and dir 1, so ground at [14][4] and the
        // finish at [14][7].
        if (variant == 1) b[row][px + 3 * dir] = BReg.getBlock("ground");
        if (variant == 2) b[row][px + 3 * dir] = BReg.getBlock("respawn");
        // row-- moves the finish one row up onto this ground block: lv4 (x 0.6, y 15.2) puts
        // ground at [15][6] and the finish at [14][6].
        if (variant == 3) b[row--][px + 6 * dir] = BReg.getBlock("ground");
        // dir keeps the column in range: px 31 with dir -1 gives column 25, and px 0 with dir 1
        // gives column 6.
        b[row][px + 6 * dir] = BReg.getBlock("finish");
        return b;
    }

    Block[][] lv1() {return lay(5.1F, 15.2F, 0.8F, 0);}
    Block[][] lv2() {return lay(1.6F, 14.2F, 0.8F, 1);}
    Block[][] lv3() {return lay(0.6F, 8.2F, 0.8F, 2);}
    Block[][] lv4() {return lay(0.6F, 15.2F, 0.8F, 3);}
    /**
     * lv5 stands on the bottom edge: floor 18 fills no row, and its finish lands at [17][12], left
     * of px 18.
     */
    Block[][] lv5() {return lay(18.1F, 17.2F, 0.8F, 0);}
    Block[][] lv6() {return lay(29.1F, 16.2F, 0.8F, 1);}
    Block[][] lv8() {return lay(30.6F, 16.2F, 0.8F, 3);}
    Block[][] lv9() {return lay(3.1F, 16.2F, 0.8F, 0);}
    Block[][] lv10() {return lay(28.1F, 17.2F, 0.8F, 1);}
    Block[][] lv11() {return lay(0.1F, 9.2F, 0.8F, 2);}
    Block[][] lv12() {return lay(0.1F, 11.2F, 0.8F, 3);}
    Block[][] lv13() {return lay(28.1F, 1.2F, 0.8F, 0);}
    Block[][] lv14() {return lay(0.1F, 8.2F, 0.8F, 1);}
    /**
     * y 0.0 gives floor round(0.8) = 1 and row 0, so variant 2 is dropped and only the finish at
     * [0][22] remains.
     */
    Block[][] lv15() {return lay(28.6F, 0.0F, 0.8F, 2);}
    Block[][] lv16() {return lay(31.1F, 16.2F, 0.8F, 3);}
    Block[][] lv17() {return lay(3.1F, 0.2F, 0.8F, 0);}
    Block[][] lv18() {return lay(0.1F, 17.2F, 0.8F, 1);}
    Block[][] lv19() {return lay(1.1F, 2.2F, 0.8F, 2);}
    Block[][] lv20() {return lay(31.1F, 5.2F, 0.8F, 3);}
    Block[][] lv21() {return lay(2.6F, 1.2F, 0.8F, 0);}
    Block[][] lv22() {return lay(0.6F, 16.2F, 0.8F, 1);}
    Block[][] lv23() {return lay(0.1F, 15.2F, 0.8F, 2);}
    Block[][] lv24() {return lay(0.1F, 17.2F, 0.8F, 3);}
    Block[][] lv25() {return lay(27.1F, 1.2F, 0.8F, 0);}
    Block[][] lv26() {return lay(0.1F, 17.2F, 0.8F, 1);}
    Block[][] lv27() {return lay(0.1F, 16.2F, 0.8F, 2);}
    Block[][] lv28() {return lay(1.1F, 14.2F, 0.8F, 3);}
    Block[][] lv29() {return lay(1.1F, 16.2F, 0.8F, 0);}
    Block[][] lv30() {return lay(1.1F, 15.2F, 0.8F, 1);}
    Block[][] lv31() {return lay(1.1F, 15.2F, 0.8F, 2);}
    Block[][] lv32() {return lay(1.1F, 11.2F, 0.8F, 3);}
    Block[][] lv33() {return lay(0.1F, 16.2F, 0.8F, 0);}
    Block[][] lv34() {return lay(0.1F, 4.2F, 0.8F, 1);}
    Block[][] lv35() {return lay(0.1F, 16.2F, 0.8F, 2);}
    Block[][] lv36() {return lay(1.1F, 15.2F, 0.8F, 3);}
    Block[][] lv37() {return lay(1.1F, 15.2F, 0.8F, 0);}
    Block[][] lv38() {return lay(1.1F, 15.2F, 0.8F, 1);}
    Block[][] lv39() {return lay(1.1F, 15.2F, 0.8F, 2);}
    Block[][] lv40() {return lay(1.1F, 16.2F, 0.8F, 3);}
    Block[][] lv41() {return lay(1.1F, 15.2F, 0.8F, 0);}
    Block[][] lv42() {return lay(0.1F, 13.2F, 0.8F, 1);}
    Block[][] lv43() {return lay(0.1F, 15.2F, 0.8F, 2);}
    Block[][] lv44() {return lay(1.1F, 15.2F, 0.8F, 3);}
    Block[][] lv45() {return lay(1.1F, 14.2F, 0.8F, 0);}
    Block[][] lv46() {return lay(0.1F, 17.2F, 0.8F, 1);}
    Block[][] lv47() {return lay(0.1F, 17.2F, 0.8F, 2);}
    Block[][] lv48() {return lay(0.1F, 17.2F, 0.8F, 3);}
    Block[][] lv49() {return lay(4.1F, 17.2F, 0.8F, 0);}
    Block[][] lv50() {return lay(0.1F, 13.2F, 0.8F, 1);}
    Block[][] lv51() {return lay(0.1F, 16.2F, 0.8F, 2);}
    Block[][] lv52() {return lay(1.1F, 16.2F, 0.8F, 3);}
    Block[][] lv53() {return lay(2.1F, 2.2F, 0.8F, 0);}
    Block[][] lv54() {return lay(0.1F, 17.2F, 0.8F, 1);}
    Block[][] lv55() {return lay(0.1F, 17.2F, 0.8F, 2);}
    Block[][] lv56() {return lay(0.1F, 15.2F, 0.8F, 3);}
    Block[][] lv57() {return lay(6.1F, 14.2F, 0.8F, 0);}
    Block[][] lv58() {return lay(1.1F, 16.2F, 0.8F, 1);}
    Block[][] lv59() {return lay(1.1F, 3.2F, 0.8F, 2);}
    Block[][] lv60() {return lay(30.1F, 7.2F, 0.8F, 3);}
    Block[][] lv61() {return lay(3.1F, 11.2F, 0.8F, 0);}
    Block[][] lv62() {return lay(1.1F, 15.2F, 0.8F, 1);}
    Block[][] lv63() {return lay(31.1F, 12.2F, 0.8F, 2);}
    Block[][] lv64() {return lay(1.1F, 12.2F, 0.8F, 3);}
    Block[][] lv65() {return lay(0.1F, 1.2F, 0.8F, 0);}
    Block[][] lv66() {return lay(16.1F, 17.2F, 0.8F, 1);}
    Block[][] lv67() {return lay(1.1F, 15.2F, 0.8F, 2);}
    Block[][] lv68() {return lay(1.1F, 15.2F, 0.8F, 3);}
    Block[][] lv69() {return lay(9.1F, 1.2F, 0.8F, 0);}
    Block[][] lv70() {return lay(1.1F, 16.2F, 0.8F, 1);}
    Block[][] lv71() {return lay(1.1F, 17.2F, 0.8F, 2);}
    Block[][] lv72() {return lay(1.1F, 2.2F, 0.8F, 3);}
    /**
     * The tall starts add their height of 1.8, so y 14.2 gives floor 16, the same as a 0.8 start
     * at 15.2.
     */
    Block[][] big1() {return lay(0.1F, 14.2F, 1.8F, 0);}
    Block[][] big2() {return lay(1.1F, 14.2F, 1.8F, 1);}
    Block[][] big3() {return lay(0.1F, 11.2F, 1.8F, 2);}
    /**
     * Variant -1 here gives a floor at row 16 and no finish.
     */
    Block[][] ext1() {return lay(15.6F, 15.2F, 0.8F, -1);}
    Block[][] ext2() {return lay(1.1F, 14.2F, 0.8F, 0);}
    Block[][] ext3() {return lay(15.6F, 16.2F, 0.8F, 0);}
    Block[][] ext4() {return lay(0.6F, 8.2F, 0.8F, 0);}
    Block[][] coop1() {return lay(1.1F, 16.2F, 0.8F, 0);}
    Block[][] coop2() {return lay(1.1F, 15.2F, 0.8F, 1);}
    Block[][] coop3() {return lay(2.1F, 15.2F, 0.8F, 2);}
    Block[][] coop4() {return lay(1.1F, 15.2F, 0.8F, 3);}
    Block[][] coop5() {return lay(1.1F, 15.2F, 0.8F, 0);}
    /**
     * x 0.1 gives px 0 and dir 1; floor 16 puts ground at [15][3] and the finish at [15][6].
     */
    Block[][] coop6() {return lay(0.1F, 15.2F, 0.8F, 1);}
}
