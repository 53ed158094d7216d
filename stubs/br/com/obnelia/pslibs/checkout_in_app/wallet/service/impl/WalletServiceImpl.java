/*
 * Stand-in for the payment SDK's wallet service. A billing service, so it answers UNPAID: a
 * one-click payment comes back with an error result saying no payment was made. Only when test
 * code has called PSCheckout.setPaidForTests(true) does it accept a payment (seller, wallet token
 * and the card's pre-approval code present), issuing a transaction that the status query then
 * reports APPROVED. Transactions are kept in memory. Callbacks run on the caller's thread.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.service.impl;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import br.com.obnelia.pslibs.checkout_in_app.PSCheckout;
import br.com.obnelia.pslibs.checkout_in_app.wallet.listener.Callback;
import br.com.obnelia.pslibs.checkout_in_app.wallet.service.WalletService;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.OperationResultVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PSCheckoutRequest;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentCheckStatusResponseVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentCheckStatusVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PaymentOneClickResponseVO;

public class WalletServiceImpl implements WalletService {

    private static final Map<String, PaymentCheckStatusResponseVO.Status> transactions = new ConcurrentHashMap<>();

    @Override
    public void oneClickPayment(String token, PSCheckoutRequest request, Callback<PaymentOneClickResponseVO> callback) {
        if (!PSCheckout.isPaid()) {
            callback.onSuccess(new PaymentOneClickResponseVO(new OperationResultVO(false, PSCheckout.MESSAGE_UNPAID),
                    "UNPAID", PSCheckout.MESSAGE_UNPAID, null));
            return;
        }
        if (request.getSellerVO() == null) {
            callback.onFailed(new Exception("Checkout não configurado: vendedor ausente."), "SELLER");
            return;
        }
        if (token == null || token.isEmpty()) {
            callback.onFailed(new Exception("Sessão da carteira ausente."), "TOKEN");
            return;
        }
        if (request.getPreApprovalCode() == null || request.getPreApprovalCode().isEmpty()) {
            callback.onFailed(new Exception("Cartão sem pré-aprovação."), "PRE_APPROVAL");
            return;
        }
        String transactionCode = UUID.randomUUID().toString().toUpperCase(Locale.US);
        transactions.put(transactionCode, PaymentCheckStatusResponseVO.Status.APPROVED);
        callback.onSuccess(new PaymentOneClickResponseVO(new OperationResultVO(true, "Pagamento recebido."),
                null, "Pagamento recebido: " + request.getReferenceCode(), transactionCode));
    }

    @Override
    public void checkPaymentStatus(String token, PaymentCheckStatusVO paymentCheckStatusVO, Callback<PaymentCheckStatusResponseVO> callback) {
        String transactionCode = paymentCheckStatusVO.getTransactionCode();
        PaymentCheckStatusResponseVO.Status status = transactionCode != null ? transactions.get(transactionCode) : null;
        if (status == null) {
            callback.onFailed(new Exception("Transação desconhecida: " + transactionCode), "NOT_FOUND");
            return;
        }
        callback.onSuccess(new PaymentCheckStatusResponseVO(new OperationResultVO(true, "Consulta realizada."),
                null, "Transação " + status.name(), status));
    }
}
