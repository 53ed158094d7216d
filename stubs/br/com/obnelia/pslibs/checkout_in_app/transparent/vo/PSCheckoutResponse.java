/*
 * Stand-in for the payment SDK's card checkout answer: the message of the outcome.
 */
package br.com.obnelia.pslibs.checkout_in_app.transparent.vo;

public class PSCheckoutResponse {

    private final String message;

    public PSCheckoutResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
