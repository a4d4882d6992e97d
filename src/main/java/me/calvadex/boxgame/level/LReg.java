/*
 * Keeps every game level in static collections and builds the whole level set at startup.
 * register(String) creates each level with its display text and the name of the level that follows
 * it. Levels reach the lookup set and the category lists through the package-visible
 * register(Level). restoreLevel then looks each one up by name to give it a start bound and its
 * blocks. Before activating the requested level, register(String) creates the player and floater
 * and loads draws, then it unlocks the starting levels. done and nodeath record progress only for
 * names in the starable set, and all state here is static and shared.
 */
package me.calvadex.boxgame.level;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import me.calvadex.boxgame.block.BlockCheckpoint;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.entity.Floater;
import me.calvadex.boxgame.entity.Player;
import me.calvadex.boxgame.type.Bound;

public class LReg {
    /**
     * Created on the first restoreLevel call and reused by every later call, so the level layouts
     * always come from a single LevelDesign instance.
     */
    private static LevelDesign levelDesign;

    /**
     * Starts as a Level built with null so the field is non-null before the first successful
     * setActive replaces it.
     */
    public static @NonNull Level active = new Level(null);
    /**
     * These ArrayLists keep the order in which register(Level) adds levels, one list per name
     * prefix; names matching no prefix go only into all.
     */
    public static final ArrayList<Level> lv = new ArrayList<Level>();
    public static final ArrayList<Level> draw = new ArrayList<Level>();
    public static final ArrayList<Level> coop = new ArrayList<Level>();
    public static final ArrayList<Level> extra = new ArrayList<Level>();
    public static final ArrayList<Level> down = new ArrayList<Level>();
    /**
     * The only collection that getByName, getByNameNull and exist search; each lookup is a linear
     * scan, not a hash lookup, because matching ignores case.
     */
    public static final HashSet<Level> all = new HashSet<Level>();
    /**
     * played, unlocked and nodeath hold level names, not Level objects, and their contains checks
     * are case-sensitive, unlike the name lookups.
     */
    public static final Set<String> played = new HashSet<String>();
    public static final Set<String> unlocked = new HashSet<String>();
    public static final Set<String> nodeath = new HashSet<String>();
    /**
     * Filled only by register(Level) for lv, coop, big and ext names; done and nodeath ignore any
     * name not in it.
     */
    public static final Set<String> starable = new HashSet<String>();
    /**
     * One Bound object handed to every start call in restoreLevel, re-set with new values just
     * before each call.
     */
    private static final Bound scratchBound = new Bound(0, 0, 0, 0);

    //Static Methods

    public static Level getByName(String name) {
        // Returns the first case-insensitive match. HashSet iteration order is unspecified, so if
        // two names differ only in case, which one is returned is not defined.
        for (Level level : all) {
            if (level.name.equalsIgnoreCase(name)) return level;
        }
        // An unknown name, and also null because equalsIgnoreCase(null) is false, ends here with
        // an IllegalArgumentException naming the level.
        throw new IllegalArgumentException("Level \"" + name + "\" does not exist");
    }

    /**
     * Same scan as getByName, but it reports a miss as null so that setActive can show a message
     * instead of throwing.
     */
    private static Level getByNameNull(String name) {
        for (Level level : all) {
            if (level.name.equalsIgnoreCase(name)) return level;
        }
        return null;
    }

    /**
     * Switches the active level by name, or leaves it unchanged and shows a toast if no level
     * matches.
     */
    public static void setActive(@NonNull String level, boolean keepdraw) {
        Level l;
        // The lookup and the assignment happen in one step, so l is the matched level inside the
        // if block.
        if ((l = getByNameNull(level)) != null) {
            active = l;
            // With keepdraw false the draw option is cleared whenever a level is activated; with
            // true it keeps its current value.
            if (!keepdraw) D.options.draw = false;

            // active is assigned first, so the checkpoint is set to the new level's start, not the
            // previous one's.
            BlockCheckpoint.checkpoint.set(active.start);
            active.spawn(false);
        } else {
            // A failed lookup only shows a toast, so callers get no exception and active still
            // points at the old level.
            D.toaster.show(level + " does not exist in LevelRegistry");
        }
    }

