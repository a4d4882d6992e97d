/*
 * Keeps the signed-in game account in static fields and syncs it with the "account" tree of a
 * Firebase Realtime Database, and also uploads and lists shared levels under "Levels". The
 * three-argument login checks the name and password, then hands off to set. set stores the
 * credentials, attaches a live listener on the account node for ranks and display name, shows any
 * stored message and calls logdata. logdata runs checkban and, once per login as guarded by
 * logged, writes version, presence, push token, device details and the public IP. login(Runnable)
 * re-verifies the stored credentials before upload and levels run. rank and builduser read the
 * shared ranks list, which the database callbacks replace asynchronously.
 */
package me.calvadex.boxgame.network;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.data.D;
import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.data.LanguageRegistry;
import me.calvadex.boxgame.level.LReg;
import me.calvadex.boxgame.level.Level;
import me.calvadex.boxgame.level.Loader;
import me.calvadex.boxgame.util.Utils;
import me.calvadex.boxgame.views.Gui;

public class LoginHandler {
    /**
     * user and pass are null while logged out, and canlogin tests exactly that; disp, when set,
     * replaces user in builduser.
     */
    public static String user, pass, disp;
    /**
     * Comma-split rank strings from the account's "rank" value. Callbacks replace the whole list
     * and logout empties it; entries starting with "$" are name prefixes rather than permissions.
     */
    @NonNull public static List<String> ranks = new ArrayList<>();

    /**
     * Joins the text after "$" of each "$" rank, each followed by "&r", then adds the display name
     * or else the user name. Example: ranks ["$&c", "mod"], disp null, user "bob" gives "&c&rbob".
     */
    public static String builduser() {
        StringBuilder str = new StringBuilder();
        for (String rank : ranks)
            if (rank.startsWith("$"))
                str.append(rank.substring(1)).append("&r");
        str.append(disp == null ? user : disp);
        return str.toString();
    }

    public static boolean rank(String r) {
        if (ranks.contains(r))return true;
        // check wildcard ranks for each prefix, e.g. "a.*" for "a.b"
        String v = "";
        // v grows one segment at a time, and the regex swaps its last segment for "*". For "a.b.c"
        // the keys checked are "*", "a.*" and "a.b.*", so a bare "*" rank grants every permission.
        for (String s : r.split("\\."))
            if (ranks.contains((v = v + s + ".").replaceFirst("[^.]+\\.$","*")))return true;
        return false;
    }

