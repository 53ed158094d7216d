/*
 * One professional in the list for a request: id, name, a phone split into ddd and telefone, and
 * an image, all as strings from Gson. This type has an id, which
 * DataProfessionalWithContactEntity, the fuller profile, lacks.
 */
package br.com.prilatix.entity.ProfessionalRequest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A professional listed for a request (professionalWithContact).
 */
public class ProfessionalWithContactEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("nome")
    private String name;

    @SerializedName("ddd")
    private String ddd;

    /**
     * Read from telefone as a string, unlike ProfessionalByRegionEntity where the same key is a
     * long; leading zeros survive here.
     */
    @SerializedName("telefone")
    private String phone;

    @SerializedName("imagem")
    private String image;

    public ProfessionalWithContactEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDdd() {
        return ddd;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
