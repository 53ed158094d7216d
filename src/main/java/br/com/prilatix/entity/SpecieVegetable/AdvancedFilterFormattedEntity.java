/*
 * Carries an advanced search filter as Gson maps it to and from JSON: a category id under
 * "categoria" plus leaf and flower lists under "corFolhas" and "corFlores". The lists are stored
 * and handed back as the same objects with no copying, so a caller that edits a returned list also
 * changes this filter.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AdvancedFilterFormattedEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName(value = "categoria")
    private String categoryId;

    @SerializedName(value = "corFolhas")
    private List<LeafEntity> leaf;

    @SerializedName(value = "corFlores")
    private List<FlowerEntity> flower;

    /**
     * Lets Gson create the instance before it fills the fields by reflection; until then every
     * field is null.
     */
    public AdvancedFilterFormattedEntity(){}
    public AdvancedFilterFormattedEntity(String categoryId, List<LeafEntity> leaf, List<FlowerEntity> flower) {
        this.categoryId = categoryId;
        this.leaf = leaf;
        this.flower = flower;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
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
