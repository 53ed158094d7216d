/*
 * Stand-in for Firebase's FirebaseInstanceIdService (old API, in no served version). An Android
 * Service: a start (action com.google.firebase.INSTANCE_ID_EVENT, as the manifest declares) tells
 * it the instance token may have changed, so it calls onTokenRefresh on the main thread, then
 * stops itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(this);
    }

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
