package me.calvadex.boxgame.network;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import me.calvadex.boxgame.Main;

/**
 * Behind the update notification's Download action (Message, /run new): clears the notification
 * and opens Main with the UPDATE action and the version to fetch ("last").
 */
public class IntentReceiver extends Service {
    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        // Both senders post with id 1000 unless a push names another one.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(in.getIntExtra("notification", 1000));
        startActivity(new Intent(this, Main.class).setAction("me.calvadex.boxgame.UPDATE").putExtra("last", in.getStringExtra("last")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
