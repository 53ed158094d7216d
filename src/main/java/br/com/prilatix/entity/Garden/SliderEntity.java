package br.com.prilatix.entity.Garden;

import java.io.Serializable;

/**
 * One page of the help carousel: a drawable shown on the screen, not read from JSON.
 */
public class SliderEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    private int imageResource;

    public SliderEntity() {
    }

    public SliderEntity(int imageResource) {
        this.imageResource = imageResource;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }
}
