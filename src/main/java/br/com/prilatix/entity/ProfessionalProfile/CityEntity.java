/*
 * One city served by a professional, read by Gson from idCidade, nome and uf. The numeric idCity
 * identifies it, while name and uf are plain text.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A city the professional serves.
 */
public class CityEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * Primitive int, so a missing idCidade key reads as 0 rather than null.
     */
    @SerializedName("idCidade")
    private int idCity;

    @SerializedName("nome")
    private String name;

    @SerializedName("uf")
    private String uf;

    public CityEntity() {
    }

    public int getIdCity() {
        return idCity;
    }

    public void setIdCity(int idCity) {
        this.idCity = idCity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }
}
