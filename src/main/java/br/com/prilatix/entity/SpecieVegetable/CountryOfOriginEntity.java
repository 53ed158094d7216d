/*
 * Holds one origin name read from the JSON key "nome". An absent key leaves it null, and Gson
 * builds the object through the no-argument constructor.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A place a species comes from.
 */
public class CountryOfOriginEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String name;

    public CountryOfOriginEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
