/*
 * Gathers the payer's postal address as separate text fields mapped by Gson from Portuguese keys,
 * so each part can be read or set on its own. Unlike KitchenGardenEntity, the city here is a plain
 * name with a separate uf field, not an id or a nested object.
 */
package br.com.prilatix.entity.Payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The payer's address. Passed to PayTicketActivity as the "address" extra.
 */
public class AddressByPaymentEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * Postal code as text, so digits and any formatting come through exactly as sent.
     */
    @SerializedName("cep")
    private String cep;

    @SerializedName("logradouro")
    private String address;

    @SerializedName("numero")
    private String number;

    @SerializedName("complemento")
    private String complement;

    @SerializedName("bairro")
    private String neighborhood;

    /**
     * City name.
     */
    @SerializedName("cidade")
    private String city;

    /**
     * State field held apart from the city name; nothing in this class joins the two.
     */
    @SerializedName("uf")
    private String uf;

    public AddressByPaymentEntity() {
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }
}
