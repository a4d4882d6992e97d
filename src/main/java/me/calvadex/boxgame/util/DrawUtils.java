/*
 * Runs the level editor ("draw") and fills the level-select menu. tick cycles a hue used to tint
 * finish-block previews in the options view. allowdraw and allowload decide whether editing or
 * loading is permitted. load fills a menu adapter for the chosen tab, either from local level
 * registries or from a one-time Firebase read. touchDraw maps the current touch either to moving
 * the player or to placing blocks through the recursive place, then saves and broadcasts the level
 * when the finger lifts.
 */
package me.calvadex.boxgame.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.block.BlockFinish;
import me.calvadex.boxgame.block.BlockSSwitch;
import me.calvadex.boxgame.block.BlockVanish;
import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.BlockPos;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.type.Touch;
import me.calvadex.boxgame.views.Gui;
import me.calvadex.boxgame.wireless.SinglePlayer;

public class DrawUtils {
    public static final int size = 20;

    /**
     * Remembers the tab last passed to load, so the asynchronous tab-4 callback can drop its
     * result if the user has switched tabs meanwhile.
     */
    public static int tab = 0;

    /**
     * HSV triple fed to Color.HSVToColor; only the hue at index 0 changes, starting at 269 and
     * wrapping within 0..360.
     */
    private static final float[] finisher = new float[]{269F, 255F, 255F};

    /**
     * Does nothing unless both optmenu and draw are enabled; each call advances the hue by 2
     * degrees, e.g. 358 becomes 360 and wraps to 0.
     */
    public static void tick() {
        if (!D.options.optmenu || !D.options.draw) {
            return;
        }

        finisher[0] += 2.0F;
        finisher[0] %= 360.0F;

        if (Utils.getMain().optionsview != null) {
            Utils.run(new Runnable() {
                @Override
                public void run() {
                    // optionsview is checked again inside the Runnable because it may be cleared
                    // before the Runnable executes.
                    if (Utils.getMain().optionsview != null) {
                        View finishView = Utils.getMain().optionsview.findViewWithTag("draw_finish");

                        // The selected-block swatch is tinted only while the finish block is the
                        // current draw block.
                        if (D.options.drawblock.equals("finish") && D.options.draw) {
                            View sel = Utils.getMain().optionsview.findViewWithTag("drawsel");

                            if (sel != null) {
                                sel.getBackground().setColorFilter(Color.HSVToColor(finisher), PorterDuff.Mode.MULTIPLY);
                            }
                        }

                        if (finishView != null) {
                            finishView.getBackground().setColorFilter(Color.HSVToColor(finisher), PorterDuff.Mode.MULTIPLY);
                        }
                    }
                }
            });
        } else {
            // With no options view present, the tint is skipped and Gui.optready is set instead.
            Gui.optready = true;
        }
    }

    /**
     * Editing is allowed when the draw option is on, debug is on, the level name starts with
     * "draw", or the rank "debug.draw" is held, and the connection also allows drawing. The rank
     * "debug.draw.always" bypasses every check, including the connection.
     */
    public static boolean allowdraw() {
        return (((D.options.draw || D.options.debug || LReg.active.name.startsWith("draw") || LoginHandler.rank("debug.draw")) && D.connect.allowdraw()) ||
                LoginHandler.rank("debug.draw.always"));
    }

    /**
     * Loading also permits levels whose name starts with "down", even when drawing is not allowed.
     */
    public static boolean allowload() {
        return allowdraw() || LReg.active.name.startsWith("down");
    }

    /**
     * Cached bitmap for locked levels, built on first use by locked().
     */
    private static Bitmap locked = null;

