/*
 * Generic reply envelope with a numeric code, a message and a single T under "result".
 */
package br.com.prilatix.entity.ResultDefault;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Envelope whose "result" is one object. Parse it through a TypeToken so that Gson builds T.
 */
public class ResultWithContentEntity<T> implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    /**
     * If the raw class is parsed, Gson turns the JSON object here into its own map type. getResult
     * would then hand back a map instead of a T, and the caller's cast would fail.
     */
    @SerializedName("result")
    private T result;

    public ResultWithContentEntity() {
    }

    /**
     * Keeps the given object as is.
     */
    public ResultWithContentEntity(int code, String message, T result) {
        this.code = code;
        this.message = message;
        this.result = result;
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

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
