/*
 * Stand-in for the payment SDK's payment-status query: the seller and the transaction code.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

public class PaymentCheckStatusVO {

    private SellerVO sellerVO;
    private String transactionCode;

    public void setSellerVO(SellerVO sellerVO) {
        this.sellerVO = sellerVO;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }

    public String getTransactionCode() {
        return transactionCode;
    }
}
