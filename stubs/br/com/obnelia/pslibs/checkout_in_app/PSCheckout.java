/*
 * Stand-in for the payment SDK's entry point (the SDK is served by no registry). It is a billing
 * service, so it answers UNPAID: a bank-slip (boleto) request ends in PSBilletListener.onFailure and
 * a card payment in PSCheckoutListener.onFailure, each with a message saying that no payment was
 * made. The wallet's one-click payment (WalletServiceImpl) answers the same way.
 *
 * Test-only switch: PSCheckout.setPaidForTests(true) makes the service answer PAID, so tests can
 * follow the app's success paths. Only test code may call it; the app never does. When paid, the
 * answers are built from the request alone: a slip gets a generated number and a PDF link on the
 * host of the request's notification URL (<scheme>://<host:port>/files/boleto-<number>.pdf); a card
 * payment gets an approval message with a generated transaction code.
 *
 * Listeners are called synchronously on the caller's thread.
 */
package br.com.obnelia.pslibs.checkout_in_app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import br.com.obnelia.pslibs.checkout_in_app.transparent.listener.PSBilletListener;
import br.com.obnelia.pslibs.checkout_in_app.transparent.listener.PSCheckoutListener;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PSBilletRequest;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PSCheckoutResponse;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PSTransparentDefaultRequest;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PaymentResponseVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.util.PSCheckoutConfig;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class PSCheckout {

    public static final String MESSAGE_UNPAID = "Pagamento não realizado: o serviço de cobrança não está disponível.";

    private static volatile boolean paid = false;
    private static volatile PSCheckoutConfig config;
    private static final AtomicLong bookletSequence = new AtomicLong(System.currentTimeMillis() % 100000000L);

    /** Test-only: switches the billing service between answering unpaid (default) and paid. */
    public static void setPaidForTests(boolean isPaid) {
        paid = isPaid;
    }

    public static boolean isPaid() {
        return paid;
    }

    public static PSCheckoutConfig getConfig() {
        return config;
    }

    public static void initTransparent(Activity activity, PSCheckoutConfig checkoutConfig) {
        config = checkoutConfig;
    }

    public static void generateBooklet(PSBilletRequest request, PSBilletListener listener, Activity activity) {
        String error = paid ? checkSeller() : MESSAGE_UNPAID;
        if (error == null && request.getTotalValue() <= 0) {
            error = "Valor do boleto inválido.";
        }
        String base = baseOf(request.getNottificationUrl());
        if (error == null && base == null) {
            error = "URL de notificação inválida.";
        }
        if (error != null) {
            listener.onFailure(new Exception(error));
            return;
        }
        long cents = Math.round(request.getTotalValue() * 100);
        String number = String.format(Locale.US, "%015d%022d%010d",
                bookletSequence.incrementAndGet(), System.currentTimeMillis(), cents);
        listener.onSuccess(new PaymentResponseVO(number, base + "/files/boleto-" + number + ".pdf"));
    }

    public static void payTransparentDefault(PSTransparentDefaultRequest request, PSCheckoutListener listener, Activity activity) {
        listener.onProcessing();
        String error = paid ? checkSeller() : MESSAGE_UNPAID;
        if (error == null && (isEmpty(request.getCreditCard()) || isEmpty(request.getCvv())
                || isEmpty(request.getExpMonth()) || isEmpty(request.getExpYear()))) {
            error = "Dados do cartão incompletos.";
        }
        double total = 0;
        try {
            total = Double.parseDouble(request.getTotalValue());
        } catch (RuntimeException e) {
            // left at 0: refused below
        }
        if (error == null && total <= 0) {
            error = "Valor do pagamento inválido.";
        }
        if (error != null) {
            listener.onFailure(new PSCheckoutResponse(error));
            return;
        }
        int installments = request.getInstallments() != null ? request.getInstallments().getQuantity() : 1;
        listener.onSuccess(new PSCheckoutResponse(String.format(Locale.US,
                "Pagamento aprovado: transação %s, R$ %.2f em %dx.",
                UUID.randomUUID().toString().toUpperCase(Locale.US), total, Math.max(1, installments))));
    }

    /** The SDK's own screens would take their results here; the stand-in opens none. */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** The SDK's own permission requests would be answered here; the stand-in makes none. */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Nothing is held per screen; the configuration stays for the next screen that pays. */
    public static void onDestroy() {
    }

    private static String checkSeller() {
        if (config == null || isEmpty(config.getSellerEmail()) || isEmpty(config.getSellerToken())) {
            return "Checkout não configurado: informe o e-mail e o token do vendedor.";
        }
        return null;
    }

    private static String baseOf(String url) {
        if (isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
