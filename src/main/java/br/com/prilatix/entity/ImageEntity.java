package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One image of a garden, kitchen garden or professional gallery.
 */
public class ImageEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    /**
     * URL of the image.
     */
    @SerializedName("imagem")
    private String image;

    /**
     * True for the cover image.
     */
    @SerializedName("capa")
    private boolean capa;

    public ImageEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isCapa() {
        return capa;
    }

    public void setCapa(boolean capa) {
        this.capa = capa;
    }
}
