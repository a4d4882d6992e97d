/*
 * Builds the in-game overlay of buttons, text and markers on a RelativeLayout, sizing everything
 * by a 32 by 18 grid over Utils.size, and lets the player drag these views while D.options.editgui
 * is on. The constructor places each view and gives it its own Move listener. Every Move shares
 * the outer all set, which holds the views that a dragged view snaps against. With editing off,
 * Move passes each touch to the view itself, so the buttons work as usual.
 */
package me.calvadex.boxgame.views;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.util.Utils;

public class ButtonBar extends RelativeLayout {
    /**
     * Each add and each remove(Object) raises list_update before changing the list, so the flag is
     * set even when remove finds no match.
     */
    public static final ArrayList<Gui.Item> list = new ArrayList<Gui.Item>() {
        @Override
        public boolean add(Gui.Item object) {
            list_update = true;
            return super.add(object);
        }

        @Override
        public boolean remove(Object o) {
            list_update = true;
            return super.remove(o);
        }
    };
    public static boolean list_update;
    @NonNull
    public static String text = "";
    public final PauseButton pause;
    public final RestartButton restart;
    public final MainMenuButton main;
    public final CMDButton cmd;
    public final OptionsButton opt;
    public final TextView deaths;
    public final TextView chat;
    public final Marker marker;
    public final Marker marker2;
    /**
     * Filled by the Move constructor with each non-null view it gets: here the five buttons, but
     * not the text views or markers.
     */
    private final Set<View> all = new HashSet<>();
    private final Main activity;

