/*
 * Holds one disease name read from the JSON key "nome" into a field called nameType, so its getter
 * is getNameType, not getName. An absent key leaves null.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A disease of a species.
 */
public class DiseaseEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String nameType;

    public DiseaseEntity() {
    }

    public String getNameType() {
        return nameType;
    }

    public void setNameType(String nameType) {
        this.nameType = nameType;
    }
}
