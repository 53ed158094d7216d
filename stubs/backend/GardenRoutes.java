/*
 * Part of the backend stand-in (see BackendServer): the garden routes - the user's gardens, their
 * photos, the species planted in them, the garden tasks (made from the species' "tarefas" in the
 * species seed when a species is planted), the shop products of those tasks, the indications, and
 * cepAPI (a small CEP table, data/ceps.json, standing in for the outside address service).
 * JSON keys are those of the app's entity classes (SimpleGardenEntity, GardenEntity, ImageEntity,
 * ResultSpecie.SpecieEntity, SpecieGardenEntity, NotificationGardenEntity, ProductsEntity,
 * IndicationGardenEntity, AddressEntity).
 */
package backend;

import static backend.Exchange.fold;
import static backend.Exchange.isEmpty;
import static backend.Exchange.text;
import static backend.Exchange.toInt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GardenRoutes {

    public static void register(BackendServer server) {
        server.route("GET", "garden", GardenRoutes::garden);
        server.route("POST", "garden", GardenRoutes::newGarden);
        server.route("PUT", "garden", GardenRoutes::saveGarden);
        server.route("DELETE", "garden", GardenRoutes::deleteGarden);
        server.route("POST", "uploadGardenImage", GardenRoutes::uploadImage);
        server.route("PUT", "gardenImage", GardenRoutes::coverImage);
        server.route("DELETE", "gardenImage", GardenRoutes::deleteImage);
        server.route("GET", "cepAPI", GardenRoutes::cep);
        server.route("GET", "specieList", GardenRoutes::specieList);
        server.route("GET", "searchListSpecie", GardenRoutes::searchSpecies);
        server.route("POST", "specieGarden", GardenRoutes::plantSpecie);
        server.route("PUT", "specieGarden", GardenRoutes::saveSpecie);
        server.route("GET", "specieListByGardenId", GardenRoutes::plantedSpecie);
        server.route("PUT", "specieImage", GardenRoutes::specieImage);
        server.route("DELETE", "specieImage", GardenRoutes::specieImage);
        server.route("DELETE", "removeSpecie", GardenRoutes::removeSpecie);
        server.route("GET", "notificationGarden", GardenRoutes::tasks);
        server.route("PUT", "notificationGarden", GardenRoutes::checkTask);
        server.route("GET", "notificationProduct", GardenRoutes::taskProducts);
        server.route("POST", "clickProduct", GardenRoutes::clickProduct);
        server.route("GET", "indication", GardenRoutes::indications);
    }

    static final String[] PLACES = {null, "Chão", "Vaso"};

    /** The user's gardens: "id" (String), "nome", "idCidade" (int), cep, numero, logradouro, bairro, complemento, "imagens". */
    public static Map<Integer, JsonObject> gardens(User user) {
        return user.table("garden");
    }

    /** The species of the seed with this id, or null. */
    public static JsonObject species(Store store, String idEspecie) {
        return idEspecie == null ? null : store.seedFind("species", "idEspecie", idEspecie);
    }

    /**
     * The user's tasks, shared by id with other task lists (notificationProduct, the PUT of
     * notificationGarden and clickProduct work by "idNotificacao" alone): idNotificacao, titulo,
     * descricao, usaProduto, produtos (idIrroba list), checado, idIrroba (chosen), and the owner's
     * key ("idJardim" for a garden's tasks).
     */
    public static Map<Integer, JsonObject> tasks(User user) {
        return user.table("task");
    }

    // ---- gardens ----

    /** GET garden: the list (SimpleGardenEntity); GET garden/<id>: one (GardenEntity). */
    static void garden(Exchange ex) {
        if (ex.segment(0) == null || ex.segment(0).isEmpty()) {
            gardenList(ex, gardens(ex.user()));
            return;
        }
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden != null) ex.result(gardenJson(ex.store(), garden));
    }

    /** form idCidade, nome → a new garden; empty name → 1, unknown city → 2. */
    static void newGarden(Exchange ex) {
        addGarden(ex, "garden", "Informe o nome do jardim.", "Jardim adicionado.");
    }

    /** PUT garden/<id> form idCidade, nome, cep, logradouro, bairro, numero, complemento → the garden. */
    static void saveGarden(Exchange ex) {
        updateGarden(ex, gardenOf(ex, ex.segment(0)), "Dados do jardim inválidos.");
    }

    /** DELETE garden/<id>: the garden, its species and tasks. */
    static void deleteGarden(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden != null) removeGarden(ex, garden, gardens(ex.user()), planted(ex.user()), "idJardim", "Jardim excluído.");
    }

    /** form idJardim, imagem (data URI) → a new photo; the first one is the cover. */
    static void uploadImage(Exchange ex) {
        addImage(ex, gardenOf(ex, ex.form("idJardim")), "gardenImage");
    }

    /** PUT gardenImage/<idJardim>/<idImagem>: that photo becomes the cover. */
    static void coverImage(Exchange ex) {
        setCover(ex, gardenOf(ex, ex.segment(0)));
    }

    /** DELETE gardenImage/<idJardim>/<idImagem>; when it was the cover, the first remaining photo is. */
    static void deleteImage(Exchange ex) {
        removeImage(ex, gardenOf(ex, ex.segment(0)));
    }

    /** GET cepAPI/<cep> (no auth) → AddressEntity; unknown or malformed → HTTP 404 (the app reads only 200). */
    static void cep(Exchange ex) {
        String cep = ex.segment(0) == null ? "" : ex.segment(0).replace("-", "");
        JsonObject address = cep.matches("\\d{8}") ? ex.store().seedFind("ceps", "cep", cep) : null;
        if (address == null) {
            ex.fail(404, 1, "CEP não encontrado.");
            return;
        }
        ex.json(address);
    }

    // ---- species of a garden ----

    /** GET specieList/<idJardim> → ResultSpecie with the garden's species (id = species-in-garden id). */
    static void specieList(Exchange ex) {
        JsonObject garden = gardenOf(ex, ex.segment(0));
        if (garden == null) return;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject planted : planted(ex.user()).values()) {
            if (!text(garden, "id").equals(text(planted, "idJardim"))) continue;
            JsonObject item = SpeciesRoutes.listItem(ex, species(ex.store(), text(planted, "idEspecie")));
            item.addProperty("id", text(planted, "id"));
            list.add(item);
        }
        ex.result(list);
    }

    /** GET searchListSpecie?linha=&pagina=&q= → one page of the species whose names hold q (accents and case ignored). */
    static void searchSpecies(Exchange ex) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject species : search(ex, "species")) found.add(SpeciesRoutes.listItem(ex, species));
        int lines = Math.max(1, toInt(ex.query("linha"), 10));
        int page = Math.max(1, toInt(ex.query("pagina"), 1));
        int from = Math.min(found.size(), (page - 1) * lines);
        ex.result(found.subList(from, Math.min(found.size(), from + lines)));
    }

    /** POST specieGarden form idJardim, idEspecie, idLocalPlantio (1 Chão, 2 Vaso), quantidade → planted; its tasks made. */
    static void plantSpecie(Exchange ex) {
        User user = ex.user();
        JsonObject garden = gardenOf(ex, ex.form("idJardim"));
        if (garden == null) return;
        JsonObject species = species(ex.store(), ex.form("idEspecie"));
        int place = ex.formInt("idLocalPlantio", 0);
        int quantity = ex.formInt("quantidade", 0);
        if (species == null || place < 1 || place > 2 || quantity < 1) {
            ex.fail(2, "Informe a espécie, o local de plantio e a quantidade.");
            return;
        }
        int id = ex.store().nextId("gardenSpecie");
        JsonObject planted = new JsonObject();
        planted.addProperty("id", String.valueOf(id));
        planted.addProperty("idJardim", text(garden, "id"));
        planted.addProperty("idEspecie", text(species, "idEspecie"));
        planted.addProperty("idLocalPlantio", String.valueOf(place));
        planted.addProperty("quantidade", quantity);
        planted.addProperty("tamanho", 0.0);
        planted.addProperty("possuiFlor", false);
        planted(user).put(id, planted);
        addTasks(ex.store(), user, species, "idJardim", text(garden, "id"), "idEspecieJardim", id);
        ex.ok("Espécie adicionada.");
    }

    /** PUT specieGarden/<id> form idLocalPlantio, quantidade, tamanho, flor → saved. */
    static void saveSpecie(Exchange ex) {
        JsonObject planted = plantedOf(ex, ex.segment(0));
        if (planted == null) return;
        int place = ex.formInt("idLocalPlantio", 0);
        int quantity = ex.formInt("quantidade", 0);
        double size;
        try {
            size = isEmpty(ex.form("tamanho")) ? 0 : Double.parseDouble(ex.form("tamanho").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            size = -1;
        }
        if (place < 1 || place > 2 || quantity < 1 || size < 0) {
            ex.fail(1, "Dados da espécie inválidos.");
            return;
        }
        planted.addProperty("idLocalPlantio", String.valueOf(place));
        planted.addProperty("quantidade", quantity);
        planted.addProperty("tamanho", size);
        planted.addProperty("possuiFlor", "true".equals(ex.form("flor")));
        ex.ok("Espécie atualizada.");
    }

    /** GET specieListByGardenId/<id> → SpecieGardenEntity. */
    static void plantedSpecie(Exchange ex) {
        JsonObject planted = plantedOf(ex, ex.segment(0));
        if (planted == null) return;
        JsonObject answer = planted.deepCopy();
        answer.addProperty("localPlantio", PLACES[Integer.parseInt(text(planted, "idLocalPlantio"))]);
        answer.addProperty("unidadeMedicao", "m");
        ex.result(answer);
    }

    /** PUT specieImage/<id> form imagem → the picture of the species in the garden; DELETE removes it. */
    static void specieImage(Exchange ex) {
        plantedImage(ex, plantedOf(ex, ex.segment(0)), "Esta espécie não possui imagem.");
    }

    /** DELETE removeSpecie/<id>: the species leaves the garden with its tasks. */
    static void removeSpecie(Exchange ex) {
        JsonObject planted = plantedOf(ex, ex.segment(0));
        if (planted != null) removePlanted(ex, planted, planted(ex.user()), "idEspecieJardim", "Espécie removida.");
    }

    // ---- tasks, products, indications ----

    /** GET notificationGarden/<idJardim> → the garden's tasks (NotificationGardenEntity); none → 2. */
    static void tasks(Exchange ex) {
        taskList(ex, gardenOf(ex, ex.segment(0)), "idJardim", "Nenhuma tarefa para este jardim.");
    }

    /** PUT notificationGarden/<idNotificacao> form idIrroba → done with that product ("" when it uses none). */
    static void checkTask(Exchange ex) {
        JsonObject task = taskOf(ex, ex.segment(0));
        if (task == null) return;
        String product = ex.form("idIrroba") == null ? "" : ex.form("idIrroba");
        boolean uses = task.has("usaProduto") && task.get("usaProduto").getAsBoolean();
        if (uses && !ids(task).contains(product)) {
            ex.fail(2, "Selecione um produto desta tarefa.");
            return;
        }
        task.addProperty("checado", true);
        if (uses) task.addProperty("idIrroba", product);
        ex.ok("Tarefa checada.");
    }

    /** GET notificationProduct/<idNotificacao> → the task's products (ProductsEntity); none → 2. */
    static void taskProducts(Exchange ex) {
        JsonObject task = taskOf(ex, ex.segment(0));
        if (task == null) return;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject product : products(ex.server(), ids(task))) {
            product.addProperty("produtoSelecionado", text(product, "idIrroba").equals(text(task, "idIrroba")));
            list.add(product);
        }
        if (list.isEmpty()) {
            ex.fail(2, "Esta tarefa não usa produtos.");
            return;
        }
        ex.result(list);
    }

    /** POST clickProduct form idIrroba, idPosicao → the click is recorded (table "productClick"). */
    static void clickProduct(Exchange ex) {
        User user = ex.user();
        if (products(ex.server(), Collections.singletonList(ex.form("idIrroba"))).isEmpty()) {
            ex.fail(1, "Produto não encontrado.");
            return;
        }
        int id = ex.store().nextId("productClick");
        JsonObject click = new JsonObject();
        click.addProperty("idUsuario", user.id);
        click.addProperty("idIrroba", ex.form("idIrroba"));
        click.addProperty("idPosicao", ex.formInt("idPosicao", 0));
        ex.store().<JsonObject>table("productClick").put(id, click);
        ex.ok();
    }

    /** GET indication → the products the user's open garden tasks use (IndicationGardenEntity); none → 2. */
    static void indications(Exchange ex) {
        taskIndications(ex, "idJardim");
    }

    // ---- gardens and kitchen gardens (KitchenRoutes) work alike: what both do ----

    /** The SimpleGardenEntity list of these gardens. */
    static void gardenList(Exchange ex, Map<Integer, JsonObject> gardens) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject garden : gardens.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", text(garden, "id"));
            item.addProperty("nome", text(garden, "nome"));
            item.addProperty("imagem", cover(garden));
            item.addProperty("cidade", ex.store().cityName(garden.get("idCidade").getAsInt()));
            list.add(item);
        }
        ex.result(list);
    }

    /** form idCidade, nome → a new garden in the user's table of that name (its id counter too); empty name → 1, unknown city → 2. */
    static void addGarden(Exchange ex, String table, String noName, String done) {
        User user = ex.user();
        String name = ex.form("nome");
        if (isEmpty(name)) {
            ex.fail(1, noName);
            return;
        }
        int city = ex.formInt("idCidade", -1);
        if (ex.store().cityName(city) == null) {
            ex.fail(2, "Cidade não encontrada.");
            return;
        }
        int id = ex.store().nextId(table);
        JsonObject garden = new JsonObject();
        garden.addProperty("id", String.valueOf(id));
        garden.addProperty("nome", name.trim());
        garden.addProperty("idCidade", city);
        garden.add("imagens", new JsonArray());
        user.<JsonObject>table(table).put(id, garden);
        ex.ok(done);
    }

    /** form idCidade, nome, cep ("" or 8 digits), logradouro, bairro, numero, complemento → the garden (none: already answered). */
    static void updateGarden(Exchange ex, JsonObject garden, String invalid) {
        if (garden == null) return;
        String name = ex.form("nome");
        int city = ex.formInt("idCidade", -1);
        String cep = ex.form("cep") == null ? "" : ex.form("cep").trim();
        if (isEmpty(name) || ex.store().cityName(city) == null || !(cep.isEmpty() || cep.matches("\\d{8}"))) {
            ex.fail(1, invalid);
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

    /** The garden leaves its table, with what is planted in it and the tasks keyed to it by ownerKey. */
    static void removeGarden(Exchange ex, JsonObject garden, Map<Integer, JsonObject> gardens, Map<Integer, JsonObject> planted,
                             String ownerKey, String done) {
        String id = text(garden, "id");
        gardens.remove(Integer.valueOf(id));
        removeWhere(planted, ownerKey, id);
        removeWhere(tasks(ex.user()), ownerKey, id);
        ex.ok(done);
    }

    /** form imagem (data URI) → a new photo of the garden (none: already answered), its id from the counter; the first one is the cover. */
    static void addImage(Exchange ex, JsonObject garden, String counter) {
        if (garden == null) return;
        String url = ex.store().saveImage(ex.form("imagem"));
        if (url == null) {
            ex.fail(2, "Imagem inválida.");
            return;
        }
        JsonArray images = garden.getAsJsonArray("imagens");
        JsonObject image = new JsonObject();
        image.addProperty("id", String.valueOf(ex.store().nextId(counter)));
        image.addProperty("imagem", url);
        image.addProperty("capa", images.size() == 0);
        images.add(image);
        ex.ok("Imagem cadastrada.");
    }

    /** The garden's photo of id segment(1) becomes the cover. */
    static void setCover(Exchange ex, JsonObject garden) {
        if (garden == null || imageOf(ex, garden) == null) return;
        for (JsonElement image : garden.getAsJsonArray("imagens")) {
            JsonObject o = image.getAsJsonObject();
            o.addProperty("capa", text(o, "id").equals(ex.segment(1)));
        }
        ex.ok("Capa definida.");
    }

    /** The garden's photo of id segment(1) is deleted; when it was the cover, the first remaining photo is. */
    static void removeImage(Exchange ex, JsonObject garden) {
        JsonObject image = garden == null ? null : imageOf(ex, garden);
        if (image == null) return;
        JsonArray images = garden.getAsJsonArray("imagens");
        images.remove(image);
        if (image.get("capa").getAsBoolean() && images.size() > 0) images.get(0).getAsJsonObject().addProperty("capa", true);
        ex.ok("Imagem excluída.");
    }

    /** The seeds of the catalogue whose scientific or popular names hold query q (accents and case ignored). */
    static List<JsonObject> search(Exchange ex, String catalogue) {
        ex.user();
        String q = fold(ex.query("q"));
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject seed : ex.store().seedList(catalogue)) {
            StringBuilder names = new StringBuilder(text(seed, "nomeCientifico"));
            for (JsonElement name : seed.getAsJsonArray("nomePopular")) names.append('|').append(text(name.getAsJsonObject(), "nome"));
            if (fold(names.toString()).contains(q)) found.add(seed);
        }
        return found;
    }

    /** The unchecked tasks of a seed's "tarefas" for what was just planted: keyed to its garden (ownerKey) and to it (plantedKey). */
    static void addTasks(Store store, User user, JsonObject seed, String ownerKey, String ownerId, String plantedKey, int plantedId) {
        if (!seed.has("tarefas")) return;
        for (JsonElement element : seed.getAsJsonArray("tarefas")) {
            JsonObject task = element.getAsJsonObject().deepCopy();
            int taskId = store.nextId("task");
            task.addProperty("idNotificacao", String.valueOf(taskId));
            task.addProperty(ownerKey, ownerId);
            task.addProperty(plantedKey, String.valueOf(plantedId));
            task.addProperty("checado", false);
            tasks(user).put(taskId, task);
        }
    }

    /** PUT: form imagem → the picture of what is planted (none: already answered); DELETE removes it. */
    static void plantedImage(Exchange ex, JsonObject planted, String noImage) {
        if (planted == null) return;
        if ("DELETE".equals(ex.method())) {
            if (!planted.has("imagem")) {
                ex.fail(2, noImage);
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

    /** What is planted leaves its table with its tasks (keyed to it by plantedKey). */
    static void removePlanted(Exchange ex, JsonObject planted, Map<Integer, JsonObject> table, String plantedKey, String done) {
        table.remove(Integer.valueOf(text(planted, "id")));
        removeWhere(tasks(ex.user()), plantedKey, text(planted, "id"));
        ex.ok(done);
    }

    /** The garden's tasks (those whose ownerKey is its id) as NotificationGardenEntity; none → 2. */
    static void taskList(Exchange ex, JsonObject garden, String ownerKey, String none) {
        if (garden == null) return;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject task : tasks(ex.user()).values()) {
            if (text(garden, "id").equals(text(task, ownerKey))) list.add(taskJson(ex.server(), task));
        }
        if (list.isEmpty()) {
            ex.fail(2, none);
            return;
        }
        ex.result(list);
    }

    /** The products the user's open tasks having ownerKey use (IndicationGardenEntity); none → 2. */
    static void taskIndications(Exchange ex, String ownerKey) {
        List<String> wanted = new ArrayList<String>();
        for (JsonObject task : tasks(ex.user()).values()) {
            if (task.has(ownerKey) && !task.get("checado").getAsBoolean()) wanted.addAll(ids(task));
        }
        List<JsonObject> list = products(ex.server(), wanted);
        if (list.isEmpty()) {
            ex.fail(2, "Nenhuma indicação no momento.");
            return;
        }
        ex.result(list);
    }

    // ---- helpers ----

    private static Map<Integer, JsonObject> planted(User user) {
        return user.table("gardenSpecie");
    }

    /** The user's garden with this id, or null after answering code 1. */
    private static JsonObject gardenOf(Exchange ex, String id) {
        return find(ex, gardens(ex.user()), id, "Jardim não encontrado.");
    }

    private static JsonObject plantedOf(Exchange ex, String id) {
        return find(ex, planted(ex.user()), id, "Espécie do jardim não encontrada.");
    }

    private static JsonObject taskOf(Exchange ex, String id) {
        return find(ex, tasks(ex.user()), id, "Tarefa não encontrada.");
    }

    /** The table's row of this id, or null after answering code 1 with the message. */
    static JsonObject find(Exchange ex, Map<Integer, JsonObject> table, String id, String message) {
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

    static JsonObject gardenJson(Store store, JsonObject garden) {
        JsonObject answer = garden.deepCopy();
        JsonObject city = new JsonObject();
        city.addProperty("id", garden.get("idCidade").getAsInt());
        city.addProperty("nome", store.cityName(garden.get("idCidade").getAsInt()));
        answer.add("cidade", city);
        return answer;
    }

    /** A seed image: a bare file name is served under the server's /files/. */
    static String imageUrl(BackendServer server, String name) {
        return name == null || name.startsWith("http") ? name : server.baseUrl() + "/files/" + name;
    }

    public static JsonObject taskJson(BackendServer server, JsonObject task) {
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"idNotificacao", "titulo", "descricao", "usaProduto", "checado"}) answer.add(key, task.get(key));
        List<JsonObject> chosen = products(server, Collections.singletonList(text(task, "idIrroba")));
        if (!chosen.isEmpty()) {
            for (String key : new String[]{"idIrroba", "nomeProduto", "imagemProduto"}) answer.add(key, chosen.get(0).get(key));
        }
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

    private static List<String> ids(JsonObject task) {
        List<String> ids = new ArrayList<String>();
        if (task.has("produtos")) for (JsonElement id : task.getAsJsonArray("produtos")) ids.add(id.getAsString());
        return ids;
    }

    private static void removeWhere(Map<Integer, JsonObject> table, String key, String value) {
        for (Iterator<JsonObject> it = table.values().iterator(); it.hasNext(); ) {
            if (value.equals(text(it.next(), key))) it.remove();
        }
    }
}
