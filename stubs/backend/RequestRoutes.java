/*
 * Part of the backend stand-in (see BackendServer): a client's side of the professionals - the
 * professionals of a region, the client's requests for a professional (kept in store.table("requests"),
 * which the professionals' side reads), the client's cell phones with their verification codes (the
 * "SMS" arrives as a notification), the professionals who released a request's contact (the
 * professionals' side keeps them in store.table("contacts")) and the finishing of a request.
 * Layout of what it keeps: /tmp/brief/REQUESTS-STORE.md. Catalogues: data/requestDropdowns.json,
 * data/requestProfessionals.json.
 */
package backend;

import static backend.Exchange.text;
import static backend.Exchange.toInt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Binds HTTP method and path names on BackendServer to handlers that read an Exchange, check their
 * input and answer through ex.result, ex.ok, ex.json or a numbered ex.fail. A phone added through
 * addPhone starts unconfirmed and gets a random code sent as a notification. Only after
 * confirmPhone matches that code does newRequest accept the phone for a request. Requests are JSON
 * objects in the store's requests table. Handlers taking a request id go through ownRequest, which
 * answers code 1 and gives null for an unknown id or another user's request. Feedback closes a
 * request by setting aberta to false.
 */
public class RequestRoutes {

    private static final Random RANDOM = new Random();

    public static void register(BackendServer server) {
        server.route("GET", "professionalByRegion", RequestRoutes::region);
        server.route("GET", "resendMessage", RequestRoutes::myRequests);
        server.route("PUT", "resendMessage", RequestRoutes::resendCode);
        server.route("POST", "requestProfessional", RequestRoutes::newRequest);
        server.route("GET", "dropdownCellPhone", RequestRoutes::phones);
        server.route("GET", "dropdownServiceLocale", ex -> dropdown(ex, "localServico"));
        server.route("GET", "dropdownTypeService", ex -> dropdown(ex, "tipoServico"));
        server.route("GET", "dropdownGardenMeasure", ex -> dropdown(ex, "tamanhoJardim"));
        server.route("GET", "dropdownFrequencyOfMaintenance", ex -> dropdown(ex, "periodicidade"));
        server.route("GET", "serviceNot", ex -> dropdown(ex, "motivos"));
        server.route("POST", "sendPhoneNumber", RequestRoutes::addPhone);
        server.route("PUT", "sendPhoneNumber", RequestRoutes::confirmPhone);
        server.route("GET", "professionalWithContact", ex -> contacted(ex, true, "Nenhum profissional recebeu seu contato ainda."));
        server.route("PUT", "addContacts", RequestRoutes::addContacts);
        server.route("GET", "professionalById", RequestRoutes::professionalById);
        server.route("GET", "serviceYes", ex -> contacted(ex, false, "Nenhum profissional recebeu seu contato."));
        server.route("PUT", "sendFeedback", RequestRoutes::feedback);
    }

    // ---- what the professionals' side reads (REQUESTS-STORE.md) ----

    public static JsonObject request(Store store, int id) {
        return store.<JsonObject>table("requests").get(id);
    }

    public static List<JsonObject> requests(Store store) {
        return new ArrayList<JsonObject>(store.<JsonObject>table("requests").values());
    }

    /** How many professionals released the request's contact. */
    public static int contactCount(Store store, int requestId) {
        return contactsOf(store, requestId).size();
    }

    // ---- professionals of the region ----

    /** GET professionalByRegion[?idCidade=N] → ProfessionalByRegionEntity list of that city (default: the user's). */
    static void region(Exchange ex) {
        User user = ex.user();
        String query = ex.query("idCidade");
        int cityId = query == null ? user.cityId : toInt(query, -1);
        if (ex.store().cityName(cityId) == null) {
            ex.fail(1, "Cidade inválida.");
            return;
        }
        ex.result(regionProfessionals(ex.store(), cityId));
    }

