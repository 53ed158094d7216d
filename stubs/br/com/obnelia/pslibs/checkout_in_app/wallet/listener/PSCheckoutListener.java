/*
 * Stand-in for the payment SDK's wallet (one-click) checkout listener, used by PaymentPresenter.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.listener;

import android.app.Activity;

import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PagSeguroResponse;

public interface PSCheckoutListener {

    void onProgress(Activity activity);

    void onCloseProgress(Activity activity);

    void onSuccess(PagSeguroResponse response, Activity activity);

    void onFailure(PagSeguroResponse response, Activity activity);
}
