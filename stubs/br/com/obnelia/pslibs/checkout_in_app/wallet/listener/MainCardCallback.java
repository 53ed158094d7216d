/*
 * Stand-in for the payment SDK's answer to the wallet's main-card verification.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.listener;

import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PSWalletMainCardVO;

public interface MainCardCallback {

    void onSuccess(PSWalletMainCardVO mainCardVO);

    void onFail();
}
