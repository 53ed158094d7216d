/*
 * Generic reply envelope with a numeric code, a message and a list of T under "result".
 */
package br.com.prilatix.entity.ResultDefault;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Envelope whose "result" is a list. Parse it through a TypeToken so that Gson builds the T elements.
 */
public class ResultWithContentArrayEntity<T> implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    /**
     * If the raw class is parsed instead of the full generic type, Gson fills this list with its
     * own map objects, and reading an element as T fails with a ClassCastException.
     */
    @SerializedName("result")
    private List<T> result;

    public ResultWithContentArrayEntity() {
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it show through getResult.
     */
    public ResultWithContentArrayEntity(int code, String message, List<T> result) {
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

    public List<T> getResult() {
        return result;
    }

    public void setResult(List<T> result) {
        this.result = result;
    }
}
