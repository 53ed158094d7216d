/*
 * Body Gson writes when the user asks for a professional. It holds a free-text description, how
 * many contacts are wanted, the city id, and ids for the chosen phone, service place, service
 * type, garden size and frequency. Every choice goes out as an id rather than a label. Unset
 * string fields stay null, and Gson by default leaves null fields out of the JSON, while unset
 * ints go out as 0.
 */
package br.com.prilatix.entity.ProfessionalRequest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * JSON body of requestProfessional.
 */
public class RequestProfessionalDetailedEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("descricao")
    private String description;

    /**
     * Number of professionals wanted; ProfessionalRequestByIdEntity reads the same numContatos key
     * back as qtdContacts.
     */
    @SerializedName("numContatos")
    private int qtdCalls;

    /**
     * Numeric city id, as in CityEntity and KitchenGardenEntity's idCity.
     */
    @SerializedName("idCidade")
    private int idCity;

    /**
     * Id of the chosen phone (PhoneNumberEntity), not the number.
     */
    @SerializedName("idTelefone")
    private String phoneNumber;

    @SerializedName("idLocalServico")
    private String idServiceLocale;

    @SerializedName("idTipoServico")
    private String idTypeService;

    @SerializedName("idTamanhoJardim")
    private String idGardenSize;

    @SerializedName("idPeriodicidade")
    private String idPeriodicService;

    public RequestProfessionalDetailedEntity() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQtdCalls() {
        return qtdCalls;
    }

    public void setQtdCalls(int qtdCalls) {
        this.qtdCalls = qtdCalls;
    }

    public int getIdCity() {
        return idCity;
    }

    public void setIdCity(int idCity) {
        this.idCity = idCity;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getIdServiceLocale() {
        return idServiceLocale;
    }

    public void setIdServiceLocale(String idServiceLocale) {
        this.idServiceLocale = idServiceLocale;
    }

    public String getIdTypeService() {
        return idTypeService;
    }

    public void setIdTypeService(String idTypeService) {
        this.idTypeService = idTypeService;
    }

    public String getIdGardenSize() {
        return idGardenSize;
    }

    public void setIdGardenSize(String idGardenSize) {
        this.idGardenSize = idGardenSize;
    }

    public String getIdPeriodicService() {
        return idPeriodicService;
    }

    public void setIdPeriodicService(String idPeriodicService) {
        this.idPeriodicService = idPeriodicService;
    }
}
