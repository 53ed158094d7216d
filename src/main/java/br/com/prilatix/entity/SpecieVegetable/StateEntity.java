/*
 * Wraps a single state abbreviation read from the JSON key "sigla"; the value is kept as given,
 * with no check on length or case.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StateEntity implements Serializable {

    @SerializedName(value = "sigla")
    private String uf;

    public StateEntity(String uf) {
        this.uf = uf;
    }

    public StateEntity(){}

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }
}
