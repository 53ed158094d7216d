/*
 * Part of the backend stand-in (see BackendServer): the kitchen-garden routes - the user's kitchen
 * gardens and their photos, the vegetable catalogue (data/vegetables.json) and its paged search,
 * the vegetables planted in a kitchen garden and their pictures, the kitchen garden's tasks (made
 * from the vegetables' "tarefas" and kept with the garden tasks, GardenRoutes.tasks, so the
 * id-keyed task routes serve them too) and its indications.
 * JSON keys are those of the app's entity classes (SimpleGardenEntity, KitchenGardenEntity,
 * ImageEntity, ResultVegetable.VegetableEntity, VegetableKitchenGardenEntity,
 * NotificationGardenEntity, IndicationGardenEntity).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KitchenRoutes {

    public static void register(BackendServer server) {
        server.route("GET", "kitchenGarden", KitchenRoutes::kitchenGarden);
        server.route("POST", "kitchenGarden", KitchenRoutes::newKitchenGarden);
        server.route("PUT", "kitchenGarden", KitchenRoutes::saveKitchenGarden);
        server.route("DELETE", "kitchenGarden", KitchenRoutes::deleteKitchenGarden);
        server.route("PUT", "kitchenGardenImage", KitchenRoutes::coverImage);
        server.route("DELETE", "kitchenGardenImage", KitchenRoutes::deleteImage);
        server.route("GET", "searchListVegetable", KitchenRoutes::searchVegetables);
        server.route("POST", "addVegetableKitchenGarden", KitchenRoutes::addVegetable);
        server.route("GET", "vegetableList", KitchenRoutes::vegetableList);
        server.route("GET", "vegetableKitchenGarden", KitchenRoutes::vegetable);
        server.route("PUT", "vegetableKitchenGarden", KitchenRoutes::saveVegetable);
        server.route("DELETE", "vegetableKitchenGarden", KitchenRoutes::removeVegetable);
        server.route("PUT", "vegetableImage", KitchenRoutes::vegetableImage);
        server.route("DELETE", "vegetableImage", KitchenRoutes::vegetableImage);
        server.route("GET", "notificationKitchenGarden", KitchenRoutes::tasks);
        server.route("GET", "indicationKitchenGarden", KitchenRoutes::indications);
    }

    private static final String[] PLACES = {null, "Chão", "Vaso"};

    /** The user's kitchen gardens: "id" (String), "nome", "idCidade" (int), cep, numero, logradouro, bairro, complemento, "imagens". */
    public static Map<Integer, JsonObject> kitchenGardens(User user) {
        return user.table("kitchenGarden");
    }

    /** The vegetables planted in the user's kitchen gardens (VegetableKitchenGardenEntity keys). */
    public static Map<Integer, JsonObject> planted(User user) {
        return user.table("kitchenVegetable");
    }

    /** A vegetable of the catalogue in the list form of ResultVegetable.VegetableEntity. */
    public static JsonObject listItem(BackendServer server, JsonObject seed) {
        JsonObject item = new JsonObject();
        item.addProperty("idEspecie", text(seed, "idEspecie"));
        item.addProperty("nomeCientifico", text(seed, "nomeCientifico"));
        item.add("nomePopular", seed.get("nomePopular"));
        item.add("categoria", seed.has("categorias") ? seed.get("categorias") : new JsonArray());
        JsonArray images = seed.has("imagem") && seed.get("imagem").isJsonArray() ? seed.getAsJsonArray("imagem") : new JsonArray();
        item.addProperty("imagem", images.size() == 0 ? "" : GardenRoutes.imageUrl(server, text(images.get(0).getAsJsonObject(), "url")));
        return item;
    }

    // ---- kitchen gardens ----

    /** GET kitchenGarden: the list (SimpleGardenEntity); GET kitchenGarden/<id>: one (KitchenGardenEntity). */
    static void kitchenGarden(Exchange ex) {
        if (isEmpty(ex.segment(0))) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject garden : kitchenGardens(ex.user()).values()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", text(garden, "id"));
                item.addProperty("nome", text(garden, "nome"));
                item.addProperty("imagem", cover(garden));
                item.addProperty("cidade", ex.store().cityName(garden.get("idCidade").getAsInt()));
                list.add(item);
            }
            ex.result(list);
            return;
        }
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden != null) ex.result(gardenJson(ex.store(), garden));
    }

    /** POST kitchenGarden form idCidade, nome → new (empty name → 1, unknown city → 2); POST kitchenGarden/<id>/adicionarImagem form imagem. */
    static void newKitchenGarden(Exchange ex) {
        User user = ex.user();
        if (!isEmpty(ex.segment(0))) {
            addImage(ex);
            return;
        }
        String name = ex.form("nome");
        if (isEmpty(name)) {
            ex.fail(1, "Informe o nome da horta.");
            return;
        }
        int city = ex.formInt("idCidade", -1);
        if (ex.store().cityName(city) == null) {
            ex.fail(2, "Cidade não encontrada.");
            return;
        }
        int id = ex.store().nextId("kitchenGarden");
        JsonObject garden = new JsonObject();
        garden.addProperty("id", String.valueOf(id));
        garden.addProperty("nome", name.trim());
        garden.addProperty("idCidade", city);
        garden.add("imagens", new JsonArray());
        kitchenGardens(user).put(id, garden);
        ex.ok("Horta adicionada.");
    }

    /** The first photo becomes the cover. */
    private static void addImage(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden == null) return;
        String url = ex.store().saveImage(ex.form("imagem"));
        if (url == null) {
            ex.fail(2, "Imagem inválida.");
            return;
        }
        JsonArray images = garden.getAsJsonArray("imagens");
        JsonObject image = new JsonObject();
        image.addProperty("id", String.valueOf(ex.store().nextId("kitchenGardenImage")));
        image.addProperty("imagem", url);
        image.addProperty("capa", images.size() == 0);
        images.add(image);
        ex.ok("Imagem cadastrada.");
    }

    /** PUT kitchenGarden/<id> form idCidade, nome, cep ("" or 8 digits), logradouro, bairro, numero, complemento → the kitchen garden. */
    static void saveKitchenGarden(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden == null) return;
        String name = ex.form("nome");
        int city = ex.formInt("idCidade", -1);
        String cep = ex.form("cep") == null ? "" : ex.form("cep").trim();
        if (isEmpty(name) || ex.store().cityName(city) == null || !(cep.isEmpty() || cep.matches("\\d{8}"))) {
            ex.fail(1, "Dados da horta inválidos.");
            return;
        }
        garden.addProperty("nome", name.trim());
        garden.addProperty("idCidade", city);
        garden.addProperty("cep", cep);
        for (String key : new String[]{"logradouro", "bairro", "numero", "complemento"}) {
            garden.addProperty(key, ex.form(key) == null ? "" : ex.form(key).trim());
        }
        ex.result(gardenJson(ex.store(), garden));
    }

    /** DELETE kitchenGarden/<id>: the kitchen garden, its vegetables and tasks. */
    static void deleteKitchenGarden(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden == null) return;
        User user = ex.user();
        String id = text(garden, "id");
        kitchenGardens(user).remove(Integer.valueOf(id));
        removeWhere(planted(user), "idHorta", id);
        removeWhere(GardenRoutes.tasks(user), "idHorta", id);
        ex.ok("Horta excluída.");
    }

    /** PUT kitchenGardenImage/<idHorta>/<idImagem>: that photo becomes the cover. */
    static void coverImage(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden == null || imageOf(ex, garden) == null) return;
        for (JsonElement image : garden.getAsJsonArray("imagens")) {
            JsonObject o = image.getAsJsonObject();
            o.addProperty("capa", text(o, "id").equals(ex.segment(1)));
        }
        ex.ok("Capa definida.");
    }

    /** DELETE kitchenGardenImage/<idHorta>/<idImagem>; when it was the cover, the first remaining photo is. */
    static void deleteImage(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        JsonObject image = garden == null ? null : imageOf(ex, garden);
        if (image == null) return;
        JsonArray images = garden.getAsJsonArray("imagens");
        images.remove(image);
        if (image.get("capa").getAsBoolean() && images.size() > 0) images.get(0).getAsJsonObject().addProperty("capa", true);
        ex.ok("Imagem excluída.");
    }

    // ---- vegetables ----

    /**
     * GET searchListVegetable?linha=&pagina=&q= → one page of the vegetables whose names hold q
     * (accents and case ignored); past the last page the answer has no "result" (the app's "no more").
     */
    static void searchVegetables(Exchange ex) {
        ex.user();
        int lines = Math.max(1, toInt(ex.query("linha"), 10));
        int page = Math.max(1, toInt(ex.query("pagina"), 1));
        String q = fold(ex.query("q"));
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject vegetable : ex.store().seedList("vegetables")) {
            StringBuilder names = new StringBuilder(text(vegetable, "nomeCientifico"));
            for (JsonElement name : vegetable.getAsJsonArray("nomePopular")) names.append('|').append(text(name.getAsJsonObject(), "nome"));
            if (fold(names.toString()).contains(q)) found.add(listItem(ex.server(), vegetable));
        }
        int from = (page - 1) * lines;
        if (from >= found.size()) {
            ex.json(Exchange.envelope(0, "Sem mais resultados."));
            return;
        }
        JsonObject answer = Exchange.envelope(0, "");
        answer.addProperty("totaIndices", found.size());
        answer.add("result", Exchange.GSON.toJsonTree(found.subList(from, Math.min(found.size(), from + lines))));
        ex.json(answer);
    }

    /** POST addVegetableKitchenGarden/<idHorta>/hortalica/<idEspecie> form idLocalPlantio (1 Chão, 2 Vaso), quantidade, data (yyyy-MM-dd). */
    static void addVegetable(Exchange ex) {
        User user = ex.user();
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden == null) return;
        JsonObject vegetable = ex.store().seedFind("vegetables", "idEspecie", ex.segment(2));
        int place = ex.formInt("idLocalPlantio", 0);
        int quantity = ex.formInt("quantidade", 0);
        String date = date(ex.form("data"));
        if (vegetable == null || place < 1 || place > 2 || quantity < 1 || date == null) {
            ex.fail(2, "Informe a hortaliça, o local de plantio, a quantidade e a data.");
            return;
        }
        int id = ex.store().nextId("kitchenVegetable");
        JsonObject planted = new JsonObject();
        planted.addProperty("id", String.valueOf(id));
        planted.addProperty("idHorta", text(garden, "id"));
        planted.addProperty("idHortalica", text(vegetable, "idEspecie"));
        planted.addProperty("idLocalPlantio", String.valueOf(place));
        planted.addProperty("quantidade", quantity);
        planted.addProperty("dataPlantio", date);
        planted.addProperty("areaPlantio", 0.0);
        planted(user).put(id, planted);
        if (vegetable.has("tarefas")) {
            for (JsonElement element : vegetable.getAsJsonArray("tarefas")) {
                JsonObject task = element.getAsJsonObject().deepCopy();
                int taskId = ex.store().nextId("task");
                task.addProperty("idNotificacao", String.valueOf(taskId));
                task.addProperty("idHorta", text(garden, "id"));
                task.addProperty("idHortalicaHorta", String.valueOf(id));
                task.addProperty("checado", false);
                GardenRoutes.tasks(user).put(taskId, task);
            }
        }
        ex.ok("Hortaliça adicionada.");
    }

    /** GET vegetableList/<idHorta> → ResultVegetable with the kitchen garden's vegetables (id = vegetable-in-garden id). */
    static void vegetableList(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden == null) return;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject planted : planted(ex.user()).values()) {
            if (!text(garden, "id").equals(text(planted, "idHorta"))) continue;
            JsonObject item = listItem(ex.server(), ex.store().seedFind("vegetables", "idEspecie", text(planted, "idHortalica")));
            item.addProperty("id", text(planted, "id"));
            if (planted.has("imagem")) item.addProperty("imagem", text(planted, "imagem"));
            list.add(item);
        }
        ex.result(list);
    }

    /** GET vegetableKitchenGarden/<id> → VegetableKitchenGardenEntity (no "imagem" when it has no picture). */
    static void vegetable(Exchange ex) {
        JsonObject planted = plantedOf(ex, ex.segment(0));
        if (planted == null) return;
        JsonObject answer = planted.deepCopy();
        answer.addProperty("localPlantio", PLACES[Integer.parseInt(text(planted, "idLocalPlantio"))]);
        ex.result(answer);
    }

    /** PUT vegetableKitchenGarden/<id> form idLocalPlantio, quantidade, data (yyyy-MM-dd), area → saved; invalid → 1. */
    static void saveVegetable(Exchange ex) {
        JsonObject planted = plantedOf(ex, ex.segment(0));
        if (planted == null) return;
        int place = ex.formInt("idLocalPlantio", 0);
        int quantity = ex.formInt("quantidade", 0);
        String date = date(ex.form("data"));
        double area;
        try {
            area = Double.parseDouble(ex.form("area").trim().replace(',', '.'));
        } catch (RuntimeException e) {
            area = -1;
        }
        if (place < 1 || place > 2 || quantity < 1 || date == null || area < 0) {
            ex.fail(1, "Dados da hortaliça inválidos.");
            return;
        }
        planted.addProperty("idLocalPlantio", String.valueOf(place));
        planted.addProperty("quantidade", quantity);
        planted.addProperty("dataPlantio", date);
        planted.addProperty("areaPlantio", area);
        ex.ok("Hortaliça atualizada.");
    }

    /** DELETE vegetableKitchenGarden/<id>: the vegetable leaves the kitchen garden with its tasks. */
    static void removeVegetable(Exchange ex) {
        JsonObject planted = plantedOf(ex, ex.segment(0));
        if (planted == null) return;
        planted(ex.user()).remove(Integer.valueOf(text(planted, "id")));
        removeWhere(GardenRoutes.tasks(ex.user()), "idHortalicaHorta", text(planted, "id"));
        ex.ok("Hortaliça removida.");
    }

    /** PUT vegetableImage/<id> form imagem → the picture of the vegetable in the kitchen garden; DELETE removes it. */
    static void vegetableImage(Exchange ex) {
        JsonObject planted = plantedOf(ex, ex.segment(0));
        if (planted == null) return;
        if ("DELETE".equals(ex.method())) {
            if (!planted.has("imagem")) {
                ex.fail(2, "Esta hortaliça não possui imagem.");
                return;
            }
            planted.remove("imagem");
            ex.ok("Imagem removida.");
            return;
        }
        String url = ex.store().saveImage(ex.form("imagem"));
        if (url == null) {
            ex.fail(2, "Imagem inválida.");
            return;
        }
        planted.addProperty("imagem", url);
        ex.ok("Imagem cadastrada.");
    }

    // ---- tasks and indications ----

    /** GET notificationKitchenGarden/<idHorta> → the kitchen garden's tasks (NotificationGardenEntity); none → 2. */
    static void tasks(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden == null) return;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject task : GardenRoutes.tasks(ex.user()).values()) {
            if (!text(garden, "id").equals(text(task, "idHorta"))) continue;
            JsonObject answer = new JsonObject();
            for (String key : new String[]{"idNotificacao", "titulo", "descricao", "usaProduto", "checado"}) answer.add(key, task.get(key));
            List<JsonObject> chosen = products(ex.server(), Collections.singletonList(text(task, "idIrroba")));
            if (!chosen.isEmpty()) {
                for (String key : new String[]{"idIrroba", "nomeProduto", "imagemProduto"}) answer.add(key, chosen.get(0).get(key));
            }
            list.add(answer);
        }
        if (list.isEmpty()) {
            ex.fail(2, "Nenhuma tarefa para esta horta.");
            return;
        }
        ex.result(list);
    }

    /** GET indicationKitchenGarden → the products the user's open kitchen-garden tasks use (IndicationGardenEntity); none → 2. */
    static void indications(Exchange ex) {
        List<String> wanted = new ArrayList<String>();
        for (JsonObject task : GardenRoutes.tasks(ex.user()).values()) {
            if (!task.has("idHorta") || task.get("checado").getAsBoolean() || !task.has("produtos")) continue;
            for (JsonElement id : task.getAsJsonArray("produtos")) wanted.add(id.getAsString());
        }
        List<JsonObject> list = products(ex.server(), wanted);
        if (list.isEmpty()) {
            ex.fail(2, "Nenhuma indicação no momento.");
            return;
        }
        ex.result(list);
    }

    // ---- helpers ----

    private static JsonObject gardenOf(Exchange ex, String id) {
        return find(ex, kitchenGardens(ex.user()), id, "Horta não encontrada.");
    }

    private static JsonObject plantedOf(Exchange ex, String id) {
        return find(ex, planted(ex.user()), id, "Hortaliça da horta não encontrada.");
    }

    private static JsonObject find(Exchange ex, Map<Integer, JsonObject> table, String id, String message) {
        JsonObject found = table.get(toInt(id, -1));
        if (found == null) ex.fail(1, message);
        return found;
    }

    private static JsonObject imageOf(Exchange ex, JsonObject garden) {
        for (JsonElement image : garden.getAsJsonArray("imagens")) {
            if (text(image.getAsJsonObject(), "id").equals(ex.segment(1))) return image.getAsJsonObject();
        }
        ex.fail(2, "Imagem não encontrada.");
        return null;
    }

    private static String cover(JsonObject garden) {
        for (JsonElement image : garden.getAsJsonArray("imagens")) {
            if (image.getAsJsonObject().get("capa").getAsBoolean()) return text(image.getAsJsonObject(), "imagem");
        }
        return null;
    }

    private static JsonObject gardenJson(Store store, JsonObject garden) {
        JsonObject answer = garden.deepCopy();
        JsonObject city = new JsonObject();
        city.addProperty("id", garden.get("idCidade").getAsInt());
        city.addProperty("nome", store.cityName(garden.get("idCidade").getAsInt()));
        answer.add("cidade", city);
        return answer;
    }

    /** The shop's products (with urlProduto) whose idIrroba is in ids, in the shop's order. */
    private static List<JsonObject> products(BackendServer server, List<String> ids) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject product : AccountRoutes.products(server)) {
            if (ids.contains(text(product, "idIrroba"))) list.add(product);
        }
        return list;
    }

    /** A form date yyyy-MM-dd as the app's date text (…T00:00:00.000Z), or null when it is no date. */
    private static String date(String value) {
        if (value == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        try {
            format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
        return value.trim().matches("\\d{4}-\\d{2}-\\d{2}") ? value.trim() + "T00:00:00.000Z" : null;
    }

    private static void removeWhere(Map<Integer, JsonObject> table, String key, String value) {
        for (Iterator<JsonObject> it = table.values().iterator(); it.hasNext(); ) {
            if (value.equals(text(it.next(), key))) it.remove();
        }
    }

    private static String fold(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
