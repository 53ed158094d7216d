/*
 * One confirmed phone of the user, with an id plus ddd and number kept as separate strings. The
 * id, not the digits, is what RequestProfessionalDetailedEntity sends as idTelefone to refer to
 * the phone.
 */
package br.com.prilatix.entity.ProfessionalRequest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A confirmed cell phone of the user (dropdownCellPhone).
 */
public class PhoneNumberEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("ddd")
    private String ddd;

    @SerializedName("numero")
    private String number;

    public PhoneNumberEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDdd() {
        return ddd;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
