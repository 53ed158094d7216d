/*
 * Gson fills this holder from a document whose "result" array becomes a list of nested
 * CidadeEntity objects, each with an int id and a name.
 */
package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The city list read from assets/city/json.txt: {"result": [{"id": 1, "nome": "..."}]}.
 */
public class ResultCityEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("result")
    private List<CidadeEntity> result;

    public ResultCityEntity() {
    }

    public List<CidadeEntity> getResult() {
        return result;
    }

    public void setResult(List<CidadeEntity> result) {
        this.result = result;
    }

    /**
     * One city of the list. An absent "id" leaves 0 and an absent "nome" leaves null, because Gson
     * starts from the no-argument constructor.
     */
    public static class CidadeEntity implements Serializable {

        public static final long serialVersionUID = 1L;

        @SerializedName("id")
        private int id;

        @SerializedName("nome")
        private String nome;

        public CidadeEntity() {
        }

        public CidadeEntity(int id, String nome) {
            this.id = id;
            this.nome = nome;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        /**
         * The city fields show and filter their suggestions by this text.
         */
        @Override
        public String toString() {
            // Returns nome unchanged, so a city parsed without a name gives null rather than an
            // empty string, and anything that filters by this text then sees null.
            return nome;
        }
    }
}
