/*
 * Stand-in for the payment SDK's installment choice of a card payment: amount of each
 * installment, total and count.
 */
package br.com.obnelia.pslibs.checkout_in_app.transparent.vo;

public class InstallmentVO {

    private double amount;
    private Double totalAmount;
    private int quantity;

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }
}
