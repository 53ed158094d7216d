/*
 * Describes when a species is pruned, as read from JSON: a specific-season id, a day, five
 * frequency flags, and free-text month and season. The flags are independent booleans, and the
 * class sets no rule on how many may be true, so callers decide how to read combinations.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SeasonPruningEntity implements Serializable {

    /**
     * Despite the field name, this is read from the key "epocaPodaEspecifica" and kept as a plain
     * String.
     */
    @SerializedName(value = "epocaPodaEspecifica")
    private String idSeasonPruning;

    /**
     * Primitive int: a missing "dia" key leaves 0, which cannot be told apart from a 0 that was
     * actually sent.
     */
    @SerializedName(value = "dia")
    private int day;

    /**
     * Each absent flag key reads as false, so an entry with no frequency flag set at all is
     * possible.
     */
    @SerializedName(value = "semanal")
    private boolean weekly;

    @SerializedName(value = "quinzenal")
    private boolean biweekly;

    @SerializedName(value = "mensal")
    private boolean monthly;

    @SerializedName(value = "anual")
    private boolean yearly;

    @SerializedName(value = "bianual")
    private boolean biYearly;

    @SerializedName(value = "mes")
    private String month;

    @SerializedName(value = "estacao")
    private String season;

    public SeasonPruningEntity(){}

    /**
     * The boolean arguments come in the order weekly, biweekly, monthly, yearly, biYearly; all
     * five share a type, so a swapped pair compiles and silently changes the schedule.
     */
    public SeasonPruningEntity(String idSeasonPruning, int day, boolean weekly, boolean biweekly, boolean monthly, boolean yearly, boolean biYearly, String month, String season) {
        this.idSeasonPruning = idSeasonPruning;
        this.day = day;
        this.weekly = weekly;
        this.biweekly = biweekly;
        this.monthly = monthly;
        this.yearly = yearly;
        this.biYearly = biYearly;
        this.month = month;
        this.season = season;
    }

    public String getIdSeasonPruning() {
        return idSeasonPruning;
    }

    public void setIdSeasonPruning(String idSeasonPruning) {
        this.idSeasonPruning = idSeasonPruning;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public boolean isWeekly() {
        return weekly;
    }

    public void setWeekly(boolean weekly) {
        this.weekly = weekly;
    }

    public boolean isBiweekly() {
        return biweekly;
    }

    public void setBiweekly(boolean biweekly) {
        this.biweekly = biweekly;
    }

    public boolean isYearly() {
        return yearly;
    }

    public void setYearly(boolean yearly) {
        this.yearly = yearly;
    }

    public boolean isBiYearly() {
        return biYearly;
    }

    public void setBiYearly(boolean biYearly) {
        this.biYearly = biYearly;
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

    public boolean isMonthly() {
        return monthly;
    }

    public void setMonthly(boolean monthly) {
        this.monthly = monthly;
    }
}