    public ButtonBar(Main activity) {
        super(activity);
        this.activity = activity;

        opt = new OptionsButton();
        // With no rules the options button sits top-left. Buttons are 2.5 grid cells square: on a
        // 1920 by 1080 screen a cell is 60 px, so a button is 150 by 150 px.
        addView(opt, new RelativeLayout.LayoutParams((int) (Utils.size.x / 32 * 2.5f), (int) (Utils.size.y / 18 * 2.5f)));
        // The RIGHT_OF rules of cmd and deaths below read this id, so it is set before they are
        // built.
        opt.setId(View.generateViewId());
        opt.setOnTouchListener(new Move(opt));

        pause = new PauseButton();
        pause.setId(View.generateViewId());
        LayoutParams params = new RelativeLayout.LayoutParams((int) (Utils.size.x / 32 * 2.5f), (int) (Utils.size.y / 18 * 2.5f));
        // Pinned top-right; restart and main menu are chained leftwards from it.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(pause, params);
        pause.setOnTouchListener(new Move(pause));

        restart = new RestartButton();
        restart.setId(View.generateViewId());

        params = new RelativeLayout.LayoutParams((int) (Utils.size.x / 32 * 2.5f), (int) (Utils.size.y / 18 * 2.5f));
        params.addRule(RelativeLayout.LEFT_OF, pause.getId());
        // Half a grid cell of gap, 30 px on a 1920 px wide screen.
        params.setMargins(0, 0, Utils.size.x / 2 / 32, 0);
        addView(restart, params);
        restart.setOnTouchListener(new Move(restart));

        main = new MainMenuButton();
        main.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams((int) (Utils.size.x / 32 * 2.5f), (int) (Utils.size.y / 18 * 2.5f));
        params.addRule(RelativeLayout.LEFT_OF, restart.getId());
        params.setMargins(0, 0, Utils.size.x / 2 / 32, 0);
        addView(main, params);
        main.setOnTouchListener(new Move(main));

        cmd = new CMDButton();
        cmd.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams((int) (Utils.size.x / 32 * 2.5f), (int) (Utils.size.y / 18 * 2.5f));
        params.addRule(RelativeLayout.RIGHT_OF, opt.getId());
        params.setMargins(Utils.size.x / 2 / 32, 0, 0, 0);
        addView(cmd, params);
        cmd.setOnTouchListener(new Move(cmd));
        cmd.setVisibility(D.options.cmd == null ? GONE : VISIBLE);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RIGHT_OF, opt.getId());
        params.setMargins(10, 5, 5, 5);
        deaths = new TextView(activity);
        addView(deaths, params);
        deaths.setId(View.generateViewId());
        // A null view gets a drag listener without joining all, so nothing snaps against it.
        deaths.setOnTouchListener(new Move(null));
        // Text height is one grid cell in pixels, 60 px on a 1080 px tall screen.
        deaths.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.size.y / 18);

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.setMargins(10, 5, 5, 5);
        chat = new TextView(activity);
        addView(chat, params);
        chat.setOnTouchListener(new Move(null));

        chat.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.size.y / 18);
        chat.setText(" ");

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        marker = new Marker();
        marker.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams((int) (Utils.size.x / 32 * 2.5f), (int) (Utils.size.y / 18 * 2.5f));
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 0, 0);
        addView(marker, params);
        marker.setOnTouchListener(new Move(null));
        // A quarter of the width for control modes 0 and 1, half for mode 2, the full width
        // otherwise; subtracting 1.25 cells centres the marker there. For 1920 px in mode 0: 480 -
        // 75 = 405.
        float markerX = Utils.size.x / ((D.options.control == 0 || D.options.control == 1) ? 4 : (D.options.control == 2) ? 2 : 1);
        marker.setX(markerX - Utils.size.x / 32 * 1.25f);
        marker.setVisibility(D.options.editgui ? VISIBLE : GONE);

        marker2 = new Marker();
        marker2.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams((int) (Utils.size.x / 32 * 2.5f), (int) (Utils.size.y / 18 * 2.5f));
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.setMargins(0, 0, 0, 0);
        addView(marker2, params);
        marker2.setOnTouchListener(new Move(null));
        // The second marker sits a quarter width further, or a half in mode 1: centres 960 for
        // mode 0 and 1440 for mode 1 on a 1920 px screen.
        markerX += Utils.size.x / ((D.options.control == 0) ? 4 : (D.options.control == 1) ? 2 : 4);
        marker2.setX(markerX - Utils.size.x / 32 * 1.25f);
        marker2.setVisibility(D.options.editgui ? VISIBLE : GONE);
    }

    public class Move implements OnTouchListener {
        /**
         * Offset from the finger's raw position to the view's top-left, taken on the first move of
         * a drag; -1 means no drag is under way.
         */
        private float dX = -1, dY = -1;

        private Move(View v) {
            if (v != null)
                all.add(v);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (!D.options.editgui)
                return view.onTouchEvent(event);
            switch (event.getAction()) {
                // A press is consumed without reaching the view, so buttons cannot be pressed
                // while editing.
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    dX = -1;
                    dY = -1;
                    // source 999 marks the release of a drag so the button does not fire
                    event.setSource(999);
                    return view.onTouchEvent(event);
                case MotionEvent.ACTION_MOVE:
                    if (dX == -1) {
                        dX = view.getX() - event.getRawX();
                        dY = view.getY() - event.getRawY();
                    }
                    // Adding the stored offset keeps the same point of the view under the finger.
                    float x = event.getRawX() + dX;
                    float y = event.getRawY() + dY;

                    // snap to the screen edges
                    if (x > -10 && x < 10)
                        x = 0;
                    if (y > -10 && y < 10)
                        y = 0;

                    // base is where the view's right and bottom edges meet the screen's.
                    PointF base = new PointF(Utils.size);
                    base.x -= view.getWidth();
                    base.y -= view.getHeight();
                    if (x > base.x - 10 && x < base.x + 10)
                        x = base.x;
                    if (y > base.y - 10 && y < base.y + 10)
                        y = base.y;
                    // The neighbour test uses the view's position before this move, grown by 10
                    // px, not the new x and y.
                    Bound bound = new Bound().set(view.getX(), view.getY(), view.getWidth(), view.getHeight()).grow(10);
                    Bound second = new Bound();

                    // snap to the edges of nearby views
                    for (View v : all)
                        if (v != view) {
                            second.set(v.getX(), v.getY(), v.getWidth(), v.getHeight());
                            if (second.collide(bound)) {
                                // Three candidates per axis, spaced by v's own size: one step
                                // before v, level with v and one step past it. As all buttons
                                // share one size, these put the view flush before, aligned with or
                                // flush after v. The checks run in turn, so a later match
                                // overrides an earlier one.
                                base.set(v.getX() - v.getWidth(), v.getY() - v.getHeight());
                                if (x > base.x - 10 && x < base.x + 10)
                                    x = base.x;
                                if (y > base.y - 10 && y < base.y + 10)
                                    y = base.y;
                                base.x += v.getWidth();
                                base.y += v.getHeight();
                                if (x > base.x - 10 && x < base.x + 10)
                                    x = base.x;
                                if (y > base.y - 10 && y < base.y + 10)
                                    y = base.y;
                                base.x += v.getWidth();
                                base.y += v.getHeight();
                                if (x > base.x - 10 && x < base.x + 10)
                                    x = base.x;
                                if (y > base.y - 10 && y < base.y + 10)
                                    y = base.y;
                            }
                        }
                    // A zero-length animation moves the view at once; markers keep the new x but
                    // stay on the bottom edge.
                    view.animate().x(x).y((view instanceof Marker) ? Utils.size.y - view.getHeight() : y).setDuration(0).start();
                    if (view instanceof Marker)
                        GameView.buttons(activity);
            }
            // In edit mode every event is consumed, including ones the switch does not handle.
            return true;
        }
    }
}
