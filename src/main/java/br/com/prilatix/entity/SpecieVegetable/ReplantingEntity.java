/*
 * Holds one replanting entry read from JSON: two flags under "bianual" and "perene", plus
 * free-text month and season under "mes" and "estacao".
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReplantingEntity implements Serializable {

    /**
     * Primitive flags: when the JSON lacks the key Gson leaves them false, so an absent key and an
     * explicit false read the same.
     */
    @SerializedName(value = "bianual")
    private boolean byYearly;

    @SerializedName(value = "perene")
    private boolean perene;

    @SerializedName(value = "mes")
    private String month;

    @SerializedName(value = "estacao")
    private String season;

    /**
     * Lets Gson create the instance; the fields keep Java defaults (false, null) until they are
     * set.
     */
    public ReplantingEntity(){}

    public ReplantingEntity(boolean byYearly, boolean perene, String month, String season) {
        this.byYearly = byYearly;
        this.perene = perene;
        this.month = month;
        this.season = season;
    }

    public boolean isByYearly() {
        return byYearly;
    }

    public void setByYearly(boolean byYearly) {
        this.byYearly = byYearly;
    }

    public boolean isPerene() {
        return perene;
    }

    public void setPerene(boolean perene) {
        this.perene = perene;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }
}
