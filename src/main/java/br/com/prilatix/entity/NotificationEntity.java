/*
 * Maps a notification's titulo, descricao and imagem JSON keys to a title, a description and an
 * image string through Gson. It has no id field and does not override equals, so instances compare
 * only by identity.
 */
package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One notification of the user.
 */
public class NotificationEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("titulo")
    private String titleNotification;

    @SerializedName("descricao")
    private String description;

    /**
     * Kept as the raw string from the JSON; null when the key is absent.
     */
    @SerializedName("imagem")
    private String image;

    public NotificationEntity() {
    }

    public String getTitleNotification() {
        return titleNotification;
    }

    public void setTitleNotification(String titleNotification) {
        this.titleNotification = titleNotification;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
