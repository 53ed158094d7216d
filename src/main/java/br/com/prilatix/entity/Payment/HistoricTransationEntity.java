/*
 * One row of a transaction history: when it happened, its value and its name, all mapped from JSON
 * keys by Gson.
 */
package br.com.prilatix.entity.Payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class HistoricTransationEntity implements Serializable {

    public static final long serialVersionUID = 1;

    /**
     * Parsed with the Gson instance's configured date format.
     */
    @SerializedName("dataMovimentacao")
    private Date dateTransaction;

    /**
     * The amount is kept as the String received, so any arithmetic or comparison needs parsing
     * first.
     */
    @SerializedName("valorTransacao")
    private String valor;

    @SerializedName("nomeTransacao")
    private String nameTransaction;

    public HistoricTransationEntity(){

    }

    /**
     * Stores the three values as given, without validation.
     */
    public HistoricTransationEntity(Date dateTransaction, String valor, String nameTransaction){
        this.dateTransaction = dateTransaction;
        this.valor = valor;
        this.nameTransaction = nameTransaction;
    }

    public Date getDateTransaction() {
        return dateTransaction;
    }

    public void setDateTransaction(Date dateTransaction) {
        this.dateTransaction = dateTransaction;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getNameTransaction() {
        return nameTransaction;
    }

    public void setNameTransaction(String nameTransaction) {
        this.nameTransaction = nameTransaction;
    }
}
