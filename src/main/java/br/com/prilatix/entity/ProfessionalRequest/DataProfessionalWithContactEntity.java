/*
 * Holds the full profile of a professional who answered the user's request, as Gson reads it. It
 * covers name, person type, city, a phone split into ddd and numero, a profile image, a list of
 * service chips and a gallery of images. The phone parts stay as separate strings, so anything
 * that needs the full number must join them. Both lists are null, not empty, when their keys are
 * missing.
 */
package br.com.prilatix.entity.ProfessionalRequest;

import br.com.prilatix.entity.ProfessionalProfile.ChipsEntity;
import br.com.prilatix.entity.ProfessionalProfile.ImageProfessionalEntity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A professional who took the user's request (professionalById). Passed as the
 * "professional" extra.
 */
public class DataProfessionalWithContactEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String name;

    /**
     * "F" for a person, "J" for a company.
     */
    @SerializedName("tipoPessoa")
    private String typePerson;

    @SerializedName("cidade")
    private String city;

    /**
     * Area code kept apart from numero; both are strings, so leading zeros survive.
     */
    @SerializedName("ddd")
    private String ddd;

    @SerializedName("numero")
    private String numero;

    @SerializedName("imagem")
    private String image;

    /**
     * Services reuse ChipsEntity, so each one carries its own selected flag alongside its id and
     * name.
     */
    @SerializedName("servicos")
    private List<ChipsEntity> servicesEntity;

    /**
     * Gallery under the imagens key, kept apart from the single profile image above.
     */
    @SerializedName("imagens")
    private List<ImageProfessionalEntity> imageProfessionalEntities;

    public DataProfessionalWithContactEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypePerson() {
        return typePerson;
    }

    public void setTypePerson(String typePerson) {
        this.typePerson = typePerson;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDdd() {
        return ddd;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<ChipsEntity> getServicesEntity() {
        return servicesEntity;
    }

    public void setServicesEntity(List<ChipsEntity> servicesEntity) {
        this.servicesEntity = servicesEntity;
    }

    public List<ImageProfessionalEntity> getImageProfessionalEntities() {
        return imageProfessionalEntities;
    }

    public void setImageProfessionalEntities(List<ImageProfessionalEntity> imageProfessionalEntities) {
        this.imageProfessionalEntities = imageProfessionalEntities;
    }
}
