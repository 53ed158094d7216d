/*
 * Stand-in for the payment SDK's wallet service callback: a result, an error (the call could not
 * be made) or a failure with the service's error code.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.listener;

public interface Callback<T> {

    void onSuccess(T response);

    void onError(Exception e);

    void onFailed(Exception e, String errorCode);
}