    /**
     * Sorts a level by its name prefix. The checks are case-sensitive and are tried in order, so
     * only the first matching branch runs. For example, "draw_ext1" goes to draw, not extra, and
     * "down_ext2" goes to down.
     */
    static void register(@NonNull Level l) {
        all.add(l);

        // Every lv level is also starable, which lets done and nodeath record it.
        if (l.name.startsWith("lv")) {
            lv.add(l);
            starable.add(l.name);
        } else if (l.name.startsWith("draw")) {
            draw.add(l);
        } else if (l.name.startsWith("down")) {
            down.add(l);
        } else if (l.name.startsWith("coop")) {
            coop.add(l);
            starable.add(l.name);
        } else if (l.name.startsWith("big") || l.name.startsWith("ext")) {
            extra.add(l);
            starable.add(l.name);
        }
    }

    public static void restoreLevel() {
        // The lazy creation means restoreLevel can run more than once without building another
        // LevelDesign.
        if (levelDesign == null) levelDesign = new LevelDesign();

        // Each line gets a registered level by exact name, gives it a start bound and then its
        // blocks. A name missing from all makes getByName throw, so every name below must be
        // registered before this runs.
        getByName("lv1").start(scratchBound.set(5.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv1());
        getByName("lv2").start(scratchBound.set(1.6F, 14.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv2());
        getByName("lv3").start(scratchBound.set(0.6F, 8.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv3());
        getByName("lv4").start(scratchBound.set(0.6F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv4());
        getByName("lv5").start(scratchBound.set(18.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv5());
        getByName("lv6").start(scratchBound.set(29.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv6());
        // lv7 is the only level here that calls clone with another level's name instead of
        // setBlock. By this point lv5 has already received its blocks.
        getByName("lv7").start(scratchBound.set(3.1F, 1.2F, 0.8F, 0.8F)).clone("lv5");
        getByName("lv8").start(scratchBound.set(30.6F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv8());
        getByName("lv9").start(scratchBound.set(3.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv9());
        getByName("lv10").start(scratchBound.set(28.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv10());
        getByName("lv11").start(scratchBound.set(0.1F, 9.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv11());
        getByName("lv12").start(scratchBound.set(0.1F, 11.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv12());
        getByName("lv13").start(scratchBound.set(28.1F, 1.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv13());
        getByName("lv14").start(scratchBound.set(0.1F, 8.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv14());
        getByName("lv15").start(scratchBound.set(28.6F, 0.0F, 0.8F, 0.8F)).setBlock(levelDesign.lv15());
        getByName("lv16").start(scratchBound.set(31.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv16());
        getByName("lv17").start(scratchBound.set(3.1F, 0.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv17());
        getByName("lv18").start(scratchBound.set(0.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv18());
        getByName("lv19").start(scratchBound.set(1.1F, 2.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv19());
        getByName("lv20").start(scratchBound.set(31.1F, 5.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv20());
        getByName("lv21").start(scratchBound.set(2.6F, 1.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv21());
        getByName("lv22").start(scratchBound.set(0.6F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv22());
        getByName("lv23").start(scratchBound.set(0.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv23());
        getByName("lv24").start(scratchBound.set(0.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv24());
        getByName("lv25").start(scratchBound.set(27.1F, 1.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv25());
        getByName("lv26").start(scratchBound.set(0.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv26());
        getByName("lv27").start(scratchBound.set(0.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv27());
        getByName("lv28").start(scratchBound.set(1.1F, 14.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv28());
        getByName("lv29").start(scratchBound.set(1.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv29());
        getByName("lv30").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv30());
        getByName("lv31").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv31());
        getByName("lv32").start(scratchBound.set(1.1F, 11.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv32());
        getByName("lv33").start(scratchBound.set(0.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv33());
        getByName("lv34").start(scratchBound.set(0.1F, 4.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv34());
        getByName("lv35").start(scratchBound.set(0.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv35());
        getByName("lv36").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv36());
        getByName("lv37").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv37());
        getByName("lv38").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv38());
        getByName("lv39").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv39());
        getByName("lv40").start(scratchBound.set(1.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv40());
        getByName("lv41").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv41());
        getByName("lv42").start(scratchBound.set(0.1F, 13.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv42());
        getByName("lv43").start(scratchBound.set(0.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv43());
        getByName("lv44").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv44());
        getByName("lv45").start(scratchBound.set(1.1F, 14.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv45());
        getByName("lv46").start(scratchBound.set(0.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv46());
        getByName("lv47").start(scratchBound.set(0.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv47());
        getByName("lv48").start(scratchBound.set(0.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv48());
        getByName("lv49").start(scratchBound.set(4.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv49());
        getByName("lv50").start(scratchBound.set(0.1F, 13.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv50());
        getByName("lv51").start(scratchBound.set(0.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv51());
        getByName("lv52").start(scratchBound.set(1.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv52());
        getByName("lv53").start(scratchBound.set(2.1F, 2.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv53());
        getByName("lv54").start(scratchBound.set(0.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv54());
        getByName("lv55").start(scratchBound.set(0.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv55());
        getByName("lv56").start(scratchBound.set(0.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv56());
        getByName("lv57").start(scratchBound.set(6.1F, 14.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv57());
        getByName("lv58").start(scratchBound.set(1.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv58());
        getByName("lv59").start(scratchBound.set(1.1F, 3.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv59());
        getByName("lv60").start(scratchBound.set(30.1F, 7.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv60());
        getByName("lv61").start(scratchBound.set(3.1F, 11.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv61());
        getByName("lv62").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv62());
        getByName("lv63").start(scratchBound.set(31.1F, 12.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv63());
        getByName("lv64").start(scratchBound.set(1.1F, 12.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv64());
        getByName("lv65").start(scratchBound.set(0.1F, 1.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv65());
        getByName("lv66").start(scratchBound.set(16.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv66());
        getByName("lv67").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv67());
        getByName("lv68").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv68());
        getByName("lv69").start(scratchBound.set(9.1F, 1.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv69());
        getByName("lv70").start(scratchBound.set(1.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv70());
        getByName("lv71").start(scratchBound.set(1.1F, 17.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv71());
        getByName("lv72").start(scratchBound.set(1.1F, 2.2F, 0.8F, 0.8F)).setBlock(levelDesign.lv72());

        // The three big levels pass 1.8F for the last two Bound arguments, where every other level
        // passes 0.8F.
        getByName("big1").start(scratchBound.set(0.1F, 14.2F, 1.8F, 1.8F)).setBlock(levelDesign.big1());
        getByName("big2").start(scratchBound.set(1.1F, 14.2F, 1.8F, 1.8F)).setBlock(levelDesign.big2());
        getByName("big3").start(scratchBound.set(0.1F, 11.2F, 1.8F, 1.8F)).setBlock(levelDesign.big3());

        getByName("ext1").start(scratchBound.set(15.6F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.ext1());
        getByName("ext2").start(scratchBound.set(1.1F, 14.2F, 0.8F, 0.8F)).setBlock(levelDesign.ext2());
        getByName("ext3").start(scratchBound.set(15.6F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.ext3());
        getByName("ext4").start(scratchBound.set(0.6F, 8.2F, 0.8F, 0.8F)).setBlock(levelDesign.ext4());

        getByName("coop1").start(scratchBound.set(1.1F, 16.2F, 0.8F, 0.8F)).setBlock(levelDesign.coop1());
        getByName("coop2").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.coop2());
        getByName("coop3").start(scratchBound.set(2.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.coop3());
        getByName("coop4").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.coop4());
        getByName("coop5").start(scratchBound.set(1.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.coop5());
        getByName("coop6").start(scratchBound.set(0.1F, 15.2F, 0.8F, 0.8F)).setBlock(levelDesign.coop6());
    }

    /**
     * name only chooses the level to activate at the end. Each chained next gives the name of the
     * level that follows, and the argument to register is the new level's own name.
     */
    public static void register(String name) {
        // next for lv1 through lv71 is the level with the following number.
        new Level().next("lv2").disp("First Try").register("lv1");
        new Level().next("lv3").disp("Pillar Jumps").register("lv2");
        new Level().next("lv4").disp("Up and Down").register("lv3");
        new Level().next("lv5").disp("Sidewalk").register("lv4");
        new Level().next("lv6").disp("Little bit harder").register("lv5");
        new Level().next("lv7").disp("Back down again").register("lv6");
        new Level().next("lv8").disp("Drop down").register("lv7");
        new Level().next("lv9").disp("Bounce Pad").register("lv8");
        new Level().next("lv10").disp("Bouncy").register("lv9");
        new Level().next("lv11").disp("Labyrinth").register("lv10");
        new Level().next("lv12").disp("Crazy Bridge").register("lv11");
        new Level().next("lv13").disp("High Jump").register("lv12");
        new Level().next("lv14").disp("Looping").register("lv13");
        new Level().next("lv15").disp("High Jump 2").register("lv14");
        new Level().next("lv16").disp("Sieve").register("lv15");
        new Level().next("lv17").disp("The Impossible Level").register("lv16");
        new Level().next("lv18").disp("Squares").register("lv17");
        new Level().next("lv19").disp("Slimeswim").register("lv18");
        new Level().next("lv20").disp("The Hell").register("lv19");
        new Level().next("lv21").disp("Deathbringer").register("lv20");
        new Level().next("lv22").disp("Fall").register("lv21");
        new Level().next("lv23").disp("Wrecking Ball").register("lv22");
        new Level().next("lv24").disp("T-error").register("lv23");
        new Level().next("lv25").disp("All around").register("lv24");
        new Level().next("lv26").disp("Wait what?").register("lv25");
        new Level().next("lv27").disp("Starway").register("lv26");
        new Level().next("lv28").disp("Timing").register("lv27");
        new Level().next("lv29").disp("Breaking News").register("lv28");
        new Level().next("lv30").disp("Broken Circle").register("lv29");
        new Level().next("lv31").disp("Blocked Bouncer").register("lv30");
        new Level().next("lv32").disp("Try Again").register("lv31");
        new Level().next("lv33").disp("Trouble").register("lv32");
        new Level().next("lv34").disp("Ceilingslide").register("lv33");
        new Level().next("lv35").disp("Harder than it looks").register("lv34");
        new Level().next("lv36").disp("Take it easy").register("lv35");
        new Level().next("lv37").disp("Chopped Lines").register("lv36");
        new Level().next("lv38").disp("Switches").register("lv37");
        new Level().next("lv39").disp("Fallen Bridges").register("lv38");
        new Level().next("lv40").disp("Spikes").register("lv39");
        new Level().next("lv41").disp("Doom-Box").register("lv40");
        new Level().next("lv42").disp("Little more Blue").register("lv41");
        new Level().next("lv43").disp("Are you kidding me?").register("lv42");
        new Level().next("lv44").disp("Locked out").register("lv43");
        new Level().next("lv45").disp("Midair-Jumps").register("lv44");
        new Level().next("lv46").disp("Toggle Way").register("lv45");
        new Level().next("lv47").disp("Forgotten Switch").register("lv46");
        new Level().next("lv48").disp("Easier than you think").register("lv47");
        new Level().next("lv49").disp("Where to go?").register("lv48");
        new Level().next("lv50").disp("Zipper").register("lv49");
        new Level().next("lv51").disp("Boxes").register("lv50");
        new Level().next("lv52").disp("Have Fun").register("lv51");
        new Level().next("lv53").disp("Under the Switch").register("lv52");
        new Level().next("lv54").disp("Raindrop").register("lv53");
        new Level().next("lv55").disp("to Easy").register("lv54");
        new Level().next("lv56").disp("Smash Industry").register("lv55");
        new Level().next("lv57").disp("Extended Giants").register("lv56");
        new Level().next("lv58").disp("Hell Experiment").register("lv57");
        new Level().next("lv59").disp("Internal Logic").register("lv58");
        new Level().next("lv60").disp("Green Terror").register("lv59");
        new Level().next("lv61").disp("ERROR").register("lv60");
        new Level().next("lv62").disp("Circles").register("lv61");
        new Level().next("lv63").disp("Don't Rage").register("lv62");
        new Level().next("lv64").disp("Door").register("lv63");
        new Level().next("lv65").disp("Rhombus").register("lv64");
        new Level().next("lv66").disp("Fire Hurricane").register("lv65");
        new Level().next("lv67").disp("Switch Labyrinth").register("lv66");
        new Level().next("lv68").disp("Mixed Madness").register("lv67");
        new Level().next("lv69").disp("Brown Switch Madness").register("lv68");
        new Level().next("lv70").disp("Floating Orb").register("lv69");
        new Level().next("lv71").disp("Not so easy").register("lv70");
        new Level().next("lv72").disp("Bars").register("lv71");
        // lv72 points back to lv1, so the numbered levels form a loop and no lv level has an empty
        // next.
        new Level().next("lv1").disp("Hated Jumps").register("lv72");

        // Traced: i = 0 gives "draw" with next "draw1", i = 1 gives "draw1" with next "draw2", and
        // i = 19 gives "draw19" with next "draw_ext1". Because i < 20, i % 20 is 0 only when i is
        // 0, so only the first level has no number.
        for (int i = 0; i < 20; i++) {
            new Level().next("draw" + ((i + 1) % 20 == 0 ? "_ext1" : (i + 1))).register("draw" + (i % 20 == 0 ? "" : i));
        }
        // The four draw_ext levels follow draw19, and draw_ext4 leads back to "draw", closing the
        // draw cycle.
        new Level().next("draw_ext2").register("draw_ext1");
        new Level().next("draw_ext3").register("draw_ext2");
        new Level().next("draw_ext4").register("draw_ext3");
        new Level().next("draw").register("draw_ext4");


        // Every down level has lv1 as its next level, and its display text equals its own name.
        new Level().next("lv1").disp("down").register("down");
        new Level().next("lv1").disp("down_ext1").register("down_ext1");
        new Level().next("lv1").disp("down_ext2").register("down_ext2");
        new Level().next("lv1").disp("down_ext3").register("down_ext3");
        new Level().next("lv1").disp("down_ext4").register("down_ext4");

        // big1 through big3 and ext1 through ext4 make one loop: big3 leads to ext1, and ext4
        // leads back to big1.
        new Level().next("big2").disp("Square Construct").register("big1");
        new Level().next("big3").disp("Hollow Spikes").register("big2");
        new Level().next("ext1").disp("Linear Horror").register("big3");

        new Level().next("ext2").disp("Red Rain").register("ext1");
        new Level().next("ext3").disp("10 Seconds to die").register("ext2");
        new Level().next("ext4").disp("Sparkle").register("ext3");
        new Level().next("big1").disp("Flight Course").register("ext4");

        // The coop levels form their own loop, with coop6 leading back to coop1.
        new Level().next("coop2").disp("First Coop").register("coop1");
        new Level().next("coop3").disp("Lever Madness").register("coop2");
        new Level().next("coop4").disp("New Doors").register("coop3");
        new Level().next("coop5").disp("Short Fun").register("coop4");
        new Level().next("coop6").disp("Dependency").register("coop5");
        new Level().next("coop1").disp("3 Player Madness").register("coop6");

        // Must come after all registrations, because restoreLevel looks up each name with
        // getByName, which throws on a missing level.
        restoreLevel();

        // Player and floater are stored in D before loadDraws and setActive run, so the spawn in
        // setActive happens after both exist.
        D.p = new Player();
        D.floater = new Floater();

        D.options.loadDraws();

        // A null or unknown name falls back to "lv1". equalsIgnoreCase(null) is false, so exist(null)
        // is false. keepdraw is true, so D.options.draw keeps whatever value it has after loadDraws.
        setActive(exist(name) ? name : "lv1", true);

        // The first level of each looped group is unlocked, along with every down and draw name.
        // done never adds non-starable names, so for down and draw levels these lines are the only
        // unlocking done here.
        unlocked.add("lv1");
        unlocked.add("coop1");
        unlocked.add("big1");
        // nameOf copies the names in list order, so unlocked receives every level currently in
        // down and draw.
        unlocked.addAll(nameOf(down));
        unlocked.addAll(nameOf(draw));
    }

    /**
     * Returns a new list of the levels' names in the same order; an empty input gives an empty
     * list.
     */
    public static ArrayList<String> nameOf(ArrayList<Level> levels) {
        ArrayList<String> names = new ArrayList<String>();
        for (Level level : levels) {
            names.add(level.name);
        }
        return names;
    }

    /**
     * Same case-insensitive match as getByName, reported as a boolean. A null argument returns
     * false, as long as no level name is null.
     */
    public static boolean exist(String s) {
        for (Level level : all) {
            if (level.name.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    /**
     * Forwards each element to done(String); a null array or Iterable throws NullPointerException
     * from the for-each loop.
     */
    public static void done(String[] names) {
        for (String s : names) done(s);
    }

    public static void done(Iterable<String> names) {
        for (String s : names) done(s);
    }

    /**
     * Marks a starable level as played and unlocks both it and its next level. For example,
     * done("lv72") unlocks lv72 and lv1, while done("draw3") changes nothing because draw names
     * are never starable. The check is case-sensitive, so "LV1" is ignored.
     */
    public static void done(String name) {
        if (starable.contains(name)) {
            played.add(name);
            unlocked.add(name);
            // starable is only filled inside register(Level), right after the level is added to
            // all, so this getByName call finds a level rather than throwing.
            unlocked.add(getByName(name).next);
        }
    }

    /**
     * Like done, this records only starable names; the method shares its name with the nodeath set
     * field, which Java allows.
     */
    public static void nodeath(String name) {
        if (starable.contains(name)) nodeath.add(name);
    }

    /**
     * Changes the caller's collection in place, keeping only starable names, and returns that same
     * object. For example, {"lv1", "draw2"} becomes {"lv1"}. An unmodifiable collection makes
     * retainAll throw UnsupportedOperationException.
     */
    public static Collection<? extends String> starable(Collection<String> set) {
        set.retainAll(starable);
        return set;
    }
}
