/*
 * Holds one garden summary as Gson reads it from JSON, mapping the Portuguese keys id, nome,
 * imagem and cidade onto fields with plain getters and setters. A key absent from the JSON leaves
 * its field null.
 */
package br.com.prilatix.entity.Garden;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A garden or kitchen garden as listed (garden, kitchenGarden).
 */
public class SimpleGardenEntity implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("nome")
    private String name;

    @SerializedName("imagem")
    private String image;

    /**
     * City name.
     */
    @SerializedName("cidade")
    private String city;

    public SimpleGardenEntity() {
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
