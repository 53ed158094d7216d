/*
 * Full detail of one vegetable species as returned for a single id: identity and favourite flag,
 * names, size, notes, reference, and many lists of related data such as images, soil, climate,
 * pests, pruning and replanting. Gson fills each field from the key in its annotation, and each
 * list keeps the order given in the JSON. Getters and setters pass the stored objects along
 * without copying, so a list obtained here and then modified also changes this entity. The class
 * only holds data and runs no checks between fields.
 */
package br.com.prilatix.entity.SpecieVegetable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SpecieByIdEntity implements Serializable {

    // obtém o id da especie vegetal
    @SerializedName(value = "idEspecie")
    private String idSpecie;

    // verifica se a especie é favorita do usuário
    @SerializedName(value = "especieFavorita")
    private boolean favoriteSpecie;

    /**
     * Water need arrives here as a list, whereas SearchSpecieEntity sends the same key
     * "necessidadeHidrica" as one String.
     */
    @SerializedName(value = "necessidadeHidrica")
    private List<WaterNeedEntity> waterNeedEntities;

    @SerializedName(value = "nomeCientifico")
    private String scientificName;

    @SerializedName(value = "nomePopular")
    private List<PopularNameEntity> popularNameEntities;

    /**
     * The key "porte" maps to a primitive double named size; an absent key leaves 0.0, unlike
     * SearchSpecieEntity, where the same key is a nullable Double.
     */
    @SerializedName(value = "porte")
    private double size;

    @SerializedName(value = "observacao")
    private String note;

    /**
     * A single String, which stays null when the JSON omits "referencia", as note does for
     * "observacao".
     */
    @SerializedName(value = "referencia")
    private String referency;

    /**
     * Unlike the ResultVegetable rows, which carry one image String, the detail carries a list of
     * image entries.
     */
    @SerializedName(value = "imagem")
    private List<ImageListEntity> image;

    @SerializedName(value = "solo")
    private List<GroundTypeEntity> groundTypeEntities;

    @SerializedName(value = "substrato")
    private List<SubstractEntity> substractEntities;

    @SerializedName(value = "clima")
    private List<ClimateEntity> climateEntities;

    /**
     * The key is the plural "categorias", unlike the singular "categoria" used by the filter and
     * result classes.
     */
    @SerializedName(value = "categorias")
    private List<CategoryEntity> categoryEntities;

    @SerializedName(value = "luminosidade")
    private List<LuminosityEntity> luminosityEntities;

    /**
     * Flower and leaf colours share the ColorEntity type and sit under the singular keys "corFlor"
     * and "corFolha", not the plural keys of the search classes; since both fields are
     * List<ColorEntity>, the compiler does not catch mixing them up.
     */
    @SerializedName(value = "corFlor")
    private List<ColorEntity> colorFlowerEntities;

    @SerializedName(value = "corFolha")
    private List<ColorEntity> colorLeafEntities;

    @SerializedName(value = "origem")
    private List<CountryOfOriginEntity> countryOfOriginEntities;

    @SerializedName(value = "tipoPoda")
    private List<PruningEntity> pruningEntities;

    @SerializedName(value = "praga")
    private List<PragueEntity> pragueEntities;

    @SerializedName(value = "doenca")
    private List<DiseaseEntity> diseaseEntities;

    /**
     * Each element carries its own frequency flags, so one species can list several pruning
     * schedules.
     */
    @SerializedName(value = "epocaPoda")
    private List<SeasonPruningEntity> seasonPruningEntities;

    @SerializedName(value = "replantio")
    private List<ReplantingEntity> replantingEntities;

    /**
     * Resolves to the top-level VegetableEntity of this package, with its seed count and
     * differentials, not to ResultVegetable.VegetableEntity, which is only in scope inside
     * ResultVegetable.
     */
    @SerializedName(value = "hortalica")
    private List<VegetableEntity> vegetableEntities;

    @SerializedName(value = "cicloColheita")
    private List<VegetableCropCycleEntity> vegetableCropCycles;

    /**
     * Takes all 24 fields in declaration order. Several neighbours share a type, for example
     * colorFlowerEntities and colorLeafEntities are both List<ColorEntity> and scientificName,
     * note and referency are Strings, so a wrong order compiles and only shows up as misplaced
     * data.
     */
    public SpecieByIdEntity(String idSpecie, boolean favoriteSpecie, List<WaterNeedEntity> waterNeedEntities, String scientificName, List<PopularNameEntity> popularNameEntities, double size, String note, String referency, List<ImageListEntity> image, List<GroundTypeEntity> groundTypeEntities, List<SubstractEntity> substractEntities, List<ClimateEntity> climateEntities, List<CategoryEntity> categoryEntities, List<LuminosityEntity> luminosityEntities, List<ColorEntity> colorFlowerEntities, List<ColorEntity> colorLeafEntities, List<CountryOfOriginEntity> countryOfOriginEntities, List<PruningEntity> pruningEntities, List<PragueEntity> pragueEntities, List<DiseaseEntity> diseaseEntities, List<SeasonPruningEntity> seasonPruningEntities, List<ReplantingEntity> replantingEntities, List<VegetableEntity> vegetableEntities, List<VegetableCropCycleEntity> vegetableCropCycles) {
        this.idSpecie = idSpecie;
        this.favoriteSpecie = favoriteSpecie;
        this.waterNeedEntities = waterNeedEntities;
        this.scientificName = scientificName;
        this.popularNameEntities = popularNameEntities;
        this.size = size;
        this.note = note;
        this.referency = referency;
        this.image = image;
        this.groundTypeEntities = groundTypeEntities;
        this.substractEntities = substractEntities;
        this.climateEntities = climateEntities;
        this.categoryEntities = categoryEntities;
        this.luminosityEntities = luminosityEntities;
        this.colorFlowerEntities = colorFlowerEntities;
        this.colorLeafEntities = colorLeafEntities;
        this.countryOfOriginEntities = countryOfOriginEntities;
        this.pruningEntities = pruningEntities;
        this.pragueEntities = pragueEntities;
        this.diseaseEntities = diseaseEntities;
        this.seasonPruningEntities = seasonPruningEntities;
        this.replantingEntities = replantingEntities;
        this.vegetableEntities = vegetableEntities;
        this.vegetableCropCycles = vegetableCropCycles;
    }

    /**
     * Used by Gson to create the instance before it fills fields; lists absent from the JSON stay
     * null rather than empty, so callers reading them need a null check.
     */
    public SpecieByIdEntity(){}

    public String getIdSpecie() {
        return idSpecie;
    }

    public void setIdSpecie(String idSpecie) {
        this.idSpecie = idSpecie;
    }

    /**
     * The "is" prefix follows the boolean getter naming, so bean-style tools see a property named
     * favoriteSpecie.
     */
    public boolean isFavoriteSpecie() {
        return favoriteSpecie;
    }

    public void setFavoriteSpecie(boolean favoriteSpecie) {
        this.favoriteSpecie = favoriteSpecie;
    }

    public List<WaterNeedEntity> getWaterNeedEntities() {
        return waterNeedEntities;
    }

    public void setWaterNeedEntities(List<WaterNeedEntity> waterNeedEntities) {
        this.waterNeedEntities = waterNeedEntities;
    }

    public String getScientificName() {
        return scientificName;
    }

    public void setScientificName(String scientificName) {
        this.scientificName = scientificName;
    }

    public List<PopularNameEntity> getPopularNameEntities() {
        return popularNameEntities;
    }

    public void setPopularNameEntities(List<PopularNameEntity> popularNameEntities) {
        this.popularNameEntities = popularNameEntities;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getReferency() {
        return referency;
    }

    public void setReferency(String referency) {
        this.referency = referency;
    }

    public List<ImageListEntity> getImage() {
        return image;
    }

    public void setImage(List<ImageListEntity> image) {
        this.image = image;
    }

    public List<GroundTypeEntity> getGroundTypeEntities() {
        return groundTypeEntities;
    }

    public void setGroundTypeEntities(List<GroundTypeEntity> groundTypeEntities) {
        this.groundTypeEntities = groundTypeEntities;
    }

    public List<SubstractEntity> getSubstractEntities() {
        return substractEntities;
    }

    public void setSubstractEntities(List<SubstractEntity> substractEntities) {
        this.substractEntities = substractEntities;
    }

    public List<ClimateEntity> getClimateEntities() {
        return climateEntities;
    }

    public void setClimateEntities(List<ClimateEntity> climateEntities) {
        this.climateEntities = climateEntities;
    }

    public List<CategoryEntity> getCategoryEntities() {
        return categoryEntities;
    }

    public void setCategoryEntities(List<CategoryEntity> categoryEntities) {
        this.categoryEntities = categoryEntities;
    }

    public List<LuminosityEntity> getLuminosityEntities() {
        return luminosityEntities;
    }

    public void setLuminosityEntities(List<LuminosityEntity> luminosityEntities) {
        this.luminosityEntities = luminosityEntities;
    }

    public List<ColorEntity> getColorFlowerEntities() {
        return colorFlowerEntities;
    }

    public void setColorFlowerEntities(List<ColorEntity> colorFlowerEntities) {
        this.colorFlowerEntities = colorFlowerEntities;
    }

    public List<ColorEntity> getColorLeafEntities() {
        return colorLeafEntities;
    }

    public void setColorLeafEntities(List<ColorEntity> colorLeafEntities) {
        this.colorLeafEntities = colorLeafEntities;
    }

    public List<CountryOfOriginEntity> getCountryOfOriginEntities() {
        return countryOfOriginEntities;
    }

    public void setCountryOfOriginEntities(List<CountryOfOriginEntity> countryOfOriginEntities) {
        this.countryOfOriginEntities = countryOfOriginEntities;
    }

    public List<PruningEntity> getPruningEntities() {
        return pruningEntities;
    }

    public void setPruningEntities(List<PruningEntity> pruningEntities) {
        this.pruningEntities = pruningEntities;
    }

    public List<PragueEntity> getPragueEntities() {
        return pragueEntities;
    }

    public void setPragueEntities(List<PragueEntity> pragueEntities) {
        this.pragueEntities = pragueEntities;
    }

    public List<DiseaseEntity> getDiseaseEntities() {
        return diseaseEntities;
    }

    public void setDiseaseEntities(List<DiseaseEntity> diseaseEntities) {
        this.diseaseEntities = diseaseEntities;
    }

    public List<SeasonPruningEntity> getSeasonPruningEntities() {
        return seasonPruningEntities;
    }

    public void setSeasonPruningEntities(List<SeasonPruningEntity> seasonPruningEntities) {
        this.seasonPruningEntities = seasonPruningEntities;
    }

    public List<ReplantingEntity> getReplantingEntities() {
        return replantingEntities;
    }

    public void setReplantingEntities(List<ReplantingEntity> replantingEntities) {
        this.replantingEntities = replantingEntities;
    }

    public List<VegetableEntity> getVegetableEntities() {
        return vegetableEntities;
    }

    public void setVegetableEntities(List<VegetableEntity> vegetableEntities) {
        this.vegetableEntities = vegetableEntities;
    }

    public List<VegetableCropCycleEntity> getVegetableCropCycles() {
        return vegetableCropCycles;
    }

    public void setVegetableCropCycles(List<VegetableCropCycleEntity> vegetableCropCycles) {
        this.vegetableCropCycles = vegetableCropCycles;
    }
}
