/*
 * One entry of a professional's lists of requests, contacts and finished services, as Gson reads
 * it. It carries two ids, idSolicitacao for the request and idContato for the contact, and either
 * is null when its key is absent. Besides the client's name, it holds the profession and service
 * asked for, with place and phone as separate strings. The price is text, not a number, the date
 * is parsed by Gson, and realized together with the star count records the outcome.
 */
package br.com.prilatix.entity.ProfessionalRequest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * A request, contact or finished service in the professional's lists (requestsProfessional).
 */
public class RequestsEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("idSolicitacao")
    private String idRequest;

    @SerializedName("idContato")
    private String idContacts;

    @SerializedName("nome")
    private String name;

    @SerializedName("profissao")
    private String profission;

    @SerializedName("servico")
    private String service;

    @SerializedName("cidade")
    private String city;

    @SerializedName("uf")
    private String uf;

    /**
     * Area code kept apart from number; join both for the full phone.
     */
    @SerializedName("ddd")
    private String ddd;

    @SerializedName("numero")
    private String number;

    /**
     * Price kept as text under valorResgate, the key ProfessionalRequestByIdEntity reads into
     * contactValue, so no arithmetic is possible without parsing it first.
     */
    @SerializedName("valorResgate")
    private String price;

    /**
     * A date value Gson cannot parse makes reading the whole entry fail.
     */
    @SerializedName("dataSolicitacao")
    private Date dateSolicited;

    /**
     * False both for a service not done and for a missing key.
     */
    @SerializedName("realizouServico")
    private boolean realized;

    /**
     * Stars given, 0 to 5.
     */
    @SerializedName("notaProfissional")
    private int feedback;

    public RequestsEntity() {
    }

    public String getIdRequest() {
        return idRequest;
    }

    public void setIdRequest(String idRequest) {
        this.idRequest = idRequest;
    }

    public String getIdContacts() {
        return idContacts;
    }

    public void setIdContacts(String idContacts) {
        this.idContacts = idContacts;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfission() {
        return profission;
    }

    public void setProfission(String profission) {
        this.profission = profission;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Date getDateSolicited() {
        return dateSolicited;
    }

    public void setDateSolicited(Date dateSolicited) {
        this.dateSolicited = dateSolicited;
    }

    public boolean isRealized() {
        return realized;
    }

    public void setRealized(boolean realized) {
        this.realized = realized;
    }

    public int getFeedback() {
        return feedback;
    }

    public void setFeedback(int feedback) {
        this.feedback = feedback;
    }
}
