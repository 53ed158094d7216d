/*
 * Carries payment settings read from JSON: two notification values, a seller email and a token.
 * Getters and setters return and store them unchanged.
 */
package br.com.prilatix.entity.Payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CredentialsPaymentEntity implements Serializable{

    public static final long serialVersionUID = 1;

    /**
     * The Java field name and the JSON key "notificacaoAvulso" differ in their last letter, so
     * search the payload by the key.
     */
    @SerializedName("notificacaoAvulso")
    private String notificacaoAvulsa;

    @SerializedName("notificacaoAssinatura")
    private String notificacaoAssinatura;

    @SerializedName("sellerEmail")
    private String sellerEmail;

    /**
     * Not transient, so the token is included whenever this object is Java-serialized.
     */
    @SerializedName("token")
    private String token;

    public CredentialsPaymentEntity(){

    }

    /**
     * Arguments are assigned in the same order as the fields. All four are Strings, so a swap
     * compiles silently.
     */
    public CredentialsPaymentEntity(String notificacaoAvulsa, String notificacaoAssinatura, String sellerEmail, String token){
        this.notificacaoAvulsa = notificacaoAvulsa;
        this.notificacaoAssinatura = notificacaoAssinatura;
        this.sellerEmail = sellerEmail;
        this.token = token;
    }

    public String getNotificacaoAvulsa() {
        return notificacaoAvulsa;
    }

    public void setNotificacaoAvulsa(String notificacaoAvulsa) {
        this.notificacaoAvulsa = notificacaoAvulsa;
    }

    public String getNotificacaoAssinatura() {
        return notificacaoAssinatura;
    }

    public void setNotificacaoAssinatura(String notificacaoAssinatura) {
        this.notificacaoAssinatura = notificacaoAssinatura;
    }

    public String getSellerEmail() {
        return sellerEmail;
    }

    public void setSellerEmail(String sellerEmail) {
        this.sellerEmail = sellerEmail;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