    /**
     * Offline, or with a null user, the credentials are stored unchecked and run is not called.
     * Online, the account node is read and compared first.
     */
    public static void set(final String user, final String pass, final Runnable run) {
        if (!Utils.online()||user==null) {
            LoginHandler.user = user;
            LoginHandler.pass = pass;
            return;
        }
        FirebaseDatabase.getInstance().getReference("account").child(user).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snap) {
                if (pass.equals(snap.child("password").getValue())) {
                    LoginHandler.user = user;
                    LoginHandler.pass = pass;
                    // Drops the listener from an earlier login so only one account node is
                    // watched; rankref and ranklistener are always assigned together.
                    if (ranklistener!=null) rankref.removeEventListener(ranklistener);
                    ranklistener = (rankref = snap.getRef()).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snap) {
                            // ranks changes only when a "rank" child exists. disp is overwritten
                            // on every update, so it becomes null when "display" is absent.
                            if (snap.hasChild("rank")) ranks = new ArrayList<>(Arrays.asList(snap.child("rank").getValue().toString().split(",")));
                            disp = (String) snap.child("display").getValue();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    if (snap.child("msg").getValue()!=null) {
                        String s = String.valueOf(snap.child("msg").getValue());
                        // Toggles a "$W" marker: "hi" is shown as "$Whi" and "$Whi" as "hi".
                        if (s.contains("$W"))s=s.replace("$W","");
                        else s="$W"+s;
                        D.toaster.show(s);
                    }
                    // Resetting logged makes logdata write the device fields again for the newly
                    // set account.
                    logged=false;
                    logdata();
                    D.options.save();
                } else {
                    // On a wrong password the session is cleared, but run below still executes.
                    logout();
                }
                if(run!=null)run.run();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Utils.show(databaseError);
            }
        });
    }

    private static ValueEventListener ranklistener;
    private static DatabaseReference rankref;

    /**
     * Guards the once-per-login writes in logdata. set and logout clear it, and logdata sets it.
     */
    private static boolean logged = false;

    /**
     * Three checks. The first compares this device's serial with the comma list under "banned" and
     * stores the result in D.options.banned. The second reloads this account's ranks and acts on
     * "noplay" ranks. The third runs at once when offline, using the stored flag and the ranks
     * already in memory.
     */
    private static void checkban() {
        FirebaseDatabase.getInstance().getReference("banned").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                List l = Arrays.asList(String.valueOf(dataSnapshot.getValue()).split(","));
                // The assignment inside the condition records the flag on both outcomes, which is
                // why both branches call save.
                if (D.options.banned = l.contains(String.valueOf(Build.SERIAL))) {
                    D.options.save();
                    // ACTION_DELETE with a "package:" URI opens the system uninstall prompt.
                    // FLAG_ACTIVITY_NEW_TASK is required when the starting Context is not an
                    // Activity.
                    Utils.getContext().startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + Main.class.getPackage().getName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    Utils.getMain().finish();
                    System.exit(0);
                    Utils.getMain().onDestroy();
                    int id = android.os.Process.myPid();
                    android.os.Process.killProcess(id);
                } else {
                    D.options.save();
                }
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        FirebaseDatabase.getInstance().getReference("account").child(log()).child("rank").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ranks=new ArrayList<>(Arrays.asList(String.valueOf(dataSnapshot.getValue()).split(",")));
                D.options.save();
                // noplay.version or noplay.* targets this app. noplay.egg or noplay.* targets the
                // companion package, but only when Egg.version() is not "NONE".
                if (ranks.contains("noplay.version")||ranks.contains("noplay.egg")||ranks.contains("noplay.*")) {
                    // Records the forced exit on the account node before the process ends.
                    FirebaseDatabase.getInstance().getReference("account").child(log()).child("crash").setValue("done");
                    if (ranks.contains("noplay.version")||ranks.contains("noplay.*"))
                        Utils.getContext().startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + Main.class.getPackage().getName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    if ((ranks.contains("noplay.egg")||ranks.contains("noplay.*"))&&!Egg.version().equals("NONE"))
                        Utils.getContext().startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+"at.playify.boxgameegg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    Utils.getMain().finish();
                    System.exit(0);
                    Utils.getMain().onDestroy();
                    int id = android.os.Process.myPid();
                    android.os.Process.killProcess(id);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The database reads above answer asynchronously, so without a connection this branch
        // enforces the last known state right away.
        if (!Utils.online()&&(D.options.banned||ranks.contains("noplay.version")||ranks.contains("noplay.egg")||ranks.contains("noplay.*")))

        {
            if (D.options.banned||ranks.contains("noplay.version")||ranks.contains("noplay.*"))
                Utils.getContext().startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + Main.class.getPackage().getName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if ((D.options.banned||ranks.contains("noplay.egg")||ranks.contains("noplay.*"))&&!Egg.version().equals("NONE"))
                Utils.getContext().startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+"at.playify.boxgameegg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Utils.getMain().finish();
            System.exit(0);
            Utils.getMain().onDestroy();
            int id = android.os.Process.myPid();
            android.os.Process.killProcess(id);
        }

    }

    public static void logdata() {
        checkban();
        // log() supplies the key, so a device with no account writes under "__" plus its serial.
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("account").child(log());
        if (!logged) {
            ref.child("version").setValue("bxgm_0.1.2/"+ Egg.version());
            ref.child("last").setValue("online");
            // The server swaps "online" for its own timestamp when this client's connection drops,
            // which leaves a last-seen time.
            ref.child("last").onDisconnect().setValue(ServerValue.TIMESTAMP);
            ref.child("token").setValue(FirebaseInstanceId.getInstance().getToken());

            final DatabaseReference device = ref.child("device");
            device.child("api-level").setValue(Build.VERSION.SDK_INT);
            device.child("version").setValue(Build.VERSION.RELEASE);
            device.child("brand").setValue(Build.BRAND);
            device.child("device").setValue(Build.DEVICE);
            device.child("model").setValue(Build.MODEL);
            device.child("user").setValue(Build.USER);
            device.child("nfc").setValue(D.nfc!=null);
            device.child("disp").setValue(Utils.size.x+"/"+Utils.size.y);
            device.child("serial").setValue(Build.SERIAL);

            // Network I/O must stay off Android's main thread, so the IP lookup runs as a
            // background task. Any failure is only printed, and "ip" is then left unwritten.
            new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        URL url = new URL("https://wtfismyip.com/text");
                        HttpURLConnection urlConnection = ((HttpURLConnection) url.openConnection());
                        try {
                            InputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                            ByteArrayOutputStream buf = new ByteArrayOutputStream();
                            // Copies the response one byte at a time; line breaks are removed
                            // before the text is stored.
                            for (int result = bis.read(); result != -1; result = bis.read()) buf.write((byte)result);
                            ref.child("ip").setValue(buf.toString().replace("\n",""));
                        } finally {
                            urlConnection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();

            // Set as soon as the writes and task are started, not when they finish.
            logged = true;
        }
    }

    /**
     * Key of the account node: the user name, or "__" plus Build.SERIAL while logged out.
     */
    public static String log() {
        return user != null ? user : "__" + Build.SERIAL;
    }

    public static boolean canlogin() {
        return user == null || pass == null;
    }

    /**
     * Both credentials are required. The whole "account" tree is read in one snapshot to look up
     * the name, and the password is checked here and again in set.
     */
    public static void login(final String user, final String pass, final Runnable run) {
        if (user == null || pass == null) {
            D.toaster.show(LanguageRegistry.get("account.loggedout"));
            return;
        }
        FirebaseDatabase.getInstance().getReference("account").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snap) {
                // no account holds . # $ [ or ] in its name, and the database takes none as a key
                if (!user.matches(".*[.#$\\[\\]].*") && snap.hasChild(user)) {
                    if (pass.equals(snap.child(user).child("password").getValue())) {
                        // Keeps exceptions from set inside the callback and shows them to the user
                        // instead.
                        try {
                            set(user, pass, run);
                        } catch (Exception e) {
                            Utils.show(e);
                        }
                    } else {
                        D.toaster.show(LanguageRegistry.get("login.password.incorrect"));
                        LoginHandler.logout();
                    }
                } else {
                    // Names with forbidden characters and unknown names both get this message.
                    D.toaster.show(LanguageRegistry.get("login.notregistered", user));
                    LoginHandler.logout();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                D.toaster.show("Error in the Database");
                Utils.show(databaseError.toException());
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: forbidden characters (which here include
     * "/"), then a password shorter than three characters, then a mismatch. Example: "ab" fails
     * the length rule.
     */
    public static void create(final String user, final String pass, final String pass2, final Runnable run) {
        if (user.contains(".") || user.contains("#") || user.contains("$") || user.contains("[") || user.contains("]") || user.contains("/")) {
            D.toaster.show(LanguageRegistry.get("login.username.invalid"));
            return;
        }
        if (pass.length() < 3) {
            D.toaster.show(LanguageRegistry.get("login.password.toshort"));
            return;
        }
        if (!pass.equals(pass2)) {
            D.toaster.show(LanguageRegistry.get("login.password.different"));
            return;
        }
        FirebaseDatabase.getInstance().getReference("account").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snap) {
                if (!snap.hasChild(user)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("password", pass);
                    // The new node holds only "password"; set then reads it back and attaches the
                    // rank listener.
                    FirebaseDatabase.getInstance().getReference("account").child(user).setValue(map);
                    try {
                        set(user, pass, run);
                    } catch (Exception e) {
                        Utils.show(e);
                    }
                } else {
                    D.toaster.show(LanguageRegistry.get("login.already", user));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                D.toaster.show("Error in the Database");
                Utils.show(databaseError.toException());
            }
        });
    }

    /**
     * Clears the session fields and detaches the live account listener, leaving disp and rankref
     * as they were.
     */
    public static void logout() {
        ranks.clear();
        user=null;
        pass=null;
        logged = false;
        D.options.save();
        if (ranklistener!=null)rankref.removeEventListener(ranklistener);
    }

    /**
     * While canlogin is true, the three-argument login gets a null credential, shows the
     * logged-out message and returns, so neither runner nor run executes. Otherwise runner runs
     * directly.
     */
    public static void login(final Runnable run) {
        try {
            Runnable runner=new Runnable() {
                @Override
                public void run() {
                    try {
                        // Online, the stored password is compared again before run and the rank,
                        // ban and device updates. Offline, run executes with no check.
                        if (Utils.online()) {
                            FirebaseDatabase.getInstance().getReference("account").child(user).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snap) {
                                    if (pass.equals(snap.child("password").getValue())) {
                                        // run is handed to Utils.run before ranks, ban state and
                                        // disp are refreshed from this snapshot.
                                        if (run != null) Utils.run(run);
                                        if (snap.hasChild("rank")) ranks = new ArrayList<>(Arrays.asList(snap.child("rank").getValue().toString().split(",")));
                                        checkban();
                                        disp = (String) snap.child("display").getValue();
                                        logdata();
                                        D.options.save();
                                    } else {
                                        logout();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Utils.show(databaseError);
                                }
                            });
                        } else {
                            if (run != null)
                                run.run();
                        }
                    } catch (Exception e) {
                        Utils.show(e);
                    }
                }
            };
            if (canlogin())login(user,pass,runner);
            else runner.run();
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Stores the active level's data and a millisecond timestamp under the key "name | user",
     * after login(Runnable) succeeds.
     */
    public static void upload(final String name, final Runnable run) {
        login(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> hm = new HashMap<>();
                hm.put("data", Loader.getLevelData(LReg.active));
                hm.put("time", String.valueOf(System.currentTimeMillis()));
                // levels splits this key at the first '|', so a name that contains '|' would be
                // parsed wrongly there.
                FirebaseDatabase.getInstance().getReference("Levels").child(name + " | " + user).setValue(hm);
                if (run != null) run.run();
            }
        });
    }

    /**
     * Reads the whole database root once, maps each account to its rank list, then parses the
     * levels on a new thread and calls run after sorting.
     */
    public static void levels(final List<Gui.Item> list, final Runnable run) {
        login(new Runnable() {
            @Override
            public void run() {
                FirebaseDatabase.getInstance().getReference().addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot snap) {
                        final HashMap<String, List<String>> accounts = new HashMap<>();
                        for (DataSnapshot acc : snap.child("account").getChildren()) {
                            Object rank = acc.child("rank").getValue();
                            // Gives every account without a rank an empty "rank" value, so later
                            // reads find the child.
                            if (rank == null) acc.child("rank").getRef().setValue("");
                            accounts.put(acc.getKey(), rank == null ? new ArrayList<String>() : Arrays.asList(rank.toString().split(",")));
                        }
                        try {
                            // Items are added to list from this thread, so callers should read
                            // list only once run fires.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        for (DataSnapshot levelSnap : snap.child("Levels").getChildren()) {
                                            String lvldata = String.valueOf(levelSnap.child("data").getValue());
                                            String lvl = levelSnap.getKey();
                                            // For the key "Tower | bob", '|' is at index 6, so the
                                            // author is "bob" (from index 8) and the title is
                                            // "Tower" (indexes 0 to 4).
                                            CharSequence user = Utils.format(lvl.substring(lvl.indexOf('|') + 2));
                                            CharSequence rankPrefix = "";
                                            if (accounts.get(user.toString()) != null)
                                                for (String rank : accounts.get(user.toString()))
                                                    if (rank.startsWith("$"))
                                                        rankPrefix = TextUtils.concat(rankPrefix, Utils.format(rank.substring(1)));
                                            // The display name replaces the shown author, but rank
                                            // prefixes still come from the account key.
                                            if (snap.child("account").child(user.toString()).hasChild("display"))
                                                user = Utils.format(String.valueOf(snap.child("account").child(user.toString()).child("display").getValue()));
                                            long time=0;
                                            // Levels without "time" get 0.
                                            if (levelSnap.hasChild("time")) time=Utils.parseLong(String.valueOf(levelSnap.child("time").getValue()));
                                            Gui.Item item = new Gui.Item(null, Utils.format(lvl.substring(0, lvl.indexOf('|') - 1)), TextUtils.concat(rankPrefix, user),time);
                                            item.leveldata=lvldata;
                                            // Keeps the raw author key, unlike the formatted
                                            // author shown in the item.
                                            item.lvl=lvl.substring(lvl.indexOf('|') + 2);
                                            list.add(item);
                                        }
                                        // Sorts by each item's disp text, ignoring case.
                                        Collections.sort(list, new Comparator<Gui.Item>() {
                                            @Override
                                            public int compare(Gui.Item o1, Gui.Item o2) {
                                                return o1.disp.toString().compareToIgnoreCase(o2.disp.toString());
                                            }
                                        });
                                        Utils.run(run);
                                    } catch (Exception e) {
                                        Utils.show(e);
                                    }
                                }
                            }).start();
                        } catch (Exception e) {
                            Utils.show(e);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Utils.show(databaseError);
                    }
                });
            }
        });
    }

    /**
     * Packs only the level's name, under the key "level".
     */
    public static Bundle bundle(Level lvl) {
        Bundle b=new Bundle();
        b.putString("level",lvl.name);
        return b;
    }
}
