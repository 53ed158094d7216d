/*
 * Holds one pruning type read from the JSON key "nome" into a field called nameType, so its getter
 * is getNameType, not getName. An absent key leaves null.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A pruning type of a species.
 */
public class PruningEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String nameType;

    public PruningEntity() {
    }

    public String getNameType() {
        return nameType;
    }

    public void setNameType(String nameType) {
        this.nameType = nameType;
    }
}
