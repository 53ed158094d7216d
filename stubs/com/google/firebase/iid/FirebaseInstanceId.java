/*
 * Stand-in for Firebase's FirebaseInstanceId (old API; no push server can be had). getToken()
 * answers this device's instance token: made once (random) and kept in the app's
 * SharedPreferences ("firebase_instance_id"). The context is the one given to init(Context),
 * which the Firebase service stand-ins and the start-up provider (FirebaseInitProvider) call;
 * before any, getToken() answers null, as the real API does while no token is available yet.
 * When it makes a new token it starts the app's service for com.google.firebase.INSTANCE_ID_EVENT,
 * whose onTokenRefresh then reads it.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static Context appContext;

    public static synchronized void init(Context context) {
        // The latest one is kept (one application per process; a test host makes a new one per test).
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (appContext == null) {
            return null;
        }
        SharedPreferences preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).commit();
            appContext.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(appContext.getPackageName()));
        }
        return token;
    }
}
