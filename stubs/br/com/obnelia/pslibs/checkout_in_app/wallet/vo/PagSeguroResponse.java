/*
 * Stand-in for the payment SDK's outcome of a wallet payment, handed to the wallet
 * PSCheckoutListener: an error code and message on failure, a status on success, with the
 * transaction, the card template and the request it answers.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

import java.util.Date;

public class PagSeguroResponse {

    private final String code;
    private final String message;
    private final String status;
    private final String transactionCode;
    private final Date date;
    private final String codTemplate;
    private final String referenceCode;
    private final PSCheckoutRequest request;

    public PagSeguroResponse(String code, String message, String transactionCode, Date date, String codTemplate, String referenceCode, PSCheckoutRequest request) {
        this.code = code;
        this.message = message;
        this.status = null;
        this.transactionCode = transactionCode;
        this.date = date;
        this.codTemplate = codTemplate;
        this.referenceCode = referenceCode;
        this.request = request;
    }

    public PagSeguroResponse(String status, String transactionCode, Date date, String codTemplate, String referenceCode, PSCheckoutRequest request) {
        this.code = null;
        this.message = null;
        this.status = status;
        this.transactionCode = transactionCode;
        this.date = date;
        this.codTemplate = codTemplate;
        this.referenceCode = referenceCode;
        this.request = request;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
