/*
 * Implements the game's console commands, each an annotated method that takes the split command
 * line and returns a reply string or null. Parameters start at arg[1]; a length of one means the
 * command word was typed alone. Replies come in three forms: literal text prefixed with $W or $E,
 * a bare language key such as command.fly.on, or text already resolved through LanguageRegistry.
 * The methods share static state in D (options, player abilities, connection), LReg's level lists
 * and TickThread. The show and showlite dialogs pass typed text back into D.cmd.run, so a command
 * can open further commands.
 */
package me.calvadex.boxgame.command;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import me.calvadex.boxgame.R;
import me.calvadex.boxgame.block.Block;
import me.calvadex.boxgame.data.BReg;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.entity.WirelessPlayer;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.network.IntentReceiver;
import me.calvadex.boxgame.type.TickThread;
import me.calvadex.boxgame.util.DrawUtils;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.util.debug.FieldHandler;
import me.calvadex.boxgame.views.Gui;
import me.calvadex.boxgame.wireless.SinglePlayer;

class Commands {
    
    /**
     * Test subcommands chosen by arg[1]; any other or missing subcommand falls through to the
     * usage line at the end.
     */
    @Command(alias = "run", perm = 1, syntax = "run")
    public String run(String[] arg) throws Exception {
        if (arg.length > 1) {
            switch (arg[1]) {
                case "throw":
                    throw new RuntimeException("Test");
                case "code":
                    // The regex .{4} with replacement "$0 " adds a space after every full group of
                    // four characters, so a sixteen-character string becomes four spaced groups.
                    return "$W" + "1214123431423423".replaceAll(".{4}", "$0 ");
                case "opt":
                    D.options.optmenu^=true;
                    return null;
                // Reads arg[2] as the value placed in the notification text and sent as the "last"
                // extra.
                case "new":
                    String last = arg[2];
                    Intent intent = new Intent(Utils.getContext(), IntentReceiver.class);
                    intent.setAction("me.calvadex.boxgame.UPDATE").putExtra("last", last);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // refreshes its extras, so the newest "last" value is delivered when Download
                    // is tapped.
                    PendingIntent pin = PendingIntent.getService(Utils.getMain(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification.Builder builder = new Notification.Builder(Utils.getMain())
                            .setLargeIcon(BitmapFactory.decodeResource(Utils.getContext().getResources(), R.mipmap.ic_launcher))
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle("BoxGame Update available.")
                            .setContentText("bxgm_0.1.2->" + last)
                            .addAction(0, "Download", pin);
                    Notification notification = builder.build();
                    ((NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(1000, notification);
                    return null;
                case "lang":
                    LanguageRegistry.setup();
                    return null;
                case "thread":
                    // Takes every live thread known to the VM, sorts them by name ignoring case,
                    // and prints one Thread.toString per line.
                    ArrayList<Thread> threads = new ArrayList<>(Thread.getAllStackTraces().keySet());
                    Collections.sort(threads, new Comparator<Thread>() {
                        @Override
                        public int compare(Thread o1, Thread o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    });
                    return "$W" + TextUtils.join("\n", threads);
                default:
                    break;
            }
        }
        return "$Wthrow code update opt new lang thread";
    }
    
    @Command(alias = "tickrate", perm = 0, syntax = "tickrate <value>")
    public String tickrate(String[] arg) throws Exception {
        // Long.MIN_VALUE is the fallback for unparseable input, so bad text lands in the negative
        // branch. Zero is accepted; for example "tickrate abc" is rejected and "tickrate 0" is
        // stored.
        long value = Utils.parseLong(arg[1], Long.MIN_VALUE);
        if (value >= 0) {
            D.th.tickrate = value;
            return "Tickrate set to " + value;
        } else {
            return "Illegal Value: \"" + arg[1] + "\"";
        }
    }
    
    /**
     * Opens FieldHandler on a fresh D instance, or on a new instance of the class named in arg[1]
     * created through its no-argument constructor. Only ClassNotFoundException is turned into a
     * message; other reflection failures propagate to the caller.
     */
    @Command(alias = "field", perm = 0, syntax = "")
    public String field(String[] arg) throws Exception {
        if (arg.length == 1) {
            FieldHandler.field(new ArrayList<Object>(Arrays.asList(new D())), Utils.getMain());
        } else {
            try {
                FieldHandler.field(new ArrayList<Object>(Arrays.asList(Class.forName(arg[1]).newInstance())), Utils.getMain());
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
                return "Class " + arg[1] + " does not exist";
            }
        }
        return null;
    }
    
    /**
     * Reads or edits the unlocked, played and nodeath level lists; "unlock", "done" and "played"
     * are accepted aliases for two of them.
     */
    @Command(alias = "list", perm = 2, syntax = "list add/remove/get <listname> <regex>")
    public String list(String[] arg) throws Exception {
        if (arg.length == 1)
            return "$Elist add/remove/get <listname> <regex>";
        if (arg.length == 2)
            return "$Elist " + arg[1].toLowerCase(Locale.US) + " " + (arg[1].equalsIgnoreCase("get") ? "<listname>" : "<listname> <entry>");
        if (arg[1].equals("get")) {
            // Sort by the non-digit part first, then by the numeric part
            TreeSet<String> ts = new TreeSet<>(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // For example "lv10" and "lv2" share the letter part "lv", so the numbers 10
                    // and 2 decide and lv2 sorts first. Names whose digits parse to the same
                    // value, such as "lv01" and "lv1", compare equal, and the TreeSet keeps only
                    // one of them.
                    int x = o1.replaceAll("[0-9]", "").compareToIgnoreCase(o2.replaceAll("[0-9]", ""));
                    if (x == 0) x = Integer.valueOf(Utils.parseInt(o1.replaceAll("[^0-9]", ""), 0)).compareTo(Utils.parseInt(o2.replaceAll("[^0-9]", ""), 0));
                    return x;
                }
            });
            switch (arg[2].toLowerCase(Locale.US)) {
                case "unlocked":
                case "unlock":
                    ts.addAll(LReg.unlocked);
                    break;
                case "nodeath":
                    ts.addAll(LReg.nodeath);
                    break;
                case "done":
                case "played":
                    ts.addAll(LReg.played);
                    break;
                default:
                    return "List " + arg[2].toLowerCase(Locale.US) + " doesn't exist";
            }
            return "$W" + TextUtils.join(", ", ts);
        } else if (arg.length == 3)
            return "$Elist " + arg[1].toLowerCase(Locale.US) + " <listname> <entry>";
        else if (arg[1].equalsIgnoreCase("add") || arg[1].equalsIgnoreCase("remove")) {
            Set<String> set;
            switch (arg[2].toLowerCase(Locale.US)) {
                case "unlocked":
                case "unlock":
                    set = LReg.unlocked;
                    break;
                case "done":
                case "played":
                    set = LReg.played;
                    break;
                case "nodeath":
                    set = LReg.nodeath;
                    break;
                default:
                    return "List " + arg[2].toLowerCase(Locale.US) + " doesn't exist";
            }
            int changed = 0;
            // arg[3] is compiled as a Java regex and must match the whole level name, so "lv[1-3]"
            // picks lv1, lv2 and lv3 but not lv10. An invalid pattern throws
            // PatternSyntaxException.
            Pattern pat = Pattern.compile(arg[3]);
            if (arg[1].equalsIgnoreCase("add")) {
                // Candidates come only from LReg.starable, so names outside that set can never be
                // added or removed here.
                for (String level: LReg.starable) {
                    if (!set.contains(level) && pat.matcher(level).matches()) {
                        set.add(level);
                        changed++;
                    }
                }
            } else {
                for (String level: LReg.starable) {
                    if (set.contains(level) && pat.matcher(level).matches()) {
                        set.remove(level);
                        changed++;
                    }
                }
            }
            // changed counts only levels whose membership actually flipped; levels already in the
            // requested state are skipped.
            return changed + " Level " + (arg[1].equalsIgnoreCase("add") ? "added to" : "removed from") + " List " + arg[2].toLowerCase(Locale.US);
        }
        return null;
    }
    
    /**
     * Controls networking; the final branch sends a raw packet to a connected player.
     */
    @Command(alias = "connect", perm = 0, syntax = "connect help/server/ip/connect/disconnect")
    public String connect(String[] arg) {
        if (arg.length == 1) {
            return "$Econnect help/server/ip/connect/disconnect";
        } else if (arg[1].equalsIgnoreCase("help")) {
            return "$Wpm - Permission Level: 0=off 1=Clientside 2=Serverside\n"
                    + "ps - Position: x y (w h)\nlv - Level: nameD\nun - Username: name";
        } else if (arg[1].equalsIgnoreCase("server")) {
            D.server.start();
            return "Server Created";
        } else if (arg[1].equalsIgnoreCase("ip")) {
            String ip = Utils.getIP();
            if (ip == null)
                return "$W" + LanguageRegistry.get("wireless.noconnect");
            else
                return "$W" + LanguageRegistry.get("wireless.server.ip", ip);
        } else if (arg[1].equalsIgnoreCase("connect") || arg[1].equalsIgnoreCase("con")) {
            // Without an address the last stored IP is used. This branch falls through to return
            // null, so no reply text is produced.
            if (arg.length > 2)
                D.client.start(arg[2]);
            else
                D.client.start(D.options.lastip);
        } else if (arg[1].equalsIgnoreCase("disconnect") || arg[1].equalsIgnoreCase("dis")) {
            // Disconnecting is done by starting single-player mode rather than by stopping the
            // client.
            D.singleplayer.start();
            return LanguageRegistry.get("wireless.disconnect");
        } else {
            // Raw packet in the form "<packet>@<player index>"
            StringBuilder builder = new StringBuilder();
            // Arguments are joined with no separator, so "connect hello world@2" becomes
            // "helloworld@2".
            for (int i = 1; i < arg.length; i++) builder.append(arg[i]);
            // split drops trailing empty strings, so "abc@" yields one part and falls to the
            // format error, and any second "@" yields three parts and does the same.
            String[] parts = builder.toString().split("@");
            if (parts.length == 2) {
                // Compares the index as text, ignoring case, and sends to the first match only;
                // the packet goes out with "@0" appended in place of the target index.
                for (WirelessPlayer wp: D.connect.players()) {
                    if (parts[1].equalsIgnoreCase(String.valueOf(wp.index))) {
                        wp.out.println(parts[0] + "@0");
                        return LanguageRegistry.get("command.packet.sent", parts[0], parts[1]);
                    }
                }
                return LanguageRegistry.get("wireless.cantfnd", parts[1]);
            }
            return "$E" + LanguageRegistry.get("wireless.format");
        }
        return null;
    }
    
    /**
     * Summarises TickThread.longs, a 50-slot histogram in which slot i holds how many times value
     * i was recorded.
     */
    @Command(alias = "time", perm = 0, syntax = "time")
    public String time(String[] arg) {
        StringBuilder builder = new StringBuilder();
        long sum = 0;
        long count = 0;
        for (int i = 0; i < 50; i++) {
            if (TickThread.longs[i] != 0) {
                // sum is weighted by slot index. For example longs[2]=3 and longs[5]=1 give sum
                // 2*3+5*1=11, count 4 and an average of 2.75.
                sum += i * TickThread.longs[i];
                count += TickThread.longs[i];
                builder.append("\n");
                builder.append(i);
                builder.append(":");
                builder.append(TickThread.longs[i]);
            }
        }
        // Both lines are inserted at index 0, so the one inserted last, Average, ends up first,
        // followed by Ticks and then the nonzero slots.
        builder.insert(0, "Ticks:" + sum + "\n");
        builder.insert(0, "Average:" + ((double) sum / count) + "\n");
        return "$W" + builder.toString();
    }
    
    /**
     * No argument or an unrecognised argument toggles the flag; on/true and off/false set it
     * explicitly. noclip and god follow the same pattern.
     */
    @Command(alias = "fly", perm = 2, syntax = "fly <on/off>")
    public String fly(String[] arg) {
        if (arg.length == 1)
            D.p.ability.fly^=true;
        else {
            if (arg[1].equalsIgnoreCase("on") || arg[1].equalsIgnoreCase("true"))
                D.p.ability.fly = true;
            else if (arg[1].equalsIgnoreCase("off") || arg[1].equalsIgnoreCase("false"))
                D.p.ability.fly = false;
            else
                D.p.ability.fly^=true;
        }
        return "command.fly." + (D.p.ability.fly?"on":"off");
    }
    
    @Command(alias = "noclip", perm = 2, syntax = "noclip <on/off>")
    public String noclip(String[] arg) {
        if (arg.length == 1)
            D.p.ability.noclip^=true;
        else {
            if (arg[1].equalsIgnoreCase("on") || arg[1].equalsIgnoreCase("true"))
                D.p.ability.noclip = true;
            else if (arg[1].equalsIgnoreCase("off") || arg[1].equalsIgnoreCase("false"))
                D.p.ability.noclip = false;
            else
                D.p.ability.noclip^=true;
        }
        return "command.noclip." + (D.p.ability.noclip?"on":"off");
    }
    
    @Command(alias = "debug", perm = 0, syntax = "")
    private String debug(String[] arg) {
        // Works on a copy of the flag and writes it back inside the return expression, so
        // D.options.debug changes exactly once.
        boolean debug = D.options.debug;
        if (arg.length == 1)
            debug^=true;
        else {
            if (arg[1].equalsIgnoreCase("on") || arg[1].equalsIgnoreCase("true"))
                debug = true;
            else if (arg[1].equalsIgnoreCase("off") || arg[1].equalsIgnoreCase("false"))
                debug = false;
            else
                debug^=true;
        }
        return (D.options.debug = debug)?"debug.enable":"debug.disable";
    }
    
    @Command(alias = "god", perm = 2, syntax = "god <on/off>")
    private String god(String[] arg) {
        if (arg.length == 1)
            D.p.ability.god^=true;
        else {
            if (arg[1].equalsIgnoreCase("on") || arg[1].equalsIgnoreCase("true"))
                D.p.ability.god = true;
            else if (arg[1].equalsIgnoreCase("off") || arg[1].equalsIgnoreCase("false"))
                D.p.ability.god = false;
            else
                D.p.ability.god^=true;
        }
        return "command.god." + (D.p.ability.god?"on":"off");
    }
    
    /**
     * Opens a command-entry dialog whose text is run through D.cmd.run(true, ...). Success closes
     * it, clears the pause and unlocks TickThread.lock; failure leaves it open for editing.
     */
    @Command(alias = "show", perm = 1, syntax = "show")
    public String show(String[] arg) {
        final EditText input = new EditText(Utils.getMain());
        // The field starts with "/" and the cursor is placed after it. setSelection(1) only works
        // once that text is present.
        input.setText("/");
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setSingleLine();
        final AlertDialog ad = new AlertDialog.Builder(Utils.getMain())
                .setTitle(LanguageRegistry.get("gui.command.title") + ": /")
                .setView(input)
                .setPositiveButton(LanguageRegistry.get("gui.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (D.cmd.run(true, input.getText().toString())) {
                            dialog.dismiss();
                            D.options.pause = false;
                            TickThread.lock.unlock();
                        }
                    }
                })
                .setNegativeButton(LanguageRegistry.get("gui.cancel"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
                })
                .show();
        // The IME Done action and the Enter key submit the same way as the OK button, so the
        // dialog works with either keyboard type.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (D.cmd.run(true, input.getText().toString())) {
                        ad.dismiss();
                        D.options.pause = false;
                        TickThread.lock.unlock();
                    }
                    return true;
                }
                return false;
            }
        });
        input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (D.cmd.run(true, input.getText().toString())) {
                        ad.dismiss();
                        D.options.pause = false;
                        TickThread.lock.unlock();
                    }
                    return true;
                }
                return false;
            }
        });
        // Replacing the button's listener after show() keeps the dialog open when run returns
        // false, so the user can correct the command. The dialog closes, the pause clears and the
        // tick lock is released only on success.
        ad.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (D.cmd.run(true, input.getText().toString())) {
                    ad.dismiss();
                    D.options.pause = false;
                    TickThread.lock.unlock();
                }
            }
        });
        input.setSelection(1);
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Rebuilds the title from the current text after every edit; the ": " separator is
                // omitted while the field is empty.
                ad.setTitle(TextUtils.concat(LanguageRegistry.get("gui.command.title") + (s.length() == 0?"":": "), Utils.format(s.toString())));
            }
        });
        return null;
    }
    
    /**
     * Chat-style variant of show. Commands run through D.cmd.run(false, ...) on a new thread for
     * each submit; success closes the dialog and clears the pause but does not touch
     * TickThread.lock.
     */
    @Command(alias = "showlite", perm = 1, syntax = "showlite")
    public String showlite(final String[] arg) {
        final EditText input = new EditText(Utils.getMain());
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setSingleLine();
        final AlertDialog ad = new AlertDialog.Builder(Utils.getMain())
                .setTitle(LanguageRegistry.get("gui.chat.title"))
                .setView(input)
                .setPositiveButton(LanguageRegistry.get("gui.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (D.cmd.run(false, input.getText().toString())) {
                                    dialog.dismiss();
                                    D.options.pause = false;
                                }
                            }
                        }).start();
                    }
                })
                .setNegativeButton(LanguageRegistry.get("gui.cancel"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
                })
                .show();
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (D.cmd.run(false, input.getText().toString())) {
                                ad.dismiss();
                                D.options.pause = false;
                            }
                        }
                    }).start();
                    return true;
                }
                return false;
            }
        });
        input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (D.cmd.run(false, input.getText().toString())) {
                                ad.dismiss();
                                D.options.pause = false;
                            }
                        }
                    }).start();
                    return true;
                }
                return false;
            }
        });
        // Overrides the OK button after show() so a failed command leaves the dialog open, as in
        // show.
        ad.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (D.cmd.run(false, input.getText().toString())) {
                            ad.dismiss();
                            D.options.pause = false;
                        }
                    }
                }).start();
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                ad.setTitle(TextUtils.concat(LanguageRegistry.get("gui.chat.title") + (s.length() == 0?"":": "), Utils.format(s.toString())));
            }
        });
        // Caps the entry at 100 characters, a limit show does not apply.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        return null;
    }
    
    /**
     * Sorts the command list in place by first alias, then prints each command's syntax with the
     * language text stored under command.<first alias>.help.
     */
    @Command(alias = {"help","h"}, perm = 1, syntax = "help <command>")
    private String help(String[] arg) {
        if (arg.length == 1) {
            StringBuilder builder = new StringBuilder().append("$W");
            List<CommandHandler.callable> list = D.cmd.getCommands();
            Collections.sort(list, new Comparator<CommandHandler.callable>() {
                @Override
                public int compare(CommandHandler.callable o1, CommandHandler.callable o2) {
                    return o1.alias.get(0).compareToIgnoreCase(o2.alias.get(0));
                }
            });
            for (CommandHandler.callable command: list) {
                if (!command.syntax.equals("")) {
                    builder.append(command.syntax);
                    builder.append("\n      ");
                    builder.append(LanguageRegistry.get("command." + command.alias.get(0) + ".help"));
                    builder.append("\n\n");
                }
            }
            // Removes the "\n\n" added after the last entry.
            return builder.substring(0, builder.length() - 2);
        } else {
            for (CommandHandler.callable command: D.cmd.getCommands()) {
                // alias.contains is case-sensitive, and hidden commands with empty syntax are not
                // found even when an alias matches.
                if (command.alias.contains(arg[1]) && !command.syntax.equals(""))
                    return "$W" + LanguageRegistry.get("command.help.format", TextUtils.join(",", command.alias), command.syntax, LanguageRegistry.get("command." + command.alias.get(0) + ".help"));
            }
            return "$E" + LanguageRegistry.get("command.help.cantfind", arg[1]);
        }
    }
    
    /**
     * Returns the player to a fresh-start state: level restored, deaths and level lists cleared,
     * default levels unlocked, lv1 active and abilities reset.
     */
    @Command(alias = "reset", perm = 1, syntax = "reset")
    private String reset(String[] arg) {
        LReg.restoreLevel();
        // Holds the deaths object's monitor while clearing, the same lock clear deaths takes.
        synchronized (D.options.deaths) {
            D.options.deaths.clear();
        }
        D.options.deathcount = 0;
        LReg.unlocked.clear();
        LReg.played.clear();
        LReg.nodeath.clear();
        // Seeds the unlocked list with three fixed levels plus every level in LReg.draw and
        // LReg.down, so these stay playable after a reset.
        LReg.unlocked.add("lv1");
        LReg.unlocked.add("coop1");
        LReg.unlocked.add("big1");
        LReg.unlocked.addAll(LReg.nameOf(LReg.draw));
        LReg.unlocked.addAll(LReg.nameOf(LReg.down));
        LReg.setActive("lv1", false);
        D.options.deathless = true;
        // Options are saved before the ability fields and the tick counter are reset below.
        D.options.save();
        D.p.ability.jump = 2;
        D.p.ability.fly = D.p.ability.noclip = D.p.ability.god = false;
        TickThread.ticks = 0;
        return "command.reset.done";
    }
    
    @Command(alias = "clear", perm = 2, syntax = "clear blocks/deaths")
    public String clear(String[] arg) {
        if (arg.length > 1) {
            switch (arg[1]) {
                case "blocks":
                    Level l;
                    if (arg.length > 2)
                        l = LReg.getByName(arg[2]);
                    else
                        l = LReg.active;
                    Block b = BReg.getBlock("air");
                    // Fills an 18-row by 32-column grid, indexed [y][x], with the single air Block
                    // instance shared by every cell.
                    Block[][] blocks = new Block[18][32];
                    for (int y = 0; y < 18; y++)
                        for (int x = 0; x < 32; x++)
                            blocks[y][x] = b;
                    l.setBlock(blocks);
                    // Only levels whose name starts with "draw" are written back with saveDraw.
                    if (l.name.startsWith("draw")) D.options.saveDraw(l);
                    return "command.clear.blocks";
                case "deaths":
                    if (arg.length > 2)
                        l = LReg.getByName(arg[2]);
                    else
                        l = LReg.active;
                    synchronized (D.options.deaths) {
                        // Death records are keyed by nameD rather than name.
                        D.options.deaths.get(l.nameD).clear();
                    }
                    D.options.save();
                    return "command.clear.deaths";
            }
        }
        return "$Eclear blocks/deaths";
    }
    
    @Command(alias = "pos", perm = 1, syntax = "pos")
    private String pos(String[] arg) {
        return "$Wx:    " + D.p.bound.x + 
                "\ny:    " + D.p.bound.y + 
                "\nw:   " + D.p.bound.w + 
                "\nh:    " + D.p.bound.h + 
                "\nlvl:  " + LReg.active.name;
    }
    
    /**
     * Stores a command line for the on-screen cmd button, or clears it and hides the button when
     * no argument is given.
     */
    @Command(alias = "cmd", perm = 1, syntax = "cmd <command>")
    private String cmd(String[] arg) {
        if (arg.length == 1) {
            D.options.cmd = null;
            Utils.getMain().buttons.cmd.setVisibility(View.GONE);
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i < arg.length; i++) {
                // Each argument gets a trailing space, so "cmd fly on" stores "fly on " with a
                // final space.
                builder.append(arg[i]).append(" ");
            }
            D.options.cmd = builder.toString();
            Utils.getMain().buttons.cmd.setVisibility(View.VISIBLE);

        }
        D.options.save();
        return (D.options.cmd == null)?LanguageRegistry.get("command.cmd.reset"):LanguageRegistry.get("command.cmd.set", D.options.cmd);
    }
    
    /**
     * Reports, advances or jumps directly to a level.
     */
    @Command(alias = {"level","lvl"}, perm = 2, syntax = "level <name>/get/next")
    private String level(String[] arg) {
        if (arg.length == 1) {
            return "$Elevel <name>/get/next";
        } else if (arg[1].equalsIgnoreCase("get")) {
            return LanguageRegistry.get("command.level.get", LReg.active.name);
        } else if (arg[1].equalsIgnoreCase("next")) {
            int next = 1;
            // The count is parsed as a float and truncated, so "level next 2.9" advances two
            // levels.
            if (arg.length > 2) next = (int) Utils.parseFloat(arg[2]);
            boolean wasGod = D.p.ability.god;
            // God mode is forced on while stepping through levels and restored afterwards,
            // whatever its previous value.
            D.p.ability.god = true;
            for (int i = 0; i < next; i++) LReg.setActive(LReg.active.next, true);
            D.p.ability.god = wasGod;
            return LanguageRegistry.get("command.level.teleport", LReg.active.name);
        }
        if (LReg.exist(arg[1])) {
            LReg.setActive(arg[1], true);
            return LanguageRegistry.get("command.level.teleport", LReg.active.name);
        } else {
            return "$E" + LanguageRegistry.get("command.level.notexist", arg[1]);
        }
    }
    
    /**
     * With no argument the player's current bounds become the spawn; "get" reports the spawn;
     * otherwise up to four numbers are parsed.
     */
    @Command(alias = "spawn", perm = 2, syntax = "spawn <x> <y> <w> <h>")
    private String spawn(String[] arg) {
        if (arg.length == 1) {
            LReg.active.start.set(D.p.bound);
            return LanguageRegistry.get("command.spawn.set", LReg.active.start.toSimpleString(" ", false));
        } else if (arg[1].equalsIgnoreCase("get")) {
            return LanguageRegistry.get("command.spawn.get", LReg.active.start.toSimpleString(" ", false));
        } else {
            float x = Float.NaN, y = Float.NaN, w = Float.NaN, h = Float.NaN;
            // Cases fall through from the highest available index down to x, and Math.min ignores
            // extra arguments. For example "spawn 3 4" has length 3, so y=4, x=3, and w and h stay
            // NaN when passed to setNaN.
            switch (Math.min(arg.length, 5)) {
                case 5:
                    h = Utils.parseFloat(arg[4]);
                case 4:
                    w = Utils.parseFloat(arg[3]);
                case 3:
                    y = Utils.parseFloat(arg[2]);
                case 2:
                    x = Utils.parseFloat(arg[1]);
            }
            LReg.active.start.setNaN(x, y, w, h);
            return LanguageRegistry.get("command.spawn.get", LReg.active.start.toSimpleString(" ", false));
        }
    }
    
    @Command(alias = "tp", perm = 2, syntax = "tp <x> <y> <w> <h>")
    private String tp(String[] arg) {
        // Parses coordinates with the same fall-through as spawn, but applies them to the player's
        // bounds.
        if (arg.length == 1) {
            return "$Etp <x> <y> <w> <h>";
        } else {
            float x = Float.NaN, y = Float.NaN, w = Float.NaN, h = Float.NaN;
            switch (Math.min(arg.length, 5)) {
                case 5:
                    h = Utils.parseFloat(arg[4]);
                case 4:
                    w = Utils.parseFloat(arg[3]);
                case 3:
                    y = Utils.parseFloat(arg[2]);
                case 2:
                    x = Utils.parseFloat(arg[1]);
            }
            // Gui.options(false) is called before the player's bounds change.
            Gui.options(false);
            D.p.bound.setNaN(x, y, w, h);
            return LanguageRegistry.get("command.tp.coord", D.p.bound.toSimpleString(" ", false));
        }
    }
    
    /**
     * Copies the active level's data string to the clipboard as plain text and also echoes it in
     * the reply.
     */
    @Command(alias = "save", perm = 0, syntax = "save")
    private String save(String[] arg) {
        ClipboardManager clip = (ClipboardManager) Utils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String s = Loader.getLevelData(LReg.active);
        clip.setPrimaryClip(ClipData.newPlainText("Level Data", s));
        return LanguageRegistry.get("command.save.save", s);
    }
    
    @Command(alias = "link", perm = 0, syntax = "link")
    private String link(String[] arg) {
        ClipboardManager clip = (ClipboardManager) Utils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Every "$" in the level data becomes "*" before the text is parsed as a URI and copied as
        // a raw-URI clip.
        String s = "levels.example/play?data=" + Loader.getLevelData(LReg.active).replace("$", "*");
        clip.setPrimaryClip(ClipData.newRawUri("BoxGame Play Link", Uri.parse(s)));
        return LanguageRegistry.get("command.link.save", s);
    }
    
    /**
     * Loads level data from arg[1] or, with no argument, from the first clipboard item, after
     * DrawUtils.allowload agrees. Any exception is shown through Utils.show and turned into an
     * error reply.
     */
    @Command(alias = "load", perm = 0, syntax = "load")
    private String load(String[] arg) {
        try {
            if (!DrawUtils.allowload())
                return "command.load.permission";

            if (arg.length > 1) {
                if (!Loader.load(arg[1], null, true))
                    return "command.load.invalid";
            } else {
                // No argument: read the level data from the clipboard
                ClipboardManager clip = (ClipboardManager) Utils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // getText is null for a clip item that holds no text, which produces
                // command.load.empty below.
                CharSequence clipText = clip.getPrimaryClip().getItemAt(0).getText();
                if (!DrawUtils.allowload()) {
                    return D.connect instanceof SinglePlayer?"command.load.permission":"command.load.permission.server";
                } else if (clipText == null) {
                    return "command.load.empty";
                } else if (!Loader.load(clipText.toString(), null, true)) {
                    return "command.load.invalid";
                }
            }
            // After a successful load, draw levels are saved through saveDraw, the same rule clear
            // blocks uses, and the level is then spawned.
            if (LReg.active.name.startsWith("draw")) D.options.saveDraw(LReg.active);
            LReg.active.spawn(false);
            return "command.load.load";
        } catch (Exception e) {
            Utils.show(e);
            return "$EError loading Level";
        }
    }
    
    /**
     * Needs exactly three words; any other shape returns the usage line.
     */
    @Command(alias = "set", perm = 2, syntax = "set jump/sel/death <value>")
    private String set(String[] arg) {
        if (arg.length == 3) {
            switch (arg[1].toLowerCase(Locale.US)) {
                case "jump":
                    // Unparseable input keeps the current value. Any negative number becomes
                    // Integer.MAX_VALUE and is reported as infinite jumps, so "set jump -1" yields
                    // unlimited jumps.
                    D.p.ability.jump = Utils.parseInt(arg[2], D.p.ability.jump);
                    if (D.p.ability.jump < 0)
                        D.p.ability.jump = Integer.MAX_VALUE;
                    D.options.save();
                    return (D.p.ability.jump == Integer.MAX_VALUE)?LanguageRegistry.get("command.set.jumps.infinity"):LanguageRegistry.get("command.set.jumps", String.valueOf(D.p.ability.jump));
                case "death":
                    D.options.deathcount = Utils.parseInt(arg[2], D.options.deathcount);
                    D.options.save();
                    return LanguageRegistry.get("command.set.death", String.valueOf(D.options.deathcount));
            }
        }
        return "$Eset jump/sel/death <value>";
    }
    
    /**
     * Opens player customisation only when arg[1] equals the current hour of the day plus 2; for
     * example at 14:00 the argument must be 16. Any other input gives the fixed error reply.
     */
    @Command(alias = {"p","player"}, perm = 1, syntax = "")
    private String player(String[] arg) {
        if (arg.length == 2 && Utils.parseInt(arg[1], 0) == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2)
            Gui.playercustomize(true, Utils.getMain());
        else
            return "$EError: h2";
        return null;
    }
    
    /**
     * A name accepted by Egg.isegg becomes the active style and is added to the eggs collection
     * through the chained assignment. "off" clears the style, and everything else is answered as
     * an unknown command.
     */
    @Command(alias = "egg", perm = 1, syntax = "")
    private String egg(String[] arg) {
        if (arg.length == 1)
            return D.cmd.unknown(arg);
        if (Egg.isegg(arg[1]))
            D.options.eggs.add(D.options.style.style = arg[1]);
        else if (arg[1].equals("off"))
            D.options.style.style = "off";
        else
            return D.cmd.unknown(arg);
        D.options.save();
        return null;
    }
    
    /**
     * Sets the activity's requested orientation; the reply key is built from the lower-cased
     * argument, so "view LAND" returns command.view.land.
     */
    @Command(alias = "view", perm = 1, syntax = "view port/land/full")
    private String view(String[] arg) {
        if (arg.length == 1) {
            return "$Eview <port/land/full>";
        } else if (arg[1].equalsIgnoreCase("full")) {
            Utils.getMain().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else if (arg[1].equalsIgnoreCase("land")) {
            Utils.getMain().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (arg[1].equalsIgnoreCase("port")) {
            Utils.getMain().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            return "$Eview <full/land/port>";
        }
        return "command.view." + arg[1].toLowerCase(Locale.US);
    }
    
}
