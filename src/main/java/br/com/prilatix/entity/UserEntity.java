/*
 * Sign-up model filled through its setters and then written by Gson as the request body, with the
 * keys idCidade, nome, email, senha and perfis.
 */
package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Sign-up data: sent as the JSON body of newUser and passed to ChooseProfileActivity
 * as the "userEntity" extra. idCity is 0 until a city is picked.
 */
public class UserEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * Being an int, the 0 left before a city is picked is still written as 0 rather than left out.
     */
    @SerializedName("idCidade")
    private int idCity;

    @SerializedName("nome")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("senha")
    private String password;

    /**
     * Written as "perfis", with each top-level ProfileEntity as {"id": ...}. A null list leaves
     * the key out, since Gson skips null fields by default.
     */
    @SerializedName("perfis")
    private List<ProfileEntity> profile;

    public UserEntity() {
    }

    public int getIdCity() {
        return idCity;
    }

    public void setIdCity(int idCity) {
        this.idCity = idCity;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<ProfileEntity> getProfile() {
        return profile;
    }

    public void setProfile(List<ProfileEntity> profile) {
        this.profile = profile;
    }
}
