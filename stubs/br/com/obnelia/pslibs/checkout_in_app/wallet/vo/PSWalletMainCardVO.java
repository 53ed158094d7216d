/*
 * Stand-in for the payment SDK's verified main card, handed to MainCardCallback.onSuccess.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

public class PSWalletMainCardVO {

    private final CreditCardVO card;

    public PSWalletMainCardVO(CreditCardVO card) {
        this.card = card;
    }
}
