/*
 * Holds a professional's profile data, which Gson binds from keys such as nome,
 * numeroIdentificacao and pessoaFisica. Unlike ProfessionalEntity, the identification number is
 * one string and the phone is split into ddd and numero ints. Cities and services arrive as full
 * CityEntity and ChipsEntity lists instead of id-only objects.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProfessionalProfileByIdEntity implements Serializable {

    public static final long serialVersionUID = 1L;


    @SerializedName("nome")
    private String name;

    @SerializedName("sobrenome")
    private String lastName;

    /**
     * A String, so the value keeps exactly the characters the JSON supplies under
     * numeroIdentificacao.
     */
    @SerializedName("numeroIdentificacao")
    private String cpfCnpj;

    /**
     * A primitive boolean, so an absent pessoaFisica key reads as false. Gson binds through the
     * field, so the key stays pessoaFisica even though the accessors are named isPhysicalPerson
     * and setPhysicalPerson.
     */
    @SerializedName("pessoaFisica")
    private boolean isPhysicalPerson;

    @SerializedName("cidades")
    private List<CityEntity> cityEntities;

    /**
     * ddd and number are primitive ints, so a missing key yields 0 rather than null and cannot be
     * told apart from an explicit 0.
     */
    @SerializedName("ddd")
    private int ddd;

    @SerializedName("numero")
    private int number;

    /**
     * Each service is a full ChipsEntity under servicos, not an id-only object as in
     * ProfessionalEntity.
     */
    @SerializedName("servicos")
    private List<ChipsEntity> servicesEntitites;

    public ProfessionalProfileByIdEntity() {
    }

    /**
     * Stores all eight values as given; the two lists are kept by reference, not copied.
     */
    public ProfessionalProfileByIdEntity(String name, String lastName, String cpfCnpj, boolean isPhysicalPerson, List<CityEntity> cityEntities, int ddd, int number, List<ChipsEntity> servicesEntitites) {
        this.name = name;
        this.lastName = lastName;
        this.cpfCnpj = cpfCnpj;
        this.isPhysicalPerson = isPhysicalPerson;
        this.cityEntities = cityEntities;
        this.ddd = ddd;
        this.number = number;
        this.servicesEntitites = servicesEntitites;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public int getDdd() {
        return ddd;
    }

    public void setDdd(int ddd) {
        this.ddd = ddd;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public List<ChipsEntity> getServicesEntitites() {
        return servicesEntitites;
    }

    public void setServicesEntitites(List<ChipsEntity> servicesEntitites) {
        this.servicesEntitites = servicesEntitites;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Reads the boolean field; Gson ignores this accessor and reads the field directly.
     */
    public boolean isPhysicalPerson() {
        return isPhysicalPerson;
    }

    public void setPhysicalPerson(boolean physicalPerson) {
        isPhysicalPerson = physicalPerson;
    }

    public List<CityEntity> getCityEntities() {
        return cityEntities;
    }

    public void setCityEntities(List<CityEntity> cityEntities) {
        this.cityEntities = cityEntities;
    }
}
