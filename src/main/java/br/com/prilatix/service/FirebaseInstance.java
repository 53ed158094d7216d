/*
 * Saves each refreshed Firebase registration token in private preferences and sets
 * "userFCMIDMustChange" to true for other code to read.
 */
package br.com.prilatix.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstance extends FirebaseInstanceIdService {

    private SharedPreferences preferences;

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously before returning.
        preferences.edit().putString("userFCMID", refreshedToken).putBoolean("userFCMIDMustChange", true).commit();
    }

}
