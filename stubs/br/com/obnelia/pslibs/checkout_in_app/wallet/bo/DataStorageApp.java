/*
 * Stand-in for the payment SDK's wallet storage on the device: the wallet's main card and its
 * session token, kept in the app's SharedPreferences ("checkout_in_app_wallet"). The SDK's own
 * card screens would save them; here saveMainCard/saveToken do. The first Context seen is kept
 * (as the application context) for the calls that get none.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.bo;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.CreditCardVO;

public class DataStorageApp {

    private static final String PREFERENCES = "checkout_in_app_wallet";
    private static final String KEY_PRE_APPROVAL_CODE = "mainCardPreApprovalCode";
    private static final String KEY_COD_TEMPLATE = "mainCardCodTemplate";
    private static final String KEY_TOKEN = "token";

    private static Context appContext;

    /** The saved main card, or null. A null context reads through the last context seen. */
    public static CreditCardVO getMainCard(Context context) {
        SharedPreferences preferences = preferences(context);
        if (preferences == null) {
            return null;
        }
        String preApprovalCode = preferences.getString(KEY_PRE_APPROVAL_CODE, null);
        if (preApprovalCode == null) {
            return null;
        }
        return new CreditCardVO(preApprovalCode, preferences.getString(KEY_COD_TEMPLATE, null));
    }

    public static String getToken(Context context) {
        SharedPreferences preferences = preferences(context);
        return preferences != null ? preferences.getString(KEY_TOKEN, null) : null;
    }

    /** Saves (or, with null, removes) the wallet's main card. */
    public static void saveMainCard(Context context, CreditCardVO card) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (card == null) {
            editor.remove(KEY_PRE_APPROVAL_CODE).remove(KEY_COD_TEMPLATE);
        } else {
            editor.putString(KEY_PRE_APPROVAL_CODE, card.getPreApprovalCode())
                    .putString(KEY_COD_TEMPLATE, card.getCodTemplate());
        }
        editor.commit();
    }

    public static void saveToken(Context context, String token) {
        preferences(context).edit().putString(KEY_TOKEN, token).commit();
    }

    private static SharedPreferences preferences(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return appContext != null ? appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
    }
}
