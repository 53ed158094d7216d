/*
 * Holds one climate name read from the JSON key "nome". An absent key leaves it null, and Gson
 * builds the object through the no-argument constructor.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A climate a species grows in.
 */
public class ClimateEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String name;

    public ClimateEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
