/*
 * Holds one harvest cycle: a season name from "estacao" and a day count from "periodoDias". Gson
 * builds it through the no-argument constructor.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A harvest cycle of a vegetable.
 */
public class VegetableCropCycleEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("estacao")
    private String season;

    /**
     * Days from planting to harvest; 0 when absent.
     */
    @SerializedName("periodoDias")
    private int periodDays;

    public VegetableCropCycleEntity() {
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    /**
     * A missing period also reads as 0, so callers cannot tell it apart from a real zero-day
     * period.
     */
    public int getPeriodDays() {
        return periodDays;
    }

    public void setPeriodDays(int periodDays) {
        this.periodDays = periodDays;
    }
}
