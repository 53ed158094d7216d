/*
 * Models a professional's registration data as a Gson payload, with each field bound to a fixed
 * JSON key. The relations idCidade, tiposAtendimento, profissoes and servicos are sent as lists of
 * id-only ProfissionsByIdEntity objects rather than full records. Images travel as a list of
 * ImageProfessionalEntity under imagens. The class only stores and returns values, and nothing is
 * validated or derived.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProfessionalEntity implements Serializable {

    /**
     * Fixes the Java serialization version so that serialized instances stay readable after
     * compatible edits. Being static, it is skipped by Gson and never appears in the JSON.
     */
    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String name;

    @SerializedName("sobrenome")
    private String lastName;

    /**
     * cpf, phone and cnpj are boxed Long, so they are null when their key is absent. Gson writes
     * them as JSON numbers and by default leaves null ones out of the output.
     */
    @SerializedName("cpf")
    private Long cpf;

    /**
     * Each city is sent as an id-only ProfissionsByIdEntity, e.g. [{"id":"12"}] under idCidade.
     */
    @SerializedName("idCidade")
    private List<ProfissionsByIdEntity> city;

    @SerializedName("telefone")
    private Long phone;

    @SerializedName("cnpj")
    private Long cnpj;

    @SerializedName("razaoSocial")
    private String socialName;

    @SerializedName("nomeFantasia")
    private String fantasyName;

    /**
     * typesService, profissions and services share the same id-only element type, so a two-item
     * list serializes as [{"id":"1"},{"id":"4"}]. An empty list is written as [], while a null
     * list is omitted.
     */
    @SerializedName("tiposAtendimento")
    private List<ProfissionsByIdEntity> typesService;

    @SerializedName("profissoes")
    private List<ProfissionsByIdEntity> profissions;

    @SerializedName("servicos")
    private List<ProfissionsByIdEntity> services;

    /**
     * Each image is an object with a single imagem key, e.g. [{"imagem":"..."}] under imagens.
     */
    @SerializedName("imagens")
    private List<ImageProfessionalEntity> images;

    /**
     * Gson uses this no-argument constructor and then sets each field whose key is present; any
     * missing key leaves its field null.
     */
    public ProfessionalEntity() {
    }

    /**
     * Arguments must follow the field order shown. Every value is stored by reference, so the
     * lists passed in stay shared with this object and later edits to them show here.
     */
    public ProfessionalEntity(String name, String lastName, Long cpf, List<ProfissionsByIdEntity> city, Long phone, Long cnpj, String socialName, String fantasyName, List<ProfissionsByIdEntity> typesService, List<ProfissionsByIdEntity> profissions, List<ProfissionsByIdEntity> services, List<ImageProfessionalEntity> images) {
        this.name = name;
        this.lastName = lastName;
        this.cpf = cpf;
        this.city = city;
        this.phone = phone;
        this.cnpj = cnpj;
        this.socialName = socialName;
        this.fantasyName = fantasyName;
        this.typesService = typesService;
        this.profissions = profissions;
        this.services = services;
        this.images = images;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Long getCpf() {
        return cpf;
    }

    public void setCpf(Long cpf) {
        this.cpf = cpf;
    }

    public List<ProfissionsByIdEntity> getCity() {
        return city;
    }

    public void setCity(List<ProfissionsByIdEntity> city) {
        this.city = city;
    }

    public Long getPhone() {
        return phone;
    }

    public void setPhone(Long phone) {
        this.phone = phone;
    }

    public Long getCnpj() {
        return cnpj;
    }

    public void setCnpj(Long cnpj) {
        this.cnpj = cnpj;
    }

    public String getSocialName() {
        return socialName;
    }

    public void setSocialName(String socialName) {
        this.socialName = socialName;
    }

    public String getFantasyName() {
        return fantasyName;
    }

    public void setFantasyName(String fantasyName) {
        this.fantasyName = fantasyName;
    }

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

    public List<ImageProfessionalEntity> getImages() {
        return images;
    }

    public void setImages(List<ImageProfessionalEntity> images) {
        this.images = images;
    }
}
