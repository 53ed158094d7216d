/*
 * Holds payer details sent with a payment as JSON through Gson: name, document, city id, email, a
 * phone split into area code and number, birth date, a person-type flag and a nested address.
 * Getters and setters pass values through unchanged. The address is held by reference as a
 * separate AddressByPaymentEntity, and its own annotations decide its JSON keys.
 */
package br.com.prilatix.entity.Payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class UserPaymentEntity implements Serializable {

    public static final long serialVersionUID = 1;

    @SerializedName("nome")
    private String nome;

    @SerializedName("documento")
    private String docNumber;

    /**
     * The "cidade" key carries an int id, not a city name.
     */
    @SerializedName("cidade")
    private int cityId;

    @SerializedName("email")
    private String email;

    /**
     * Area code and number are ints, so leading zeros are not kept. A JSON number above 2147483647
     * cannot fit, and Gson rejects it while parsing.
     */
    @SerializedName("ddd")
    private int ddd;

    @SerializedName("telefone")
    private int phone;

    /**
     * Parsed with the Gson instance's configured date format.
     */
    @SerializedName("dataNascimento")
    private Date dateBirthday;

    /**
     * Filled from "pessoaFisica"; false when the key is absent.
     */
    @SerializedName("pessoaFisica")
    private boolean isPhysicalPerson;

    /**
     * Serialized as a nested object under "endereco"; null when missing.
     */
    @SerializedName("endereco")
    private AddressByPaymentEntity addressByPaymentEntity;

    public UserPaymentEntity(){

    }

    /**
     * Parameter order differs from field order: cityId comes before docNumber here. Positional
     * calls must follow this signature, not the field layout.
     */
    public UserPaymentEntity(final String nome, final int cityId, final String docNumber, final String email, final int ddd, final int phone, final Date dateBirthday, final  boolean isPhysicalPerson, final AddressByPaymentEntity addressByPaymentEntity){
        this.nome = nome;
        this.cityId = cityId;
        this.docNumber = docNumber;
        this.email = email;
        this.ddd = ddd;
        this.phone = phone;
        this.dateBirthday = dateBirthday;
        this.isPhysicalPerson = isPhysicalPerson;
        this.addressByPaymentEntity = addressByPaymentEntity;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getDdd() {
        return ddd;
    }

    public void setDdd(int ddd) {
        this.ddd = ddd;
    }

    public int getPhone() {
        return phone;
    }

    public void setPhone(int phone) {
        this.phone = phone;
    }

    public AddressByPaymentEntity getAddressByPaymentEntity() {
        return addressByPaymentEntity;
    }

    public void setAddressByPaymentEntity(AddressByPaymentEntity addressByPaymentEntity) {
        this.addressByPaymentEntity = addressByPaymentEntity;
    }

    public boolean isPhysicalPerson() {
        return isPhysicalPerson;
    }

    public void setPhysicalPerson(boolean physicalPerson) {
        isPhysicalPerson = physicalPerson;
    }

    public Date getDateBirthday() {
        return dateBirthday;
    }

    public void setDateBirthday(Date dateBirthday) {
        this.dateBirthday = dateBirthday;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
}
