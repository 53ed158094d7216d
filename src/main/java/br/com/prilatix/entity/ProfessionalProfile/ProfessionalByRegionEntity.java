/*
 * Holds one regional professional's card data as Gson maps it from Portuguese keys: name, service
 * type, city with uf, a phone and an image. The phone is a long because an int could not hold a
 * value like 19912345678, which exceeds 2147483647. As a number it carries no leading zeros or
 * formatting, so any display must format the digits itself.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A professional of the user's region (professionalByRegion).
 */
public class ProfessionalByRegionEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String name;

    @SerializedName("tipoAtendimento")
    private String typeService;

    /**
     * City comes as a name string with uf in its own field, not as a numeric id as in CityEntity.
     */
    @SerializedName("cidade")
    private String city;

    @SerializedName("uf")
    private String uf;

    /**
     * DDD and number as one number, e.g. 19912345678.
     */
    @SerializedName("telefone")
    private long phone;

    @SerializedName("imagem")
    private String image;

    public ProfessionalByRegionEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeService() {
        return typeService;
    }

    public void setTypeService(String typeService) {
        this.typeService = typeService;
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

    public long getPhone() {
        return phone;
    }

    public void setPhone(long phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
