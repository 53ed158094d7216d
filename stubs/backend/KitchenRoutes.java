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

import static backend.Exchange.isEmpty;
import static backend.Exchange.text;
import static backend.Exchange.toInt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
            GardenRoutes.gardenList(ex, kitchenGardens(ex.user()));
            return;
        }
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden != null) ex.result(GardenRoutes.gardenJson(ex.store(), garden));
    }

    /** POST kitchenGarden form idCidade, nome → new (empty name → 1, unknown city → 2); POST kitchenGarden/<id>/adicionarImagem form imagem. */
    static void newKitchenGarden(Exchange ex) {
        ex.user();
        if (!isEmpty(ex.segment(0))) {
            // The first photo becomes the cover.
            GardenRoutes.addImage(ex, gardenOf(ex, ex.segment(0)), "kitchenGardenImage");
            return;
        }
        GardenRoutes.addGarden(ex, "kitchenGarden", "Informe o nome da horta.", "Horta adicionada.");
    }

    /** PUT kitchenGarden/<id> form idCidade, nome, cep ("" or 8 digits), logradouro, bairro, numero, complemento → the kitchen garden. */
    static void saveKitchenGarden(Exchange ex) {
        GardenRoutes.updateGarden(ex, gardenOf(ex, ex.segment(0)), "Dados da horta inválidos.");
    }

    /** DELETE kitchenGarden/<id>: the kitchen garden, its vegetables and tasks. */
    static void deleteKitchenGarden(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden != null) GardenRoutes.removeGarden(ex, garden, kitchenGardens(ex.user()), planted(ex.user()), "idHorta", "Horta excluída.");
    }

    /** PUT kitchenGardenImage/<idHorta>/<idImagem>: that photo becomes the cover. */
    static void coverImage(Exchange ex) {
        GardenRoutes.setCover(ex, gardenOf(ex, ex.segment(0)));
    }

    /** DELETE kitchenGardenImage/<idHorta>/<idImagem>; when it was the cover, the first remaining photo is. */
    static void deleteImage(Exchange ex) {
        GardenRoutes.removeImage(ex, gardenOf(ex, ex.segment(0)));
    }

    // ---- vegetables ----

    /**
     * GET searchListVegetable?linha=&pagina=&q= → one page of the vegetables whose names hold q
     * (accents and case ignored); past the last page the answer has no "result" (the app's "no more").
     */
    static void searchVegetables(Exchange ex) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject vegetable : GardenRoutes.search(ex, "vegetables")) found.add(listItem(ex.server(), vegetable));
        int lines = Math.max(1, toInt(ex.query("linha"), 10));
        int page = Math.max(1, toInt(ex.query("pagina"), 1));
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
        GardenRoutes.addTasks(ex.store(), user, vegetable, "idHorta", text(garden, "id"), "idHortalicaHorta", id);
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
        answer.addProperty("localPlantio", GardenRoutes.PLACES[Integer.parseInt(text(planted, "idLocalPlantio"))]);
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
        if (planted != null) GardenRoutes.removePlanted(ex, planted, planted(ex.user()), "idHortalicaHorta", "Hortaliça removida.");
    }

    /** PUT vegetableImage/<id> form imagem → the picture of the vegetable in the kitchen garden; DELETE removes it. */
    static void vegetableImage(Exchange ex) {
        GardenRoutes.plantedImage(ex, plantedOf(ex, ex.segment(0)), "Esta hortaliça não possui imagem.");
    }

    // ---- tasks and indications ----

    /** GET notificationKitchenGarden/<idHorta> → the kitchen garden's tasks (NotificationGardenEntity); none → 2. */
    static void tasks(Exchange ex) {
        GardenRoutes.taskList(ex, gardenOf(ex, ex.segment(0)), "idHorta", "Nenhuma tarefa para esta horta.");
    }

    /** GET indicationKitchenGarden → the products the user's open kitchen-garden tasks use (IndicationGardenEntity); none → 2. */
    static void indications(Exchange ex) {
        GardenRoutes.taskIndications(ex, "idHorta");
    }

    // ---- helpers ----

    private static JsonObject gardenOf(Exchange ex, String id) {
        return GardenRoutes.find(ex, kitchenGardens(ex.user()), id, "Horta não encontrada.");
    }

    private static JsonObject plantedOf(Exchange ex, String id) {
        return GardenRoutes.find(ex, planted(ex.user()), id, "Hortaliça da horta não encontrada.");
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
}
