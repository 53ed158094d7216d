/*
 * Holds one image address read from the JSON key "url". An absent key leaves it null, and Gson
 * uses the no-argument constructor.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One image of a species.
 */
public class ImageListEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("url")
    private String url;

    public ImageListEntity() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
