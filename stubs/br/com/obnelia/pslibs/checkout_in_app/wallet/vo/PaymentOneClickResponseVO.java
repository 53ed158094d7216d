/*
 * Stand-in for the payment SDK's answer to a one-click payment: the operation result, an error
 * code and message, and the transaction code to poll.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

public class PaymentOneClickResponseVO {

    private final OperationResultVO operationResult;
    private final String errorCode;
    private final String message;
    private final String transactionCode;

    public PaymentOneClickResponseVO(OperationResultVO operationResult, String errorCode, String message, String transactionCode) {
        this.operationResult = operationResult;
        this.errorCode = errorCode;
        this.message = message;
        this.transactionCode = transactionCode;
    }

    public OperationResultVO getOperationResult() {
        return operationResult;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    @Override
    public String toString() {
        return "PaymentOneClickResponseVO{transactionCode=" + transactionCode + ", errorCode=" + errorCode + ", message=" + message + "}";
    }
}
