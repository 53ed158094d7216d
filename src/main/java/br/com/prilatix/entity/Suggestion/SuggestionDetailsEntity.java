/*
 * Gson maps a chat message's JSON into this plain holder and back, using the Portuguese key names
 * from the annotations. The two constructors let it be built empty by Gson or filled in one call
 * by app code. Getters and setters only read and write the fields.
 */
package br.com.prilatix.entity.Suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class SuggestionDetailsEntity implements Serializable {

    /**
     * Fixed so that serialized instances stay compatible between builds as long as the field set
     * is unchanged.
     */
    public static final long serialVersionUID = 1L;

    /**
     * Lets code create an empty instance and fill it through the setters.
     */
    public SuggestionDetailsEntity() {
    }

    public SuggestionDetailsEntity(String idSuggestion, String message, Date dateSend, String messageImage, String imageUser,
                                   boolean isAutomatic, boolean isAdmin) {
        this.idSuggestion = idSuggestion;
        this.message = message;
        this.dateSend = dateSend;
        this.messageImage = messageImage;
        this.imageUser = imageUser;
        this.isAutomatic = isAutomatic;
        this.isAdmin = isAdmin;
    }

    /**
     * The JSON key comes from the annotation value, not the field name, so renaming a field leaves
     * parsing intact, while changing the annotation string changes which key is read and written.
     */
    @SerializedName("idSugestaoMensagem")
    private String idSuggestion;
    @SerializedName("mensagem")
    private String message;
    @SerializedName("dataEnvio")
    private Date dateSend;
    @SerializedName("imagemMensagem")
    private String messageImage;
    @SerializedName("fotoUsuario")
    private String imageUser;
    /**
     * When the key is absent from the JSON, Gson leaves both primitive flags at their default of
     * false.
     */
    @SerializedName("mensagemAutomatica")
    private boolean isAutomatic;
    @SerializedName("usuarioAdministrador")
    private boolean isAdmin;

    public String getIdSuggestion() {
        return idSuggestion;
    }

    public void setIdSuggestion(String idSuggestion) {
        this.idSuggestion = idSuggestion;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDateSend() {
        return dateSend;
    }

    public void setDateSend(Date dateSend) {
        this.dateSend = dateSend;
    }

    public String getMessageImage() {
        return messageImage;
    }

    public void setMessageImage(String messageImage) {
        this.messageImage = messageImage;
    }

    public String getImageUser() {
        return imageUser;
    }

    public void setImageUser(String imageUser) {
        this.imageUser = imageUser;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }
}
