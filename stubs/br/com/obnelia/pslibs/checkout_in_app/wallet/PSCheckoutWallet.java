/*
 * Stand-in for the payment SDK's wallet entry point: verifies the wallet's saved main card and
 * gives the seller configured through PSCheckout.initTransparent.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet;

import br.com.obnelia.pslibs.checkout_in_app.PSCheckout;
import br.com.obnelia.pslibs.checkout_in_app.wallet.bo.DataStorageApp;
import br.com.obnelia.pslibs.checkout_in_app.wallet.listener.MainCardCallback;
import br.com.obnelia.pslibs.checkout_in_app.wallet.util.PSCheckoutConfig;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.CreditCardVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PSWalletMainCardVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.SellerVO;

public class PSCheckoutWallet {

    /**
     * Answers onSuccess when a main card with a pre-approval code is saved on the device, else
     * onFail. The flag (the SDK's choice of showing its own verification screen) changes nothing
     * here, as the stand-in has no screen.
     */
    public static void mainCardVerified(MainCardCallback callback, boolean showScreen) {
        CreditCardVO card = DataStorageApp.getMainCard(null);
        if (card != null && card.getPreApprovalCode() != null && !card.getPreApprovalCode().isEmpty()) {
            callback.onSuccess(new PSWalletMainCardVO(card));
        } else {
            callback.onFail();
        }
    }

    /** The seller of PSCheckout's configuration, or null before initTransparent. */
    public static SellerVO getSeller() {
        PSCheckoutConfig config = PSCheckout.getConfig();
        return config != null ? new SellerVO(config.getSellerEmail(), config.getSellerToken()) : null;
    }
}
