/*
 * Builds every in-game dialog and overlay in code, with no XML layouts: the sliding options panel,
 * the main-menu level browser with its animated background, the account, login, upload, download
 * and rank dialogs backed by the Firebase Realtime Database, the multiplayer, share and
 * player-customisation menus, and the draw-mode block palette. Most list dialogs hold translation
 * keys rather than text, and TranslateAdapter renders them through LanguageRegistry. Toggles
 * therefore work by swapping a key's true/false suffix and notifying the adapter. Shared static
 * state includes optready, which blocks options() while its panel animates, and the feedback
 * drafts, which survive closing the dialog. Many handlers change D.options fields, then call
 * D.options.save() and TickThread.lock.unlock().
 */
package me.calvadex.boxgame.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.R;
import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.block.BlockCheckpoint;
import me.calvadex.boxgame.block.BlockSwitch;
import me.calvadex.boxgame.data.Achievement;
import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.network.DropBoxHandler;
import me.calvadex.boxgame.network.LoginHandler;
import me.calvadex.boxgame.type.Bound;
import me.calvadex.boxgame.type.Locker;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.DrawUtils;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.wireless.Client;
import me.calvadex.boxgame.wireless.Connection;
import me.calvadex.boxgame.wireless.Server;
import me.calvadex.boxgame.wireless.SinglePlayer;

/**
 * Holds only static members and nested helper types. Listener state lives in captured final locals
 * or one-element arrays, because anonymous classes can capture only final variables but still need
 * to write results back.
 */
public class Gui {
    /**
     * Set to false while the options panel slides in or out, and back to true in the animation end
     * actions; options() returns at once while it is false, so taps during a transition are
     * dropped.
     */
    public static boolean optready = true;
    /**
     * Drafts of the feedback title and body, kept in static fields so that closing and reopening
     * the feedback dialog restores what was typed; the text watchers in feedback() keep them
     * current.
     */
    private static String feedback_title = "";
    private static String feedback_text = "";

