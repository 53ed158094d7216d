package br.com.prilatix.entity.ResultDefault;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One option of a dropdown list: {"id": "...", "nome": "..."}. The id "0" marks the
 * placeholder the screens put first.
 */
public class DropdownEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("nome")
    private String name;

    public DropdownEntity() {
    }

    public DropdownEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
