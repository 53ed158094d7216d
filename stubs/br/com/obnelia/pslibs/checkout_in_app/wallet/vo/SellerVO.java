/*
 * Stand-in for the payment SDK's seller: the e-mail and token given to PSCheckoutConfig.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

public class SellerVO {

    private final String email;
    private final String token;

    public SellerVO(String email, String token) {
        this.email = email;
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
