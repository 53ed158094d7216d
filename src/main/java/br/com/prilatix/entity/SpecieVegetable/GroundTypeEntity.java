/*
 * Holds one ground type name read from the JSON key "nome". An absent key leaves it null, and Gson
 * builds the object through the no-argument constructor.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A ground type a species grows in.
 */
public class GroundTypeEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String name;

    public GroundTypeEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
