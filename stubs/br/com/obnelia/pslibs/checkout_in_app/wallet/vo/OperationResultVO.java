/*
 * Stand-in for the payment SDK's operation result carried by the wallet service's answers.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

public class OperationResultVO {

    private final boolean success;
    private final String message;

    public OperationResultVO(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    public String getMessage() {
        return message;
    }
}
