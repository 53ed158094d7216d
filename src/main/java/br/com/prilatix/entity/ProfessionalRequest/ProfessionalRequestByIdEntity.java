/*
 * Carries every detail of one request for a professional as Gson reads it. That means who asked
 * and where, the phone split into ddd and numero, when it was made, and the job description with
 * location, garden size and maintenance answers. It also holds contact counters, the release
 * price, and the outcome with feedback and a rating. Three ints track contacts: qtdContacts is the
 * number asked for, contactsNumber how many professionals took it, and maxContacts a separate
 * limit; this class checks no relation between them. Missing numeric keys read as 0 and the
 * booleans as false.
 */
package br.com.prilatix.entity.ProfessionalRequest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Details of one request (resendMessage, newProfessional, contactProfessional and
 * finalizedProfessional + id).
 */
public class ProfessionalRequestByIdEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("nome")
    private String name;

    /**
     * Kind of professional requested, as text from tipoProfissional; ProfessionalRequestEntity
     * reads the same key.
     */
    @SerializedName("tipoProfissional")
    private String typeProfessional;

    @SerializedName("tipoServico")
    private String typeService;

    @SerializedName("cidade")
    private String city;

    @SerializedName("uf")
    private String uf;

    /**
     * Area code and number stay separate strings; join them to get the full phone.
     */
    @SerializedName("ddd")
    private String ddd;

    @SerializedName("numero")
    private String number;

    /**
     * Parsed into java.util.Date by Gson, so the JSON value must match a date format the Gson
     * instance accepts, otherwise reading the whole object fails.
     */
    @SerializedName("dataSolicitacao")
    private Date dateRequest;

    @SerializedName("localServico")
    private String serviceLocale;

    @SerializedName("tamanhoJardim")
    private String gardenSize;

    /**
     * Maintenance answer comes as text, not a boolean, so any yes/no test has to compare strings.
     */
    @SerializedName("manutencao")
    private String requereMaintenance;

    @SerializedName("descricao")
    private String description;

    /**
     * Number of professionals the client asked for.
     */
    @SerializedName("numContatos")
    private int qtdContacts;

    /**
     * Professionals that took the request so far.
     */
    @SerializedName("contatosRealizados")
    private int contactsNumber;

    /**
     * Nothing here derives the remaining contacts; a caller computes it, e.g. qtdContacts 3 minus
     * contactsNumber 1 gives 2.
     */
    @SerializedName("maxContatos")
    private int maxContacts;

    /**
     * Price to release the contact, as shown after "R$ ".
     */
    @SerializedName("valorResgate")
    private String contactValue;

    /**
     * True once the service was done; it is also false when the key is absent, so those two cases
     * look alike.
     */
    @SerializedName("realizouServico")
    private boolean realized;

    /**
     * Free-text review paired with the note rating below; null when the key is missing.
     */
    @SerializedName("feedback")
    private String feedbackProfessional;

    /**
     * 0 (none) to 5.
     */
    @SerializedName("notaProfissional")
    private int note;

    public ProfessionalRequestByIdEntity() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeProfessional() {
        return typeProfessional;
    }

    public void setTypeProfessional(String typeProfessional) {
        this.typeProfessional = typeProfessional;
    }

    public String getTypeService() {
        return typeService;
    }

    public void setTypeService(String typeService) {
        this.typeService = typeService;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getDdd() {
        return ddd;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDateRequest() {
        return dateRequest;
    }

    public void setDateRequest(Date dateRequest) {
        this.dateRequest = dateRequest;
    }

    public String getServiceLocale() {
        return serviceLocale;
    }

    public void setServiceLocale(String serviceLocale) {
        this.serviceLocale = serviceLocale;
    }

    public String getGardenSize() {
        return gardenSize;
    }

    public void setGardenSize(String gardenSize) {
        this.gardenSize = gardenSize;
    }

    public String getRequereMaintenance() {
        return requereMaintenance;
    }

    public void setRequereMaintenance(String requereMaintenance) {
        this.requereMaintenance = requereMaintenance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQtdContacts() {
        return qtdContacts;
    }

    public void setQtdContacts(int qtdContacts) {
        this.qtdContacts = qtdContacts;
    }

    public int getContactsNumber() {
        return contactsNumber;
    }

    public void setContactsNumber(int contactsNumber) {
        this.contactsNumber = contactsNumber;
    }

    public int getMaxContacts() {
        return maxContacts;
    }

    public void setMaxContacts(int maxContacts) {
        this.maxContacts = maxContacts;
    }

    public String getContactValue() {
        return contactValue;
    }

    public void setContactValue(String contactValue) {
        this.contactValue = contactValue;
    }

    public boolean isRealized() {
        return realized;
    }

    public void setRealized(boolean realized) {
        this.realized = realized;
    }

    public String getFeedbackProfessional() {
        return feedbackProfessional;
    }

    public void setFeedbackProfessional(String feedbackProfessional) {
        this.feedbackProfessional = feedbackProfessional;
    }

    /**
     * Returns the raw rating; nothing here enforces the 0-to-5 range.
     */
    public int getNote() {
        return note;
    }

    public void setNote(int note) {
        this.note = note;
    }
}
