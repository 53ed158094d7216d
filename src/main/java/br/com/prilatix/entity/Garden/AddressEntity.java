/*
 * Holds the address fields that Gson reads from a postcode lookup, mapping the Portuguese JSON
 * keys onto English field names. It is Serializable, so it can travel in an Intent extra. It only
 * holds data and has no logic.
 */
package br.com.prilatix.entity.Garden;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Address found for a CEP (cepAPI).
 */
public class AddressEntity implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    public static final long serialVersionUID = 1L;

    @SerializedName("logradouro")
    private String address;

    @SerializedName("bairro")
    private String neighborhood;

    @SerializedName("complemento")
    private String complement;

    /**
     * City name.
     */
    @SerializedName("localidade")
    private String location;

    /**
     * IBGE code of the city, used as the city id; 0 when absent.
     */
    @SerializedName("ibge")
    private int ibge;

    /**
     * Gson and Java serialization both need this no-argument constructor.
     */
    public AddressEntity() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getIbge() {
        return ibge;
    }

    public void setIbge(int ibge) {
        this.ibge = ibge;
    }
}
