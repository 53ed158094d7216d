/*
 * One product entry from a notification's "produtos" list, mapped by Gson from keys such as
 * "nomeProduto" and "urlProduto". The getters and setters store and return values with no checks.
 */
package br.com.prilatix.entity.Garden;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductsEntity implements Serializable{

    /**
     * Fixed at 1, so serialized forms are treated as compatible across field changes.
     */
    public static final long serialVersionUID = 1;

    @SerializedName("nomeProduto")
    private String nameProduct;

    @SerializedName("descricaoProduto")
    private String description;

    @SerializedName("imagemProduto")
    private String image;

    /**
     * Same JSON key that NotificationGardenEntity maps to idProduct.
     */
    @SerializedName("idIrroba")
    private String idIrroba;

    /**
     * Unlike the flag of the same name in NotificationGardenEntity, this one is bound to
     * "produtoSelecionado", so it is read from and written back to the payload.
     */
    @SerializedName("produtoSelecionado")
    private boolean isProductSelected;

    @SerializedName("urlProduto")
    private String url;

    /**
     * Used by Gson, which then sets fields by reflection.
     */
    public ProductsEntity(){

    }

    /**
     * Parameters follow the field order. Four of them are Strings, so swapping two still compiles.
     */
    public ProductsEntity(String nameProduct, String description, String image, String idIrroba, boolean isProductSelected, String url){
        this.nameProduct = nameProduct;
        this.description = description;
        this.image = image;
        this.idIrroba = idIrroba;
        this.isProductSelected = isProductSelected;
        this.url = url;
    }

    public String getNameProduct() {
        return nameProduct;
    }

    public void setNameProduct(String nameProduct) {
        this.nameProduct = nameProduct;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isProductSelected() {
        return isProductSelected;
    }

    public void setProductSelected(boolean productSelected) {
        isProductSelected = productSelected;
    }

    public String getIdIrroba() {
        return idIrroba;
    }

    public void setIdIrroba(String idIrroba) {
        this.idIrroba = idIrroba;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
