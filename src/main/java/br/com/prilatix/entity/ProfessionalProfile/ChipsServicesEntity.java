/*
 * Holds two lists of chips, which Gson binds to the JSON keys servicosrecomendados and
 * outrosservicos. ResultServicesByUserEntity uses it as the element type of its servicos list.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ChipsServicesEntity implements Serializable {

    @SerializedName("servicosrecomendados")
    private List<ChipsEntity> recomendedService;

    @SerializedName("outrosservicos")
    private List<ChipsEntity> othersServices;

    /**
     * Stores both list references as given, without copying, so later changes to the caller's
     * lists show through the getters.
     */
    public ChipsServicesEntity(List<ChipsEntity> recomendedService, List<ChipsEntity> othersServices) {
        this.recomendedService = recomendedService;
        this.othersServices = othersServices;
    }

    /**
     * Gson uses this constructor, and a key missing from the JSON leaves its list null.
     */
    public ChipsServicesEntity(){}

    public List<ChipsEntity> getRecomendedService() {
        return recomendedService;
    }

    public void setRecomendedService(List<ChipsEntity> recomendedService) {
        this.recomendedService = recomendedService;
    }

    public List<ChipsEntity> getOthersServices() {
        return othersServices;
    }

    public void setOthersServices(List<ChipsEntity> othersServices) {
        this.othersServices = othersServices;
    }
}
