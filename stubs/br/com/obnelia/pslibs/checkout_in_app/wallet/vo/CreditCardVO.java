/*
 * Stand-in for the payment SDK's saved wallet card: its pre-approval code (what a one-click
 * payment charges) and its display template code.
 */
package br.com.obnelia.pslibs.checkout_in_app.wallet.vo;

public class CreditCardVO {

    private final String preApprovalCode;
    private final String codTemplate;

    public CreditCardVO(String preApprovalCode, String codTemplate) {
        this.preApprovalCode = preApprovalCode;
        this.codTemplate = codTemplate;
    }

    public String getPreApprovalCode() {
        return preApprovalCode;
    }

    public String getCodTemplate() {
        return codTemplate;
    }
}
