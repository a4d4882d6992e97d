package me.calvadex.boxgame.level;

import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.block.BlockCheckpoint;
import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.Compresser;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.wireless.SinglePlayer;

/**
 * Level data: Compresser.compress of 18 lines of 32 block chars and a last line "x y w h" with
 * the start bound. A "dw" packet appends "$" and the level name, which becomes a fifth field.
 */
public class Loader {

    public static String getLevelData(Level l) {
        StringBuilder b = new StringBuilder();
        for (int y = 0; y < 18; y++) {
            for (int x = 0; x < 32; x++) b.append(l.get(x, y).chr);
            b.append('\n');
        }
        return Compresser.compress(b.append(l.start.toSimpleString(" ", false)).toString());
    }

    /**
     * Fills the given level; with null the level named by the data, else the active one. The
     * start line may be "x y", "x y w h", or either followed by a level name. With send, a loaded
     * level goes on to the other players, as drawing does (user loads only; a received or
     * downloaded level is not sent back); a user's load into the active level also moves the
     * checkpoint to the loaded start. False for data that is no level; the level is then left
     * unchanged.
     */
    public static boolean load(String data, Level level, boolean send) {
        try {
            String[] lines = Compresser.decompress(data).split("\n");
            Block[][] blocks = new Block[18][32];
            for (int y = 0; y < 18; y++) {
                if (lines[y].length() != 32) return false;
                for (int x = 0; x < 32; x++)
                    if ((blocks[y][x] = BReg.getBlock(lines[y].charAt(x))) == null) return false;
            }
            String[] s = lines[18].trim().split(" ");
            if (s.length < 2 || s.length > 5) return false;
            float x = Float.parseFloat(s[0]), y = Float.parseFloat(s[1]);
            float w = s.length > 3 ? Float.parseFloat(s[2]) : 0.8F, h = s.length > 3 ? Float.parseFloat(s[3]) : 0.8F;
            if (level == null)
                level = s.length == 3 || s.length == 5 ? LReg.getByName(s[s.length - 1]) : LReg.active;
            level.setBlock(blocks);
            level.start.set(x, y, w, h);
            if (send && level == LReg.active) BlockCheckpoint.checkpoint.set(level.start);
            if (send && !(D.connect instanceof SinglePlayer))
                D.connect.send("dw" + getLevelData(level) + "$" + level.name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
