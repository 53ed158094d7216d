/*
 * Stand-in for the payment SDK's bank-slip (boleto) listener: PSCheckout.generateBooklet ends in
 * onSuccess with the slip, or in onFailure with the reason.
 */
package br.com.obnelia.pslibs.checkout_in_app.transparent.listener;

import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PaymentResponseVO;

public interface PSBilletListener {

    void onSuccess(PaymentResponseVO paymentResponseVO);

    void onFailure(Exception exception);
}
