/*
 * Carries a kitchen garden's name, image list and postal address between JSON and the app, with
 * each field tied by @SerializedName to a Portuguese key. The city is held twice: as the numeric
 * idCidade and as a nested city object from ResultCityEntity, so code reading the city must
 * consider both. Being Serializable, the whole object, including its image list and nested city,
 * can be written out only if those element types are serializable too.
 */
package br.com.prilatix.entity.KitchenGarden;

import br.com.prilatix.entity.ImageEntity;
import br.com.prilatix.entity.ResultCityEntity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A kitchen garden with its address and images (kitchenGarden + id). Passed to
 * EditKitchenGardenActivity as an extra.
 */
public class KitchenGardenEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("nome")
    private String name;

    /**
     * Null, not empty, when the JSON has no imagens key, so callers iterating it must check first.
     */
    @SerializedName("imagens")
    private List<ImageEntity> images;

    /**
     * Postal code kept as text, so leading zeros and any formatting survive unchanged.
     */
    @SerializedName("cep")
    private String cep;

    @SerializedName("numero")
    private String number;

    @SerializedName("logradouro")
    private String address;

    @SerializedName("bairro")
    private String neighborhood;

    @SerializedName("complemento")
    private String complement;

    /**
     * 0 when not set; the screens then send the id of 'cidade'.
     */
    @SerializedName("idCidade")
    private int idCity;

    /**
     * Nested city object, filled independently of idCity, so either one can be present while the
     * other is null or 0.
     */
    @SerializedName("cidade")
    private ResultCityEntity.CidadeEntity city;

    public KitchenGardenEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ImageEntity> getImages() {
        return images;
    }

    public void setImages(List<ImageEntity> images) {
        this.images = images;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public int getIdCity() {
        return idCity;
    }

    public void setIdCity(int idCity) {
        this.idCity = idCity;
    }

    public ResultCityEntity.CidadeEntity getCity() {
        return city;
    }

    public void setCity(ResultCityEntity.CidadeEntity city) {
        this.city = city;
    }
}
