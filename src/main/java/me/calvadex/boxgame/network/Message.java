/*
 * Turns incoming Firebase push intents into notifications, filtered by the rank list and user name
 * the app keeps in its "options" preferences. Each push is logged, checked against the ranks it
 * targets and its "account" audience, and then built as an update notification or a plain message,
 * depending on the "gcm.notification.body" extra. An update notification carries a Download action
 * that passes the target version to IntentReceiver. Any exception is printed and reported through
 * FirebaseCrash.
 */
package me.calvadex.boxgame.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Arrays;
import java.util.List;

import me.calvadex.boxgame.Main;
import me.calvadex.boxgame.R;
import me.calvadex.boxgame.data.Egg;
import me.calvadex.boxgame.util.Utils;

public class Message extends FirebaseMessagingService {
    @Override
    public void zzm(Intent in) {
        try {
            for (String s : in.getExtras().keySet()) {
                Log.e("BoxGame", s + "=" + in.getExtras().get(s));
            }
            // An empty stored value yields a list holding one empty string.
            List l = Arrays.asList(getSharedPreferences("options", MODE_PRIVATE).getString("rank", "").split(","));
            // Every rank named in the push must be held locally, or the push is dropped. Example:
            // "beta,mod" against a stored "mod" returns here.
            if (in.getStringExtra("rank") != null) {
                String[] ranks = in.getStringExtra("rank").split(",");
                for (String rank : ranks) {
                    if (!l.contains(rank)) {
                        return;
                    }
                }
            }
            // Only the exact rank "noplay" opens the uninstall prompt, and processing continues
            // afterwards.
            if (l.contains("noplay")) {
                Uri packageURI = Uri.parse("package:" + Main.class.getPackage().getName());
                startActivity(new Intent(Intent.ACTION_DELETE,packageURI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            Object account = in.getExtras().getString("account");
            // "true" limits the push to devices with no stored user (read as "null"), and "false"
            // limits it to devices with one. Any other value applies no filter.
            if (account != null) if (account.equals("true")) {
                if (!getSharedPreferences("options", MODE_PRIVATE).getString("user", "null").equals("null")) return;
            } else if (account.equals("false")) if (getSharedPreferences("options", MODE_PRIVATE).getString("user", "null").equals("null")) return;

            // "true" maps to PRIORITY_HIGH. A missing or unparsable value comes back as the
            // fallback Integer.MAX_VALUE and maps to PRIORITY_DEFAULT. Any other number, such as
            // "2", is used as given.
            int priority = "true".equalsIgnoreCase(in.getStringExtra("priority")) ? Notification.PRIORITY_HIGH : Utils.parseInt(in.getStringExtra("priority"), Integer.MAX_VALUE) == Integer.MAX_VALUE ? Notification.PRIORITY_DEFAULT : Utils.parseInt(in.getStringExtra("priority"), Integer.MAX_VALUE);
            // The id, 1000 by default, is both the notification id and the PendingIntent request
            // code, so a repeat id replaces the earlier notification.
            int id = Utils.parseInt(in.getStringExtra("id"), 1000);
            // Any of these extras, whatever its value, adds its default flag; the flags are OR-ed
            // together.
            int def = (in.getExtras().getString("sound") != null ? Notification.DEFAULT_SOUND : 0) | (in.getExtras().getString("vibrate") != null ? Notification.DEFAULT_VIBRATE : 0) | (in.getExtras().getString("light") != null ? Notification.DEFAULT_LIGHTS : 0) | (in.getExtras().getString("all") != null ? Notification.DEFAULT_ALL : 0);
            Log.e("BoxGame", "Default:" + def);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if ("update".equalsIgnoreCase(in.getStringExtra("gcm.notification.body"))) {
                String version = in.getStringExtra("google.c.a.c_l");
                // Shown only with update.all, or with update.egg when the version starts with
                // "egg" and update.version otherwise. Example: "egg3" needs update.all or
                // update.egg.
                if (!l.contains("update.all") && (version.startsWith("egg") ? !l.contains("update.egg") : !l.contains("update.version"))) return;
                Intent pinned = new Intent(this, IntentReceiver.class);
                pinned.setAction("me.calvadex.boxgame.UPDATE").putExtra("last", in.getStringExtra("google.c.a.c_l")).putExtra("notification", id);
                // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with this id but replaces
                // its extras.
                PendingIntent pin = PendingIntent.getService(this, id, pinned, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification not = new Notification.Builder(this).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setSmallIcon(R.drawable.notification_icon).setContentTitle("BoxGame Update available.").setContentText((version.startsWith("egg") ? Egg.version() : "bxgm_0.1.2") + "->" + version).setDefaults(def).setPriority(priority).setVibrate(new long[]{}).addAction(0, "Download", pin).build();
                notificationManager.notify(id, not);
            } else if ("message".equalsIgnoreCase(in.getStringExtra("gcm.notification.body"))) {
                // The title falls back to "BoxGame". The text comes from the same extra that
                // carries the version in the update case.
                Notification not = new NotificationCompat.Builder(this).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setSmallIcon(R.drawable.notification_icon).setContentTitle(in.getStringExtra("gcm.notification.title") == null ? "BoxGame" : Utils.format(in.getStringExtra("gcm.notification.title"))).setContentText(Utils.format(in.getStringExtra("google.c.a.c_l"))).setDefaults(def).setVibrate(new long[]{}).setPriority(priority).build();
                notificationManager.notify(id, not);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }
}
