/*
 * Gson model of the login and sign-up reply: a code, a message, a token string and a nested
 * UsuarioEntity with the user's data. The same object is written to JSON and read back, and it
 * also goes into extras, so both classes keep their no-argument constructors and stay
 * Serializable. Changing a SerializedName key stops a JSON copy stored under the old key from
 * filling that field when it is read back.
 */
package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of the login and sign-up calls. Kept as JSON in the preferences ("userOnline") and
 * passed as the "resultLoginEntity" extra, so it and its user are Serializable.
 */
public class ResultLoginEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    /**
     * The token is kept inside this object, so the stored JSON copy holds it too, and it lives as
     * long as that entry.
     */
    @SerializedName("token")
    private String token;

    /**
     * Null when the reply has no "usuario" key, so check it before reading user fields.
     */
    @SerializedName("usuario")
    private UsuarioEntity usuario;

    public ResultLoginEntity() {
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UsuarioEntity getUsuario() {
        return usuario;
    }

    public void setUsuario(UsuarioEntity usuario) {
        this.usuario = usuario;
    }

    /**
     * The logged-in user.
     */
    public static class UsuarioEntity implements Serializable {

        /**
         * The serialVersionUID fields of both classes are fixed at 1. Adding a field therefore
         * still lets older serialized copies load, with the new field at its default value.
         */
        public static final long serialVersionUID = 1L;

        @SerializedName("id")
        private String id;

        @SerializedName("nome")
        private String name;

        @SerializedName("email")
        private String email;

        @SerializedName("imagem")
        private String imagem;

        /**
         * Kept as a String, unlike the int idCity of UserEntity and ProfileByIdEntity. Gson reads
         * a JSON number here as its text, so 12 becomes "12".
         */
        @SerializedName("idCidade")
        private String cityId;

        @SerializedName("cidade")
        private String cityName;

        /**
         * Null while the user has no professional profile.
         */
        @SerializedName("saldo")
        private String balance;

        /**
         * Id of the professional record, separate from the user id. It stays null when the key is
         * absent.
         */
        @SerializedName("idProfissional")
        private String idProfessional;

        /**
         * True when the user must still fill in the professional profile.
         */
        @SerializedName("inserirProfissional")
        private boolean insertProfessional;

        public UsuarioEntity() {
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

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getImagem() {
            return imagem;
        }

        public void setImagem(String imagem) {
            this.imagem = imagem;
        }

        public String getCityId() {
            return cityId;
        }

        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getBalance() {
            return balance;
        }

        public void setBalance(String balance) {
            this.balance = balance;
        }

        public String getIdProfessional() {
            return idProfessional;
        }

        public void setIdProfessional(String idProfessional) {
            this.idProfessional = idProfessional;
        }

        /**
         * Gson leaves false when "inserirProfissional" is absent, so such a reply means nothing
         * more is asked.
         */
        public boolean isInsertProfessional() {
            return insertProfessional;
        }

        public void setInsertProfessional(boolean insertProfessional) {
            this.insertProfessional = insertProfessional;
        }
    }
}
