/*
 * Describes the most recent transaction together with its period, value and validity date, mapped
 * by Gson. Every field except validity has both a getter and a setter. Validity can only be set by
 * the full constructor or by Gson's reflection, and it is read back through getDateValidity.
 */
package br.com.prilatix.entity.Payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class LastTransactionEntity implements Serializable{

    public static final long serialVersionUID = 1;

    @SerializedName("periodo")
    private String periodic;

    /**
     * Filled from "ultimaTransacao", parsed with the Gson instance's date format.
     */
    @SerializedName("ultimaTransacao")
    private Date dateTransaction;

    @SerializedName("nomeTransacao")
    private String nameTransaction;

    /**
     * The amount is kept as a String, as received.
     */
    @SerializedName("valorTransacao")
    private String value;

    /**
     * No setter exists; getDateValidity is its only accessor.
     */
    @SerializedName("validade")
    private Date validity;

    public LastTransactionEntity(){

    }

    /**
     * The only code path besides Gson that assigns validity.
     */
    public LastTransactionEntity(String periodic, Date dateTransaction, String nameTransaction, String value, Date validity){
        this.periodic = periodic;
        this.dateTransaction = dateTransaction;
        this.nameTransaction = nameTransaction;
        this.value = value;
        this.validity = validity;
    }

    public String getPeriodic() {
        return periodic;
    }

    public void setPeriodic(String periodic) {
        this.periodic = periodic;
    }

    public Date getDateTransaction() {
        return dateTransaction;
    }

    public void setDateTransaction(Date dateTransaction) {
        this.dateTransaction = dateTransaction;
    }

    public String getNameTransaction() {
        return nameTransaction;
    }

    public void setNameTransaction(String nameTransaction) {
        this.nameTransaction = nameTransaction;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getDateValidity() {
        return validity;
    }
}
