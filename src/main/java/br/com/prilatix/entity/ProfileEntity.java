/*
 * Holds only a profile id, which Gson writes as the single "id" key. UserEntity carries a list of
 * these under "perfis".
 */
package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A chosen profile as sent to the server: {"id": "..."}.
 */
public class ProfileEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    public ProfileEntity() {
    }

    /**
     * Builds the entry straight from an id string, with no check for null or empty.
     */
    public ProfileEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