    static List<JsonObject> regionProfessionals(Store store, int cityId) {
        String[] city = ProRoutes.cityAndUf(store, cityId);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject seed : store.seedList("requestProfessionals")) {
            if (seed.get("idCidade").getAsInt() != cityId) continue;
            seed.remove("idCidade");
            seed.addProperty("cidade", city[0]);
            seed.addProperty("uf", city[1]);
            list.add(seed);
        }
        for (ProRoutes.Professional p : ProRoutes.professionals(store)) {
            if (!ProRoutes.servesCity(p, cityId)) continue;
            JsonObject json = new JsonObject();
            json.addProperty("nome", ProRoutes.nameOf(p));
            json.addProperty("tipoAtendimento", ProRoutes.typeNames(store, p));
            json.addProperty("cidade", city[0]);
            json.addProperty("uf", city[1]);
            json.addProperty("telefone", Long.parseLong(p.ddd + "" + p.number));
            json.addProperty("imagem", p.photo);
            list.add(json);
        }
        return list;
    }

    // ---- dropdowns ----

    private static JsonObject catalogueItem(Store store, String name, String id) {
        return store.seedItem("requestDropdowns", name, id);
    }

    /** DropdownEntity {id, nome} list of a catalogue. */
    static void dropdown(Exchange ex, String name) {
        ex.user();
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject item : ex.store().seedList("requestDropdowns", name)) {
            JsonObject entry = new JsonObject();
            entry.add("id", item.get("id"));
            entry.add("nome", item.get("nome"));
            list.add(entry);
        }
        ex.result(list);
    }

    // ---- phones ----

    /** GET dropdownCellPhone → the user's confirmed phones {id, ddd, numero}; none → code 2. */
    static void phones(Exchange ex) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject phone : ex.user().<JsonObject>table("phones").values()) {
            if (!phone.get("confirmado").getAsBoolean()) continue;
            JsonObject entry = new JsonObject();
            for (String key : new String[]{"id", "ddd", "numero"}) entry.add(key, phone.get(key));
            list.add(entry);
        }
        if (list.isEmpty()) {
            ex.fail(2, "Nenhum celular cadastrado.");
            return;
        }
        ex.result(list);
    }

    /** POST sendPhoneNumber form ddd, numero → a new unconfirmed phone and its code (ResultAddNewPhoneEntity). */
    static void addPhone(Exchange ex) {
        User user = ex.user();
        String ddd = ex.form("ddd");
        String number = ex.form("numero");
        if (ddd == null || !ddd.matches("[1-9][0-9]") || number == null || !number.matches("[1-9][0-9]{7,8}")) {
            ex.fail(1, "Número de celular inválido.");
            return;
        }
        for (User other : ex.store().users()) {
            for (JsonObject phone : other.<JsonObject>table("phones").values()) {
                if (phone.get("confirmado").getAsBoolean() && ddd.equals(phone.get("ddd").getAsString())
                        && number.equals(phone.get("numero").getAsString())) {
                    ex.fail(2, "Este número de celular já está cadastrado.");
                    return;
                }
            }
        }
        // A number sent again before its confirmation replaces the pending one.
        Map<Integer, JsonObject> phones = user.table("phones");
        for (JsonObject phone : new ArrayList<JsonObject>(phones.values())) {
            if (!phone.get("confirmado").getAsBoolean() && ddd.equals(phone.get("ddd").getAsString())
                    && number.equals(phone.get("numero").getAsString())) {
                phones.remove(phone.get("id").getAsInt());
            }
        }
        int id = ex.store().nextId("phone");
        JsonObject phone = new JsonObject();
        phone.addProperty("id", String.valueOf(id));
        phone.addProperty("ddd", ddd);
        phone.addProperty("numero", number);
        phone.addProperty("confirmado", false);
        phones.put(id, phone);
        sendCode(ex.store(), user, phone);
        JsonObject answer = Exchange.envelope(0, "Código de verificação enviado.");
        answer.addProperty("id", String.valueOf(id));
        ex.json(answer);
    }

    /** The SMS stand-in: a new 5-digit code, delivered as a notification. */
    private static void sendCode(Store store, User user, JsonObject phone) {
        String code = String.valueOf(10000 + RANDOM.nextInt(90000));
        phone.addProperty("codigo", code);
        store.notify(user, "Código de verificação",
                "Seu código de verificação para o celular (" + phone.get("ddd").getAsString() + ") "
                        + phone.get("numero").getAsString() + " é " + code + ".", null);
    }

    /** PUT sendPhoneNumber form codigoVerificacao → confirms the user's pending phone holding that code. */
    static void confirmPhone(Exchange ex) {
        User user = ex.user();
        String code = ex.form("codigoVerificacao");
        boolean pending = false;
        for (JsonObject phone : user.<JsonObject>table("phones").values()) {
            if (phone.get("confirmado").getAsBoolean()) continue;
            pending = true;
            if (phone.get("codigo").getAsString().equals(code)) {
                phone.addProperty("confirmado", true);
                phone.remove("codigo");
                ex.ok("Celular confirmado.");
                return;
            }
        }
        ex.fail(2, pending ? "Código de verificação inválido." : "Nenhum celular aguardando confirmação.");
    }

    /** PUT resendMessage/{idPhone}/reenvio → a new code for the user's pending phone. */
    static void resendCode(Exchange ex) {
        User user = ex.user();
        JsonObject phone = user.<JsonObject>table("phones").get(ex.segmentInt(0));
        if (phone == null || !"reenvio".equals(ex.segment(1))) {
            ex.fail(1, "Celular não encontrado.");
            return;
        }
        if (phone.get("confirmado").getAsBoolean()) {
            ex.fail(2, "Este celular já foi confirmado.");
            return;
        }
        sendCode(ex.store(), user, phone);
        ex.ok("Código reenviado.");
    }

    // ---- requests ----

    /** GET resendMessage → the user's open requests (none → code 2); GET resendMessage/{id} → one request. */
    static void myRequests(Exchange ex) {
        User user = ex.user();
        if (ex.segment(0) != null) {
            JsonObject request = ownRequest(ex, user, ex.segmentInt(0));
            if (request != null) ex.result(details(ex.store(), request));
            return;
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject request : requests(ex.store())) {
            if (request.get("idUsuario").getAsInt() != user.id || !request.get("aberta").getAsBoolean()) continue;
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "tipoProfissional", "dataSolicitacao", "cidade", "uf", "ddd", "numero"}) {
                row.add(key, request.get(key));
            }
            list.add(0, row);
        }
        if (list.isEmpty()) {
            ex.fail(2, "Nenhuma solicitação em aberto.");
            return;
        }
        ex.result(list);
    }

    /** The user's own request of that id, or null after answering code 1. */
    private static JsonObject ownRequest(Exchange ex, User user, int id) {
        JsonObject request = request(ex.store(), id);
        if (request == null || request.get("idUsuario").getAsInt() != user.id) {
            ex.fail(1, "Solicitação não encontrada.");
            return null;
        }
        return request;
    }

    /** ProfessionalRequestByIdEntity keys of a request. */
    static JsonObject details(Store store, JsonObject request) {
        JsonObject json = request.deepCopy();
        json.addProperty("contatosRealizados", contactCount(store, request.get("id").getAsInt()));
        json.add("maxContatos", request.get("numContatos"));
        return json;
    }

    /** POST requestProfessional JSON RequestProfessionalDetailedEntity → 0 made, 3 open one of that type, 4 city not served. */
    static void newRequest(Exchange ex) {
        User user = ex.user();
        Store store = ex.store();
        JsonObject body = ex.jsonObject();
        JsonObject locale = catalogueItem(store, "localServico", text(body, "idLocalServico"));
        JsonObject type = catalogueItem(store, "tipoServico", text(body, "idTipoServico"));
        JsonObject size = catalogueItem(store, "tamanhoJardim", text(body, "idTamanhoJardim"));
        JsonObject frequency = catalogueItem(store, "periodicidade", text(body, "idPeriodicidade"));
        int contacts = body.has("numContatos") ? body.get("numContatos").getAsInt() : 0;
        int cityId = body.has("idCidade") ? body.get("idCidade").getAsInt() : 0;
        if (locale == null || type == null || size == null || frequency == null || contacts < 3 || contacts > 7) {
            ex.fail(1, "Dados da solicitação incompletos.");
            return;
        }
        if (store.cityName(cityId) == null) {
            ex.fail(2, "Escolha uma cidade da lista.");
            return;
        }
        JsonObject phone = text(body, "idTelefone") == null ? null
                : user.<JsonObject>table("phones").get(toInt(text(body, "idTelefone"), -1));
        if (phone == null || !phone.get("confirmado").getAsBoolean()) {
            ex.fail(2, "Escolha um celular confirmado.");
            return;
        }
        for (JsonObject open : requests(store)) {
            if (open.get("idUsuario").getAsInt() == user.id && open.get("aberta").getAsBoolean()
                    && open.get("idTipoServico").getAsString().equals(type.get("id").getAsString())) {
                ex.fail(3, "Já existe uma solicitação em aberto para este tipo de serviço.");
                return;
            }
        }
        if (regionProfessionals(store, cityId).isEmpty()) {
            ex.fail(4, "Ainda não há profissionais atendendo nesta cidade.");
            return;
        }
        int id = store.nextId("request");
        String[] city = ProRoutes.cityAndUf(store, cityId);
        JsonObject request = new JsonObject();
        request.addProperty("id", String.valueOf(id));
        request.addProperty("idUsuario", user.id);
        request.addProperty("nome", user.name);
        request.add("tipoProfissional", type.get("profissao"));
        request.add("tipoServico", type.get("nome"));
        request.add("idTipoServico", type.get("id"));
        request.add("localServico", locale.get("nome"));
        request.add("idLocalServico", locale.get("id"));
        request.add("tamanhoJardim", size.get("nome"));
        request.add("idTamanhoJardim", size.get("id"));
        request.add("manutencao", frequency.get("nome"));
        request.add("idPeriodicidade", frequency.get("id"));
        request.addProperty("descricao", text(body, "descricao") == null ? "" : text(body, "descricao").trim());
        request.addProperty("idCidade", cityId);
        request.addProperty("cidade", city[0]);
        request.addProperty("uf", city[1]);
        request.add("idTelefone", phone.get("id"));
        request.add("ddd", phone.get("ddd"));
        request.add("numero", phone.get("numero"));
        request.addProperty("dataSolicitacao", ProRoutes.date(new Date()));
        request.addProperty("numContatos", contacts);
        request.addProperty("valorResgate", ProRoutes.contactPrice(store).setScale(2).toPlainString());
        request.addProperty("aberta", true);
        store.<JsonObject>table("requests").put(id, request);
        for (ProRoutes.Professional p : ProRoutes.professionals(store)) {
            User pro = store.user(p.userId);
            if (ProRoutes.servesCity(p, cityId) && pro != null && pro.id != user.id) {
                store.notify(pro, "Nova solicitação", type.get("nome").getAsString() + " em " + city[0] + "/" + city[1] + ".", null);
            }
        }
        ex.ok("Solicitação enviada.");
    }

    /** PUT addContacts/{idRequest} form numContatos → raises how many professionals may take the request. */
    static void addContacts(Exchange ex) {
        JsonObject request = ownRequest(ex, ex.user(), ex.segmentInt(0));
        if (request == null) return;
        int more = ex.formInt("numContatos", 0);
        if (more < 1 || more > 10) {
            ex.fail(1, "Quantidade inválida.");
            return;
        }
        if (!request.get("aberta").getAsBoolean()) {
            ex.fail(2, "Esta solicitação já foi finalizada.");
            return;
        }
        request.addProperty("numContatos", request.get("numContatos").getAsInt() + more);
        ex.ok();
    }

    // ---- professionals who released a request's contact ----

    private static List<JsonObject> contactsOf(Store store, int requestId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject contact : ProRoutes.contacts(store).values()) {
            if (contact.get("idSolicitacao").getAsInt() == requestId) list.add(contact);
        }
        return list;
    }

    /**
     * GET professionalWithContact/{idRequest} → ProfessionalWithContactEntity list (withPhone), GET serviceYes/{idRequest}
     * → DropdownEntity list: the professionals who have the contact; none → code 2 with the message.
     */
    static void contacted(Exchange ex, boolean withPhone, String none) {
        JsonObject request = ownRequest(ex, ex.user(), ex.segmentInt(0));
        if (request == null) return;
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject contact : contactsOf(ex.store(), request.get("id").getAsInt())) {
            ProRoutes.Professional p = ProRoutes.professional(ex.store(), contact.get("idProfissional").getAsInt());
            if (p == null) continue;
            JsonObject json = new JsonObject();
            json.addProperty("id", String.valueOf(p.userId));
            json.addProperty("nome", ProRoutes.nameOf(p));
            if (withPhone) {
                json.addProperty("ddd", String.valueOf(p.ddd));
                json.addProperty("telefone", String.valueOf(p.number));
                json.addProperty("imagem", p.photo);
            }
            list.add(json);
        }
        if (list.isEmpty()) {
            ex.fail(2, none);
            return;
        }
        ex.result(list);
    }

    /** GET professionalById/{id} → DataProfessionalWithContactEntity of a professional holding one of the user's contacts. */
    static void professionalById(Exchange ex) {
        User user = ex.user();
        Store store = ex.store();
        ProRoutes.Professional p = ProRoutes.professional(store, ex.segmentInt(0));
        boolean hasContact = false;
        for (JsonObject contact : ProRoutes.contacts(store).values()) {
            JsonObject request = request(store, contact.get("idSolicitacao").getAsInt());
            hasContact |= p != null && contact.get("idProfissional").getAsInt() == p.userId
                    && request != null && request.get("idUsuario").getAsInt() == user.id;
        }
        if (!hasContact) {
            ex.fail(2, "Este profissional não possui seu contato.");
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("nome", ProRoutes.nameOf(p));
        json.addProperty("tipoPessoa", p.physical ? "F" : "J");
        StringBuilder cities = new StringBuilder();
        for (int cityId : p.cityIds) {
            if (store.cityName(cityId) != null) cities.append(cities.length() > 0 ? ", " : "").append(store.cityName(cityId));
        }
        json.addProperty("cidade", cities.toString());
        json.addProperty("ddd", String.valueOf(p.ddd));
        json.addProperty("numero", String.valueOf(p.number));
        json.addProperty("imagem", p.photo);
        json.add("servicos", Exchange.GSON.toJsonTree(ProRoutes.serviceChips(store, p)));
        JsonArray images = new JsonArray();
        for (String url : p.gallery.values()) {
            JsonObject image = new JsonObject();
            image.addProperty("imagem", url);
            images.add(image);
        }
        json.add("imagens", images);
        ex.result(json);
    }

    // ---- finishing a request ----

    /**
     * PUT sendFeedback/{idRequest} form feedback, idMotivo, idProfissional, nota (1..5): finishes the request,
     * done by that professional (one who has the contact) or not done for that reason.
     */
    static void feedback(Exchange ex) {
        User user = ex.user();
        Store store = ex.store();
        JsonObject request = ownRequest(ex, user, ex.segmentInt(0));
        if (request == null) return;
        int note = ex.formInt("nota", 0);
        String professionalId = ex.form("idProfissional") == null ? "" : ex.form("idProfissional").trim();
        String reasonId = ex.form("idMotivo") == null ? "" : ex.form("idMotivo").trim();
        if (note < 1 || note > 5) {
            ex.fail(1, "Nota inválida.");
            return;
        }
        if (!request.get("aberta").getAsBoolean()) {
            ex.fail(2, "Esta solicitação já foi finalizada.");
            return;
        }
        JsonObject reason = null;
        if (!professionalId.isEmpty()) {
            boolean contacted = false;
            for (JsonObject contact : contactsOf(store, request.get("id").getAsInt())) {
                contacted |= contact.get("idProfissional").getAsString().equals(professionalId);
            }
            if (!contacted) {
                ex.fail(2, "Este profissional não recebeu seu contato.");
                return;
            }
        } else {
            reason = catalogueItem(store, "motivos", reasonId);
            if (reason == null) {
                ex.fail(2, "Informe o profissional que realizou o serviço ou o motivo de não realizá-lo.");
                return;
            }
        }
        request.addProperty("aberta", false);
        request.addProperty("realizouServico", reason == null);
        if (reason == null) {
            request.addProperty("idProfissionalRealizou", professionalId);
        } else {
            request.addProperty("idMotivo", reasonId);
            request.add("motivo", reason.get("nome"));
        }
        String text = ex.form("feedback") == null ? "" : ex.form("feedback").trim();
        request.addProperty("feedbackCliente", text);
        request.addProperty("notaCliente", note);
        if (reason == null) {
            User pro = store.user(toInt(professionalId, -1));
            if (pro != null) {
                store.notify(pro, "Serviço avaliado", user.name + " avaliou seu serviço com " + note
                        + (note == 1 ? " estrela." : " estrelas."), null);
            }
        }
        ex.ok("Serviço finalizado.");
    }
}
