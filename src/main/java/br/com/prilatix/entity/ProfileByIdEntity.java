/*
 * Gson builds this holder through the no-argument constructor and then fills the English-named
 * fields from the JSON keys nome, email, imagem, cidade and idCidade, as the SerializedName
 * annotations map them.
 */
package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's own profile (profileById).
 */
public class ProfileByIdEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("imagem")
    private String photo;

    @SerializedName("cidade")
    private String city;

    /**
     * idCidade is read as an int here, while ResultLoginEntity.UsuarioEntity reads the same key
     * into a String. A reply without the key leaves 0.
     */
    @SerializedName("idCidade")
    private int idCity;

    public ProfileByIdEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getIdCity() {
        return idCity;
    }

    public void setIdCity(int idCity) {
        this.idCity = idCity;
    }
}
