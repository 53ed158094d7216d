/*
 * Gson model of one suggestion or claim in a list: its id, title, status text and start date.
 */
package br.com.prilatix.entity.Suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * One suggestion or claim of the user (suggestion).
 */
public class SuggestionClaimEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("titulo")
    private String title;

    /**
     * Status is free text as sent, and nothing here limits it to known values.
     */
    @SerializedName("status")
    private String status;

    /**
     * Gson turns the "dataInicio" text into a Date using the date format its Gson instance is set
     * up with. A text it cannot parse in that format makes the whole reply fail to parse.
     */
    @SerializedName("dataInicio")
    private Date initialDate;

    public SuggestionClaimEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getInitialDate() {
        return initialDate;
    }

    public void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
    }
}
