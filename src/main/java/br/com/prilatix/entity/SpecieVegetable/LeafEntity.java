/*
 * Leaf colour option of the advanced filter. It holds an id that Gson writes, plus a name, an icon
 * resource id and a selected flag that only the screen uses.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A leaf colour of the advanced filters. Only the id goes into the JSON; name, icon and
 * selection belong to the screen.
 */
public class LeafEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    /**
     * transient keeps name, icon and selection out of both Gson and Java serialization. A copy
     * read back from JSON or an extra has a null name, icon 0 and selected false.
     */
    private transient String name;

    private transient int iconResource;

    private transient boolean selected;

    public LeafEntity() {
    }

    /**
     * Sets all four fields at once. Nothing checks the id or that the icon is a valid resource.
     */
    public LeafEntity(String id, String name, int iconResource, boolean selected) {
        this.id = id;
        this.name = name;
        this.iconResource = iconResource;
        this.selected = selected;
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

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
