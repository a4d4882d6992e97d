/*
 * Runs the game's fixed-rate loop on its own thread: each pass builds the status text, runs
 * gameplay ticks (unless a single-player game is paused or in the options menu), always runs the
 * UI animation ticks, then sleeps so a pass takes about tickrate milliseconds. The shared lock
 * gates the loop: tick2 locks it once nothing is animating in single player, and loop then clears
 * the game's buttons and calls runlock. Pass durations feed the shared histogram longs, and their
 * mean adjusts the sleep. Errors in a pass are reported, and the loop keeps going.
 */
package me.calvadex.boxgame.type;

import android.os.Looper;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.block.BlockSwitch;
import me.calvadex.boxgame.data.Achievement;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.data.Options;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.util.DrawUtils;
import me.calvadex.boxgame.util.debug.Debug;
import me.calvadex.boxgame.views.ButtonBar;
import me.calvadex.boxgame.views.Darkener;
import me.calvadex.boxgame.views.Gui;
import me.calvadex.boxgame.views.OptionsButton;
import me.calvadex.boxgame.views.PauseButton;
import me.calvadex.boxgame.views.RestartButton;
import me.calvadex.boxgame.wireless.SinglePlayer;

public class TickThread extends Thread {

    public static final Locker lock = new Locker(true);
    public static final long[] longs = new long[70]; // Histogram of loop durations in milliseconds.
    /**
     * Counts gameplay ticks; only tick() advances it, so it stands still while a single-player
     * game is paused.
     */
    public static long ticks = 0;

    /**
     * Both hold a negated start timestamp, so adding the current millis later gives the elapsed
     * time.
     */
    private static long time;
    private static long lasttime;
    public long tickrate = 14; // Milliseconds per tick.
    public Main m;

    public TickThread(Main m) {
        this.m = m;
        setName("TickThread");
        // The thread starts inside the constructor, so m must be assigned before start().
        start();
    }

    /** Returns the running TickThread, or null if there is none. */
    public static TickThread get() {
        // Scans every live thread and returns the first TickThread it finds.
        for (Thread t : getAllStackTraces().keySet()) if (t instanceof TickThread) return (TickThread) t;
        return null;
    }

