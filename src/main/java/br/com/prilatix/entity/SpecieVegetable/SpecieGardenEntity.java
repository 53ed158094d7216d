/*
 * Links one species to one garden as a JSON record: its own id, the garden and species ids, a
 * planting location given both as an id and as text, a size with its unit, a flower flag, a
 * quantity and an image. The ids and the two location values are plain Strings, so nothing here
 * ties them to existing records or keeps the location id and text consistent.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SpecieGardenEntity implements Serializable {


    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "idJardim")
    private String idJardim;

    @SerializedName(value = "idEspecie")
    private String idEspecie;

    @SerializedName(value = "idLocalPlantio")
    private String idPlantingLocal;

    @SerializedName(value = "localPlantio")
    private String plantingLocal;

    /**
     * A bare number whose meaning depends on measureUnit, so the two belong together, for example
     * 2.5 read alongside the unit under "unidadeMedicao".
     */
    @SerializedName(value = "tamanho")
    private double tamanho;

    /**
     * Primitive flag: a missing "possuiFlor" key reads as false.
     */
    @SerializedName(value = "possuiFlor")
    private boolean hasFlower;

    /**
     * Primitive int: a missing "quantidade" key reads as 0, and negative values are not rejected.
     */
    @SerializedName(value = "quantidade")
    private int quantity;

    @SerializedName(value = "imagem")
    private String image;

    @SerializedName(value = "unidadeMedicao")
    private String measureUnit;

    public SpecieGardenEntity(){}

    /**
     * Ten arguments in field order; id, idJardim, idEspecie, idPlantingLocal and plantingLocal are
     * five Strings in a row, so a swap compiles without warning.
     */
    public SpecieGardenEntity(String id, String idJardim, String idEspecie, String idPlantingLocal, String plantingLocal, double tamanho, boolean hasFlower, int quantity, String image, String measureUnit) {
        this.id = id;
        this.idJardim = idJardim;
        this.idEspecie = idEspecie;
        this.idPlantingLocal = idPlantingLocal;
        this.plantingLocal = plantingLocal;
        this.tamanho = tamanho;
        this.hasFlower = hasFlower;
        this.quantity = quantity;
        this.image = image;
        this.measureUnit = measureUnit;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdJardim() {
        return idJardim;
    }

    public void setIdJardim(String idJardim) {
        this.idJardim = idJardim;
    }

    public String getIdEspecie() {
        return idEspecie;
    }

    public void setIdEspecie(String idEspecie) {
        this.idEspecie = idEspecie;
    }

    public String getIdPlantingLocal() {
        return idPlantingLocal;
    }

    public void setIdPlantingLocal(String idPlantingLocal) {
        this.idPlantingLocal = idPlantingLocal;
    }

    public String getPlantingLocal() {
        return plantingLocal;
    }

    public void setPlantingLocal(String plantingLocal) {
        this.plantingLocal = plantingLocal;
    }

    public double getTamanho() {
        return tamanho;
    }

    public void setTamanho(double tamanho) {
        this.tamanho = tamanho;
    }

    public boolean isHasFlower() {
        return hasFlower;
    }

    public void setHasFlower(boolean hasFlower) {
        this.hasFlower = hasFlower;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(String measureUnit) {
        this.measureUnit = measureUnit;
    }
}
