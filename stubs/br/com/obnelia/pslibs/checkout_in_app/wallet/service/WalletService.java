/*
 * Stand-in for the payment SDK's wallet service: a one-click payment with the saved card and the
 * status query of its transaction.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.service;

import br.com.obnelia.pslibs.checkout_in_app.wallet.listener.Callback;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PSCheckoutRequest;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentCheckStatusResponseVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentCheckStatusVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentOneClickResponseVO;

public interface WalletService {

    void oneClickPayment(String token, PSCheckoutRequest request, Callback<PaymentOneClickResponseVO> callback);

    void checkPaymentStatus(String token, PaymentCheckStatusVO paymentCheckStatusVO, Callback<PaymentCheckStatusResponseVO> callback);
}
