/*
 * Stand-in for the payment SDK's transparent (card) checkout listener: PSCheckout.payTransparentDefault
 * calls onProcessing first, then onSuccess or onFailure.
 */
package br.com.obnelia.pslibs.checkout_in_app.transparent.listener;

import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PSCheckoutResponse;

public interface PSCheckoutListener {

    void onSuccess(PSCheckoutResponse psCheckoutResponse);

    void onFailure(PSCheckoutResponse psCheckoutResponse);

    void onProcessing();
}
