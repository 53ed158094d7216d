/*
 * Stand-in for the payment SDK's bank-slip (boleto) answer: the slip's number (its payable line)
 * and the link to its PDF.
 */
package br.com.obnelia.pslibs.checkout_in_app.transparent.vo;

public class PaymentResponseVO {

    private final String bookletNumber;
    private final String paymentLink;

    public PaymentResponseVO(String bookletNumber, String paymentLink) {
        this.bookletNumber = bookletNumber;
        this.paymentLink = paymentLink;
    }

    public String getBookletNumber() {
        return bookletNumber;
    }

    public String getPaymentLink() {
        return paymentLink;
    }
}
