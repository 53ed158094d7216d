/*
 * Stand-in for the payment SDK's environment switch (the SDK itself is not served by any
 * registry). Only selects which of the two environments a PSCheckoutConfig names; the stand-in
 * answers the same way in both.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.api.helper;

public enum Environment {
    DEVELOPMENT,
    PRODUCTION
}
