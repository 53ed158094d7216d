/*
 * Wraps one String id under the JSON key id; new ProfissionsByIdEntity("9") writes {"id":"9"}.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProfissionsByIdEntity implements Serializable {

    @SerializedName("id")
    private String id;

    public ProfissionsByIdEntity(String id) {
        this.id = id;
    }

    public ProfissionsByIdEntity(){}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
