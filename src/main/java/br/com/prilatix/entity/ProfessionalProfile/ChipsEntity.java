package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A service, profession or service type shown as a chip.
 */
public class ChipsEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("nome")
    private String name;

    /**
     * Chosen by the professional; also toggled on the screen.
     */
    @SerializedName("selecionado")
    private boolean selected;

    public ChipsEntity() {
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
