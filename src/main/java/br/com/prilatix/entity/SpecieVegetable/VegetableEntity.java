/*
 * Vegetable-specific species data: a seed count under "numeroSementes" and free-text differentials
 * under "diferenciais". This is the element type SpecieByIdEntity lists under "hortalica".
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VegetableEntity implements Serializable {

    /**
     * Primitive int, so a missing key reads as 0 seeds, the same as an explicit 0.
     */
    @SerializedName(value = "numeroSementes")
    private int numberSeeds;

    @SerializedName(value = "diferenciais")
    private String differential;

    public VegetableEntity(){}

    public VegetableEntity(int numberSeeds, String differential) {
        this.numberSeeds = numberSeeds;
        this.differential = differential;
    }

    public int getNumberSeeds() {
        return numberSeeds;
    }

    public void setNumberSeeds(int numberSeeds) {
        this.numberSeeds = numberSeeds;
    }

    public String getDifferential() {
        return differential;
    }

    public void setDifferential(String differential) {
        this.differential = differential;
    }
}
