/*
 * Holds one recommended product as the server sends it, with Gson mapping the Portuguese JSON keys
 * onto English fields. The price stays text, so it is shown exactly as formatted by the server.
 * The class is Serializable, so it can travel in an Intent extra, and it only holds data.
 */
package br.com.prilatix.entity.Garden;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A product recommended for the user's gardens.
 */
public class IndicationGardenEntity implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    public static final long serialVersionUID = 1L;

    @SerializedName("nomeProduto")
    private String name;

    @SerializedName("descricaoProduto")
    private String description;

    /**
     * Shown after "R$ " as sent, e.g. "19,90".
     */
    @SerializedName("preco")
    private String price;

    /**
     * The product image's address, as the server sends it.
     */
    @SerializedName("imagemProduto")
    private String image;

    /**
     * The product page's address; a screen that opens it, such as the in-app shop, gets it as
     * text.
     */
    @SerializedName("urlProduto")
    private String url;

    public IndicationGardenEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