    public void run() {
        try {
            // runlock can throw InterruptedException, which ends run() through the catch below.
            lock.runlock();
            Looper.prepare(); //Prepare looper for tick thread.
            while (true) {
                loop();
                // Elapsed milliseconds of this pass, from the negated start stored on the previous
                // pass.
                time += System.currentTimeMillis();
                if (time >= 70) time = 70;
                // Durations clamped to 70 fail the < 70 test, so passes of 70 ms or more are not
                // counted; a 12 ms pass adds one to longs[12].
                if (time >= 0 && time < 70) longs[(int) time]++; //Record how long the loop took.
                time = -System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Main game thread loop running all other tick functions; errors are caught and reported */
    private void loop() {
        try {
            String text = "";
            if (D.options.showdeaths) {
                // Outside "down" levels the regex keeps only the first of each run of lowercase
                // letters and drops underscores, so "lv10" becomes "l10"; "down" levels keep only
                // 'w' and digits.
                if (D.options.debug || LoginHandler.rank("debug.info"))
                    text += D.options.deathcount + "," + LReg.active.name.replaceAll(LReg.active.name.startsWith("down") ? "[^w0-9]+" : "(?<=[a-z])[a-z]+|_", "") + "," + D.p.bound.toSimpleString(",", true) + (D.options.deathless ? ",D" : ",d");
                else
                    text += D.options.deathcount + LanguageRegistry.get("info.death" + (D.options.deathcount == 1 ? "" : "s"));
            }
            if (LReg.active.name.endsWith("ext1"))
                text += (text.isEmpty() ? "" : "\n") + LanguageRegistry.get("info.seconds.extended", D.options.ext1_time / 71, D.options.ext1_last_time / 71, D.options.ext1_record_time / 71);
            else if (LReg.active.name.endsWith("ext2"))
                text += (text.isEmpty() ? "" : "\n") + LanguageRegistry.get("info.seconds.remaining", String.format(Locale.ENGLISH, "%1.2f", 10F - (D.options.ext2_time / 71F)));
            ButtonBar.text = text;

            // Precedence makes this (not paused and no options menu) or not single player, so
            // multiplayer always ticks.
            if (!D.options.pause && !D.options.optmenu || !(D.connect instanceof SinglePlayer)) tick();
            tick2();

            if (lock.isLocked()) {
                Arrays.fill(D.game.buttons, false);
                lock.runlock();
            }

            // Mean loop duration over the histogram; with no entries, 0/0 gives NaN and the
            // comparison below is false.
            long sum = 0;
            long count = 0;
            for (int i = 0; i < 70; i++) if (longs[i] != 0) {
                sum += i * longs[i];
                count += longs[i];
            }
            lasttime += System.currentTimeMillis();
            if (((double)sum / count) > tickrate) lasttime++;
            // With tickrate 14, a 5 ms pass sleeps 9 ms, and a 10 ms pass sleeps the 7 ms floor.
            // One extra millisecond is added when the mean pass runs longer than tickrate.
            sleep(Math.max(7, tickrate - lasttime)); // Subtract the time the last loop took to execute.
            lasttime = -System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            // The error is shown and the thread keeps looping after a tick's sleep.
            if (!Options.runasDebug) FirebaseCrash.report(e);
            D.toaster.show(Debug.getString("", "TickError", e));
            try {
                sleep(tickrate);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    /** This code is always running even when the game is paused. */
    private void tick2() {
        // Items older than 720 ticks are dropped; the loop holds the list's monitor so that other
        // code synchronizing on it cannot change it during iteration.
        synchronized (ButtonBar.list) {
            Iterator<Gui.Item> it = ButtonBar.list.iterator();
            while (it.hasNext()) {
                Gui.Item item = it.next();
                if (TickThread.ticks - item.time > 720) {
                    it.remove();
                    ButtonBar.list_update = true;
                }
            }
        }
        if (D.options.pause) {
            // pause moves in steps of 10 between 0 and 100, so a fade takes ten passes; it counts
            // down while paused.
            if (PauseButton.pause > 0) {
                PauseButton.pause -= 10;
                m.buttons.pause.postInvalidate();
                m.buttons.main.postInvalidate();
                m.darkener.postInvalidate();
            }
        } else if (PauseButton.pause < 100) {
            PauseButton.pause += 10;
            m.buttons.pause.postInvalidate();
            m.buttons.main.postInvalidate();
            m.darkener.postInvalidate();
        }

        if (D.options.pause || D.options.optmenu) {
            if (Darkener.dark > 0) {
                Darkener.dark -= 10;
                m.darkener.postInvalidate();
            }
        } else if (Darkener.dark < 100) {
            Darkener.dark += 10;
            m.darkener.postInvalidate();
        }
        if (RestartButton.rotate != 360) {
            // Adds 20 degrees per pass until it reaches 360, which takes 18 passes from zero.
            RestartButton.rotate += 360 / 18;
            m.buttons.restart.postInvalidate();
        }
        // Once rotate turns off, optrotate keeps advancing by 5 until it is a multiple of 45.
        if (OptionsButton.rotate || OptionsButton.optrotate % 45 != 0) {
            OptionsButton.optrotate += 5;
            if (OptionsButton.optrotate >= 3571) Achievement.achieve(Achievement.ROTATE_SETTINGS);
            m.buttons.opt.postInvalidate();
            m.darkener.postInvalidate();
        } else OptionsButton.optrotate = 0; // Reset once aligned to 45 degrees.

        DrawUtils.tick();
        D.game.postInvalidate();

        // The lock is only taken in single player, with every pause, restart and options animation
        // finished and no options menu being drawn.
        if (((PauseButton.pause == 0) || (D.options.optmenu && Gui.optready && PauseButton.pause == 100) || (D.options.mainmenu))
                && OptionsButton.optrotate % 45 == 0 && !OptionsButton.rotate /*Options menu button not moving*/ && RestartButton.rotate == 360 && !(D.options.optmenu && D.options.draw) /*not drawing options menu*/ && (D.connect instanceof SinglePlayer) /*single player world*/)
            lock.lock(); //Nothing is animating, so this thread may be locked.
    }

    /** Background game functions normally stopped in pause */
    private void tick() {
        D.p.onTick(); // Check (move) the main player.
        D.floater.tick();
        for (WirelessPlayer wp : D.connect.players()) wp.style.onTick(wp.bound); // Tick all other players.
        Egg.tick();
        ticks += 1;

        D.connect.tick();

        switch (LReg.active.name) {
            case "lv10":
                // Achievement.area is a shared box that set() reshapes before each collision test.
                if (!Achievement.has(Achievement.LOST_IN_LABYRINTH) && Achievement.area.set(20, 7, 3, 1).collide(D.p.bound)) Achievement.achieve(Achievement.LOST_IN_LABYRINTH);
                break;
            case "lv46":
                // A missing or false switch entry counts as not switched.
                if (!Achievement.has(Achievement.FORGET_SWITCH) && Achievement.area.set(8, 0, 2, 5).collide(D.p.bound) && BlockSwitch.switched.get(LReg.active.nameD) != Boolean.TRUE) Achievement.achieve(Achievement.FORGET_SWITCH);
                break;
            case "lv68":
                if (!Achievement.has(Achievement.JUMP_SSWITCH) && D.p.motionY > 0.1 && Achievement.area.set(4, 9, 4, 1).collide(D.p.bound)) Achievement.achieve(Achievement.JUMP_SSWITCH);
                break;
        }
    }
}
