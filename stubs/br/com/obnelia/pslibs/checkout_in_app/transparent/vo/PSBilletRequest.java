/*
 * Stand-in for the payment SDK's bank-slip (boleto) request: the payer, the address, the amount
 * and the URL the seller is notified on. The setters chain.
 */
package br.com.obnelia.pslibs.checkout_in_app.transparent.vo;

/**
 * Only getTotalValue and getNottificationUrl read anything back, and PSCheckout.generateBooklet
 * uses just those two: a total of zero or less fails, and so does a notification URL without
 * scheme or host; when paid, the PDF link is built on that URL's scheme and host.
 */
public class PSBilletRequest {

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
    private double totalValue;
    private double amount;
    private int quantity;

    public PSBilletRequest setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
        return this;
    }

    public PSBilletRequest setName(String name) {
        this.name = name;
        return this;
    }

    public PSBilletRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public PSBilletRequest setAreaCode(String areaCode) {
        this.areaCode = areaCode;
        return this;
    }

    public PSBilletRequest setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public PSBilletRequest setStreet(String street) {
        this.street = street;
        return this;
    }

    public PSBilletRequest setAddressComplement(String addressComplement) {
        this.addressComplement = addressComplement;
        return this;
    }

    public PSBilletRequest setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
        return this;
    }

    public PSBilletRequest setDistrict(String district) {
        this.district = district;
        return this;
    }

    public PSBilletRequest setCity(String city) {
        this.city = city;
        return this;
    }

    public PSBilletRequest setState(String state) {
        this.state = state;
        return this;
    }

    public PSBilletRequest setCountry(String country) {
        this.country = country;
        return this;
    }

    public PSBilletRequest setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public PSBilletRequest setDescriptionPayment(String descriptionPayment) {
        this.descriptionPayment = descriptionPayment;
        return this;
    }

    public PSBilletRequest setExtraAmount(String extraAmount) {
        this.extraAmount = extraAmount;
        return this;
    }

    public PSBilletRequest setNottificationUrl(String nottificationUrl) {
        this.nottificationUrl = nottificationUrl;
        return this;
    }

    public PSBilletRequest setTotalValue(double totalValue) {
        this.totalValue = totalValue;
        return this;
    }

    public PSBilletRequest setAmount(double amount) {
        this.amount = amount;
        return this;
    }

    public PSBilletRequest setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public String getNottificationUrl() {
        return nottificationUrl;
    }
}
