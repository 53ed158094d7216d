/*
 * Search request sent as JSON, combining free text under "pesquisa" with optional filters for
 * state, size, light, water need, category, and leaf and flower colour lists. Every field is a
 * reference type, so any filter can be left null.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SearchSpecieEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("estado")
    private String state;

    /**
     * A boxed Double, unlike the primitive size fields in the other classes, so a search can carry
     * no size at all; with Gson's default settings a null field is left out of the written JSON.
     */
    @SerializedName("porte")
    private Double porte;

    @SerializedName("luminosidade")
    private String luminosity;

    @SerializedName("necessidadeHidrica")
    private String waterNeed;

    @SerializedName("categoria")
    private String category;

    @SerializedName("pesquisa")
    private String search;

    /**
     * Uses the same "corFolhas" and "corFlores" keys and element types as
     * AdvancedFilterFormattedEntity, so those lists can be passed between the two classes.
     */
    @SerializedName("corFolhas")
    private List<LeafEntity> leaf;

    @SerializedName("corFlores")
    private List<FlowerEntity> flower;

    /**
     * Parameters follow field order; five of the first six are Strings, so a misplaced argument
     * compiles without any error.
     */
    public SearchSpecieEntity(String state, Double porte, String luminosity, String waterNeed, String category, String search, List<LeafEntity> leaf, List<FlowerEntity> flower) {
        this.state = state;
        this.porte = porte;
        this.luminosity = luminosity;
        this.waterNeed = waterNeed;
        this.category = category;
        this.search = search;
        this.leaf = leaf;
        this.flower = flower;
    }

    public SearchSpecieEntity(){}

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Double getPorte() {
        return porte;
    }

    public void setPorte(Double porte) {
        this.porte = porte;
    }

    public String getLuminosity() {
        return luminosity;
    }

    public void setLuminosity(String luminosity) {
        this.luminosity = luminosity;
    }

    public String getWaterNeed() {
        return waterNeed;
    }

    public void setWaterNeed(String waterNeed) {
        this.waterNeed = waterNeed;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public List<LeafEntity> getLeaf() {
        return leaf;
    }

    public void setLeaf(List<LeafEntity> leaf) {
        this.leaf = leaf;
    }

    public List<FlowerEntity> getFlower() {
        return flower;
    }

    public void setFlower(List<FlowerEntity> flower) {
        this.flower = flower;
    }
}
