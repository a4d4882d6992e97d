/*
 * Base for network connections: it tracks the local player's level, bounds and style, sends only
 * what changed since the last tick, and applies incoming two-letter packets to the WirelessPlayer
 * that sent them. Static flags hold session options that op packets switch and that collide and
 * allowdraw read. Subclasses supply the transport, the player collection and removal, and handle
 * any packet that receive returns false for.
 */
package me.calvadex.boxgame.wireless;

import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;

import java.util.Collection;

import me.calvadex.boxgame.block.BlockSwitch;
import me.calvadex.boxgame.block.BlockVanish;
import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.entity.PlayerStyle;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.views.ButtonBar;
import me.calvadex.boxgame.views.Gui;

public abstract class Connection{
    /**
     * Session options shared by every connection; changed by op packets and reset by a client's
     * start.
     */
    public static boolean keller = false;
    public static boolean collide = true;
    public static boolean draw = true;
    public static boolean nametags = false;
    /**
     * Last bounds sent, compared with the player's bounds each tick to decide whether a ps packet
     * is due.
     */
    final static Bound player = new Bound(0, 0, .8F, .8F);

    private String level;
    private final PlayerStyle style = new PlayerStyle();

    private int perm = 2;

    public abstract void start();
    public abstract void disconnect();
    public abstract void send(String message);
    public abstract Collection<WirelessPlayer> players();
    public abstract String getIP();
    protected abstract void remove(WirelessPlayer wp);

    public void tick(){
        if(!LReg.active.nameD.equals(level)){
            send("lv" + LReg.active.nameD);
            level = LReg.active.nameD;
        }
        if(!D.p.bound.equals(player)){
            // Width and height are appended only when player.sendSize() is true, checked against
            // the previous bounds before set() updates them.
            send("ps" + D.p.bound.x + "," + D.p.bound.y + (player.sendSize() ? "," + D.p.bound.w + "," + D.p.bound.h : ""));
            player.set(D.p.bound);
        }
        if(!D.options.style.equals(style)){
            String saved = D.options.style.save();
            send("sy" + saved);
            // The saved string is loaded back so the next comparison is against exactly what was
            // sent.
            style.load(saved);
        }
    }

    boolean receive(String packet, WirelessPlayer wp){
        if (packet.startsWith("ps")) {
            // Needs at least two comma-separated fields and, beyond two, four: x, y, then width
            // and height.
            String[] s = packet.substring(2).split(",");
            wp.bound.x = Utils.parseFloat(s[0], wp.bound.x);
            wp.bound.y = Utils.parseFloat(s[1], wp.bound.y);
            if (s.length > 2) {
                wp.bound.w = Utils.parseFloat(s[2], wp.bound.w);
                wp.bound.h = Utils.parseFloat(s[3], wp.bound.h);
            }
        } else if (packet.startsWith("lv")) {
            wp.level = packet.substring(2);
            wp.style.levelchange();
        } else if (packet.startsWith("dw")) {
            if(!Loader.load(packet.substring(2), null, false)) D.toaster.show(LanguageRegistry.get("command.load.invalid"));
            // A loaded level whose name starts with draw is also stored through saveDraw.
            if(LReg.active.name.startsWith("draw")) D.options.saveDraw(LReg.active);
        } else if (packet.startsWith("ts")) {
            ButtonBar.list.add(new Gui.Item(packet.substring(2)));
            D.toaster.show(packet.substring(2));
        } else if (packet.startsWith("rg")) {
            wp.username = packet.substring(2);

            TextPaint tp = new TextPaint();
            tp.setTextSize(20);
            SpannableStringBuilder stb = (SpannableStringBuilder) Utils.format(wp.username);
            // A translucent black background with alpha 50 is spread over the whole name.
            stb.setSpan(new BackgroundColorSpan(Color.argb(50, 0, 0, 0)), 0, stb.length(), 0);

            // The name tag is laid out once here, centred in a layout 1000 pixels wide at text
            // size 20.
            wp.nameTag = new StaticLayout(stb, tp, 1000, Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
        } else if (packet.startsWith("ur")) {
            remove(wp);
            D.toaster.show(wp.username + " left the Game");
        } else if (packet.startsWith("sy")) {
            wp.style.load(packet.substring(2));
        } else if (packet.startsWith("op")) {
            // upper case turns an option on, lower case turns it off
            for(char c : packet.substring(2).toCharArray()) switch (c){
                case 'K':
                    Connection.keller = true;
                    break;
                case 'k':
                    Connection.keller = false;
                    break;
                case 'N':
                    Connection.nametags = true;
                    break;
                case 'n':
                    Connection.nametags = false;
                    break;
                case 'C':
                    Connection.collide = true;
                    break;
                case 'c':
                    Connection.collide = false;
                    break;
                case 'D':
                    Connection.draw = true;
                    break;
                case 'd':
                    Connection.draw = false;
                    break;
            }
        } else if (packet.startsWith("bv")) {
            String[] s = packet.substring(2).split(",");
            int x = Utils.parseInt(s[0], -2), y = Utils.parseInt(s[1], -2);
            ((BlockVanish) BReg.getBlock("vanish")).onCollide(x, y, wp.level, true);
        } else if (packet.startsWith("bs")) {
            String[] s = packet.substring(2).split(",");
            // Records the named switch as on exactly when the second field is T.
            BlockSwitch.switched.put(s[0], s[1].equals("T"));
        } else return false;
        return true;
    }

    public boolean allowdraw(){
        return draw;
    }

    public boolean collide(Bound b, String lvl){
        // Collision with other players applies only when the option is on, the tile under the
        // local player's centre is not named check, and b does not overlap the level start.
        if (Connection.collide && !LReg.active.get((int) D.p.bound.cx(), (int) D.p.bound.cy()).name.equalsIgnoreCase("check")
                && !LReg.active.start.collide(b)) {
            for (WirelessPlayer wp : players()) {
                if(lvl.equals(wp.level)){
                    // Only players in lvl count, and their bounds are rounded before testing.
                    if (wp.bound.round().collide(b)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Base permission of 2; Client overrides it.
     */
    public int perm(){
        return perm;
    }
}