    /**
     * Tabs 0, 2 and 3 pick a registry list for the shared loop below. Tab 1 builds its own items
     * and returns early. Tab 4 starts an asynchronous read and leaves lvls empty, so the buttons
     * are recoloured at once and the list is filled later. Any other tab value leaves the list
     * empty.
     */
    public static void load(final Gui.MainMenuAdapter adapt, final int tab, final Button[] buttons) {
        adapt.l.clear();
        List<Level> lvls = new ArrayList<>();
        DrawUtils.tab = tab;

        switch (tab) {
            case 0:
                lvls = LReg.lv;
                break;
            case 1:
                // keep is set only while level bitmaps are rendered and is reset afterwards,
                // mirroring the shared loop.
                BlockFinish.keep = true;

                //Draw and custom levels.
                for (Level lvl : LReg.draw) {
                    Bitmap b = Utils.toBit(lvl);
                    adapt.l.add(new Gui.Item(b, lvl.disp(), Utils.format("&7" + lvl.name), 1L));
                }

                BlockFinish.keep = false;

                // Every tab button is tinted red, then the selected one is tinted green, so
                // exactly one button shows as active.
                for (Button b : buttons) {
                    b.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
                }

                buttons[tab].getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);

                adapt.notifyDataSetChanged();
                return;
            case 2:
                lvls = LReg.coop;
                break;
            case 3:
                lvls = LReg.extra;
                break;
            case 4:
                // Reads the whole database root once, so the listener fires only a single time.
                FirebaseDatabase.getInstance().getReference().addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snap) {
                        //Tab not active, ignore.
                        if (DrawUtils.tab != 4) {
                            return;
                        }

                        HashMap<String, List<String>> accounts = new HashMap<>();

                        // Maps each account key to its comma-split ranks, e.g. "a,$x" gives
                        // ["a","$x"]. A missing rank is written back as an empty string and
                        // treated as an empty list.
                        for (DataSnapshot acc : snap.child("account").getChildren()) {
                            Object rank = acc.child("rank").getValue();

                            if (rank == null) {
                                acc.child("rank").getRef().setValue("");
                            }

                            accounts.put(acc.getKey(), rank == null ? new ArrayList<String>() : Arrays.asList(rank.toString().split(",")));
                        }

                        //Community levels.
                        try {
                            ArrayList<Gui.Item> list = new ArrayList<>();

                            for (DataSnapshot levelSnap : snap.child("Levels").getChildren()) {
                                String lvldata = String.valueOf(levelSnap.child("data").getValue());
                                String lvl = levelSnap.getKey();
                                // Level keys are read as title, one character, '|', one character,
                                // then the user, so "Maze | bob" yields the user "bob" and the
                                // title "Maze". A key without '|' makes the title substring throw,
                                // and the catch below then shows the error and discards the whole
                                // list.
                                CharSequence user = Utils.format(lvl.substring(lvl.indexOf('|') + 2));
                                CharSequence rankPrefix = "";

                                if (accounts.get(user.toString()) != null) {
                                    for (String rank : accounts.get(user.toString())) {
                                        // Ranks beginning with "$" are display prefixes; the "$"
                                        // is stripped and the prefixes are joined in rank order.
                                        if (rank.startsWith("$")) {
                                            rankPrefix = TextUtils.concat(rankPrefix, Utils.format(rank.substring(1)));
                                        }
                                    }
                                }

                                // An optional "display" child replaces the shown name; the rank
                                // lookup above has already used the raw account key.
                                if (snap.child("account").child(user.toString()).hasChild("display")) {
                                    user = Utils.format(String.valueOf(snap.child("account").child(user.toString()).child("display").getValue()));
                                }

                                // A missing time stays 0, which shows as "Unknown" and sorts last.
                                long time = 0;

                                if (levelSnap.hasChild("time")) {
                                    time = Utils.parseLong(String.valueOf(levelSnap.child("time").getValue()));
                                }

                                String date;

                                if (time != 0L) {
                                    date = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(time);
                                } else {
                                    date = "Unknown";
                                }

                                Gui.Item item = new Gui.Item(Utils.toBit(lvldata), Utils.format(lvl.substring(0, lvl.indexOf('|') - 1)), TextUtils.concat(rankPrefix, user, Utils.format("\n&-&-&8" + date)), time);
                                item.leveldata = lvldata;
                                item.lvl = lvl;

                                list.add(item);
                            }

                            // Newest first by time; entries with equal times are ordered by
                            // display name, ignoring case.
                            Collections.sort(list, new Comparator<Gui.Item>() {
                                @Override
                                public int compare(Gui.Item o1, Gui.Item o2) {
                                    return o2.time < o1.time ? -1 : o2.time != o1.time ? 1 : o1.disp.toString().compareToIgnoreCase(o2.disp.toString());
                                }
                            });

                            // Clears again so the reply replaces whatever the adapter holds when
                            // the callback arrives.
                            adapt.l.clear();
                            adapt.l.addAll(list);
                            adapt.notifyDataSetChanged();
                        } catch (Exception e) {
                            Utils.show(e);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Utils.show(databaseError);
                    }
                });
                break;
        }

        // In the shared loop, locked levels show the placeholder bitmap. The flag bits mean 1 for
        // unlocked, 2 for played and 4 for nodeath, so an unlocked, played level gets 3.
        BlockFinish.keep = true;

        for (Level l : lvls) {
            Bitmap b = LReg.unlocked.contains(l.name) ? Utils.toBit(l) : locked();
            int flags = 0;

            if (LReg.unlocked.contains(l.name)) {
                flags |= 1;
            }

            if (LReg.played.contains(l.name)) {
                flags |= 2;
            }

            if (LReg.nodeath.contains(l.name)) {
                flags |= 4;
            }

            adapt.l.add(new Gui.Item(b, l.disp(), l.name, flags));
        }

        BlockFinish.keep = false;

        for (Button b : buttons) {
            b.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
        }

        buttons[tab].getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);

        adapt.notifyDataSetChanged();
    }

    /**
     * Decoded once and reused on later calls.
     */
    public static Bitmap locked() {
        return locked != null ? locked : (locked = Utils.toBit("2i1jjaw3nbnh463gvqdu9cej0f5xomhhpktmfh0typ1snl8ruxtwr6m" +
                "3mybi5v9y897y1d2fm4gm$0$0$0$0\n"));
    }

    public static void touchDraw() {
        // "player" centres the player in the touched cell, e.g. a touch at (3.7, 5.2) gives (3.5,
        // 5.5); "player2" uses the exact touch point.
        if (D.options.drawblock.equalsIgnoreCase("player")) {
            D.p.bound.setCenter((int) Touch.x() + 0.5F, (int) Touch.y() + 0.5F);
        } else if (D.options.drawblock.equalsIgnoreCase("player2")) {
            D.p.bound.setCenter(Touch.x(), Touch.y());
        } else {
            Block from = LReg.active.get((int) Touch.x(), (int) Touch.y());
            Block to = BReg.getBlock(D.options.drawblock);

            // Cells reported as "outside" are never edited.
            if (!from.name.equals("outside")) {
                place(from, to, (int) Touch.x(), (int) Touch.y(), LReg.active, D.options.drawmode);
            }
        }

        // On release, levels named "draw…" are saved locally, and in multiplayer the level is sent
        // as "dw", its data, "$" and its name.
        if (Touch.up()) {
            Level l = LReg.active;

            if (l.name.startsWith("draw")) {
                D.options.saveDraw(l);
            }

            if (!(D.connect instanceof SinglePlayer)) {
                D.connect.send("dw" + Loader.getLevelData(l) + "$" + l.name);
            }
        }
    }

    private static void place(Block from, Block to, int x, int y, Level l, int mode) {
        // Mode bit 0x10 stamps the 7×7 brush in drawfield, indexed yy*7+xx and centred on (x, y);
        // cell xx=0, yy=0 lands on (x-3, y-3). The brush ignores from.
        if ((mode & 0x10) != 0) {
            boolean[] b = D.options.drawfield;

            for (int xx = 0; xx < 7; ++xx) {
                for (int yy = 0; yy < 7; ++yy) {
                    if (b[yy * 7 + xx]) {
                        l.setBlock(x + xx - 3, y + yy - 3, to);
                    }
                }
            }
        } else {
            // Clears any vanish-block state recorded at this position for this level before the
            // cell changes.
            Iterator<BlockPos> it = ((BlockVanish) BReg.getBlock("vanish")).poses.iterator();

            while (it.hasNext()) {
                if (it.next().equals(x, y, l.nameD)) {
                    it.remove();
                }
            }

            // sswitch state is a 32×18 grid stored column by column at x*18+y, e.g. (2, 5) is
            // index 41; the bounds check keeps other positions out of the array.
            if (x < 32 && x >= 0 && y < 18 && y >= 0) {
                ((BlockSSwitch) BReg.getBlock("sswitch")).poses[x * 18 + y] = false;
            }

            // Recursion continues only while the cell still holds from and from differs from to,
            // so cells already replaced stop the fill. Bit 0x4 spreads to the four orthogonal
            // neighbours.
            if (from != to && l.get(x, y) == from) {
                l.setBlock(x, y, to);

                if ((mode & 0x4) != 0) {
                    place(from, to, x, y + 1, l, mode);
                    place(from, to, x, y - 1, l, mode);
                    place(from, to, x + 1, y, l, mode);
                    place(from, to, x - 1, y, l, mode);

                    // Bit 0x8, together with 0x4, also spreads the fill diagonally.
                    if ((mode & 0x8) != 0) {
                        place(from, to, x + 1, y + 1, l, mode);
                        place(from, to, x + 1, y - 1, l, mode);
                        place(from, to, x - 1, y + 1, l, mode);
                        place(from, to, x - 1, y - 1, l, mode);
                    }
                }
            }
        }
    }
}
