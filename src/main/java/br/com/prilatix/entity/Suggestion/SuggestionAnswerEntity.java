/*
 * Body of an answer to a suggestion, holding the message text under "mensagem" and an optional
 * image under "imagem".
 */
package br.com.prilatix.entity.Suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * JSON body of an answer to a suggestion (suggestion + id).
 */
public class SuggestionAnswerEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("mensagem")
    private String message;

    /**
     * "data:image/jpeg;base64,..." or null.
     */
    @SerializedName("imagem")
    private String image;

    public SuggestionAnswerEntity() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImage() {
        return image;
    }

    /**
     * Stores the whole string as given. A bare base64 text without the data URI prefix does not
     * match the form the field comment gives.
     */
    public void setImage(String image) {
        this.image = image;
    }
}
