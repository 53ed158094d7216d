/*
 * Reply envelope for dropdown options: a code, a message and a list of DropdownEntity under
 * "result". The element type is fixed in the field, so Gson can parse the reply straight from this
 * class without a TypeToken, unlike ResultWithContentArrayEntity.
 */
package br.com.prilatix.entity;

import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResultDropdownEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    /**
     * Null when the reply has no "result" key, so check it before iterating.
     */
    @SerializedName("result")
    private List<DropdownEntity> result;

    public ResultDropdownEntity() {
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

    public List<DropdownEntity> getResult() {
        return result;
    }

    public void setResult(List<DropdownEntity> result) {
        this.result = result;
    }
}
