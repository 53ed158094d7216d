/*
 * Stand-in for the payment SDK's device identification (DNA): issues a new id for this device
 * (random, made on the device), stores it with DnaStorage and hands it to the listener on the
 * caller's thread.
 */
package br.com.obnelia.pslibs.checkout_in_app.psessentials.dna;

import android.app.Activity;

import java.util.UUID;

public class DnaManager {

    public interface DnaListener {

        void onDnaSuccess(DnaId dnaId);

        void onDnaFail(String message);
    }

    public static void requestNewIdentification(Activity activity, String version, String token, DnaListener listener) {
        if (activity == null) {
            listener.onDnaFail("Identificação do dispositivo indisponível.");
            return;
        }
        DnaId dnaId = new DnaId(UUID.randomUUID().toString());
        DnaStorage.save(activity, dnaId);
        listener.onDnaSuccess(dnaId);
    }
}
