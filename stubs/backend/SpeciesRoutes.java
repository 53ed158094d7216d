/*
 * Part of the backend stand-in (see BackendServer): the species area. The catalogues of the filter
 * screens (data/dropdowns.json), the species search and advanced filter over data/species.json
 * (paged by linha/pagina), the vegetable filter over data/vegetables.json, a species' or
 * vegetable's details with the user's favourite flag, the favourites, the user's gardens as a
 * dropdown, and the "discover by e-mail" requests (kept with their photo under /files/).
 */
package backend;

import static backend.Exchange.fold;
import static backend.Exchange.isEmpty;
import static backend.Exchange.toInt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class SpeciesRoutes {

    public static void register(BackendServer server) {
        server.route("GET", "listCategoryDropdown", ex -> dropdown(ex, "categorias"));
        server.route("GET", "dropdownWaterNeed", ex -> dropdown(ex, "necessidadeHidrica"));
        server.route("GET", "dropdownClimate", ex -> dropdown(ex, "clima"));
        server.route("GET", "dropdownSource", ex -> dropdown(ex, "origem"));
        server.route("GET", "dropdownState", SpeciesRoutes::states);
        server.route("GET", "dropdownGarden", SpeciesRoutes::gardens);
        server.route("POST", "advancedSpecieFilter", SpeciesRoutes::specieFilter);
        server.route("POST", "advancedVegetableFilter", SpeciesRoutes::vegetableFilter);
        server.route("GET", "specieById", SpeciesRoutes::byId);
        server.route("POST", "favoriteSpecie", SpeciesRoutes::favourite);
        server.route("DELETE", "disfavorSpecie", SpeciesRoutes::unfavourite);
        server.route("POST", "sendDiscoverEmail", ex -> discover(ex, "especie"));
        server.route("POST", "sendDiscoverEmailVegetable", ex -> discover(ex, "hortalica"));
    }

    /** A list of data/dropdowns.json as DropdownEntity rows {id, nome}. */
    static void dropdown(Exchange ex, String list) {
        ex.user();
        ex.result(ex.store().seedList("dropdowns", list));
    }

    /** StateEntity rows {sigla}. */
    static void states(Exchange ex) {
        ex.user();
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject state : ex.store().seedList("dropdowns", "estados")) {
            JsonObject row = new JsonObject();
            row.addProperty("sigla", state.get("sigla").getAsString());
            rows.add(row);
        }
        ex.result(rows);
    }

    /** The user's gardens {id, nome}, as kept by the garden routes (user table "garden"). */
    static void gardens(Exchange ex) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject garden : ex.user().<JsonObject>table("garden").values()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", garden.get("id").getAsString());
            row.addProperty("nome", garden.get("nome").getAsString());
            rows.add(row);
        }
        ex.result(rows);
    }

    /**
     * Body SearchSpecieEntity / AdvancedFilterFormattedEntity: pesquisa (text in the scientific or a
     * popular name), categoria, necessidadeHidrica (ids of the catalogues), estado (a state: one of
     * its climates), luminosidade, corFlores / corFolhas (colour ids: any of them), porte (maximum
     * size in metres). An absent or empty criterion restricts nothing. Query linha/pagina page the
     * result (no linha: all). Nothing matching at all → code 2; a page past the end → code 0, [].
     */
    static void specieFilter(Exchange ex) {
        ex.user();
        Store store = ex.store();
        JsonObject body = ex.body().trim().isEmpty() ? new JsonObject() : ex.jsonObject();
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject specie : store.seedList("species")) {
            if (matches(store, specie, body)) found.add(listItem(ex, specie));
        }
        if (found.isEmpty()) {
            ex.fail(2, "Nenhum resultado encontrado.");
            return;
        }
        ex.result(page(ex, found));
    }

    static boolean matches(Store store, JsonObject specie, JsonObject body) {
        String text = text(body, "pesquisa");
        if (text != null) {
            boolean any = fold(specie.get("nomeCientifico").getAsString()).contains(fold(text));
            for (JsonElement name : specie.getAsJsonArray("nomePopular")) {
                any |= fold(name.getAsJsonObject().get("nome").getAsString()).contains(fold(text));
            }
            if (!any) return false;
        }
        if (!hasEntry(specie, "categorias", names(store, "categorias", text(body, "categoria")), false)) return false;
        if (!hasEntry(specie, "necessidadeHidrica", names(store, "necessidadeHidrica", text(body, "necessidadeHidrica")), false)) return false;
        if (!hasEntry(specie, "luminosidade", names(store, "luminosidade", text(body, "luminosidade")), false)) return false;
        if (!hasEntry(specie, "corFlor", names(store, "cores", ids(body, "corFlores")), true)) return false;
        if (!hasEntry(specie, "corFolha", names(store, "cores", ids(body, "corFolhas")), true)) return false;
        String state = text(body, "estado");
        if (state != null) {
            Set<String> climates = new TreeSet<String>();
            for (JsonObject s : store.seedList("dropdowns", "estados")) {
                if (s.get("sigla").getAsString().equals(state)) {
                    for (JsonElement c : s.getAsJsonArray("clima")) climates.add(fold(c.getAsString()));
                }
            }
            if (!hasEntry(specie, "clima", climates, false)) return false;
        }
        if (body.has("porte") && !body.get("porte").isJsonNull() && body.get("porte").getAsDouble() > 0) {
            if (specie.get("porte").getAsDouble() > body.get("porte").getAsDouble()) return false;
        }
        return true;
    }

    /** Whether one of the species' entries of the list is named by one of the wanted names (null = no restriction). */
    static boolean hasEntry(JsonObject specie, String list, Set<String> wanted, boolean prefix) {
        if (wanted == null) return true;
        for (JsonElement e : specie.getAsJsonArray(list)) {
            String name = fold(e.getAsJsonObject().get("nome").getAsString());
            for (String w : wanted) {
                if (name.equals(w) || (prefix && name.startsWith(w))) return true;
            }
        }
        return false;
    }

    /** The (plain) names of the catalogue entries with these ids; null when no id is asked. */
    static Set<String> names(Store store, String list, Object ids) {
        List<String> wanted = new ArrayList<String>();
        if (ids instanceof String) wanted.add((String) ids);
        else if (ids instanceof List) for (Object id : (List<?>) ids) wanted.add((String) id);
        if (wanted.isEmpty()) return null;
        Set<String> names = new TreeSet<String>();
        for (JsonObject entry : store.seedList("dropdowns", list)) {
            if (wanted.contains(entry.get("id").getAsString())) names.add(fold(entry.get("nome").getAsString()));
        }
        return names;
    }

    static List<String> ids(JsonObject body, String key) {
        List<String> ids = new ArrayList<String>();
        if (body.has(key) && body.get(key).isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray(key)) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")) ids.add(e.getAsJsonObject().get("id").getAsString());
            }
        }
        return ids;
    }

    static String text(JsonObject body, String key) {
        if (!body.has(key) || body.get(key).isJsonNull()) return null;
        String value = body.get(key).getAsString().trim();
        return value.isEmpty() || value.equals("0") ? null : value;
    }

    /** Rows linha*(pagina-1) .. linha*pagina of the list (all of it without linha). */
    static <T> List<T> page(Exchange ex, List<T> all) {
        int line = toInt(ex.query("linha"), 0), page = Math.max(1, toInt(ex.query("pagina"), 1));
        if (line <= 0) return all;
        int from = Math.min(all.size(), line * (page - 1));
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + line)));
    }

    /** ResultSpecie.SpecieEntity of a species: idEspecie, nomeCientifico, nomePopular, imagem (first image URL). */
    static JsonObject listItem(Exchange ex, JsonObject specie) {
        JsonObject row = new JsonObject();
        row.add("idEspecie", specie.get("idEspecie"));
        row.add("nomeCientifico", specie.get("nomeCientifico"));
        row.add("nomePopular", specie.get("nomePopular"));
        JsonArray images = specie.getAsJsonArray("imagem");
        row.addProperty("imagem", images.size() == 0 ? "" : url(ex, images.get(0).getAsJsonObject().get("url").getAsString()));
        return row;
    }

    /**
     * A seed image name ("especie-1.png") as the URL of a stored file (URLs stay as they are). The
     * seeds carry no pictures: each name gets a plain placeholder, one solid shape in a colour of
     * its own, stored once under /files/ (table "speciesImage": name hash → URL).
     */
    public static String url(Exchange ex, String name) {
        if (name.startsWith("http")) return name;
        Map<Integer, String> images = ex.store().table("speciesImage");
        String url = images.get(name.hashCode());
        if (url == null) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.45f, 0.7f));
            g.fillRect(0, 0, 320, 240);
            g.setColor(new Color(255, 255, 255, 140));
            g.fillOval(100, 60, 120, 120);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            url = ex.store().saveFile(png.toByteArray(), "png");
            images.put(name.hashCode(), url);
        }
        return url;
    }

    /** Form idNecessidadeHidrica, idClima, idOrigem: the vegetables having all chosen ones (ResultVegetable). */
    static void vegetableFilter(Exchange ex) {
        ex.user();
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject vegetable : ex.store().seedList("vegetables")) {
            if (hasId(vegetable, "necessidadeHidrica", ex.form("idNecessidadeHidrica")) && hasId(vegetable, "clima", ex.form("idClima"))
                    && hasId(vegetable, "origem", ex.form("idOrigem"))) {
                JsonObject row = listItem(ex, vegetable);
                row.add("categoria", vegetable.get("categorias"));
                found.add(row);
            }
        }
        if (found.isEmpty()) {
            ex.fail(2, "Nenhuma hortaliça encontrada.");
            return;
        }
        ex.result(found);
    }

    static boolean hasId(JsonObject item, String list, String id) {
        if (id == null || id.isEmpty() || id.equals("0")) return true;
        for (JsonElement e : item.getAsJsonArray(list)) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.has("id") && entry.get("id").getAsString().equals(id)) return true;
        }
        return false;
    }

    /** A species or vegetable of the seeds by idEspecie, or null. */
    static JsonObject find(Store store, String id) {
        JsonObject item = store.seedFind("species", "idEspecie", id);
        return item != null ? item : store.seedFind("vegetables", "idEspecie", id);
    }

    /** specieById/<id> → SpecieByIdEntity with image URLs and the user's favourite flag. */
    static void byId(Exchange ex) {
        User user = ex.user();
        JsonObject item = find(ex.store(), ex.segment(0));
        if (item == null) {
            ex.fail(2, "Espécie não encontrada.");
            return;
        }
        item.remove("tarefas");
        for (JsonElement image : item.getAsJsonArray("imagem")) {
            JsonObject o = image.getAsJsonObject();
            o.addProperty("url", url(ex, o.get("url").getAsString()));
        }
        item.addProperty("especieFavorita", favourites(user).containsKey(item.get("idEspecie").getAsInt()));
        ex.result(item);
    }

    /** The user's favourite species: idEspecie → date added. */
    static Map<Integer, Date> favourites(User user) {
        return user.table("favoriteSpecie");
    }

    static void favourite(Exchange ex) {
        User user = ex.user();
        JsonObject item = find(ex.store(), ex.segment(0));
        if (item == null) {
            ex.fail(2, "Espécie não encontrada.");
        } else if (favourites(user).containsKey(item.get("idEspecie").getAsInt())) {
            ex.fail(2, "Esta espécie já está nos seus favoritos.");
        } else {
            favourites(user).put(item.get("idEspecie").getAsInt(), new Date());
            ex.ok("Espécie favoritada.");
        }
    }

    static void unfavourite(Exchange ex) {
        User user = ex.user();
        if (favourites(user).remove(ex.segmentInt(0)) == null) {
            ex.fail(2, "Esta espécie não está nos seus favoritos.");
        } else {
            ex.ok("Espécie removida dos favoritos.");
        }
    }

    /** A request to identify a plant: form descricao (required), imagem (base64, may be empty). Kept in the global table "discover". */
    static void discover(Exchange ex, String kind) {
        User user = ex.user();
        String description = ex.form("descricao");
        if (isEmpty(description)) {
            ex.fail(1, "Descreva a planta que deseja descobrir.");
            return;
        }
        String image = ex.form("imagem");
        String url = ex.store().saveImage(image);
        if (!isEmpty(image) && url == null) {
            ex.fail(1, "Imagem inválida.");
            return;
        }
        JsonObject request = new JsonObject();
        int id = ex.store().nextId("discover");
        request.addProperty("id", id);
        request.addProperty("tipo", kind);
        request.addProperty("idUsuario", user.id);
        request.addProperty("email", user.email);
        request.addProperty("descricao", description);
        if (url != null) request.addProperty("imagem", url);
        ex.store().<JsonObject>table("discover").put(id, request);
        ex.store().notify(user, "Pedido de identificação recebido",
                "Recebemos sua descrição" + (url != null ? " e sua foto" : "") + ". Responderemos por e-mail.", url);
        ex.ok("Solicitação enviada.");
    }
}
