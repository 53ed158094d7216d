/*
 * Reply envelope whose "result" is one string, exposed as value through a renamed field.
 */
package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Envelope whose "result" is a single string (a version, a balance, an image URL, an id).
 */
public class ResultStringEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    /**
     * Gson reads a JSON number or boolean here as its text. An object or array under "result"
     * makes the whole parse fail.
     */
    @SerializedName("result")
    private String value;

    public ResultStringEntity() {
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
