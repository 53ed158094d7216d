/*
 * Gson model of a species reply: a code, a message and a list of nested SpecieEntity items. Each
 * item has two ids, a scientific name, a list of PopularNameEntity and an image URL. Every class
 * in this chain is Serializable, as passing the whole reply as an extra requires. A new field of a
 * type that is not Serializable would make that passing fail with NotSerializableException.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the species searches and of a garden's species list. Passed as the "FILTER"
 * extra.
 */
public class ResultSpecie implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @SerializedName("result")
    private List<SpecieEntity> result;

    public ResultSpecie() {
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

    /**
     * Null when the reply has no "result" key, and empty when it sends an empty array, so check
     * both before showing results.
     */
    public List<SpecieEntity> getResult() {
        return result;
    }

    public void setResult(List<SpecieEntity> result) {
        this.result = result;
    }

    public static class SpecieEntity implements Serializable {

        public static final long serialVersionUID = 1L;

        /**
         * Id of the species.
         */
        @SerializedName("idEspecie")
        private String id;

        /**
         * Id of the species in the user's garden (only in a garden's list).
         */
        @SerializedName("id")
        private String idSpecieGarden;

        /**
         * Read from "nomeCientifico". It stays null when the key is absent.
         */
        @SerializedName("nomeCientifico")
        private String scientificName;

        /**
         * Holds every popular name sent under "nomePopular". It is null when the key is absent and
         * empty for an empty array, so code that shows the first name must check both.
         */
        @SerializedName("nomePopular")
        private List<PopularNameEntity> popularName;

        /**
         * URL of the main image.
         */
        @SerializedName("imagem")
        private String image;

        public SpecieEntity() {
        }

        /**
         * The field named id is filled from "idEspecie", while the JSON "id" goes to
         * idSpecieGarden. Pick a getter by meaning, not by the JSON key.
         */
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getIdSpecieGarden() {
            return idSpecieGarden;
        }

        public void setIdSpecieGarden(String idSpecieGarden) {
            this.idSpecieGarden = idSpecieGarden;
        }

        public String getScientificName() {
            return scientificName;
        }

        public void setScientificName(String scientificName) {
            this.scientificName = scientificName;
        }

        public List<PopularNameEntity> getPopularName() {
            return popularName;
        }

        public void setPopularName(List<PopularNameEntity> popularName) {
            this.popularName = popularName;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }
}
