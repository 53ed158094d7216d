/*
 * Plain carrier of the advanced filter choices: the picked category option and the lists of leaf
 * and flower colour entries. It has no SerializedName keys, and every type it holds is
 * Serializable.
 */
package br.com.prilatix.entity.SpecieVegetable;

import br.com.prilatix.entity.ResultDefault.DropdownEntity;

import java.io.Serializable;
import java.util.List;

/**
 * The choices of AdvancedFilterActivity before they become an AdvancedFilterFormattedEntity.
 */
public class AdvancedFilterEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * A DropdownEntity whose id is "0" is the placeholder, so test for it before treating this as
     * a real category.
     */
    private DropdownEntity category;

    private List<LeafEntity> leafs;

    private List<FlowerEntity> flowers;

    public AdvancedFilterEntity() {
    }

    /**
     * Stores the given lists themselves, not copies, so later changes by the caller show through
     * the getters.
     */
    public AdvancedFilterEntity(DropdownEntity category, List<LeafEntity> leafs, List<FlowerEntity> flowers) {
        this.category = category;
        this.leafs = leafs;
        this.flowers = flowers;
    }

    public DropdownEntity getCategory() {
        return category;
    }

    public void setCategory(DropdownEntity category) {
        this.category = category;
    }

    public List<LeafEntity> getLeafs() {
        return leafs;
    }

    public void setLeafs(List<LeafEntity> leafs) {
        this.leafs = leafs;
    }

    public List<FlowerEntity> getFlowers() {
        return flowers;
    }

    public void setFlowers(List<FlowerEntity> flowers) {
        this.flowers = flowers;
    }
}