    /**
     * Shows a two-field feedback form. OK writes the draft to the Realtime Database and dismisses
     * the dialog, Help shows a toast and leaves it open, and Cancel dismisses it and releases
     * TickThread.lock.
     */
    private static void feedback(final Main m) {
        LinearLayout bottom = new LinearLayout(m);
        bottom.setOrientation(LinearLayout.VERTICAL);
        final EditText title = new EditText(m);
        // OR-ing in IME_FLAG_NO_EXTRACT_UI stops the keyboard from taking over the whole screen in
        // landscape, so the dialog stays visible while typing.
        title.setImeOptions(title.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        title.setSingleLine();
        title.setText(feedback_title);
        title.setHint(LanguageRegistry.get("feedback.hint.title"));
        bottom.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final EditText text = new EditText(m);
        text.setImeOptions(text.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        text.setText(feedback_text);
        text.setHint(LanguageRegistry.get("feedback.hint.text"));
        bottom.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // OK and Help get null listeners here and are rewired through getButton after show().
        // getButton returns buttons only once the dialog is shown, and the builder's own listeners
        // would dismiss the dialog on every press.
        final AlertDialog ad = new AlertDialog.Builder(m)
                .setView(bottom)
                .setTitle(LanguageRegistry.get("feedback.title"))
                .setPositiveButton(LanguageRegistry.get("gui.ok"), null)
                .setNegativeButton(LanguageRegistry.get("gui.cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TickThread.lock.unlock();
                    }
                })
                .setNeutralButton(LanguageRegistry.get("gui.help"), null)
                .show();
        // Help shows the hint as a toast and leaves the dialog open, because this listener
        // replaces the builder's default dismissing one.
        ad.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D.toaster.show("$W" + LanguageRegistry.get("feedback.help"));
            }
        });
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is built from the title with . # $ [ ] / stripped, since Realtime
                // Database keys may not contain them, followed by " | " and LoginHandler.log().
                // For example, "Crash in lv3." becomes "Crash in lv3 | " plus that value. A second
                // send with the same title and log value writes to the same node and replaces the
                // earlier entry.
                DatabaseReference ref = FirebaseDatabase.getInstance()
                        .getReference("msg").child("19").child("feedback")
                        .child(feedback_title.replaceAll("[.#$\\[\\]/]", "") + " | " + LoginHandler.log());
                // Values come from the static drafts, not the widgets; the watchers keep them
                // equal, and text restored by setText before the watchers were attached was
                // already held in the drafts.
                ref.child("time").setValue(Utils.date(System.currentTimeMillis(), true));
                ref.child("text").setValue(feedback_text);
                D.toaster.show(LanguageRegistry.get("feedback.sent"));
                ad.dismiss();
            }
        });
        // Each title edit updates the dialog title live and stores the draft, so the heading
        // previews the formatted subject.
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
                // Finds the platform's own alertTitle view through getIdentifier with the
                // "android" package, then sets it to the translated heading followed by the typed
                // text run through Utils.format.
                String s = edit.toString();
                ((TextView) ad.findViewById(m.getResources().getIdentifier("alertTitle", "id", "android"))).setText(TextUtils.concat(LanguageRegistry.get("feedback.title"), Utils.format(s)));
                feedback_title = s;
            }
        });
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
                feedback_text = edit.toString();
            }
        });
    }

    /**
     * Shows a fixed changelog in a scrolling text view; only pressing OK records the current build
     * label in D.options.version.
     */
    public static void changelog(Main m) {
        ScrollView sv = new ScrollView(m);
        TextView tv = new TextView(m);
        String text = "&l&+&+Changelog:&r\n" +
                "\n&lbxgm_0.1.1:&r" +
                "\n   - Weihnachtsfehler behoben" +
                "\n" +
                "\n&lbeta_0.2.8:&r" +
                "\n   - Fehler behoben" +
                "\n   - Neues Level" +
                "\n   - Multiplayer gefixt" +
                "\n" +
                "\n&lbeta_0.2.7:&r" +
                "\n   - Fehler behoben" +
                "\n" +
                "\n&lbeta_0.2.6:&r" +
                "\n   - Performance verbessert" +
                "\n   - Erfolge hinzugefügt" +
                "\n" +
                "\n&lbeta_0.2.5:&r" +
                "\n   - Fehler behoben" +
                "\n   - Feedback bei Account" +
                "\n" +
                "\n&lbeta_0.2.4:&r" +
                "\n   - Neues EasterEgg (schon in beta_0.2.3)" +
                "\n   - 2 Neue EasterEggs" +
                "\n   - Easter Eggs sind nun in einer extrigen Anwendung" +
                "\n   - Versteckte Botschaft im Hauptmenü" +
                "\n   - Neue Level" +
                "\n   - Hauptmenüliste verbessert, Zeichenlevel lange drücken" +
                "\n" +
                "\n&lbeta_0.2.3:&r" +
                "\n   - Neue Level" +
                "\n   - Multiplayer,NFC und Android 7 gefixt" +
                "\n   - Weihnachtsbug gefixt" +
                "\n   - Levelauswahlscore zu Sternen geändert" +
                "\n   - Wenn man Level durchspielt kommt nun eine Nachricht wie viele Sterne man erreicht hat" +
                "\n" +
                "\n&lbeta_0.2.2:&r" +
                "\n   - Verbesserte Sicherheit" +
                "\n   - Geringerer Akkuverbrauch" +
                "\n   - neues Levelspeichersystem" +
                "\n   - 2 neue EasterEggs" +
                "\n" +
                "\n&lbeta_0.2.1:&r" +
                "\n   - Easter Eggs werden gespeichert" +
                "\n   - Android 4 funktioniert hoffentlich wieder" +
                "\n" +
                "\n&lbeta_0.2.0:&r" +
                "\n   - 3 neue Blöcke" +
                "\n   - 2 neue EasterEggs" +
                "\n   - Zeichnen Optionen: Lange auf Zeichnen" +
                "\n   - Im Neuen Zeichenmenü unter \"Form festlegen\" verstecktes Muster hinzugefügt" +
                "\n   - Verstecktes Symbol hinzugefügt, (Schwer findbar deshalb 2 Kronen wert)" +
                "\n   - Knöpfe verbessert" +
                "\n" +
                "\n&lbeta_0.1.13:&r" +
                "\n   - Easter Egg(W)gefunden von Brandt" +
                "\n   - Benachrichtigungen gefixt" +
                "\n   - Oranger-Block Fehler behoben" +
                "\n" +
                "\n&lbeta_0.1.12:&r" +
                "\n   - neues Easter Egg (W)" +
                "\n   - Tickrate regelt sich automatisch von 7-14 ein um " +
                "\n     kurzzeitige Lags zu umgehen, dies Regelt die Tickrate auf" +
                "\n     genau 14.5ms/Tick ein." +
                "\n   - Fehler behoben" +
                "\n" +
                "\n&lbeta_0.1.11:&r" +
                "\n   - Multiplayer Menü überarbeitet + Optionen für Multiplayer" +
                "\n   - Teilen Knopf hinzugefügt" +
                "\n   - NFC Übertragungen nun möglich" +
                "\n   - levels.example Links hinzugefügt" +
                "\n   - Zeichnen verbessert" +
                "\n   - Autoupdater überarbeitet" +
                "\n" +
                "\n&lbeta_0.1.10:&r" +
                "\n   - Fehler behoben" +
                "\n" +
                "\n&lbeta_0.1.9:&r" +
                "\n   - Teilweise zu kleiner Text gefixt, wenn noch etwas gefunden" +
                "\n     wird bitte melden, auch bei falsch platzierten Enter melden" +
                "\n     und wenn möglich Bildschirmauflösung (oder Gerät)" +
                "\n     dazuschreiben" +
                "\n   - Multiplayer-Spieler werden nun mit deren Aussehen" +
                "\n     angezeigt" +
                "\n   - Neue Übersetzungen hinzugefügt" +
                "\n   - Mit dem Befehl \"/comp\" wird erklärt wie der Leveltext" +
                "\n     (von /save) entsteht" +
                "\n" +
                "\n&lbeta_0.1.8:&r" +
                "\n   - Zeichenmenu in den Optionen verbessert (Bugs melden)" +
                "\n   - Easter Egg mit Spezialeffekt hinzugefügt \n" +
                "   - Kronen werden nun nach Anzahl zuerst gefundener" +
                "\n     Easter Eggs geordnet" +
                "\n" +
                "\n&lbeta_0.1.7:&r" +
                "\n   - Chat gefixt" +
                "\n   - Changelog hinzugefügt" +
                "\n   - Easter Eggs sind nun Größenveränderbar (lange auf \n" +
                "     Account)" +
                "\n   - Easter Eggs können leichter deaktiviert werden (lange auf" +
                "\n     Credits)" +
                "\n   - Commands werden während dem Eingeben angezeigt" +
                "\n     (Formatierungen)" +
                "\n   - Mittlerweile 5 Eastereggs (Namen enden mit T,R,L,R und K)" +
                "\n     (ALLE GEFUNDEN) \n" +
                "   - Letzte Vorbereitungen auf Weihnachtsspecial" +
                "\n   - Account zeigt nun Ränge" +
                "\n   - /share Command hinzugefügt" +
                "\n   - Checkpoint Block hinzugefügt" +
                "\n";
        tv.setText(Utils.format(text));
        tv.setTextColor(Color.BLACK);
        sv.addView(tv);
        // The dialog has only an OK button; leaving it with back or an outside tap skips the
        // listener.
        new AlertDialog.Builder(m)
                .setView(sv)
                .setPositiveButton(LanguageRegistry.get("gui.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this OK path changes D.options.version, and nothing here calls
                        // D.options.save(), so closing the dialog any other way leaves the field
                        // unchanged.
                        D.options.version = "bxgm_0.1.2";
                    }
                }).show();
    }

    /**
     * Shows a fixed credits text in a scrolling view, with no buttons; the dialog closes with back
     * or an outside tap.
     */
    private static void credits(Main m) {
        ScrollView sv = new ScrollView(m);
        TextView tv = new TextView(m);
        // The code point lies above 0xFFFF, so Character.toChars returns a surrogate pair and the
        // String is built from both chars.
        String crown = new String(Character.toChars(0x1f451));
        String text = "&lGameDesign:&r\n" +
                "   Adler Max\n" +
                "   Brandt Felix\n" +
                "\n&lCodeing:&r\n" +
                "   Adler Max\n" +
                "\n&lIdeas:&r\n" +
                "   Brandt Felix\n" +
                "   Adler Max\n" +
                "   Huber Simon\n" +
                "\n&lLeveldesign:&r\n" +
                "   Brandt Felix    lv11,lv16,lv22,lv23,lv24,...\n" +
                "   Adler Max\n" +
                "\n&lBetatester:&r\n" +
                "   Brandt Felix        10x" + crown + "\n" +
                "   Keller Jonas      6x" + crown + "\n" +
                "   Adler Paul                    " + crown + "\n" +
                "   Laura Winter    " + crown + "\n" +
                "   Huber Simon\n" +
                "   Lang David\n" +
                "\n&lSpecial Thanks:&r\n" +
                "   Brandt Felix:   Helper in many Situations\n" +
                "   Google:   Android, Firebase\n" +
                "\n" +
                "\nCreated by Adler Max\n" +
                "Email: contact@mail.example\n" +
                "Programmed since 1.10.2016";
        tv.setText(Utils.format(text));
        tv.setTextColor(Color.BLACK);
        sv.addView(tv);
        new AlertDialog.Builder(m)
                .setTitle(LanguageRegistry.get("credits.title"))
                .setView(sv)
                .show();
    }

    /**
     * Shows a multiplayer menu whose entries depend on the runtime type of D.connect. A
     * SinglePlayer gets host and join, a Server gets address, close, options and players, and a
     * Client gets disconnect and players. Any other type gets an empty list.
     */
    private static void connect(final Main m) {
        final ArrayList<String> list = new ArrayList<String>();
        if (D.connect instanceof SinglePlayer) {
            list.add("wireless.server");
            list.add("wireless.connect");
        } else if (D.connect instanceof Server) {
            list.add("wireless.ip");
            list.add("wireless.close");
            list.add("wireless.options");
            list.add("wireless.players");
        } else if (D.connect instanceof Client) {
            list.add("wireless.disconnecting");
            list.add("wireless.players");
        }
        // The list holds translation keys; TranslateAdapter shows their localized text while the
        // click handler switches on the raw key.
        final ArrayAdapter<String> arr = new TranslateAdapter(list, m);
        ListView lv = new ListView(m);
        lv.setAdapter(arr);
        final AlertDialog[] ad = new AlertDialog[1];
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings({"MagicNumber", "DuplicateBranchesInSwitch"})
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first lets nested dialogs such as serveroptions and players appear
                // alone. Exceptions from the start() calls in the switch are reported through
                // Utils.show instead of crashing the click.
                ad[0].dismiss();
                try {
                    switch (list.get(position)) {
                        case "wireless.server": {
                            // When Utils.getIP returns null, only a warning toast appears and no
                            // server is started.
                            String ip = Utils.getIP();
                            if (ip == null) {
                                D.toaster.show("$W" + LanguageRegistry.get("wireless.noconnect"));
                            } else {
                                D.toaster.show("$W" + LanguageRegistry.get("wireless.server.ip", ip));
                                // The confirmation toast comes after D.server.start(), so if start
                                // throws, the catch block reports the error and the success toast
                                // is never shown.
                                D.server.start();
                                D.toaster.show(LanguageRegistry.get("wireless.create.server"));
                            }
                            break;
                        }
                        case "wireless.ip": {
                            String ip = Utils.getIP();
                            if (ip == null) {
                                D.toaster.show("$W" + LanguageRegistry.get("wireless.noconnect"));
                            } else {
                                D.toaster.show("$W" + LanguageRegistry.get("wireless.server.ip", ip));
                            }
                            break;
                        }
                        // A plain tap calls D.client.start() with no argument; the long-press path
                        // passes an address read from the database instead.
                        case "wireless.connect":
                            D.client.start();
                            break;
                        // Disconnecting a client and closing a server both go back to single
                        // player by calling D.singleplayer.start(); only the toast text differs.
                        case "wireless.disconnecting": {
                            D.singleplayer.start();
                            D.toaster.show(LanguageRegistry.get("wireless.disconnect"));
                            break;
                        }
                        case "wireless.close": {
                            D.singleplayer.start();
                            D.toaster.show(LanguageRegistry.get("wireless.closed"));
                            break;
                        }
                        // Opens the toggle dialog for the shared Connection flags.
                        case "wireless.options":
                            serveroptions(m);
                            break;
                        case "wireless.players":
                            players(m);
                            break;
                    }
                } catch (Exception e) {
                    Utils.show(e);
                }
            }
        });
        // A long press uses the database node servers/long to pair devices: hosting publishes this
        // device's address there, and joining reads it once and connects to it. Other entries
        // return false, so the press is not consumed.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            @SuppressWarnings("MagicNumber")
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The address check comes before the switch, so without a local address neither
                // long-press action runs, not even joining, which does not itself use the local
                // address.
                String ip = Utils.getIP();
                if (ip == null) {
                    D.toaster.show("$W" + LanguageRegistry.get("wireless.noconnect"));
                } else {
                    switch (list.get(position)) {
                        case "wireless.server": {
                            ad[0].dismiss();
                            D.toaster.show("$W" + LanguageRegistry.get("wireless.server.ip", ip));
                            D.server.start();
                            D.toaster.show(LanguageRegistry.get("wireless.create.server"));
                            // Written after starting the server, so a joining device reads
                            // whatever address the last host published.
                            FirebaseDatabase.getInstance().getReference("servers").child("long").setValue(ip);
                            return true;
                        }
                        case "wireless.connect":
                            ad[0].dismiss();
                            // Reads the stored address once; if the node is empty nothing happens,
                            // and a database error is shown through Utils.show.
                            FirebaseDatabase.getInstance().getReference("servers").child("long").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snap) {
                                    Object o = snap.getValue();
                                    if (o != null) {
                                        D.client.start(String.valueOf(o));
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Utils.show(databaseError.toException());
                                }
                            });
                            return true;
                    }
                }
                // Returning false for unmatched entries, or when no address is available, leaves
                // the long press unconsumed.
                return false;
            }
        });
        // The title is filled with the simple class name of D.connect, for example "Server" or
        // "Client".
        ad[0] = new AlertDialog.Builder(m)
                .setTitle(LanguageRegistry.get("wireless.title", D.connect.getClass().getSimpleName()))
                .setView(lv)
                .show();
    }

    /**
     * Shows four toggles for the static Connection flags. A tap flips the flag, sends a short
     * message through D.connect, and swaps the row's key so the translated label changes in place.
     */
    private static void serveroptions(final Main m) {
        final ArrayList<String> list = new ArrayList<String>();
        // Each key is a prefix plus the flag's current value, for example "wireless.collide.true",
        // so each row has exactly two switch cases.
        list.add("wireless.collide." + Connection.collide);
        list.add("wireless.nametags." + Connection.nametags);
        list.add("wireless.draw." + Connection.draw);
        list.add("wireless.keller." + Connection.keller);
        final ListView lv = new ListView(m);
        final ArrayAdapter<String> arr = new TranslateAdapter(list, m);
        lv.setAdapter(arr);
        new AlertDialog.Builder(m)
                .setTitle(LanguageRegistry.get("wireless.options", D.connect.getClass().getSimpleName()))
                .setView(lv)
                .show();
        // Set after show(), which is harmless because no click can arrive before this method
        // returns.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    switch (list.get(position)) {
                        // The message is "op" plus a letter: lowercase when a flag turns off and
                        // uppercase when it turns on. For example, switching collide from true to
                        // false sends "opc", and switching it back sends "opC".
                        case "wireless.collide.true":
                            Connection.collide = false;
                            D.connect.send("opc");
                            list.set(position, "wireless.collide.false");
                            arr.notifyDataSetChanged();
                            break;
                        case "wireless.collide.false":
                            Connection.collide = true;
                            D.connect.send("opC");
                            list.set(position, "wireless.collide.true");
                            arr.notifyDataSetChanged();
                            break;
                        case "wireless.draw.true":
                            Connection.draw = false;
                            D.connect.send("opd");
                            list.set(position, "wireless.draw.false");
                            arr.notifyDataSetChanged();
                            break;
                        case "wireless.draw.false":
                            Connection.draw = true;
                            D.connect.send("opD");
                            list.set(position, "wireless.draw.true");
                            arr.notifyDataSetChanged();
                            break;
                        case "wireless.nametags.true":
                            Connection.nametags = false;
                            D.connect.send("opn");
                            list.set(position, "wireless.nametags.false");
                            arr.notifyDataSetChanged();
                            break;
                        case "wireless.nametags.false":
                            Connection.nametags = true;
                            D.connect.send("opN");
                            list.set(position, "wireless.nametags.true");
                            arr.notifyDataSetChanged();
                            break;
                        case "wireless.keller.true":
                            Connection.keller = false;
                            D.connect.send("opk");
                            list.set(position, "wireless.keller.false");
                            arr.notifyDataSetChanged();
                            break;
                        case "wireless.keller.false":
                            Connection.keller = true;
                            D.connect.send("opK");
                            list.set(position, "wireless.keller.true");
                            arr.notifyDataSetChanged();
                            break;
                    }
                } catch (Exception e) {
                    Utils.show(e);
                }
            }
        });
    }

    /**
     * Edits copies of the player style held in one-element arrays, so nothing in D.options.style
     * changes until OK copies every value back and saves. Cancel discards the copies. When
     * enableall is true, the rank checks that hide the tail section and its modes are skipped.
     */
    @SuppressWarnings({"ConstantConditions"})
    public static void playercustomize(final boolean enableall, final Main m) {
        RelativeLayout rl = new RelativeLayout(m);
        // The one-element arrays let the anonymous listeners write results that the OK handler
        // reads later.
        final String[] style = new String[1];
        final int[] colorP = new int[]{D.options.style.colorP};
        final int[] colorT = new int[]{D.options.style.colorT};
        // The rainbow value is kept as text and parsed only at OK, so a half-typed number does not
        // touch the stored float.
        final String[] colorR = new String[]{Float.toString(D.options.style.colorR)};
        final String[] length = new String[]{Integer.toString(D.options.style.length)};
        final char[] tail = new char[]{D.options.style.tail};
        LinearLayout bottom = new LinearLayout(m);
        bottom.setOrientation(LinearLayout.VERTICAL);
        final Button b = new Button(m);
        style[0] = D.options.style.style;
        b.setText(style[0]);
        // The style button opens a picker listing "full" and the entries of D.options.eggs. A tap
        // chooses a style for this dialog, and a long press removes an egg.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onClick(View v) {
                final ListView lv = new ListView(m);
                final AlertDialog ad = new AlertDialog.Builder(m).setView(lv).show();
                final ArrayList<String> list = new ArrayList<String>();
                // The egg set is copied into a list so it can be sorted and indexed by position.
                for (String egg : D.options.eggs) {
                    list.add(egg);
                }
                Collections.sort(list);
                // "full" is inserted after sorting, so it stays first whatever the alphabetical
                // order of the egg names.
                list.add(0, "full");
                lv.setAdapter(new ArrayAdapter(m, R.layout.support_simple_spinner_dropdown_item, list));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        style[0] = list.get(position);
                        ad.dismiss();
                        b.setText(style[0]);
                    }
                });
                // A long press on any entry except "full" at position 0 deletes that egg from
                // D.options.eggs and saves at once. Unlike the other edits, Cancel does not undo
                // this.
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (position != 0) {
                            // list.remove(position) returns the removed name, which is then
                            // removed from the egg set; the adapter is backed by the same list, so
                            // notifying it drops the row.
                            D.options.eggs.remove(list.remove(position));
                            ((ArrayAdapter) lv.getAdapter()).notifyDataSetChanged();
                            D.options.save();
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
        bottom.addView(b);
        // Helper.color writes the chosen colour into colorP[0] as the sliders move.
        bottom.addView(Helper.color(colorP, m));
        rl.addView(bottom);
        // The tail column (length, colour or rainbow speed, and mode) is built only if the user
        // has either tail rank or enableall is set.
        if (LoginHandler.rank("tail.rain") || LoginHandler.rank("tail.color") || enableall) {
            final LinearLayout tailBottom = new LinearLayout(m);
            tailBottom.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout lengthRow = new LinearLayout(m);
            TextView tvl = new TextView(m);
            tvl.setText(LanguageRegistry.get("tail.length"));
            lengthRow.addView(tvl);
            EditText le = new EditText(m);
            le.setInputType(InputType.TYPE_CLASS_NUMBER);
            // DigitsKeyListener with sign and decimal both false accepts only unsigned integers.
            le.setKeyListener(DigitsKeyListener.getInstance(false, false));
            le.setMinimumWidth(100);
            // Holds the last accepted length text, so a rejected edit can be rolled back.
            final String[] last = new String[1];
            le.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // String.matches needs the whole text to fit one alternative: empty, one or
                    // two digits, or exactly "100". For example, "10" plus "0" gives "100" and is
                    // accepted; another "0" gives "1000" and is rolled back; "101" is rolled back
                    // too. Empty text is stored as "", and the parse at OK then falls back to the
                    // saved length.
                    if (s.toString().matches("^[0-9]{0,2}|100")) {
                        last[0] = s.toString();
                        length[0] = s.toString();
                    } else {
                        // Replacing the text fires this watcher again with last[0], which matches,
                        // so the recursion stops after one extra call.
                        s.replace(0, s.length(), last[0]);
                    }
                }
            });
            lengthRow.addView(le);
            // last[0] is assigned before setText, so it is never null when a later rejected edit
            // needs to roll back.
            le.setText(last[0] = Integer.toString(D.options.style.length));
            // The colour sliders and rainbow row are built once and moved in and out of tailBottom
            // as the mode changes, so their values survive switching modes within one dialog.
            final ViewGroup colorBar = Helper.color(colorT, m);
            final LinearLayout rainbowRow = new LinearLayout(m);
            TextView tvr = new TextView(m);
            tvr.setText(LanguageRegistry.get("tail.rainbow"));
            rainbowRow.addView(tvr);
            EditText colorREdit = new EditText(m);
            colorREdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // With sign and decimal enabled, values such as "-1.5" can be typed; the text is
            // parsed as a float only at OK.
            colorREdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
            colorREdit.setMinimumWidth(100);
            // Strips a trailing ".0" for display: a stored 2.0 shows as "2", while 2.5 shows as
            // "2.5".
            colorREdit.setText(colorR[0].endsWith(".0") ? colorR[0].substring(0, colorR[0].indexOf('.')) : colorR[0]);
            colorREdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    colorR[0] = s.toString();
                }
            });
            rainbowRow.addView(colorREdit);
            final Button tailButton = new Button(m);
            // The mode picker always offers "off", adds "color" and "rainbow" according to rank or
            // enableall, and stores the choice as its first character: 'o', 'c' or 'r'.
            tailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressWarnings("unchecked")
                public void onClick(View v) {
                    final ListView lv = new ListView(m);
                    final AlertDialog ad = new AlertDialog.Builder(m).setView(lv).show();
                    final ArrayList<String> list = new ArrayList<String>();
                    list.add("off");
                    if (LoginHandler.rank("tail.color") || enableall) {
                        list.add("color");
                    }
                    if (LoginHandler.rank("tail.rain") || enableall) {
                        list.add("rainbow");
                    }
                    lv.setAdapter(new ArrayAdapter(m, R.layout.support_simple_spinner_dropdown_item, list));
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String sel = list.get(position);
                            ad.dismiss();
                            // Choosing the mode that is already active returns early, because
                            // adding a view that already has a parent throws
                            // IllegalStateException.
                            if (tail[0] == sel.charAt(0)) {
                                return;
                            }
                            tail[0] = sel.charAt(0);
                            // The button shows the mode name, and the second switch rearranges the
                            // rows for that mode.
                            switch (tail[0]) {
                                case 'o':
                                    tailButton.setText("off");
                                    break;
                                case 'c':
                                    tailButton.setText("color");
                                    break;
                                case 'r':
                                    tailButton.setText("rainbow");
                                    break;
                            }
                            // Off hides the length row and removes both extra rows. Color shows
                            // the length row and the sliders. Rainbow shows the length row and the
                            // rainbow field. removeView on a view that is not a child does
                            // nothing, so removing unconditionally is harmless.
                            switch (tail[0]) {
                                case 'o':
                                    tailBottom.removeView(colorBar);
                                    tailBottom.removeView(rainbowRow);
                                    lengthRow.setVisibility(View.GONE);
                                    break;
                                case 'c':
                                    tailBottom.removeView(rainbowRow);
                                    tailBottom.addView(colorBar);
                                    lengthRow.setVisibility(View.VISIBLE);
                                    break;
                                case 'r':
                                    tailBottom.removeView(colorBar);
                                    lengthRow.setVisibility(View.VISIBLE);
                                    tailBottom.addView(rainbowRow);
                                    break;
                            }
                        }
                    });
                }
            });
            tailBottom.addView(tailButton);
            // Seeded from the stored style, so the early-return check in the picker compares
            // against the saved mode.
            tail[0] = D.options.style.tail;
            switch (D.options.style.tail) {
                case 'o':
                    tailButton.setText("off");
                    break;
                case 'c':
                    tailButton.setText("color");
                    break;
                case 'r':
                    tailButton.setText("rainbow");
                    break;
            }
            // The length row is added before the mode-specific rows, so they appear below it. The
            // removals here are no-ops because neither row has been added yet.
            tailBottom.addView(lengthRow);
            tailBottom.removeView(colorBar);
            tailBottom.removeView(rainbowRow);
            lengthRow.setVisibility(View.GONE);
            // Applies the saved mode's layout once at startup, using the same rules as the picker.
            switch (D.options.style.tail) {
                case 'o':
                    tailBottom.removeView(colorBar);
                    tailBottom.removeView(rainbowRow);
                    lengthRow.setVisibility(View.GONE);
                    break;
                case 'c':
                    tailBottom.removeView(rainbowRow);
                    tailBottom.addView(colorBar);
                    lengthRow.setVisibility(View.VISIBLE);
                    break;
                case 'r':
                    tailBottom.removeView(colorBar);
                    lengthRow.setVisibility(View.VISIBLE);
                    tailBottom.addView(rainbowRow);
                    break;
            }
            if (tail[0] == 'o') {
                lengthRow.setVisibility(View.GONE);
            }
            // The tail column is pinned to the right of the RelativeLayout, and the style button
            // and colour sliders sit at the left.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl.addView(tailBottom, params);
        }
        new AlertDialog.Builder(m)
                .setView(rl)
                .setTitle(LanguageRegistry.get("tail.title"))
                .setPositiveButton(LanguageRegistry.get("gui.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK copies every edited value back at once, so all fields change together
                        // and then are saved.
                        D.options.style.tail = tail[0];
                        D.options.style.style = style[0];
                        // The current stored value is passed as the second argument to
                        // Utils.parseInt and Utils.parseFloat, for text such as "" that does not
                        // parse.
                        D.options.style.length = Utils.parseInt(length[0], D.options.style.length);
                        D.options.style.colorP = colorP[0];
                        D.options.style.colorT = colorT[0];
                        D.options.style.colorR = Utils.parseFloat(colorR[0], D.options.style.colorR);

                        // Saves first, then releases TickThread.lock, the same order used by the
                        // other option handlers in this class.
                        D.options.save();
                        TickThread.lock.unlock();
                    }
                })
                .setNegativeButton(LanguageRegistry.get("gui.cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TickThread.lock.unlock();
                    }
                })
                .show();
    }

    /**
     * Opens the login form if LoginHandler.canlogin() is true and the device is online. Otherwise
     * it builds the account menu, whose entries depend on being online and on rank checks.
     */
    private static void account(final Main m) {
        // When online is false on this branch, only the no-connection toast appears.
        if (LoginHandler.canlogin()) {
            if (!Utils.online()) {
                D.toaster.show(LanguageRegistry.get("network.noconnection"));
            } else {
                login(m);
            }
        } else {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    final List<String> list = new ArrayList<String>();
                    // The online state is read once, so entries that need the network are decided
                    // when the menu opens.
                    boolean on = Utils.online();
                    if (on) {
                        list.add("account.upload");
                        list.add("account.download");
                    }
                    if (LoginHandler.rank("tail.egg") || LoginHandler.rank("tail.rain") || LoginHandler.rank("tail.color")) {
                        list.add("account.player");
                    }
                    if (LoginHandler.rank("rank") && on) {
                        list.add("account.ranks");
                    }
                    if (LoginHandler.rank("beta")) {
                        list.add("account.beta");
                    }
                    if (LoginHandler.rank("feedback") && on) {
                        list.add("account.feedback");
                    }
                    if (LoginHandler.rank("update.version") || LoginHandler.rank("update.egg")) {
                        list.add("account.update");
                    }
                    list.add("account.achievement");
                    // The blank key adds an inert row above logout: its click reaches the default
                    // case, which returns without dismissing.
                    list.add("");
                    list.add("account.logout");
                    final ArrayAdapter<String> arr = new TranslateAdapter(list, m);
                    final ListView lv = new ListView(m);
                    lv.setAdapter(arr);
                    final AlertDialog ad = new AlertDialog.Builder(m)
                            .setTitle(Utils.format(LanguageRegistry.get("account.title") + LoginHandler.builduser()))
                            .setView(lv)
                            .show();
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // The adapter item is the raw key, not the translated text, so the
                                // switch compares keys.
                                String s = arr.getItem(position);
                                if (s == null) {
                                    return;
                                } else {
                                    switch (s) {
                                        case "account.upload":
                                            upload(m);
                                            break;
                                        case "account.download":
                                            download(m);
                                            break;
                                        case "account.player":
                                            playercustomize(false, m);
                                            break;
                                        case "account.ranks":
                                            rank(m);
                                            break;
                                        case "account.beta":
                                            beta(m);
                                            break;
                                        case "account.feedback":
                                            feedback(m);
                                            break;
                                        case "account.achievement":
                                            Achievement.gui(m);
                                            break;
                                        // Update returns without dismissing, so the menu stays
                                        // open while the version check runs.
                                        case "account.update":
                                            update();
                                            return;
                                        case "account.logout":
                                            LoginHandler.logout();
                                            D.toaster.show(LanguageRegistry.get("account.loggedout"));
                                            break;
                                        default:
                                            return;
                                    }
                                    // Reached only after a handled entry; the early returns above
                                    // keep the menu open.
                                    ad.dismiss();
                                }
                            } catch (Exception e) {
                                Utils.show(e);
                            }
                        }
                    });
                }
            };
            // Online, the menu is built through LoginHandler.login's callback; offline, it is
            // built right away with the offline entries.
            if (Utils.online()) {
                LoginHandler.login(run);
            } else {
                run.run();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void update() {
        if (Utils.online()) {
            if (!LoginHandler.rank("update.version") && !LoginHandler.rank("update.egg")) {
                D.toaster.show(LanguageRegistry.get("update.perm"));
            } else {
                // A single-value read, so the listener detaches after the first result.
                FirebaseDatabase.getInstance().getReference("last").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snap) {
                        boolean found = false;
                        // Both checks can succeed, in which case two toasts and two update dialogs
                        // appear in turn.
                        if (LoginHandler.rank("update.version")) {
                            String last = snap.child("game").getValue().toString();
                            if (!last.equals("bxgm_0.1.2")) {
                                D.toaster.show(LanguageRegistry.get("update.found"));
                                found = true;
                                DropBoxHandler.gui("bxgm_0.1.2", last);
                            }
                        }
                        if (LoginHandler.rank("update.egg")) {
                            String last = snap.child("egg").getValue().toString();
                            if (!last.equals(Egg.version())) {
                                D.toaster.show(LanguageRegistry.get("update.found"));
                                found = true;
                                DropBoxHandler.gui(Egg.version(), last);
                            }
                        }
                        // With no update found, it shows the node's "msg" child if present,
                        // otherwise the translated default text.
                        if (!found) {
                            Object o = snap.child("msg").getValue();
                            D.toaster.show(o == null ? LanguageRegistry.get("update.changelog") : String.valueOf(o));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError err) {
                        Utils.show(err);
                    }
                });
            }
        } else {
            D.toaster.show(LanguageRegistry.get("network.noconnection"));
        }
    }

    @SuppressWarnings("NewApi")
    private static void beta(final Main m) {
        LinearLayout bottom = new LinearLayout(m);
        bottom.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rightparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightparams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The same rightparams object is passed for every switch; each listener captures nothing
        // but the flag it writes, so reusing sw for the next switch is harmless.
        Switch sw = new Switch(m);
        sw.setChecked(D.floater.enabled);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                D.floater.enabled = isChecked;
            }
        });
        sw.setText(LanguageRegistry.get("account.beta.floater"));
        bottom.addView(sw, rightparams);
        sw = new Switch(m);
        sw.setChecked(D.options.beta_zoomed);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                D.options.beta_zoomed = isChecked;
            }
        });
        sw.setText(LanguageRegistry.get("account.beta.zoom"));
        bottom.addView(sw, rightparams);
        sw = new Switch(m);
        sw.setChecked(D.options.beta_logo);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                D.options.beta_logo = isChecked;
            }
        });
        sw.setText(LanguageRegistry.get("account.beta.logo"));
        bottom.addView(sw, rightparams);
        sw = new Switch(m);
        sw.setChecked(D.options.beta_boxes);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                D.options.beta_boxes = isChecked;
            }
        });
        sw.setText(LanguageRegistry.get("account.beta.boxes"));
        bottom.addView(sw, rightparams);

        new AlertDialog.Builder(m)
                .setTitle(LanguageRegistry.get("account.beta"))
                .setView(bottom)
                .show();
    }

    @SuppressWarnings("unchecked")
    private static void rank(final Main m) {
        // The adapter renders each Item's disp text and lets rows wrap, because each row holds a
        // status line plus a second indented line.
        final ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(m, R.layout.support_simple_spinner_dropdown_item) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((AppCompatTextView) v).setSingleLine(false);
                Item i = getItem(position);
                if (i != null) {
                    ((AppCompatTextView) v).setText(i.disp);
                }
                return v;
            }
        };
        final ListView lv = new ListView(m);
        lv.setAdapter(adapter);
        final ValueEventListener[] listener = new ValueEventListener[1];
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("account");
        new AlertDialog.Builder(m)
                .setView(lv)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ref.removeEventListener(listener[0]);
                    }
                })
                .show();
        // A persistent listener, unlike the single reads elsewhere: every change under "account"
        // rebuilds the list until the dialog is dismissed.
        ref.addValueEventListener(listener[0] = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // The adapter is cleared and refilled on each update, so deleted accounts
                // disappear and new ones appear.
                adapter.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    Object nfc = ds.child("device").child("nfc").getValue();
                    Object last = ds.child("last").getValue();
                    // "last" is formatted with Utils.date when it is a Long, and otherwise printed
                    // as is, for example "online". The database version value follows on the next
                    // indented line.
                    String s = "               " + (last instanceof Long ? Utils.date((Long) last, true) : String.valueOf(last)) + "\n                 " + ds.child("version").getValue();
                    // The first marker is green when "last" equals "online" and red otherwise. The
                    // second is green for nfc TRUE, red for FALSE and yellow when the value is
                    // missing. The account key comes next.
                    adapter.add(new Item(Utils.format(("online".equals(last) ? "&aO&r" : "&cO&r") + (nfc == Boolean.TRUE ? "&a" : nfc == Boolean.FALSE ? "&c" : "&e") + "N&r  " + ds.getKey() + "\n&r&-&-" + s), ds.getKey()));
                }
                adapter.notifyDataSetChanged();
                // The click listener is attached again on each update, so it captures the newest
                // snapshot and edits target current data.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final Item item = adapter.getItem(position);
                        if (item == null) {
                            throw new NullPointerException("clicked null");
                        }
                        // item.pname holds the account key, so the editor writes to
                        // account/<key>/rank.
                        final DataSnapshot snap = dataSnapshot.child(String.valueOf(item.pname)).child("rank");
                        LinearLayout lc = new LinearLayout(m);
                        TextView tvc = new TextView(m);
                        tvc.setText(LanguageRegistry.get("rank.value"));
                        lc.addView(tvc);
                        final EditText co = new EditText(m);
                        co.setImeOptions(co.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                        co.setSingleLine();
                        co.setMinimumWidth(200);
                        lc.addView(co, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        final AlertDialog ad = new AlertDialog.Builder(m)
                                .setView(lc)
                                .setTitle(LanguageRegistry.get("rank.title"))
                                .setPositiveButton(LanguageRegistry.get("gui.ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Before saving, the $beta$ and $dev$ placeholders are
                                        // replaced with fixed markup, and $user$ with
                                        // LoginHandler.builduser(). For example, typing "$dev$"
                                        // stores the replacement string, not the placeholder.
                                        String s = co.getText().toString().replace("$beta$", "$&4&l[&cBETA&4]").replace("$dev$", "$&2&l[&aDEV&2]");
                                        s = s.replace("$user$", LoginHandler.builduser());
                                        // OK writes the value and the dialog closes by default;
                                        // unlike Cancel, it does not release TickThread.lock.
                                        snap.getRef().setValue(s);
                                    }
                                })
                                .setNegativeButton(LanguageRegistry.get("gui.cancel"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        TickThread.lock.unlock();
                                    }
                                })
                                .show();
                        // Previews the formatted rank live in the dialog title while typing.
                        co.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable edit) {
                                String s = edit.toString().replace("$beta$", "$&4&l[&cBETA&4]").replace("$dev$", "$&2&l[&aDEV&2]").replace(",", "&r,&r");
                                ((TextView) ad.findViewById(m.getResources().getIdentifier("alertTitle", "id", "android"))).setText(Utils.format(s));
                            }
                        });
                        // Prefilled after the watcher is attached, so the title preview shows the
                        // existing rank when the editor opens.
                        co.setText(snap.getValue() == null ? "" : String.valueOf(snap.getValue()));
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Utils.show(databaseError);
            }
        });
    }

    /**
     * Shows a login form; switching on account creation enables the second password field. OK is
     * rewired after show() so that the form closes only from LoginHandler's success callbacks.
     */
    private static void login(final Main m) {
        LinearLayout bottom = new LinearLayout(m);
        bottom.setOrientation(LinearLayout.VERTICAL);
        LinearLayout lsw = new LinearLayout(m);
        TextView tvt = new TextView(m);
        tvt.setText(LanguageRegistry.get("account.create"));
        lsw.addView(tvt);
        LinearLayout lun = new LinearLayout(m);
        TextView tvun = new TextView(m);
        tvun.setText(LanguageRegistry.get("account.username"));
        lun.addView(tvun);
        final EditText un = new EditText(m);
        un.setInputType(InputType.TYPE_CLASS_TEXT);
        // Keeps '|' out of usernames; '|' is the separator in keys this class builds and splits,
        // such as the "name | owner" form of Item.lvl.
        un.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each pass deletes the first '|' and starts over, because replace shifts later
                // characters. For example, "a|b|" becomes "ab|" and then "ab". Editable.replace
                // also fires this watcher again, and that nested call finds nothing or finishes
                // the job.
                boolean done = false;
                while (!done) {
                    done = true;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '|') {
                            s.replace(i, i + 1, "");
                            done = false;
                            break;
                        }
                    }
                }
            }
        });
        lun.addView(un, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout lp1 = new LinearLayout(m);
        TextView tvp1 = new TextView(m);
        tvp1.setText(LanguageRegistry.get("account.password"));
        lp1.addView(tvp1);
        final EditText p1 = new EditText(m);
        p1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        lp1.addView(p1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout lp2 = new LinearLayout(m);
        TextView tvp2 = new TextView(m);
        tvp2.setText(LanguageRegistry.get("account.password2"));
        lp2.addView(tvp2);
        final EditText p2 = new EditText(m);
        p2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        lp2.addView(p2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts disabled and follows the create switch.
        p2.setEnabled(false);
        final Switch sw = new Switch(m);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                p2.setEnabled(isChecked);
            }
        });
        lsw.addView(sw);
        bottom.addView(lun, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottom.addView(lp1, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottom.addView(lp2, 2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottom.addView(lsw, 3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog ad = new AlertDialog.Builder(m)
                .setView(bottom)
                .setTitle(LanguageRegistry.get("account.create.title"))
                .setPositiveButton(LanguageRegistry.get("gui.ok"), null)
                .setNegativeButton(LanguageRegistry.get("gui.cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TickThread.lock.unlock();
                    }
                })
                .show();
        // Replacing the default click listener stops the builder from dismissing the dialog on OK.
        Button button = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        View.OnClickListener submitClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at click time, so flipping the switch just before pressing OK
                // takes effect.
                boolean create = sw.isChecked();
                final String user = un.getText().toString();
                String pass = p1.getText().toString();
                if (create) {
                    String pass2 = p2.getText().toString();
                    // Both passwords go to LoginHandler.create; the dialog is dismissed only from
                    // the success Runnable.
                    LoginHandler.create(user, pass, pass2, new Runnable() {
                        @Override
                        public void run() {
                            D.toaster.show(LanguageRegistry.get("account.create.toast", user));
                            ad.dismiss();
                        }
                    });
                } else {
                    // Same pattern for login: a toast naming the user, then dismissal, both only
                    // on success.
                    LoginHandler.login(user, pass, new Runnable() {
                        @Override
                        public void run() {
                            D.toaster.show(LanguageRegistry.get("account.login.toast", user));
                            ad.dismiss();
                        }
                    });
                }
            }
        };
        button.setOnClickListener(submitClick);
    }

    /**
     * Asks for a level name and uploads it through LoginHandler.upload; the title previews the
     * typed name, and the dialog closes only from the upload callback.
     */
    private static void upload(final Main m) {
        LinearLayout bottom = new LinearLayout(m);
        bottom.setOrientation(LinearLayout.VERTICAL);
        LinearLayout ll = new LinearLayout(m);
        TextView tvl = new TextView(m);
        tvl.setText(LanguageRegistry.get("upload.name"));
        ll.addView(tvl);
        final EditText le = new EditText(m);
        le.setMinimumWidth(200);
        le.setImeOptions(le.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        le.setSingleLine();
        ll.addView(le, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottom.addView(ll);
        final AlertDialog ad = new AlertDialog.Builder(m)
                .setView(bottom)
                .setTitle(LanguageRegistry.get("upload.title"))
                .setPositiveButton(LanguageRegistry.get("gui.ok"), null)
                .setNegativeButton(LanguageRegistry.get("gui.cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        TickThread.lock.unlock();
                    }
                })
                .show();
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes | . # $ [ ] / before uploading. For example, "My|Lvl.2" is sent as
                // "MyLvl2". Keeping '|' out preserves the single separator that Item.lvl parsing
                // expects.
                LoginHandler.upload(le.getText().toString().replaceAll("[|.#$\\[\\]/]", ""), new Runnable() {
                    @Override
                    public void run() {
                        D.toaster.show(LanguageRegistry.get("upload.toast", le.getText().toString().replaceAll("[|.#$\\[\\]/]", "")));
                        ad.dismiss();
                    }
                });
            }
        });
        // Previews the typed name, formatted, in the dialog title.
        le.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable edit) {
                String s = edit.toString();
                ((TextView) ad.findViewById(m.getResources().getIdentifier("alertTitle", "id", "android"))).setText(TextUtils.concat(LanguageRegistry.get("upload.title"), Utils.format(s)));
            }
        });
    }

    /**
     * Fetches the uploaded levels into a list, then shows it with a sort picker; tapping a level
     * loads it into the reserved "down" level and makes that level active.
     */
    private static void download(final Main m) {
        final List<Item> list = new ArrayList<Item>();
        // The dialog is built only in the callback, after LoginHandler.levels has filled the list.
        LoginHandler.levels(list, new Runnable() {
            @Override
            public void run() {
                LinearLayout bottom = new LinearLayout(m);
                bottom.setOrientation(LinearLayout.VERTICAL);
                final Spinner spin = new Spinner(m);
                final ArrayAdapter<String> adapt = new ArrayAdapter<String>(m, R.layout.support_simple_spinner_dropdown_item);
                adapt.add(LanguageRegistry.get("download.alphabet"));
                adapt.add(LanguageRegistry.get("download.time"));
                adapt.add(LanguageRegistry.get("download.user"));
                spin.setAdapter(adapt);
                bottom.addView(spin);
                final AlertDialog ad = new AlertDialog.Builder(m)
                        .setView(bottom)
                        .setTitle(LanguageRegistry.get("download.available"))
                        .show();
                ListView lv = new ListView(m);
                bottom.addView(lv);
                // The adapter shares the list, so sorting the list in place and notifying it is
                // enough to reorder the rows.
                final ArrayAdapter downloadAdapter = new DownloadAdapter(list, m);
                lv.setAdapter(downloadAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
                        // Loading runs on a worker thread; postInvalidate is the View method meant
                        // for calls from other threads.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Item item = list.get(pos);
                                // Every download loads into the same level named "down", replacing
                                // the one shown before.
                                Loader.load(item.leveldata, LReg.getByName("down"), false);
                                LReg.setActive("down", false);
                                // Synchronizes on the deaths map, the same lock the main menu
                                // uses, before clearing the recorded deaths of the loaded level.
                                synchronized (D.options.deaths) {
                                    Set l = D.options.deaths.get(LReg.getByName("down").nameD);
                                    if (l != null) {
                                        l.clear();
                                    }
                                }
                                D.game.postInvalidate();
                                ad.dismiss();
                            }
                        }).start();
                    }
                });
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    @SuppressWarnings({"NullableProblems", "unchecked"})
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner also reports its initial selection, so the list normally
                        // starts sorted by name.
                        switch (position) {
                            case 0:
                                Collections.sort(list, new Comparator<Item>() {
                                    @Override
                                    public int compare(Item o1, Item o2) {
                                        // Compares by display name ignoring case, then by uploader
                                        // for equal names.
                                        int i = o1.disp.toString().compareToIgnoreCase(o2.disp.toString());
                                        return i == 0 ? o1.pname.toString().compareToIgnoreCase(o2.pname.toString()) : i;
                                    }
                                });
                                break;
                            case 1:
                                Collections.sort(list, new Comparator<Item>() {
                                    @Override
                                    @SuppressWarnings("SuspiciousNameCombination")
                                    public int compare(Item o1, Item o2) {
                                        // Newest first: for times 5 and 9, the item with 9 sorts
                                        // before the one with 5.
                                        return o2.time < o1.time ? -1 : (o2.time == o1.time ? 0 : 1);
                                    }
                                });
                                break;
                            case 2:
                                Collections.sort(list, new Comparator<Item>() {
                                    @Override
                                    public int compare(Item o1, Item o2) {
                                        // Compares by uploader, then by display name, both
                                        // ignoring case.
                                        int i = o1.pname.toString().compareToIgnoreCase(o2.pname.toString());
                                        return i == 0 ? o1.disp.toString().compareToIgnoreCase(o2.disp.toString()) : i;
                                    }
                                });
                                break;
                        }
                        // Both notifications make the ListView reread the reordered list.
                        downloadAdapter.notifyDataSetInvalidated();
                        downloadAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("unchecked")
    public static void options(boolean open) {
        final Main m = Utils.getMain();
        // Ignored while a slide or fade is running, so double taps cannot stack two panels.
        if (!optready) {
            return;
        }
        // Closing does nothing if no panel exists, but still returns without building one.
        if (!open) {
            if (m.optionsview != null) {
                // The panel view stored in the overlay's tag is animated below the bottom edge,
                // faster when D.options.draw is true; the end action clears the references and
                // re-enables the guard.
                optready = false;
                ((View) m.optionsview.getTag()).animate().y(Utils.size.y * 1.1666666f).setDuration(D.options.draw ? 100 : 400).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) m.optionsview.getParent()).removeView(m.optionsview);
                        // Cleared only after removal, so m.optionsview never points at a detached
                        // view while the guard is released.
                        m.optionsview = null;
                        D.options.optmenu = false;
                        optready = true;
                    }
                });
            }
            return;
        }
        optready = false;
        if (m.optionsview != null) {
            ((ViewGroup) m.optionsview.getParent()).removeView(m.optionsview);
        }
        // One cell per grid unit: a 1920 by 1080 screen gives cells of 60 by 60 px, so the 26 by
        // 12 cell panel measures 1560 by 720 px.
        Point pix = new Point(Utils.size);
        pix.x /= 32;
        pix.y /= 18;
        RelativeLayout bottom = new RelativeLayout(m);
        final RelativeLayout optback = new OptionsBackground(m);
        optback.setBackgroundColor(Color.TRANSPARENT);
        // The panel is 26 by 12 cells, centred, which matches the 26 by 12 drawing units of
        // OptionsBackground.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(26 * pix.x, 12 * pix.y);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottom.addView(optback, params);
        Button button;
        // Both buttons get the same 6 by 3 cell params, and all buttons sit at the panel origin
        // and are moved by setTranslation. For example, the first button ends at cell (1, 4).
        optback.addView(button = new Button(m), params = new RelativeLayout.LayoutParams(pix.x * 6, pix.y * 3));
        button.setText(LanguageRegistry.get("options.buttons"));
        button.setTransformationMethod(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
        button.setTranslationX(pix.x * 1);
        button.setTranslationY(pix.y * 4);
        // The MULTIPLY filter tints the background green when the option is on and red when it is
        // off; each toggle repeats this after a change.
        button.getBackground().setColorFilter(D.options.buttons ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
        final Button buttonsButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning buttons on allocates their bitmap and draws it; turning them off
                // recycles the bitmap and nulls the reference.
                D.options.buttons = !D.options.buttons;
                if (D.options.buttons) {
                    // 3200 by 200 pixels at 4 bytes per ARGB_8888 pixel is 2,560,000 bytes,
                    // requested only while buttons are enabled.
                    GameView.buttonsbit = Bitmap.createBitmap(80 * 40, 10 * 20, Bitmap.Config.ARGB_8888);
                    GameView.buttons(m);
                } else {
                    GameView.buttonsbit.recycle();
                    GameView.buttonsbit = null;
                }
                // Asks for a collection after the bitmap is created or recycled.
                System.gc();
                buttonsButton.getBackground().setColorFilter(D.options.buttons ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
                TickThread.lock.unlock();
                D.options.save();
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press toggles GUI editing by showing or hiding the two marker views on
                // m.buttons; the toast key ends in "hide" when editing turns on.
                D.options.editgui = !D.options.editgui;
                if (D.options.editgui) {
                    m.buttons.marker.setVisibility(View.VISIBLE);
                    m.buttons.marker2.setVisibility(View.VISIBLE);
                    m.buttons.marker.postInvalidate();
                    m.buttons.marker2.postInvalidate();
                } else {
                    m.buttons.marker.setVisibility(View.GONE);
                    m.buttons.marker2.setVisibility(View.GONE);
                    m.buttons.marker.postInvalidate();
                    m.buttons.marker2.postInvalidate();
                }
                D.toaster.show(LanguageRegistry.get("options.gui." + (D.options.editgui ? "hide" : "show")));
                TickThread.lock.unlock();
                return true;
            }
        });
        // Reuses the 6 by 3 params and sits two cells to the right of the buttons toggle, at (8,
        // 4).
        optback.addView(button = new Button(m), params);
        button.setText(LanguageRegistry.get("options.deaths"));
        button.setTransformationMethod(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
        button.setTranslationX(pix.x * 8);
        button.setTranslationY(pix.y * 4);
        button.getBackground().setColorFilter(D.options.showdeaths ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
        final Button deathsButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                D.options.showdeaths = !D.options.showdeaths;
                deathsButton.getBackground().setColorFilter(D.options.showdeaths ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
                TickThread.lock.unlock();
                D.options.save();
            }
        });
        // New 5 by 2.5 cell params are shared by the credits, changes and share buttons, stacked
        // at x 20.5 with y 2, 4.3 and 6.6.
        optback.addView(button = new Button(m), params = new RelativeLayout.LayoutParams(pix.x * 5, (int) (pix.y * 2.5f)));
        button.setText(LanguageRegistry.get("options.credits"));
        button.setTransformationMethod(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
        button.setTranslationX(pix.x * 20.5f);
        button.setTranslationY(pix.y * 2);
        button.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        final Button creditsButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                credits(m);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press resets the style to "full" only while an egg style is active, then
                // removes its own listener, so it works once per opened panel.
                if (Egg.isegg(D.options.style.style)) {
                    D.options.style.style = "full";
                    D.options.save();
                    TickThread.lock.unlock();
                    creditsButton.setOnLongClickListener(null);
                    return true;
                }
                return false;
            }
        });
        optback.addView(button = new Button(m), params);
        // This label is a fixed string, not a translation key.
        button.setText("Changes");
        button.setTransformationMethod(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
        button.setTranslationX(pix.x * 20.5f);
        button.setTranslationY(pix.y * 4.3f);
        button.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changelog(m);
            }
        });
        optback.addView(button = new Button(m), params);
        button.setText(LanguageRegistry.get("options.share"));
        button.setTransformationMethod(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
        button.setTranslationX(pix.x * 20.5f);
        button.setTranslationY(pix.y * 6.6f);
        button.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(m);
            }
        });

        // Account and multiplayer share 5.5 by 2.5 cell params at x 14.7, one above the other.
        optback.addView(button = new Button(m), params = new RelativeLayout.LayoutParams((int) (pix.x * 5.5f), (int) (pix.y * 2.5f)));
        button.setText(LanguageRegistry.get("options.account"));
        button.setTransformationMethod(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
        button.setTranslationX(pix.x * 14.7f);
        button.setTranslationY(pix.y * 2);
        button.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account(m);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press flips eggspand only while an egg style is active; otherwise it
                // returns false and the press is not consumed.
                if (Egg.isegg(D.options.style.style)) {
                    D.options.style.eggspand = !D.options.style.eggspand;
                    D.options.save();
                    TickThread.lock.unlock();
                    return true;
                }
                return false;
            }
        });
        optback.addView(button = new Button(m), params);
        button.setText("Multip.");
        button.setTransformationMethod(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
        button.setTranslationX(pix.x * 14.7f);
        button.setTranslationY(pix.y * 4.3f);
        button.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect(m);
            }
        });
        // The four control choices; their positions in this array are the values stored in
        // D.options.control.
        String[] buttonnames = {"LRJ", "LJR", "JLR", "Sound"};
        params = new RelativeLayout.LayoutParams(pix.x * 5, pix.y * 3);
        final Button[] controlbuttons = new Button[4];
        for (int i = 0; i < 4; i++) {
            controlbuttons[i] = new Button(m);
        }
        // A green copy of a control button used as a moving highlight: it starts over the saved
        // choice and slides to the tapped one.
        final Button anim = new Button(m);
        anim.setTranslationX(pix.x * (1 + D.options.control * 4.75f));
        anim.setTranslationY(pix.y * 8);
        anim.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        anim.setVisibility(View.GONE);
        optback.addView(anim, params);
        // Collects a digit from 1 to 4 for each tap on the control buttons.
        final StringBuilder hiddencodebuilder = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            optback.addView(controlbuttons[i], params);
            controlbuttons[i].setText(buttonnames[i]);
            controlbuttons[i].setTransformationMethod(null);
            controlbuttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
            // Buttons sit 4.75 cells apart starting at cell 1, giving x values of 1, 5.75, 10.5
            // and 15.25 cells.
            controlbuttons[i].setTranslationX(pix.x * (1 + i * 4.75f));
            controlbuttons[i].setTranslationY(pix.y * 8);
            controlbuttons[i].getBackground().setColorFilter(D.options.control == i ? Color.GREEN : Color.RED, PorterDuff.Mode.MULTIPLY);
            final int index = i;
            controlbuttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anim.bringToFront();
                    // Switches only when a different choice is tapped and no slide is running;
                    // every tap, including repeats, still feeds the code buffer below.
                    if (D.options.control != index && anim.getVisibility() != View.VISIBLE) {
                        anim.setVisibility(View.VISIBLE);
                        {
                            // The highlight animates from its current X, which stays at the last
                            // target after it is hidden, so the next slide starts from the
                            // previous choice.
                            anim.animate().x(controlbuttons[index].getX()).setDuration(300).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    anim.setVisibility(View.GONE);
                                    controlbuttons[index].getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                                }
                            });
                        }
                        // All buttons turn red at once; the chosen one turns green only when the
                        // slide ends.
                        for (int i = 0; i < 4; i++) {
                            controlbuttons[i].getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                        }
                        D.options.control = index;
                        // The first marker sits at a quarter of the width for choices 0 and 1,
                        // half for 2, and the full width for 3, minus 1.25 cells. For example, at
                        // 1920 px with choice 1 it lands at 480 minus 75, which is 405. The second
                        // marker adds half the width for choice 1, which is 1440 minus 75, giving
                        // 1365.
                        float f = (Utils.size.x / (D.options.control == 0 || D.options.control == 1 ? 4 : D.options.control == 2 ? 2 : 1));
                        m.buttons.marker.setX(f - (Utils.size.x / 32) * 1.25f);
                        f += (Utils.size.x / (D.options.control == 0 ? 4 : D.options.control == 1 ? 2 : 4));
                        m.buttons.marker2.setX(f - (Utils.size.x / 32) * 1.25f);
                        // GameView.buttons(m) is called after the choice is stored.
                        GameView.buttons(m);
                        D.options.save();
                        TickThread.lock.unlock();
                    }
                    // typing this sequence on the control buttons toggles debug mode
                    hiddencodebuilder.append(index + 1);
                    // Checked before trimming, so a buffer that has just reached 17 characters can
                    // still match the final 16.
                    if (hiddencodebuilder.lastIndexOf("1214123431423423") != -1) {
                        D.options.debug = !D.options.debug;
                        // Toggling debug also forces drawing off, then saves and clears the
                        // buffer.
                        D.options.draw = false;
                        D.toaster.show(LanguageRegistry.get(D.options.debug ? "debug.enable" : "debug.disable"));
                        D.options.save();
                        hiddencodebuilder.setLength(0);
                    }
                    // Trims the oldest digit, so the buffer holds at most the last 16 taps between
                    // clicks.
                    if (hiddencodebuilder.length() > "1214123431423423".length()) {
                        hiddencodebuilder.deleteCharAt(0);
                    }
                }
            });
        }

        // Puts the highlight above the control buttons added after it.
        anim.bringToFront();
        // A small bottom button opens the debug console when debug is on or the rank allows it;
        // otherwise it becomes a chat button when not in single player. In single player without
        // debug, no button appears.
        if (D.options.debug || LoginHandler.rank("debug.console")) {
            Button debugButton;
            bottom.addView(debugButton = new Button(m), params = new RelativeLayout.LayoutParams((int) (pix.x * 2.5f), (int) (pix.y * 2.5f)));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            debugButton.setText("D");
            debugButton.setTextColor(Color.WHITE);
            debugButton.setTransformationMethod(null);
            debugButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
            debugButton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            debugButton.setTag("debug");
            debugButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap runs "/show" and a long press runs "/field", both through D.cmd.run.
                    D.cmd.run("/show", false);
                }
            });
            debugButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    D.cmd.run("/field", true);
                    return true;
                }
            });
        } else if (!(D.connect instanceof SinglePlayer)) {
            // The chat button reuses the "debug" tag and the bottom placement, and runs
            // "/showlite".
            Button chatButton;
            bottom.addView(chatButton = new Button(m), params = new RelativeLayout.LayoutParams((int) (pix.x * 2.5f), (int) (pix.y * 2.5f)));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            chatButton.setText("C");
            chatButton.setTextColor(Color.WHITE);
            chatButton.setTransformationMethod(null);
            chatButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y);
            chatButton.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
            chatButton.setTag("debug");
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    D.cmd.run("/showlite", true);
                }
            });
            chatButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    D.toaster.show(LanguageRegistry.get("debug.chat"));
                    return true;
                }
            });
        }
        // The draw palette overlay is added only when DrawUtils.allowdraw() allows it and the main
        // menu is closed.
        if (DrawUtils.allowdraw() && !D.options.mainmenu) {
            bottom.addView(Helper.draw(m));
        }
        // The panel starts one screen height above its resting y of 3 cells and slides down, while
        // the whole overlay fades in.
        optback.setY(-Utils.size.y + pix.y * 3);
        optback.animate().y(pix.y * 3).setDuration(D.options.draw ? 100 : 400);
        bottom.setAlpha(0);
        // The guard is released at the end of the fade, which is the longer animation (800 ms
        // against 400, or 200 against 100 in draw mode), so it covers both.
        bottom.animate().alpha(1).setDuration(D.options.draw ? 200 : 800).withEndAction(new Runnable() {
            @Override
            public void run() {
                optready = true;
            }
        });
        // The tag holds the panel itself, so the close path can slide only the panel before
        // removing the overlay.
        bottom.setTag(optback);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // optmenu is set before the overlay is attached and cleared only at the end of the close
        // animation.
        D.options.optmenu = true;
        m.optionsview = bottom;
        m.view.addView(bottom, params);
    }

    @SuppressWarnings("unchecked")
    private static void share(final Main m) {
        final ArrayList<String> list = new ArrayList<String>();

        list.add("share.save");
        list.add("share.load");
        list.add("share.link");
        list.add("share.whatsapp");
        // The mode row's key ends in the current D.options.nfc value, for example "share.nfc.lvl".
        if (D.nfc != null) {
            list.add("share.nfc." + D.options.nfc);
            list.add("share.nfc.toggle");
        }
        final ListView lv = new ListView(m);
        final ArrayAdapter<String> arr = new TranslateAdapter(list, m);
        lv.setAdapter(arr);
        new AlertDialog.Builder(m)
                .setTitle(LanguageRegistry.get("share.title", D.connect.getClass().getSimpleName()))
                .setView(lv)
                .show();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    switch (list.get(position)) {
                        case "share.save": {
                            D.cmd.run(true, "/save");
                            return;
                        }
                        case "share.load": {
                            D.cmd.run(true, "/load");
                            return;
                        }
                        case "share.link": {
                            D.cmd.run(true, "/link");
                            return;
                        }
                        case "share.whatsapp": {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The shared text is a fixed play URL followed by the active level's
                            // data with every '$' replaced by '*'. For example, "a$b" is sent as
                            // "a*b".
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "levels.example/play?data=" + Loader.getLevelData(LReg.active).replace("$", "*"));
                            sendIntent.setType("text/plain");
                            // setPackage limits the intent to one messaging app; if it is missing,
                            // startActivity throws ActivityNotFoundException, which the catch
                            // block shows.
                            sendIntent.setPackage("com.whatsapp");
                            m.startActivity(sendIntent);
                            return;
                        }
                        // Each tap moves to the next mode and rewrites the row key: data to lvl,
                        // lvl to pos, pos to server, and server back to data.
                        case "share.nfc.data": {
                            D.options.nfc = "lvl";
                            list.set(position, "share.nfc.lvl");
                            arr.notifyDataSetChanged();
                            break;
                        }
                        case "share.nfc.lvl": {
                            D.options.nfc = "pos";
                            list.set(position, "share.nfc.pos");
                            arr.notifyDataSetChanged();
                            break;
                        }
                        case "share.nfc.pos": {
                            D.options.nfc = "server";
                            list.set(position, "share.nfc.server");
                            arr.notifyDataSetChanged();
                            break;
                        }
                        case "share.nfc.server": {
                            D.options.nfc = "data";
                            list.set(position, "share.nfc.data");
                            arr.notifyDataSetChanged();
                            break;
                        }
                        case "share.nfc.toggle":
                            // From API 16, NFC settings open directly; before that, the general
                            // wireless settings open.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                                m.startActivity(intent);
                            } else {
                                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                m.startActivity(intent);
                            }
                            // Checked right after launching settings, before the user can act, so
                            // the toast reflects the state at tap time.
                            if (!D.nfc.isEnabled()) {
                                D.toaster.show(LanguageRegistry.get("share.nfc.toast"));
                            }
                            break;
                    }
                    // Saves after the NFC cases, including the settings shortcut, which changes no
                    // option.
                    D.options.save();
                } catch (Exception e) {
                    Utils.show(e);
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    public static void mainmenu(final int state, final Main m) {
        Animation fadeIn = null;
        boolean fadeTitle;
        // Bit 0 of state chooses the entry effect. When it is clear, the title fades in over one
        // second after a one-second delay. When it is set, the whole menu starts transparent
        // instead.
        if ((fadeTitle = (state & 1) != 1)) {
            fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(1000);
            fadeIn.setStartOffset(1000);
        }
        // The layout draws the scene from the thread's bound, and the thread moves that bound and
        // invalidates the layout; each keeps a reference to the other.
        final DesignedLayout rl = new DesignedLayout(m);
        final AnimateThread animateThread = new AnimateThread(rl);
        rl.thread = animateThread;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 50, 5, 5);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        final TextView titleview = new TextView(m);
        // The title size is a fifth of the shorter screen side: 1080 px gives 216 px.
        titleview.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(Utils.size.y, Utils.size.x) / 5);
        titleview.setText(Utils.format(LanguageRegistry.get("main.title")));
        if (fadeTitle) {
            titleview.setAnimation(fadeIn);
        }
        rl.addView(titleview, params);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 50);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        OptionsButton optionsButton = new OptionsButton();
        optionsButton.setTag("options");
        // The options button is 2.5 by 2.5 cells of the 32 by 18 grid.
        rl.addView(optionsButton, new RelativeLayout.LayoutParams((int) (Utils.size.x / 32 * 2.5f), (int) (Utils.size.y / 18 * 2.5f)));
        final ListView lv = new ListView(m);
        // Starts empty; DrawUtils.load fills adapt.l for the chosen tab.
        final MainMenuAdapter adapt = new MainMenuAdapter(new ArrayList<Item>(), m);
        lv.setAdapter(adapt);
        lv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        params = new RelativeLayout.LayoutParams(Math.max(Utils.size.x, Utils.size.y) / 2 - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final LinearLayout ll = new LinearLayout(m);
        // Semi-transparent white (alpha 200) behind the tab bar and list.
        ll.setBackgroundColor(Color.argb(200, 255, 255, 255));
        ll.setOrientation(LinearLayout.VERTICAL);
        // The tapped Item picks a level: built-in and draw levels by name, downloaded ones by
        // loading their data into a "down" slot. The menu is then removed and play resumes.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressWarnings("ResultOfMethodCallIgnored")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items whose pname is a plain String are built-in levels; taps do nothing if the
                // level has no icon or bit 0 of time, the unlocked flag, is clear.
                if (adapt.l.get(position).pname instanceof String && (adapt.l.get(position).icon == null || (adapt.l.get(position).time & 1) == 0)) {
                    return;
                }
                Item it;
                // Built-in and "draw" levels are activated by name; the else branch handles
                // downloaded levels, which carry level data.
                if ((it = adapt.l.get(position)).pname instanceof String || it.pname.toString().startsWith("draw")) {
                    // With the style "gamp", the list is shuffled in place and the first unlocked
                    // level replaces the tapped one.
                    if (D.options.style.style.equalsIgnoreCase("gamp")) {
                        Collections.shuffle(adapt.l);
                        for (Item i : adapt.l) {
                            if (LReg.unlocked.contains(i.pname.toString())) {
                                it = i;
                                break;
                            }
                        }
                    }
                    // The analytics event name includes the active level's name, with a bundle
                    // from LoginHandler.bundle.
                    LReg.setActive(it.pname.toString(), D.options.optmenu);
                    FirebaseAnalytics.getInstance(Utils.getMain()).logEvent("select_level_" + LReg.active.name, LoginHandler.bundle(LReg.active));
                } else {
                    // The regex deletes everything before the first "_ext<digits>", or the whole
                    // text if there is none. For example, "Castle_ext2" gives "down_ext2", and
                    // "Castle" gives "down".
                    String s = "down" + String.valueOf(it.disp).replaceAll("^((?!_ext[0-9]+).)+", "");
                    // Falls back to plain "down" when no level of the derived name is registered.
                    Level level = LReg.getByName(LReg.exist(s) ? s : "down");
                    Loader.load(it.leveldata, level, false);
                    LReg.setActive(level.name, false);
                    // Clears the recorded deaths of the loaded level under the same lock the
                    // download dialog uses.
                    synchronized (D.options.deaths) {
                        Set set = D.options.deaths.get(level.nameD);
                        if (set != null) {
                            set.clear();
                        }
                    }
                }
                ((ViewGroup) rl.getParent()).removeView(rl);
                // Redraws the game once the menu is detached.
                D.game.postInvalidate();
                // Interrupting makes the sleep in runloop throw, which ends the thread quietly.
                animateThread.interrupt();
                // Clearing mainmenu also ends the thread's outer loop if the interrupt is missed;
                // pause is cleared and deathless set before the lock is released.
                D.options.mainmenu = false;
                D.options.pause = false;
                D.options.deathless = true;
                TickThread.lock.unlock();
            }
        });
        // A long press opens a per-item menu. Built-in levels get unlock and star toggles when
        // debug or a rank allows. Draw levels get death-clear and reset. Downloaded levels get
        // rename and delete for their owner, a rank or debug. With no entries, the press is not
        // consumed.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            @SuppressWarnings("ResultOfMethodCallIgnored")
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final List<String> lst = new ArrayList<String>();
                final Item item = adapt.l.get(position);
                if (item.pname instanceof String) {
                    if (D.options.debug || LoginHandler.rank("debug.star")) {
                        // Bit 0 of time is unlocked, bit 1 the first star and bit 2 the second
                        // star; each key ends in the current bit value.
                        lst.add("level.long.unlocked." + ((item.time & 1) != 0));
                        lst.add("level.long.star." + ((item.time & 2) != 0));
                        lst.add("level.long.star2." + ((item.time & 4) != 0));
                    }
                } else {
                    // A null leveldata marks a draw level here; downloaded items carry their data.
                    if (item.leveldata == null) {
                        HashSet<Bound> hs;
                        // The key ends in true when no deaths are recorded and false when some
                        // are, so only the false key is acted on. For example, three recorded
                        // deaths give ".false", and a tap clears them and shows ".true".
                        lst.add("level.long.draw.death." + !((hs = D.options.deaths.get(String.valueOf(item.pname))) != null && !hs.isEmpty()));
                        Level lvl = LReg.getByName(String.valueOf(item.pname));
                        boolean reset = true;
                        Block air = BReg.getBlock("air");
                        // Scans the 32 by 18 grid for any non-air block; the break leaves only the
                        // inner loop, but once reset is false later cells cannot set it back.
                        for (int y = 0; y < 18; y++) {
                            for (int x = 0; x < 32; x++) {
                                if (!lvl.get(x, y).equals(air)) {
                                    reset = false;
                                    break;
                                }
                            }
                        }
                        // Reset counts as done only if the grid is all air and the start bound is
                        // the spawn position.
                        reset &= lvl.start.isSpawnPos();
                        lst.add("level.long.draw.reset." + reset);
                    } else {
                        // Item.lvl has the form "name | owner", so the text two characters after
                        // '|' is the owner. For example, "Tower | abc" gives "abc", which is
                        // compared with LoginHandler.log().
                        if (LoginHandler.log().equals(item.lvl.substring(item.lvl.indexOf('|') + 2)) || LoginHandler.rank("debug.down") || D.options.debug) {
                            lst.add("level.long.down.rename.true");
                            lst.add("level.long.down.delete.false");
                        }
                    }
                }
                // With no permitted actions, false leaves the long press unconsumed.
                if (lst.size() == 0) {
                    return false;
                }
                final ListView lv = new ListView(m);
                final TranslateAdapter adapter = new TranslateAdapter(lst, m);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressWarnings("ResultOfMethodCallIgnored")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each toggle updates the registry set, flips the item's bit, and swaps
                        // the key so the same row shows the new state.
                        switch (lst.get(position)) {
                            case "level.long.unlocked.true":
                                LReg.unlocked.remove(String.valueOf(item.pname));
                                // Locking also swaps the icon for the locked image, and unlocking
                                // renders the level again.
                                item.icon = DrawUtils.locked();
                                item.time &= ~1;
                                lst.set(lst.indexOf("level.long.unlocked.true"), "level.long.unlocked.false");
                                break;
                            case "level.long.unlocked.false":
                                LReg.unlocked.add(String.valueOf(item.pname));
                                item.icon = Utils.toBit(LReg.getByName(String.valueOf(item.pname)));
                                item.time |= 1;
                                lst.set(lst.indexOf("level.long.unlocked.false"), "level.long.unlocked.true");
                                break;
                            case "level.long.star.true":
                                LReg.played.remove(String.valueOf(item.pname));
                                item.time &= ~2;
                                lst.set(lst.indexOf("level.long.star.true"), "level.long.star.false");
                                break;
                            case "level.long.star.false":
                                LReg.played.add(String.valueOf(item.pname));
                                item.time |= 2;
                                lst.set(lst.indexOf("level.long.star.false"), "level.long.star.true");
                                break;
                            case "level.long.star2.true":
                                LReg.nodeath.remove(String.valueOf(item.pname));
                                item.time &= ~4;
                                lst.set(lst.indexOf("level.long.star2.true"), "level.long.star2.false");
                                break;
                            case "level.long.star2.false":
                                LReg.nodeath.add(String.valueOf(item.pname));
                                item.time |= 4;
                                lst.set(lst.indexOf("level.long.star2.false"), "level.long.star2.true");
                                break;
                            // Clears the recorded deaths for this draw level; the key becomes true
                            // and no case handles it.
                            case "level.long.draw.death.false": {
                                HashSet<Bound> hs = D.options.deaths.get(String.valueOf(item.pname));
                                if (hs != null) {
                                    hs.clear();
                                }
                                lst.set(lst.indexOf("level.long.draw.death.false"), "level.long.draw.death.true");
                                break;
                            }
                            // Resetting takes two taps: the first only changes the key to "asked",
                            // and the second wipes the level.
                            case "level.long.draw.reset.false" : {
                                lst.set(lst.indexOf("level.long.draw.reset.false"), "level.long.draw.reset.asked");
                                break;
                            }
                            // Fills an 18 by 32 grid with air, sets the start bound, saves draw
                            // levels, and renders a new icon.
                            case "level.long.draw.reset.asked" : {
                                Level lvl = LReg.getByName(String.valueOf(item.pname));
                                Block air = BReg.getBlock("air");
                                Block[][] block = new Block[18][32];
                                for (int y = 0; y < 18; y++) {
                                    for (int x = 0; x < 32; x++) {
                                        block[y][x] = air;
                                    }
                                }
                                lvl.setBlock(block);
                                // The same start bound the menu background uses for its square: x
                                // and y 0.1, size 0.8.
                                lvl.start.set(0.1f, 0.1f, 0.8f, 0.8f);
                                if (lvl.name.startsWith("draw")) {
                                    D.options.saveDraw(lvl);
                                }
                                item.icon = Utils.toBit(lvl);
                                lst.set(lst.indexOf("level.long.draw.reset.asked"), "level.long.draw.reset.true");
                                break;
                            }
                            // Deletes Levels/<lvl> by writing null and drops the item from the
                            // menu; the keys change so the same menu now offers undo and disables
                            // rename.
                            case "level.long.down.delete.false":
                                FirebaseDatabase.getInstance().getReference("Levels").child(item.lvl).setValue(null);
                                adapt.l.remove(item);
                                lst.set(lst.indexOf("level.long.down.delete.false"), "level.long.down.delete.true");
                                lst.set(lst.indexOf("level.long.down.rename.true"), "level.long.down.rename.false");
                                break;
                            // Undo writes the in-memory data and time back under the same key,
                            // then re-adds and re-sorts the item.
                            case "level.long.down.delete.true":
                                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Levels").child(item.lvl);
                                ref.child("data").setValue(item.leveldata);
                                ref.child("time").setValue(item.time);
                                adapt.l.add(item);
                                // Newest first by time, ties broken by display name ignoring case.
                                Collections.sort(adapt.l, new Comparator<Item>() {
                                    @Override
                                    public int compare(Item o1, Item o2) {
                                        return o2.time < o1.time ? -1 : (o2.time != o1.time ? 1 : o1.disp.toString().compareToIgnoreCase(o2.disp.toString()));
                                    }
                                });
                                lst.set(lst.indexOf("level.long.down.delete.true"), "level.long.down.delete.false");
                                lst.set(lst.indexOf("level.long.down.rename.false"), "level.long.down.rename.true");
                                break;
                            // Shows a name editor prefilled with the name part of Item.lvl, with
                            // the keyboard shown when the dialog opens and a live title preview.
                            case "level.long.down.rename.true":
                                final LinearLayout bottom = new LinearLayout(m);
                                bottom.setOrientation(LinearLayout.VERTICAL);
                                LinearLayout ll = new LinearLayout(m);
                                TextView tvl = new TextView(m);
                                tvl.setText(LanguageRegistry.get("level.long.down.rename.name"));
                                ll.addView(tvl);
                                final EditText le = new EditText(m);
                                le.setMinimumWidth(200);
                                le.setImeOptions(le.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                                le.setSingleLine();
                                // Keeps the text before " |": "Tower | abc" gives "Tower".
                                le.setText(item.lvl.substring(0, item.lvl.indexOf('|') - 1));
                                ll.addView(le, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                bottom.addView(ll);
                                final AlertDialog ad = new AlertDialog.Builder(m)
                                        .setView(bottom)
                                        .setTitle(TextUtils.concat(LanguageRegistry.get("level.long.down.rename.title"), Utils.format(String.valueOf(le.getText()))))
                                        .setPositiveButton(LanguageRegistry.get("gui.ok"), null)
                                        .setNegativeButton(LanguageRegistry.get("gui.cancel"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                TickThread.lock.unlock();
                                            }
                                        })
                                        .create();
                                // The keyboard is requested in the show listener, since the field
                                // is not on screen before then.
                                ad.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        InputMethodManager imm = (InputMethodManager) Utils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(le, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
                                ad.show();
                                // OK is wired after show() and handles both a renamed and an
                                // unchanged name before dismissing.
                                ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String s = item.lvl;
                                        // Keeps " | owner" and swaps the name: typing "Keep" turns
                                        // "Tower | abc" into "Keep | abc".
                                        item.lvl = le.getText() + item.lvl.substring(item.lvl.indexOf('|') - 1);
                                        if (!s.equals(item.lvl)) {
                                            item.disp = Utils.format(item.lvl.substring(0, item.lvl.indexOf('|') - 1));
                                            // The data is written under the new key and the old
                                            // key is then deleted, so the level moves to the new
                                            // node; the display text is taken from the new name.
                                            DatabaseReference d = FirebaseDatabase.getInstance().getReference("Levels");
                                            d.child(item.lvl).child("time").setValue(item.time);
                                            d.child(item.lvl).child("data").setValue(item.leveldata);
                                            d.child(s).setValue(null);
                                            adapter.notifyDataSetChanged();
                                            adapt.notifyDataSetChanged();
                                            D.options.save();
                                        }
                                        ad.dismiss();
                                    }
                                });
                                le.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable edit) {
                                        String s = edit.toString();
                                        ((TextView) ad.findViewById(m.getResources().getIdentifier("alertTitle", "id", "android"))).setText(TextUtils.concat(LanguageRegistry.get("level.long.down.rename.title"), Utils.format(s)));
                                    }
                                });
                                break;
                        }
                        // Runs after every case, including the one that only opens the rename
                        // dialog, so both lists refresh and options are saved at once.
                        adapter.notifyDataSetChanged();
                        adapt.notifyDataSetChanged();
                        D.options.save();
                    }
                });
                // The action list has no buttons; it closes with back or an outside tap.
                new AlertDialog.Builder(m)
                        .setView(lv)
                        .show();
                return true;
            }
        });
        LinearLayout tabBar = new LinearLayout(m);
        // Five tabs; only the second label depends on LanguageRegistry.ger.
        String[] tabNames = {
                "LVL",
                LanguageRegistry.ger ? "ZEICHNEN" : "DRAW",
                "COOP",
                "EXTRA",
                "DOWNLOAD"
        };
        final Button[] buttons = new Button[tabNames.length];
        // Three tabs fit across half the screen minus 20 px: at 1920 px each tab is (960 - 20) /
        // 3, which is 313 px, and the rest scroll.
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams((Utils.size.x / 2 - 20) / 3, (int) (Utils.size.y * 2.5f / 18f));
        for (int i = 0; i < tabNames.length; i++) {
            buttons[i] = new Button(m);
            buttons[i].setText(Utils.format("&-" + tabNames[i]));
            buttons[i].setHeight(Utils.size.y / 32);
            final int finalI = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DrawUtils.load(adapt, index, buttons) is called with the tab's index.
                    DrawUtils.load(adapt, finalI, buttons);
                }
            });
            tabBar.addView(buttons[i], tabParams);
        }
        // A long press on the first tab asks for confirmation; yes runs "/reset" and removes the
        // main menu.
        buttons[0].setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextView tv = new TextView(m);
                tv.setText(LanguageRegistry.get("reset.ask"));
                new AlertDialog.Builder(m)
                        .setTitle("Reset")
                        .setView(tv)
                        .setNegativeButton(LanguageRegistry.get("gui.no"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(LanguageRegistry.get("gui.yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                D.cmd.run(true, "/reset");
                                m.removemainmenu();
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            }
        });
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The tab bar scrolls sideways, with its scrollbar at a third of the default size.
        HorizontalScrollView sv = new HorizontalScrollView(m);
        sv.addView(tabBar);
        sv.setScrollBarSize(sv.getScrollBarSize() / 3);
        ll.addView(sv, params);
        // Opens on the tab stored in DrawUtils.tab.
        DrawUtils.load(adapt, DrawUtils.tab, buttons);
        params = new RelativeLayout.LayoutParams(Utils.size.x / 2 - 20, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(10, 0, 10, 0);
        ll.addView(lv, params);
        // The list column starts just past the right edge and is slid in by the first background
        // tap.
        ll.setX(Utils.size.x);
        params = new RelativeLayout.LayoutParams(Utils.size.x / 2 - 20, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(10, 0, 10, 0);
        rl.addView(ll, params);
        // Compares names with non-alphanumerics stripped against the active level, and selects
        // three rows above it so the active row is not at the top.
        for (Item i : adapt.l) {
            if (i.pname.toString().replaceAll("[^a-zA-Z0-9]+", "").equals(LReg.active.name)) {
                // For an active level at index 10, row 7 becomes the first visible row.
                lv.setSelection(adapt.l.indexOf(i) - 3);
                break;
            }
        }
        // tapping the background toggles between title view and level list
        final View.OnClickListener[] select = new View.OnClickListener[2];
        // The first tap moves the title to the top left, slides the list to half the width plus 20
        // px, and scrolls to the active level.
        select[0] = new View.OnClickListener() {
            @Override
            @SuppressWarnings("Duplicates")
            public void onClick(View v) {
                titleview.animate().x(10).y(100).setDuration(500);
                ll.animate().x(Utils.size.x / 2 + 20).setDuration(500);
                for (int i = 0; i < adapt.l.size(); i++) {
                    if (adapt.l.get(i).pname.toString().equals(LReg.active.name)) {
                        // The offset puts the row at half the height minus three cells: 1080 px
                        // gives 540 - 180, which is 360 px from the top.
                        lv.smoothScrollToPositionFromTop(i, Utils.size.y / 2 - Utils.size.y / 18 * 3);
                        break;
                    }
                }
                // The two listeners swap each other in, so taps alternate between showing and
                // hiding the list.
                rl.setOnClickListener(select[1]);
            }
        };
        select[1] = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centres the title again from its measured width and slides the list off screen.
                titleview.animate().x(Utils.size.x / 2 - titleview.getWidth() / 2).y(50).setDuration(500);
                ll.animate().x(Utils.size.x).setDuration(500);
                rl.setOnClickListener(select[0]);
            }
        };
        rl.setOnClickListener(select[0]);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        // Giving the RelativeLayout a background clears its will-not-draw flag, which is what
        // makes DesignedLayout.onDraw run.
        rl.setBackgroundColor(Draw.light.getColor());
        // With a fading title the layout is already opaque and the 300 ms fade shows nothing;
        // without it, the whole menu fades in.
        if (!fadeTitle) {
            rl.setAlpha(0);
        }
        rl.animate().alpha(1).setDuration(300);
        // The view and thread are stored on m before the thread starts.
        m.mainmenuview = rl;
        m.mainmenuthread = animateThread;
        m.view.addView(rl, params);
        // Set before start, because AnimateThread.run loops only while mainmenu is true.
        D.options.mainmenu = true;
        animateThread.start();
    }

    /**
     * Shows a read-only list of connected players' formatted names.
     */
    private static void players(final Main m) {
        final ArrayList<WirelessPlayer> list = new ArrayList<WirelessPlayer>();
        // Copies the players at open time; the dialog does not update later.
        for (WirelessPlayer wirelessPlayer : D.connect.players()) {
            list.add(wirelessPlayer);
        }
        ArrayAdapter<WirelessPlayer> arr = new ArrayAdapter<WirelessPlayer>(m, R.layout.support_simple_spinner_dropdown_item, list) {
            @Override
            public boolean isEnabled(int position) {
                return false;
            }

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                AppCompatTextView tv = (AppCompatTextView) super.getView(position, convertView, parent);
                tv.setText(Utils.format(list.get(position).username));
                tv.setTextColor(Color.rgb(100, 100, 100));
                tv.setTypeface(Typeface.DEFAULT);
                return tv;
            }
        };
        // setAdapter needs a listener, but this one is empty, and the disabled rows never trigger
        // it.
        new AlertDialog.Builder(m)
                .setAdapter(arr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setTitle(LanguageRegistry.get("wireless.player.list"))
                .show();
    }

    @SuppressLint("DrawAllocation")
    private static class DesignedLayout extends RelativeLayout {
        /**
         * One string per tile row, for rows 15, 16 and 17: 'g' draws yellow ground, 'r' draws red,
         * and any other character leaves the cell empty. The 33-character row extends one cell
         * past the 32-unit width.
         */
        private static final String[] strings = new String[]{
                "aaaaaaaaaaaaagggaaagaaaarr",
                "ggaaaggaaaaaggggaaagggggrrggggggg",
                "aarrraarrrrraaaarrr"
        };
        public final Paint ground = new Paint();
        public final Paint player;
        public final Paint red;
        public AnimateThread thread;

        private DesignedLayout(final Main m) {
            super(m);
            ground.setColor(Color.YELLOW);
            player = new Paint();
            player.setColor(Color.GREEN);
            red = new Paint();
            red.setColor(Color.RED);
        }

        @Override
        @SuppressLint("DrawAllocation")
        protected void onDraw(Canvas c) {
            c.save();
            // Scaling maps one unit to one cell, so tile and bound coordinates are given in cells.
            c.scale(getWidth() / 32f, getHeight() / 18f);
            // The thread must be set before the first draw; mainmenu sets it right after
            // construction.
            c.drawRect(thread.bound.getRectF(), player);
            for (int i = 0; i < strings.length; i++) {
                int top = i + 15;
                char[] row = strings[i].toCharArray();
                for (int j = 0; j < row.length; j++) {
                    switch (row[j]) {
                        case 'g':
                            // Each tile covers one cell, from (j, i + 15) to (j + 1, i + 16); for
                            // example, row 1, column 0 fills (0, 16) to (1, 17).
                            c.drawRect(j, top, j + 1, i + 16, ground);
                            break;
                        case 'r':
                            c.drawRect(j, top, j + 1, i + 16, red);
                    }
                }
            }
            c.restore();
        }
    }

    @SuppressWarnings("unchecked")
    public static class MainMenuAdapter extends ArrayAdapter<Item> {
        /**
         * The same list the ArrayAdapter uses, so changing it and notifying updates the rows.
         */
        public final List<Item> l;

        private MainMenuAdapter(List<Item> l, Main m) {
            super(m, R.layout.support_simple_spinner_dropdown_item, l);
            this.l = l;
        }

        @Override
        public boolean isEnabled(int pos) {
            return true;
        }

        @Override
        @NonNull
        public View getView(final int pos, View convertView, @NonNull final ViewGroup parent) {
            Context m = getContext();
            try {
                RelativeLayout rl = new RelativeLayout(m);
                TextView tv = new TextView(m);
                final Item item = l.get(pos);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                // Rows with an icon get a 16:9 thumbnail on the left; rows without one are headers
                // in larger bold text.
                if (item.icon != null) {
                    ImageView iv = new ImageView(m);
                    // The active level's name is bold.
                    if (item.pname != null && item.pname.toString().equals(LReg.active.name)) {
                        tv.setTypeface(null, Typeface.BOLD);
                    }
                    iv.setImageBitmap(item.icon);
                    // The thumbnail is a tenth of the height tall and 32/18 of that wide: 1080 px
                    // gives 108 by 192 px.
                    RelativeLayout.LayoutParams ivparams = new RelativeLayout.LayoutParams(Utils.size.y / 10 * 32 / 18, Utils.size.y / 10);
                    ivparams.setMargins(8, 8, 8, 8);
                    ivparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rl.addView(iv, ivparams);
                    // generateViewId gives the image an id so the name can be laid out RIGHT_OF
                    // it.
                    iv.setId(View.generateViewId());
                    params2.addRule(RelativeLayout.RIGHT_OF, iv.getId());
                } else {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.size.y / 18);
                    params2.leftMargin = 5;
                    tv.setTypeface(null, Typeface.BOLD);
                }
                tv.setText(item.disp);
                // Grey for built-in levels with no icon or the unlocked bit clear, black
                // otherwise, matching the taps ignored in mainmenu.
                tv.setTextColor(l.get(pos).pname instanceof String && (l.get(pos).icon == null || (l.get(pos).time & 1) == 0) ? Color.LTGRAY : Color.BLACK);
                rl.addView(tv, params2);
                tv = new TextView(m);
                if (item.pname instanceof String) {
                    // Each star bit picks one of two glyph and colour codes, so each level shows
                    // two markers.
                    tv.setText(Utils.format(item.pname + " " + ((item.time & 2) != 0 ? "&r&6&l\u2605" : "&r&8&l\u2606") + ((item.time & 4) != 0 ? "&r&6&l\u2605" : "&r&8&l\u2606")));
                    tv.setTextColor(Color.LTGRAY);
                } else {
                    tv.setText(item.pname);
                    tv.setTextColor(Color.BLACK);
                }
                tv.setGravity(Gravity.END);
                tv.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = 5;
                rl.setTag(item.disp);
                rl.addView(tv, params);
                return rl;
            } catch (Exception e) {
                Utils.show(e);
            }
            return new RelativeLayout(m);
        }
    }

    private static class DownloadAdapter extends ArrayAdapter<Item> {
        /**
         * Renders rows for downloaded levels: a thumbnail, the level name, and the uploader in
         * grey on the right.
         */
        private final List<Item> l;

        @SuppressWarnings("unchecked")
        DownloadAdapter(List<Item> l, Main m) {
            super(m, R.layout.support_simple_spinner_dropdown_item, l);
            this.l = l;
        }

        @Override
        @NonNull
        public View getView(final int pos, View convertView, @NonNull final ViewGroup parent) {
            Context m = getContext();
            try {
                RelativeLayout rl = new RelativeLayout(m);
                TextView tv = new TextView(m);
                final Item item = l.get(pos);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                final ImageView iv = new ImageView(m);
                if (item.pname != null && item.pname.equals(LReg.active.name)) {
                    tv.setTypeface(null, Typeface.BOLD);
                }
                // Sized from the shorter side, unlike MainMenuAdapter, which uses the height.
                final int iconHeight = Math.min(Utils.size.x, Utils.size.y) / 10;
                // A thumbnail already rendered into item.icon is reused; otherwise one is rendered
                // off the UI thread.
                if (item.icon != null) {
                    iv.setImageBitmap(item.icon);
                } else {
                    // render the level preview off the UI thread
                    new Thread(new Runnable() {
                        // The rendered bitmap is cached in the item, then set on the ImageView
                        // through Utils.run.
                        @Override
                        public void run() {
                            item.icon = Utils.toBit(item.leveldata);
                            Utils.run(new Runnable() {
                                @Override
                                public void run() {
                                    iv.setImageBitmap(item.icon);
                                }
                            });
                        }
                    }).start();
                }
                // Same 32:18 proportions as the main menu: 108 px tall gives 192 px wide.
                RelativeLayout.LayoutParams ivparams = new RelativeLayout.LayoutParams(iconHeight * 32 / 18, iconHeight);
                ivparams.setMargins(8, 8, 8, 8);
                ivparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl.addView(iv, ivparams);
                iv.setId(View.generateViewId());
                params2.addRule(RelativeLayout.RIGHT_OF, iv.getId());
                // SPANNABLE keeps the spans of formatted names.
                tv.setText(item.disp, TextView.BufferType.SPANNABLE);
                tv.setTextColor(Color.BLACK);
                rl.addView(tv, params2);
                tv = new TextView(m);
                tv.setText(item.pname, TextView.BufferType.SPANNABLE);
                tv.setTextColor(Color.LTGRAY);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = 5;
                rl.addView(tv, params);
                return rl;
            } catch (Exception e) {
                Utils.show(e);
            }
            return new RelativeLayout(m);
        }
    }

    /**
     * The panel background for options(): it draws a rounded panel in 26 by 12 units and takes
     * every touch so nothing behind the panel reacts.
     */
    private static class OptionsBackground extends RelativeLayout {
        /**
         * 26 by 12 matches the panel's size in grid cells set in options().
         */
        private final float w = 26;
        private final float h = 12;
        /**
         * Corner radius in units: 1.5 cells.
         */
        private final float r = 1.5f;
        private final Paint menu;

        private OptionsBackground(final Main m) {
            super(m);
            menu = new Paint();
            menu.setColor(Color.rgb(96, 125, 139));
            // Returning true consumes every touch, including those on empty panel areas.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        @Override
        public boolean performClick() {
            return true;
        }

        @Override
        protected void onDraw(Canvas c) {
            c.save();
            // Scaling maps the 26 by 12 units onto the actual view size.
            c.scale(getWidth() / w, getHeight() / h);
            // The top corners and top strip are drawn in layers: clear, then dark, then
            // PauseBackground, in that order.
            c.drawCircle(r, r, r, Draw.dark);
            c.drawCircle(w - r, r, r, Draw.dark);
            c.drawCircle(r, r, r, Draw.PauseBackground);
            c.drawCircle(w - r, r, r, Draw.PauseBackground);
            c.drawRect(r, 0, w - r, r, Draw.clear);
            c.drawRect(r, 0, w - r, r, Draw.dark);
            c.drawRect(r, 0, w - r, r, Draw.PauseBackground);
            // The bottom corners, bottom strip and body use the blue-grey menu paint.
            c.drawCircle(r, h - r, r, menu);
            c.drawCircle(w - r, h - r, r, menu);
            c.drawRect(r, h - r, w - r, h, menu);
            c.drawRect(0, r, w, h - r, menu);
            c.restore();
        }
    }

    /**
     * Shows translation keys as localized, formatted text while the list keeps the raw keys.
     */
    private static class TranslateAdapter extends ArrayAdapter<String> {

        TranslateAdapter(List<String> l, Main m) {
            super(m, R.layout.support_simple_spinner_dropdown_item, l);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            AppCompatTextView tv = (AppCompatTextView) super.getView(position, convertView, parent);
            // The raw key is saved in the view's tag before the text is replaced.
            tv.setTag(tv.getText().toString());
            // Runs on every bind, so after a key is swapped and the adapter notified, the new
            // label appears.
            tv.setText(Utils.format(LanguageRegistry.get(tv.getText().toString())));
            tv.setTextColor(Color.BLACK);
            return tv;
        }
    }

    /**
     * Row model shared by the level, download and rank lists. time is a bit set for built-in
     * levels (unlocked, star, second star) and a timestamp for downloads.
     */
    public static class Item {
        /**
         * One rectangle is shared by every construction when scaling icons.
         */
        private static final Bound.rectf rect = new Bound.rectf();
        public Field field;
        public String leveldata;
        /**
         * For downloads, the database key in the form "name | owner".
         */
        public String lvl;
        public long time;
        public CharSequence disp;
        public CharSequence pname;
        /**
         * Package-private so the adapters and menu handlers in this class can replace it, for
         * example after unlocking or resetting.
         */
        Bitmap icon;

        public Item(CharSequence disp, CharSequence pname) {
            // Delegates with no icon and time 0.
            this(null, disp, pname, 0);
        }

        /**
         * Stores the fields and scales icons under 20 px tall up tenfold; a null icon stays null.
         */
        public Item(Bitmap icon, CharSequence disp, CharSequence pname, long time) {
            this.time = time;
            this.disp = disp;
            this.pname = pname;
            if (icon != null) {
                // scale tiny icons up tenfold
                if (icon.getHeight() < 20) {
                    // For example, an 18 px tall 32 by 18 icon becomes 320 by 180 px.
                    Bitmap bm = Bitmap.createBitmap(icon.getWidth() * 10, icon.getHeight() * 10, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bm);
                    // rect.s is called once for the source bounds and once for the scaled target
                    // bounds, and the bitmap is drawn with Draw.dark.
                    c.drawBitmap(icon, rect.s(icon), rect.s(0, 0, icon.getWidth() * 10, icon.getHeight() * 10), Draw.dark);
                    this.icon = bm;
                } else {
                    this.icon = icon;
                }
            } else {
                this.icon = null;
            }
        }

        /**
         * Stamps time with the current TickThread.ticks; icon and pname stay null.
         */
        public Item(String disp) {
            this.disp = disp;
            time = TickThread.ticks;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Item) {
                Item i = (Item) obj;
                return disp != null && disp.equals(i.disp) && leveldata != null && leveldata.equals(i.leveldata) && pname != null && pname.equals(i.pname) && icon != null && icon.equals(i.icon) && time == i.time;
            }
            return false;
        }
    }

    /**
     * View builders used by the customization dialog and the options panel.
     */
    private static class Helper {
        @SuppressWarnings("MagicNumber")
        private static ViewGroup color(final int[] argb, final Main m) {
            LinearLayout ll = new LinearLayout(m);
            ll.setOrientation(LinearLayout.VERTICAL);
            final SeekBar[] bars = new SeekBar[3];
            SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
                // Each bar's tag holds its channel's bit shift. The channel bits are subtracted
                // out, the new value shifted in, and alpha ORed to 0xFF. For example, 0xFF112233
                // with green moved to 0xAA becomes 0xFF11AA33.
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    // the seek bar tag holds the bit shift of its colour channel
                    argb[0] = (argb[0] - (argb[0] & (255 << (int) seek.getTag()))) + (progress << (int) seek.getTag()) | 0xFF000000;
                    // All three progress tracks are tinted with the resulting colour.
                    for (SeekBar bar : bars) {
                        bar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(argb[0], PorterDuff.Mode.SRC_IN));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            // Shift 16 for the first bar, 8 for the second and 0 for the third: red, green, blue.
            for (int i = 0; i < 3; i++) {
                RelativeLayout seekHolder = new RelativeLayout(m);
                int shift = (2 - i) * 8;
                bars[i] = new SeekBar(m);
                SeekBar seekBar = bars[i];
                seekBar.setMax(255);
                // Subtracting 0x1000000 sets the alpha byte to 0xFF: for shift 16 the result is
                // 0xFFFF0000, for 8 it is 0xFF00FF00 and for 0 it is 0xFF0000FF.
                seekBar.getThumb().setColorFilter(new PorterDuffColorFilter(((255 << shift) - 0x1000000), PorterDuff.Mode.SRC_IN));
                seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(argb[0], PorterDuff.Mode.SRC_IN));
                // setProgress runs before the listener is attached, so starting values do not
                // rewrite argb.
                seekBar.setProgress(0xFF & (argb[0] >> shift));
                seekBar.setTag(shift);
                seekBar.setOnSeekBarChangeListener(change);
                // 200 by 40 px at a width of 960 px, scaled with the screen: 1920 px gives 400 by
                // 80.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (Utils.size.x / 960f * 200f), (int) (Utils.size.x / 960f * 40f));
                seekHolder.addView(seekBar, params);
                ll.addView(seekHolder);
            }
            return ll;
        }

        /**
         * Builds the draw palette: a toggle button that fans out the block buttons above it and a
         * spawn button to its left. Block taps pick the drawing block, and long presses give extra
         * actions.
         */
        private static ViewGroup draw(final Main m) {
            final Point pix = new Point(Utils.size);
            pix.x /= 32;
            pix.y /= 18;
            final Button[] blocks;
            final String[] blocknames;
            RelativeLayout rl = new RelativeLayout(m);
            rl.setTag("draw");
            // The long-press handlers refer to blocks by index (3 finish, 4 check, 6 player, 8
            // switch, 9 switched, 10 unswitched), so reordering this array changes which buttons
            // they act on.
            blocknames = new String[]{
                    "air",
                    "ground",
                    "respawn",
                    "finish",
                    "check",
                    "bounce",
                    "player",
                    "vanish",
                    "switch",
                    "switched",
                    "unswitched",
                    "sswitch",
                    "sswitched",
                    "move"
            };
            blocks = new Button[blocknames.length];
            // All block buttons share these params and are placed by setY.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pix.x * 2, (int) (pix.y * 1.6f));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            for (int i = 0; i < blocks.length; i++) {
                blocks[i] = new Button(m);
                blocks[i].setTag("draw_" + blocknames[i]);
                blocks[i].setY(pix.y * 16.9f);
                final int finalI = i;
                blocks[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Chooses the block only while drawing is allowed and on, then closes the
                        // options panel and unpauses.
                        if (DrawUtils.allowdraw() && D.options.draw) {
                            D.options.drawblock = blocknames[finalI];
                            options(false);
                            D.options.pause = false;
                        }
                    }
                });
                // "player" has no registered block, so it gets a fixed green tint; the others take
                // their block's colour.
                if (blocknames[i].startsWith("player")) {
                    blocks[i].getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else {
                    blocks[i].getBackground().setColorFilter(BReg.getBlock(blocknames[i]).getColor(-1, -1), PorterDuff.Mode.MULTIPLY);
                }

                rl.addView(blocks[i], params);
            }
            // A long press on the player block chooses "player2".
            blocks[6].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (DrawUtils.allowdraw() && D.options.draw) {
                        D.options.drawblock = "player2";
                        options(false);
                        D.options.pause = false;
                        return true;
                    }
                    return false;
                }
            });
            blocks[8].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (DrawUtils.allowdraw()) {
                        // A missing entry counts as not switched and becomes TRUE. The new state
                        // is sent as "bs" plus the level nameD plus ",T" or ",F", and the switched
                        // and unswitched buttons are re-tinted.
                        BlockSwitch.switched.put(LReg.active.nameD, BlockSwitch.switched.get(LReg.active.nameD) != Boolean.TRUE);
                        D.connect.send("bs" + LReg.active.nameD + (BlockSwitch.switched.get(LReg.active.nameD) == Boolean.TRUE ? ",T" : ",F"));
                        blocks[9].getBackground().setColorFilter(BReg.getBlock(blocknames[9]).getColor(-1, -1), PorterDuff.Mode.MULTIPLY);
                        blocks[10].getBackground().setColorFilter(BReg.getBlock(blocknames[10]).getColor(-1, -1), PorterDuff.Mode.MULTIPLY);
                        return true;
                    }
                    return false;
                }
            });
            // A long press copies D.p.bound into BlockCheckpoint.checkpoint.
            blocks[4].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (DrawUtils.allowdraw()) {
                        BlockCheckpoint.checkpoint.set(D.p.bound);
                        return true;
                    }
                    return false;
                }
            });
            // The finish button gets a fixed ARGB tint instead of its block colour.
            blocks[3].getBackground().setColorFilter(0xFFFF8000, PorterDuff.Mode.MULTIPLY);
            final Button drawbutton = new Button(m);
            final Button spawnbutton = new Button(m);
            spawnbutton.getBackground().setColorFilter(Color.argb(255, 181, 160, 153), PorterDuff.Mode.MULTIPLY);
            spawnbutton.setTransformationMethod(null);
            // Sets both the level start and the checkpoint to D.p.bound, saves draw levels, and
            // shows a toast.
            spawnbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DrawUtils.allowdraw() && D.options.draw) {
                        LReg.active.start.set(D.p.bound);
                        BlockCheckpoint.checkpoint.set(D.p.bound);
                        if (LReg.active.name.startsWith("draw")) {
                            D.options.saveDraw(LReg.active);
                        }
                        D.toaster.show(LanguageRegistry.get("options.draw.spawn"));
                    }
                }
            });
            spawnbutton.setX(pix.x * 30.9f);
            drawbutton.setTextColor(Color.WHITE);
            drawbutton.setTransformationMethod(null);
            drawbutton.setTextSize(TypedValue.COMPLEX_UNIT_PX, pix.y * 0.75f);
            drawbutton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            drawbutton.setText(new String(Character.toChars(0x1f4dd)));
            drawbutton.setTag("drawsel");
            // Click counter behind the 250 ms window.
            final int[] clicked = {0};
            drawbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicked[0]++;
                    final Handler hand = new Handler();
                    // ignore further clicks for 250 ms
                    if (clicked[0] == 1) {
                        // Only the first click in a window schedules the reset and toggles; later
                        // clicks only count.
                        hand.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clicked[0] = 0;
                            }
                        }, 250);
                        // Opening sets draw, shows the blocks and moves them up from the toggle,
                        // slides the spawn button left, and tints the toggle with the current
                        // block's colour.
                        if (!D.options.draw && DrawUtils.allowdraw()) {
                            D.options.draw = true;
                            for (int i = 0; i < blocks.length; i++) {
                                blocks[i].setVisibility(View.VISIBLE);
                                // Block i rises (i + 1) × 1.1 cells above the toggle; at 60 px
                                // cells the first is 66 px up and the fourteenth 924 px.
                                blocks[i].animate().setDuration(300).y(drawbutton.getY() - (i + 1) * pix.y * 1.1f);
                            }

                            spawnbutton.setVisibility(View.VISIBLE);
                            spawnbutton.animate().setDuration(300).x(drawbutton.getX() - pix.x * 1.8f);
                            if (D.options.drawblock.startsWith("player")) {
                                drawbutton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                            } else {
                                drawbutton.getBackground().setColorFilter(BReg.getBlock(D.options.drawblock).getColor(-1, -1), PorterDuff.Mode.MULTIPLY);
                            }
                        } else {
                            // Closing clears draw, greys the toggle, and collapses every button
                            // back, hiding each when its animation ends.
                            D.options.draw = false;
                            drawbutton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
                            for (int i = 0; i < blocks.length; i++) {
                                final int finalI = i;
                                blocks[i].animate().setDuration(300).y(drawbutton.getY()).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        blocks[finalI].setVisibility(View.GONE);
                                    }
                                });
                            }

                            spawnbutton.animate().setDuration(300).x(drawbutton.getX()).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    spawnbutton.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    // Runs on every click, including clicks ignored by the debounce.
                    TickThread.lock.unlock();
                }
            });

            // When the panel opens with drawing already on, blocks go to fixed cell rows instead
            // of positions measured from the toggle.
            if (D.options.draw) {
                for (int i = 0; i < blocks.length; i++) {
                    blocks[i].setVisibility(View.VISIBLE);
                    blocks[i].animate().setDuration(300).y(pix.y * (16 - (i + 1) * 1.1f));
                }
                if (D.options.drawblock.startsWith("player")) {
                    drawbutton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else {
                    drawbutton.getBackground().setColorFilter(BReg.getBlock(D.options.drawblock).getColor(-1, -1), PorterDuff.Mode.MULTIPLY);
                }
                spawnbutton.setVisibility(View.VISIBLE);
                // The spawn button goes straight to cell 28.2.
                spawnbutton.animate().x(pix.x * 28.2f);
            } else {
                for (Button b : blocks) {
                    b.setVisibility(View.GONE);
                }
                spawnbutton.setVisibility(View.GONE);
            }
            // A long press lists the five drawmode bits, in bit order, plus an entry that opens
            // the field editor.
            drawbutton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (DrawUtils.allowdraw() && D.options.draw) {
                        ListView lv = new ListView(m);
                        final ArrayList<String> l = new ArrayList<String>();
                        l.add("draw.actions." + ((D.options.drawmode & 1) != 0));
                        l.add("draw.grid." + ((D.options.drawmode & 2) != 0));
                        l.add("draw.fill." + ((D.options.drawmode & 4) != 0));
                        l.add("draw.corner." + ((D.options.drawmode & 8) != 0));
                        l.add("draw.field." + ((D.options.drawmode & 16) != 0));
                        l.add("draw.field.edit");
                        final ArrayAdapter<String> arr = new TranslateAdapter(l, m);
                        lv.setAdapter(arr);
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                String s = l.get(position);
                                if (s.equals("draw.field.edit")) {
                                    drawmap(m);
                                } else {
                                    // The key's last segment is the current value; the new value
                                    // is its opposite.
                                    boolean b = !s.substring(s.lastIndexOf('.') + 1).equals("true");
                                    l.set(position, s.substring(0, s.lastIndexOf('.') + 1) + b);
                                    // The row position is the bit index. For example, drawmode 5
                                    // with "draw.grid.false" at position 1 becomes 5 | 2, which is
                                    // 7.
                                    D.options.drawmode = (D.options.drawmode & ~(1 << position)) | (b ? 1 << position : 0);
                                    arr.notifyDataSetChanged();
                                }
                            }
                        });
                        new AlertDialog.Builder(m)
                                .setTitle(LanguageRegistry.get("draw.title"))
                                .setView(lv)
                                .show();
                        return true;
                    }
                    return false;
                }
            });
            // The spawn and draw buttons both sit at the bottom right at 2 by 2 cells, and the
            // draw button is added last so it lies on top.
            RelativeLayout.LayoutParams params1;
            params1 = new RelativeLayout.LayoutParams(pix.x * 2, pix.y * 2);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl.addView(spawnbutton, params1);
            params1 = new RelativeLayout.LayoutParams(pix.x * 2, pix.y * 2);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl.addView(drawbutton, params1);
            params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl.setLayoutParams(params1);
            // Replaces the "draw" tag set at the start, so the overlay is found by "drawoverlay".
            rl.setTag("drawoverlay");
            return rl;
        }
    }

    /**
     * Edits D.options.drawfield as a 7 by 7 grid of checkboxes and saves when the dialog closes.
     * Each change also builds a number from the grid and shows a toast when it equals a fixed
     * value.
     */
    private static void drawmap(final Main m) {
        GridLayout gd;
        gd = new GridLayout(m);
        CompoundButton.OnCheckedChangeListener change = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox tag is its index in drawfield.
                D.options.drawfield[(int) buttonView.getTag()] = isChecked;
                StringBuilder str = new StringBuilder(D.options.drawfield.length);
                for (boolean b : D.options.drawfield) {
                    str.append(b ? '1' : '0');
                }
                // The bits are reversed so index 0 is the lowest bit, read in base 2 and written
                // in base 36. For example, only box 0 checked gives "1".
                if (new BigInteger(str.reverse().toString(), 2).toString(36).equals("kb33qups")) {
                    D.toaster.show("Sieg Heil");
                }
            }
        };
        // Creates exactly 49 boxes, reading drawfield[0] to drawfield[48].
        for (int i = 0; i < 49; i++) {
            CheckBox checker;
            gd.addView(checker = new CheckBox(m));
            checker.setTag(i);
            checker.setOnCheckedChangeListener(change);
            // setChecked runs after the listener is attached, so checked boxes fire it once,
            // writing their own value back.
            checker.setChecked(D.options.drawfield[i]);
        }
        // Seven rows and seven columns arrange the 49 boxes.
        gd.setRowCount(7);
        gd.setColumnCount(7);
        new AlertDialog.Builder(m)
                .setView(gd)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        D.options.save();
                    }
                })
                .show();
    }

    @SuppressWarnings("unused")
    public static class AnimateThread extends Thread {
        /**
         * Position and size in canvas cells; DesignedLayout draws this rectangle.
         */
        public final Bound bound = new Bound(0, 0, 0.8f, 0.8f);
        public final Locker lock = new Locker();
        private final boolean[] flags = new boolean[5];
        /**
         * x thresholds that trigger jumps; 9999 is never passed because x stops below max, at most
         * 38.
         */
        private final float[] jumps = new float[]{2, 6, 9, 16, 22, 24, 9999};
        /**
         * The x at which a pass ends; it is redrawn between 33 and 38 after each pass.
         */
        private float max = 33;
        private final DesignedLayout dl;
        private float motiony;

        private AnimateThread(DesignedLayout dl) {
            this.dl = dl;
            // Only flags[0] is read: it enables horizontal motion. The start height is ground
            // level.
            flags[0] = true;
            bound.y = 15.2F;
        }

        @Override
        public void run() {
            try {
                // Looper.prepare is called before the loop starts.
                Looper.prepare();
                // Checked between passes, so clearing mainmenu ends the thread after the current
                // pass.
                while (D.options.mainmenu) {
                    runloop();
                }
            } catch (Exception e) {
                // An interrupt during sleep ends the thread quietly; other exceptions are printed
                // and shown.
                if (!(e instanceof InterruptedException)) {
                    e.printStackTrace();
                    Utils.show(e);
                }
            }
        }

        /**
         * Runs one left-to-right pass of the square, one step per 15 ms.
         */
        private void runloop() throws InterruptedException {
            int jumpIndex = 0;
            // Each step moves 0.1 cells, so a pass to 33 from -1 takes 340 steps.
            while (bound.x < max) {
                if (flags[0]) {
                    bound.x += 0.1;
                }
                // Passing a threshold sets upward speed to 0.2. Speed drops by 0.01 before each
                // move, so the square rises 0.19 + 0.18 + … + 0.01, which is 1.9 cells over 19
                // steps, then falls.
                if (bound.x > jumps[jumpIndex]) {
                    jumpIndex++;
                    motiony = 0.2f;
                }
                motiony -= 0.01f;
                bound.y -= motiony;
                // For the rank "noob" there is ground only below x 7. After that, jumps stop and
                // the pass ends once the square drops below 16.4.
                if (LoginHandler.rank("noob")) {
                    if (bound.x < 7) {
                        if (bound.y > 15.2F) {
                            bound.y = 15.2F;
                            motiony = 0;
                        }
                    } else {
                        jumpIndex = jumps.length - 1;
                        if (bound.y > 16.4F) {
                            break;
                        }
                    }
                } else {
                    // Between x 12 and 20 the ground is at 14.2 instead of 15.2, a platform the
                    // square lands on after the jump at 9.
                    if (bound.x > 12 && bound.x < 20) {
                        if (bound.y > 14.2F) {
                            bound.y = 14.2F;
                            motiony = 0;
                        }
                    } else {
                        if (bound.y > 15.2F) {
                            bound.y = 15.2F;
                            motiony = 0;
                        }
                    }
                }
                // The options button, found by its tag, is invalidated as well as the scene on
                // every step.
                dl.postInvalidate();
                dl.findViewWithTag("options").postInvalidate();
                // Calls lock.runlock() before sleeping on every step.
                lock.runlock();
                Thread.sleep(15);
            }
            // Starts the next pass one cell left of the canvas; jumpIndex resets when runloop is
            // next called.
            bound.x = -1;
            // Main.r.nextFloat() supplies the next pass's end point between 33 and 38.
            max = (Main.r.nextFloat() * 5) + 33;
        }
    }
}
