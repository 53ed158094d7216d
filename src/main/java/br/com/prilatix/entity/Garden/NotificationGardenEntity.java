/*
 * Holds one garden notification as Gson maps it from JSON with Portuguese keys, together with the
 * list of products it can point to. Serializable lets a whole instance, product list included, be
 * passed as one object. Every JSON name sits in a @SerializedName annotation, so a payload rename
 * means changing the annotation, not the Java field. Two booleans carry selection state: check is
 * bound to the key "checado", while isProductSelected has no annotation. Under Gson's default
 * naming policy, isProductSelected is matched by its own field name.
 */
package br.com.prilatix.entity.Garden;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NotificationGardenEntity implements Serializable {

    /**
     * Fixed at 1. Fields can be added or removed without changing it, and older serialized forms
     * still load, with any missing fields left at their default values.
     */
    public static final long serialVersionUID = 1;

    @SerializedName("idNotificacao")
    private String idNotification;

    /**
     * Uses the same JSON key, "idIrroba", that ProductsEntity binds to its idIrroba field.
     */
    @SerializedName("idIrroba")
    private String idProduct;

    @SerializedName("tipoProduto")
    private String typeProduct;

    @SerializedName("imagemProduto")
    private String imageProduct;

    @SerializedName("nomeProduto")
    private String nameProduct;

    @SerializedName("titulo")
    private String title;

    @SerializedName("descricao")
    private String description;

    /**
     * Filled from "usaProduto". When the key is absent, Gson leaves the primitive at false.
     */
    @SerializedName("usaProduto")
    private boolean isIndication;

    /**
     * Stays null when the payload has no "produtos" key, so check for null before iterating.
     */
    @SerializedName("produtos")
    private List<ProductsEntity> productsEntities;

    @SerializedName("checado")
    private boolean check;

    /**
     * No annotation, so the JSON key is the literal field name unless the Gson instance uses
     * another naming policy.
     */
    private boolean isProductSelected;

    /**
     * No-argument constructor that Gson can call before filling fields by reflection.
     */
    public NotificationGardenEntity(){

    }

    /**
     * Sets every field except check and isProductSelected, which start false. The list is stored
     * by reference, not copied.
     */
    public NotificationGardenEntity(String idNotification, String idProduct,
                                    String typeProduct, String imageProduct,
                                    String nameProduct, String title, String description,
                                    boolean isIndication, List<ProductsEntity> productsEntities){
        this.idNotification = idNotification;
        this.idProduct = idProduct;
        this.typeProduct = typeProduct;
        this.imageProduct = imageProduct;
        this.nameProduct = nameProduct;
        this.title = title;
        this.description = description;
        this.isIndication = isIndication;
        this.productsEntities = productsEntities;
    }

    public String getIdNotification() {
        return idNotification;
    }

    public void setIdNotification(String idNotification) {
        this.idNotification = idNotification;
    }

    public String getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(String idProduct) {
        this.idProduct = idProduct;
    }

    public String getTypeProduct() {
        return typeProduct;
    }

    public void setTypeProduct(String typeProduct) {
        this.typeProduct = typeProduct;
    }

    public String getImageProduct() {
        return imageProduct;
    }

    public void setImageProduct(String imageProduct) {
        this.imageProduct = imageProduct;
    }

    public String getNameProduct() {
        return nameProduct;
    }

    public void setNameProduct(String nameProduct) {
        this.nameProduct = nameProduct;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIndication() {
        return isIndication;
    }

    public void setIndication(boolean indication) {
        isIndication = indication;
    }

    public List<ProductsEntity> getProductsEntities() {
        return productsEntities;
    }

    public void setProductsEntities(List<ProductsEntity> productsEntities) {
        this.productsEntities = productsEntities;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isProductSelected() {
        return isProductSelected;
    }

    public void setProductSelected(boolean productSelected) {
        isProductSelected = productSelected;
    }
}
