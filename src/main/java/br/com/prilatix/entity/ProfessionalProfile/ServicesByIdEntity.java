/*
 * Carries three lists of id-only objects under tiposAtendimento, profissoes and servicos. These
 * are the same keys and element type that ProfessionalEntity uses for those fields, so one parsed
 * list can be passed from one class to the other.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ServicesByIdEntity implements Serializable {

    @SerializedName("tiposAtendimento")
    private List<ProfissionsByIdEntity> typesService;

    @SerializedName("profissoes")
    private List<ProfissionsByIdEntity> profissions;

    @SerializedName("servicos")
    private List<ProfissionsByIdEntity> services;


    /**
     * Keeps the three list references as passed. If one is null, Gson leaves that key out of the
     * output, while an empty list is written as [].
     */
    public ServicesByIdEntity(List<ProfissionsByIdEntity> typesService, List<ProfissionsByIdEntity> profissions, List<ProfissionsByIdEntity> services) {
        this.typesService = typesService;
        this.profissions = profissions;
        this.services = services;
    }

    /**
     * Lets Gson create the object; any of the three keys missing from the JSON leaves that list
     * null.
     */
    public ServicesByIdEntity(){}

    public List<ProfissionsByIdEntity> getTypesService() {
        return typesService;
    }

    public void setTypesService(List<ProfissionsByIdEntity> typesService) {
        this.typesService = typesService;
    }

    public List<ProfissionsByIdEntity> getProfissions() {
        return profissions;
    }

    public void setProfissions(List<ProfissionsByIdEntity> profissions) {
        this.profissions = profissions;
    }

    public List<ProfissionsByIdEntity> getServices() {
        return services;
    }

    public void setServices(List<ProfissionsByIdEntity> services) {
        this.services = services;
    }
}
