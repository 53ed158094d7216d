/*
 * Stand-in for the payment SDK's wallet logger: writes to the Android log.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.util;

import android.util.Log;

public class PSWalletLog {

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
