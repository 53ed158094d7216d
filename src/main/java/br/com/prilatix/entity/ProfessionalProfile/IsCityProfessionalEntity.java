/*
 * Wraps the reply of a city check: a numeric status code plus the boolean stored under the JSON
 * key result, exposed through isCity().
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of isCity.
 */
public class IsCityProfessionalEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * Defaults to 0, and the flag to false, when the JSON omits them, so an empty reply reads the
     * same as a "no".
     */
    @SerializedName("code")
    private int code;

    /**
     * True when professionals serve the user's city.
     */
    @SerializedName("result")
    private boolean city;

    public IsCityProfessionalEntity() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isCity() {
        return city;
    }

    public void setCity(boolean city) {
        this.city = city;
    }
}
