/*
 * Wraps a list of id-only objects under the JSON key idProfissoes, read and written as
 * {"idProfissoes":[{"id":"3"},{"id":"5"}]}.
 */
package br.com.prilatix.entity.ProfessionalProfile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ListIdProfissionEntity implements Serializable {

    @SerializedName("idProfissoes")
    private List<ProfissionsByIdEntity> listIdProfissionEntities;

    public ListIdProfissionEntity(List<ProfissionsByIdEntity> listIdProfissionEntities) {
        this.listIdProfissionEntities = listIdProfissionEntities;
    }

    /**
     * Gson builds the object through this constructor and then fills the list; if idProfissoes is
     * missing, the list stays null rather than empty.
     */
    public ListIdProfissionEntity(){}

    public List<ProfissionsByIdEntity> getListIdProfissionEntities() {
        return listIdProfissionEntities;
    }

    public void setListIdProfissionEntities(List<ProfissionsByIdEntity> listIdProfissionEntities) {
        this.listIdProfissionEntities = listIdProfissionEntities;
    }

}
