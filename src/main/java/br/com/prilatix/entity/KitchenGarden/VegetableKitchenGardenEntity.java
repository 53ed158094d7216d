/*
 * Records one planting of a vegetable in a kitchen garden. It links the garden, vegetable and
 * planting-location ids with a date, a plant count and an area, and Gson fills it from JSON or
 * writes it out. Unlike the other entities here, it declares no serialVersionUID. The JVM
 * therefore computes one from the class shape, and any change to members changes that value.
 */
package br.com.prilatix.entity.KitchenGarden;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class VegetableKitchenGardenEntity implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("idHorta")
    private String idKitchenGarden;

    @SerializedName("idHortalica")
    private String idVegetable;

    @SerializedName("imagem")
    private String image;

    /**
     * The location id and its display name are stored separately, and setting one does not update
     * the other.
     */
    @SerializedName("idLocalPlantio")
    private String idPlantationLocale;

    @SerializedName("localPlantio")
    private String namePlantationLocale;

    /**
     * Parsed with whatever date format the Gson instance is configured with. A string in another
     * format fails deserialization.
     */
    @SerializedName("dataPlantio")
    private Date plantationDate;

    /**
     * A primitive, so a missing "quantidade" key reads as 0, the same as an explicit zero.
     */
    @SerializedName("quantidade")
    private int quantity;

    /**
     * Stored as a double; the class states no unit.
     */
    @SerializedName("areaPlantio")
    private double plantingArea;

    /**
     * Parameter order follows field order. The six leading Strings can be swapped without a
     * compile error.
     */
    public VegetableKitchenGardenEntity(String id, String idKitchenGarden, String idVegetable, String image, String idPlantationLocale, String namePlantationLocale, Date plantationDate, int quantity, double plantingArea) {
        this.id = id;
        this.idKitchenGarden = idKitchenGarden;
        this.idVegetable = idVegetable;
        this.image = image;
        this.idPlantationLocale = idPlantationLocale;
        this.namePlantationLocale = namePlantationLocale;
        this.plantationDate = plantationDate;
        this.quantity = quantity;
        this.plantingArea = plantingArea;
    }

    /**
     * No-argument constructor for Gson and for callers that fill the object through setters.
     */
    public VegetableKitchenGardenEntity(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdKitchenGarden() {
        return idKitchenGarden;
    }

    public void setIdKitchenGarden(String idKitchenGarden) {
        this.idKitchenGarden = idKitchenGarden;
    }

    public String getIdVegetable() {
        return idVegetable;
    }

    public void setIdVegetable(String idVegetable) {
        this.idVegetable = idVegetable;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIdPlantationLocale() {
        return idPlantationLocale;
    }

    public void setIdPlantationLocale(String idPlantationLocale) {
        this.idPlantationLocale = idPlantationLocale;
    }

    public String getNamePlantationLocale() {
        return namePlantationLocale;
    }

    public void setNamePlantationLocale(String namePlantationLocale) {
        this.namePlantationLocale = namePlantationLocale;
    }

    public Date getPlantationDate() {
        return plantationDate;
    }

    public void setPlantationDate(Date plantationDate) {
        this.plantationDate = plantationDate;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getPlantingArea() {
        return plantingArea;
    }

    public void setPlantingArea(double plantingArea) {
        this.plantingArea = plantingArea;
    }
}
