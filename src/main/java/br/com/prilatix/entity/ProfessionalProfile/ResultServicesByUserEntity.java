/*
 * Holds a response with a code and a message plus three lists. Service types and professions come
 * as chips, and services come as ChipsServicesEntity groups that each split into recommended and
 * other chips. Gson fills these from the keys tipoAtendimento, profissional and servicos.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResultServicesByUserEntity implements Serializable {

    public static final long serialVersionUID = 1L;


    /**
     * A primitive int, so a response without a code key leaves it 0, and a caller checking it
     * cannot tell that from a code of 0 that was sent.
     */
    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @SerializedName("tipoAtendimento")
    private List<ChipsEntity> typesService;

    @SerializedName("profissional")
    private List<ChipsEntity> profissions;

    /**
     * Each element is a whole ChipsServicesEntity, so reaching one chip takes two levels, e.g.
     * getServices().get(0).getRecomendedService().get(0).
     */
    @SerializedName("servicos")
    private List<ChipsServicesEntity> services;

    /**
     * Gson calls this constructor; absent list keys leave the lists null, not empty, and an absent
     * message stays null.
     */
    public ResultServicesByUserEntity() {
    }

    public ResultServicesByUserEntity(int code, String message, List<ChipsEntity> typesService, List<ChipsEntity> profissions, List<ChipsServicesEntity> services) {
        this.code = code;
        this.message = message;
        this.typesService = typesService;
        this.profissions = profissions;
        this.services = services;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<ChipsEntity> getTypesService() {
        return typesService;
    }

    public void setTypesService(List<ChipsEntity> typesService) {
        this.typesService = typesService;
    }

    public List<ChipsEntity> getProfissions() {
        return profissions;
    }

    public void setProfissions(List<ChipsEntity> profissions) {
        this.profissions = profissions;
    }

    public List<ChipsServicesEntity> getServices() {
        return services;
    }

    public void setServices(List<ChipsServicesEntity> services) {
        this.services = services;
    }
}
