/*
 * Stand-in for the payment SDK's card (transparent checkout) request: the payer, the address,
 * the amount, the card and the installments. The setters chain.
 */
package br.com.obnelia.pslibs.checkout_in_app.transparent.vo;

/**
 * Only the total, card number, CVV, expiry month, expiry year and installments can be read back,
 * and PSCheckout.payTransparentDefault uses only these. The four card fields must not be blank.
 * The total is a decimal string read with Double.parseDouble, so "10,50" cannot be parsed and
 * counts as zero, which is refused. Null installments count as 1 installment, and setQuantity has
 * no effect on the installment count.
 */
public class PSTransparentDefaultRequest {

    private String documentNumber;
    private String name;
    private String email;
    private String areaCode;
    private String phoneNumber;
    private String street;
    private String addressComplement;
    private String addressNumber;
    private String district;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private String descriptionPayment;
    private String extraAmount;
    private String nottificationUrl;
    private String totalValue;
    private String amount;
    private int quantity;
    private String creditCardName;
    private String creditCard;
    private String cvv;
    private String expMonth;
    private String expYear;
    private String birthDate;
    private InstallmentVO installments;

    public PSTransparentDefaultRequest setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
        return this;
    }

    public PSTransparentDefaultRequest setName(String name) {
        this.name = name;
        return this;
    }

    public PSTransparentDefaultRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public PSTransparentDefaultRequest setAreaCode(String areaCode) {
        this.areaCode = areaCode;
        return this;
    }

    public PSTransparentDefaultRequest setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public PSTransparentDefaultRequest setStreet(String street) {
        this.street = street;
        return this;
    }

    public PSTransparentDefaultRequest setAddressComplement(String addressComplement) {
        this.addressComplement = addressComplement;
        return this;
    }

    public PSTransparentDefaultRequest setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
        return this;
    }

    public PSTransparentDefaultRequest setDistrict(String district) {
        this.district = district;
        return this;
    }

    public PSTransparentDefaultRequest setCity(String city) {
        this.city = city;
        return this;
    }

    public PSTransparentDefaultRequest setState(String state) {
        this.state = state;
        return this;
    }

    public PSTransparentDefaultRequest setCountry(String country) {
        this.country = country;
        return this;
    }

    public PSTransparentDefaultRequest setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public PSTransparentDefaultRequest setDescriptionPayment(String descriptionPayment) {
        this.descriptionPayment = descriptionPayment;
        return this;
    }

    public PSTransparentDefaultRequest setExtraAmount(String extraAmount) {
        this.extraAmount = extraAmount;
        return this;
    }

    public PSTransparentDefaultRequest setNottificationUrl(String nottificationUrl) {
        this.nottificationUrl = nottificationUrl;
        return this;
    }

    public PSTransparentDefaultRequest setTotalValue(String totalValue) {
        this.totalValue = totalValue;
        return this;
    }

    public PSTransparentDefaultRequest setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public PSTransparentDefaultRequest setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public PSTransparentDefaultRequest setCreditCardName(String creditCardName) {
        this.creditCardName = creditCardName;
        return this;
    }

    public PSTransparentDefaultRequest setCreditCard(String creditCard) {
        this.creditCard = creditCard;
        return this;
    }

    public PSTransparentDefaultRequest setCvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    public PSTransparentDefaultRequest setExpMonth(String expMonth) {
        this.expMonth = expMonth;
        return this;
    }

    public PSTransparentDefaultRequest setExpYear(String expYear) {
        this.expYear = expYear;
        return this;
    }

    public PSTransparentDefaultRequest setBirthDate(String birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    public PSTransparentDefaultRequest setInstallments(InstallmentVO installments) {
        this.installments = installments;
        return this;
    }

    public String getTotalValue() {
        return totalValue;
    }

    public String getCreditCard() {
        return creditCard;
    }

    public String getCvv() {
        return cvv;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public InstallmentVO getInstallments() {
        return installments;
    }
}
