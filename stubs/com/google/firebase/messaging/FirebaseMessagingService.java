// Stand-in for Firebase Cloud Messaging's service (not served here): a Service that hands each
// intent Android delivers to it to zzm(Intent), the member the app overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) zzm(intent);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void zzm(Intent intent) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
