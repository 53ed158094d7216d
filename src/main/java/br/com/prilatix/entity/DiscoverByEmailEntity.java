package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Photo (Base64, no prefix) and description of a request to identify a species or vegetable.
 */
public class DiscoverByEmailEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("imagem")
    private String image;

    @SerializedName("descricao")
    private String description;

    public DiscoverByEmailEntity() {
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
