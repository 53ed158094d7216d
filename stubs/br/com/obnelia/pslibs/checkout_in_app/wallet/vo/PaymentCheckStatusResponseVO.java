/*
 * Stand-in for the payment SDK's answer to a payment-status query: the operation result, an
 * error code and message, and the transaction's status.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

public class PaymentCheckStatusResponseVO {

    public enum Status {
        WAITING_PAYMENT,
        APPROVED,
        AVAILABLE,
        CANCELLED
    }

    private final OperationResultVO operationResult;
    private final String errorCode;
    private final String message;
    private final Status status;

    public PaymentCheckStatusResponseVO(OperationResultVO operationResult, String errorCode, String message, Status status) {
        this.operationResult = operationResult;
        this.errorCode = errorCode;
        this.message = message;
        this.status = status;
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

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "PaymentCheckStatusResponseVO{status=" + status + ", errorCode=" + errorCode + ", message=" + message + "}";
    }
}
