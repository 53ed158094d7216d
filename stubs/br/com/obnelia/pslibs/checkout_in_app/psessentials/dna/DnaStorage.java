/*
 * Stand-in for the payment SDK's storage of the device identification (DNA) id, kept in the
 * app's SharedPreferences ("checkout_in_app_dna").
 */
package br.com.obnelia.pslibs.checkout_in_app.psessentials.dna;

import android.content.Context;

public class DnaStorage {

    private static final String PREFERENCES = "checkout_in_app_dna";
    private static final String KEY_ID = "id";

    /** The stored id, or null when none was issued on this device. */
    public static DnaId get(Context context) {
        String id = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ID, null);
        return id != null ? new DnaId(id) : null;
    }

    static void save(Context context, DnaId dnaId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_ID, dnaId.getId()).commit();
    }
}
