/*
 * Gson reply holder with only a numeric code and a message, for calls whose answer carries no
 * "result" payload.
 */
package br.com.prilatix.entity.ResultDefault;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Envelope of the calls that answer only a code and a message (0 = success).
 */
public class SimpleResultEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * An absent key leaves 0, which is also the success value, so a reply that lacks "code" reads
     * as a success.
     */
    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    public SimpleResultEntity() {
    }

    public SimpleResultEntity(int code, String message) {
        this.code = code;
        this.message = message;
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
}
