/*
 * A summary row for one of the user's requests: its id, the professional type wanted, the request
 * date, city and uf, and the contact phone split into ddd and number. It shares JSON keys such as
 * tipoProfissional and dataSolicitacao with ProfessionalRequestByIdEntity, which holds the full
 * details. It adds the id that the detail type lacks.
 */
package br.com.prilatix.entity.ProfessionalRequest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * One of the user's requests for a professional (resendMessage).
 */
public class ProfessionalRequestEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("tipoProfissional")
    private String professionalType;

    /**
     * Gson parses this into a Date; a value in a format the Gson instance does not accept makes
     * the whole read fail.
     */
    @SerializedName("dataSolicitacao")
    private Date requestDate;

    @SerializedName("cidade")
    private String cityName;

    @SerializedName("uf")
    private String uf;

    @SerializedName("ddd")
    private String ddd;

    /**
     * Number only; the area code is in ddd.
     */
    @SerializedName("numero")
    private String phoneNumber;

    public ProfessionalRequestEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProfessionalType() {
        return professionalType;
    }

    public void setProfessionalType(String professionalType) {
        this.professionalType = professionalType;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getDdd() {
        return ddd;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
