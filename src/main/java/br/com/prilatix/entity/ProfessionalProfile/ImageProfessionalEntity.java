/*
 * Wraps one image string under the JSON key imagem; ProfessionalEntity carries a list of these
 * under imagens.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageProfessionalEntity implements Serializable{

    @SerializedName("imagem")
    private String image;

    public ImageProfessionalEntity(String image) {
        this.image = image;
    }

    public ImageProfessionalEntity(){}

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

}
