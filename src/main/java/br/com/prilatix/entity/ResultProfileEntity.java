/*
 * Gson model of the profileList reply: a code, a message and a list of nested ProfileEntity items.
 * Each item holds an id, a name and an image URL, plus a selected flag that only the screen sets.
 * This nested class is distinct from the top-level ProfileEntity, which holds only an id.
 */
package br.com.prilatix.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of profileList: the profiles a user may choose.
 */
public class ResultProfileEntity implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @SerializedName("result")
    private List<ProfileEntity> result;

    public ResultProfileEntity() {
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

    public List<ProfileEntity> getResult() {
        return result;
    }

    public void setResult(List<ProfileEntity> result) {
        this.result = result;
    }

    public static class ProfileEntity implements Serializable {

        public static final long serialVersionUID = 1L;

        /**
         * The JSON key "id" fills idProfile. Renaming the field is harmless, but changing the
         * annotation stops the id from being parsed.
         */
        @SerializedName("id")
        private String idProfile;

        @SerializedName("nome")
        private String name;

        /**
         * The "imagem" key lands in url.
         */
        @SerializedName("imagem")
        private String url;

        /**
         * Ticked on the screen; not part of the JSON.
         */
        private transient boolean selected;

        public ProfileEntity() {
        }

        public String getIdProfile() {
            return idProfile;
        }

        public void setIdProfile(String idProfile) {
            this.idProfile = idProfile;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * transient keeps the tick out of both Gson output and Java serialization. A copy read
         * back from JSON or passed through an extra therefore always starts unticked.
         */
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
