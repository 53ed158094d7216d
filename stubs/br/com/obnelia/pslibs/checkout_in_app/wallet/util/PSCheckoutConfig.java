/*
 * Stand-in for the payment SDK's checkout configuration: the seller's e-mail and token and the
 * environment, handed to PSCheckout.initTransparent.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.util;

import br.com.obnelia.pslibs.checkout_in_app.wallet.api.helper.Environment;

public class PSCheckoutConfig {

    private String sellerEmail;
    private String sellerToken;
    private Environment environment;

    public void setSellerEmail(String sellerEmail) {
        this.sellerEmail = sellerEmail;
    }

    public void setSellerToken(String sellerToken) {
        this.sellerToken = sellerToken;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public String getSellerEmail() {
        return sellerEmail;
    }

    public String getSellerToken() {
        return sellerToken;
    }

    public Environment getEnvironment() {
        return environment;
    }
}
