/*
 * One purchasable plan, holding its price, credits granted, bonus, validity in months, next
 * recharge date, description and totals, all mapped from JSON keys by Gson. Money and credit
 * amounts are Strings. Bonus and month are ints, so a missing key for either reads as 0.
 */
package br.com.prilatix.entity.Payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PlansEntity implements Serializable {

    public static final long serialVersionUID = 1;

    @SerializedName("id")
    private String id;

    /**
     * The price is kept as the received String, so it must be parsed before use in arithmetic.
     */
    @SerializedName("valor")
    private String valuePlan;

    /**
     * The String count of credits the plan grants; creditTotal holds a separate total.
     */
    @SerializedName("creditosConcedidos")
    private String credits;

    @SerializedName("nome")
    private String name;

    @SerializedName("bonus")
    private int bonus;

    /**
     * Filled from "mesValidade" and exposed as getMonth/setMonth.
     */
    @SerializedName("mesValidade")
    private int month;

    /**
     * Parsed with the Gson instance's configured date format; null when the key is absent.
     */
    @SerializedName("proximaRecarga")
    private Date nextRecharge;

    @SerializedName("descricao")
    private String description;

    /**
     * Filled from "totalPago"; a String like valuePlan.
     */
    @SerializedName("totalPago")
    private String valueTotal;

    @SerializedName("totalCredito")
    private String creditTotal;

    public PlansEntity(){

    }

    /**
     * Parameter order matches field order. Seven of the ten parameters are Strings or Dates placed
     * next to each other, so a positional mix-up still compiles.
     */
    public PlansEntity(String id, String valuePlan, String credits, String name, int bonus, int month, Date nextRecharge, String description, String valueTotal, String creditTotal){
        this.id = id;
        this.valuePlan = valuePlan;
        this.credits = credits;
        this.name = name;
        this.bonus = bonus;
        this.month = month;
        this.nextRecharge = nextRecharge;
        this.description = description;
        this.valueTotal = valueTotal;
        this.creditTotal = creditTotal;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getValuePlan() {
        return valuePlan;
    }

    public void setValuePlan(String valuePlan) {
        this.valuePlan = valuePlan;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public Date getNextRecharge() {
        return nextRecharge;
    }

    public void setNextRecharge(Date nextRecharge) {
        this.nextRecharge = nextRecharge;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValueTotal() {
        return valueTotal;
    }

    public void setValueTotal(String valueTotal) {
        this.valueTotal = valueTotal;
    }

    public String getCreditTotal() {
        return creditTotal;
    }

    public void setCreditTotal(String creditTotal) {
        this.creditTotal = creditTotal;
    }
}
