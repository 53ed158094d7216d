/*
 * Holds the reply to adding a phone: a numeric code, a message and the new phone's id. Unlike
 * ResultNewProfessionalEntity, the id arrives under the key id rather than result. Missing keys
 * leave code at 0 and the strings null.
 */
package br.com.prilatix.entity.ProfessionalRequest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of sendPhoneNumber.
 */
public class ResultAddNewPhoneEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    /**
     * Id of the phone just added.
     */
    @SerializedName("id")
    private String id;

    public ResultAddNewPhoneEntity() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
