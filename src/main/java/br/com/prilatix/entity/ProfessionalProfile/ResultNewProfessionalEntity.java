/*
 * Holds the reply to a create-professional call: a numeric code, a message string and, under the
 * JSON key result, the new professional's id as text. Absent keys leave code at 0 and the strings
 * null.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of newProfessional.
 */
public class ResultNewProfessionalEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    /**
     * Free text from the reply; nothing here checks it against code.
     */
    @SerializedName("message")
    private String message;

    /**
     * Id of the professional just created.
     */
    @SerializedName("result")
    private String result;

    public ResultNewProfessionalEntity() {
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

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
