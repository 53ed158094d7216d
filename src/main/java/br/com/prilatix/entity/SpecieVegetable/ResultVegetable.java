/*
 * Wraps a vegetable search response: a status code and message, the count read from "totaIndices",
 * and a list of result rows. Each row is the inner VegetableEntity declared below, not the
 * top-level VegetableEntity of this package, because inside this class the member type name hides
 * the package one. The rows are non-static inner classes, so a row built in Java code needs an
 * enclosing instance, as in result.new VegetableEntity().
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ResultVegetable implements Serializable {
    public static final long serialVersionUID = 1L;

    /**
     * Primitive int: a missing "code" key reads as 0, the same as an explicit 0.
     */
    @SerializedName(value = "code")
    private int code;

    @SerializedName(value = "message")
    private String message;

    /**
     * Gson matches on the annotation value, so renaming the field leaves the JSON key
     * "totaIndices" unchanged, while editing the annotation changes which key is read.
     */
    @SerializedName(value = "totaIndices")
    private int totalIncies;

    /**
     * Resolves to ResultVegetable.VegetableEntity; the top-level VegetableEntity with seed data
     * has other fields and is not what this list holds.
     */
    @SerializedName(value = "result")
    private List<VegetableEntity> result;

    public ResultVegetable() {}

    public ResultVegetable(int code, String message, int totalIncies, List<VegetableEntity> result) {
        this.code = code;
        this.message = message;
        this.totalIncies = totalIncies;
        this.result = result;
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

    public int getTotalIncies() {
        return totalIncies;
    }

    public void setTotalIncies(int totalIncies) {
        this.totalIncies = totalIncies;
    }

    public List<VegetableEntity> getResult() {
        return result;
    }

    public void setResult(List<VegetableEntity> result) {
        this.result = result;
    }

    /**
     * As a non-static inner class, each row keeps a hidden reference to the enclosing
     * ResultVegetable, and Java serialization writes that enclosing object along with the row.
     */
    public class VegetableEntity implements Serializable {
        // Obtém o id do vegetal do usuário
        @SerializedName(value = "id")
        private String idVegetableKitchenGarden;

        // Obtém o id da especie vegetal
        @SerializedName(value = "idEspecie")
        private String idVegetable;

        /**
         * Here "categoria" holds a list, while the species detail class reads categories from the
         * plural key "categorias".
         */
        @SerializedName(value = "categoria")
        private List<CategoryEntity> categoryEntities;

        @SerializedName(value = "nomeCientifico")
        private String scientificName;

        /**
         * A list, so one species may carry several popular names; the image, by contrast, is a
         * single String here.
         */
        @SerializedName(value = "nomePopular")
        private List<PopularNameEntity> popularName;

        @SerializedName(value = "imagem")
        private String image;

        public VegetableEntity(){}

        /**
         * Arguments follow field order; the two ids are both Strings, so swapping them compiles
         * without error and only shows as wrong data.
         */
        public VegetableEntity(String idVegetableKitchenGarden, String idVegetable, List<CategoryEntity> categoryEntities, String scientificName, List<PopularNameEntity> popularName, String image) {
            this.idVegetableKitchenGarden = idVegetableKitchenGarden;
            this.idVegetable = idVegetable;
            this.categoryEntities = categoryEntities;
            this.scientificName = scientificName;
            this.popularName = popularName;
            this.image = image;
        }

        public String getIdVegetableKitchenGarden() {
            return idVegetableKitchenGarden;
        }

        public void setIdVegetableKitchenGarden(String idVegetableKitchenGarden) {
            this.idVegetableKitchenGarden = idVegetableKitchenGarden;
        }

        public String getIdVegetable() {
            return idVegetable;
        }

        public void setIdVegetable(String idVegetable) {
            this.idVegetable = idVegetable;
        }

        public List<CategoryEntity> getCategoryEntities() {
            return categoryEntities;
        }

        public void setCategoryEntities(List<CategoryEntity> categoryEntities) {
            this.categoryEntities = categoryEntities;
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
