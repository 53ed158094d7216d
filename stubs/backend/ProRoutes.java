/*
 * Part of the backend stand-in (see BackendServer): the professional area - the catalogues of types of
 * service, professions and their services (data/pro.json), a professional's registration, profile photo,
 * gallery, data, service cities, services, billing address, balance, and the client requests he sees:
 * open requests, the contacts he released (paid from the balance), finishing a service and the finished ones.
 * How it keeps them: /tmp/brief/PRO-STORE.md. Professional id = user id.
 */
package backend;

import static backend.Exchange.isEmpty;
import static backend.Exchange.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ProRoutes {

    /** A professional's profile, kept in store.table("professionals") under the user id. */
    public static class Professional {
        public int userId;
        public boolean physical;
        /** Name (physical person) or razão social (company). */
        public String name;
        /** Last name (physical person) or nome fantasia (company). */
        public String lastName;
        /** CPF or CNPJ digits. */
        public String document;
        public int ddd;
        public long number;
        public List<Integer> cityIds = new ArrayList<Integer>();
        public List<String> typeIds = new ArrayList<String>();
        public List<String> professionIds = new ArrayList<String>();
        public List<String> serviceIds = new ArrayList<String>();
        public String photo;
        public Map<Integer, String> gallery = new LinkedHashMap<Integer, String>();
        public BigDecimal balance = BigDecimal.ZERO;
        /** Billing data (addressProfessional): the payer's CPF, birth date yyyy-MM-dd, AddressByPaymentEntity keys. */
        public String cpfPayer;
        public String birth;
        public JsonObject address;
        public int billingCityId;
    }

    public static void register(BackendServer server) {
        server.route("GET", "chipTypeService", ex -> ex.result(chips(ex.store(), "typesService", null)));
        server.route("GET", "dropdownTypeProfessional", ex -> ex.result(chips(ex.store(), "professions", null)));
        server.route("POST", "chipServicesByProfission", ProRoutes::servicesByProfession);
        server.route("POST", "newProfessional", ProRoutes::register);
        server.route("GET", "newProfessional", ProRoutes::requestDetails);
        server.route("PUT", "newProfessional", ProRoutes::finishContact);
        server.route("GET", "professionalImage", ex -> ex.result(pro(ex).photo));
        server.route("PUT", "professionalImage", ProRoutes::setPhoto);
        server.route("DELETE", "professionalImage", ProRoutes::deletePhoto);
        server.route("GET", "professionalGallery", ProRoutes::gallery);
        server.route("POST", "professionalGallery", ProRoutes::addToGallery);
        server.route("DELETE", "professionalGallery", ProRoutes::deleteFromGallery);
        server.route("GET", "professionalData", ex -> ex.result(profile(ex.store(), pro(ex))));
        server.route("PUT", "professionalData", ProRoutes::saveData);
        server.route("POST", "professionalData", ProRoutes::addCity);
        server.route("DELETE", "professionalData", ProRoutes::removeCity);
        server.route("GET", "professionalService", ProRoutes::services);
        server.route("PUT", "editProfessionalService", ProRoutes::saveServices);
        server.route("GET", "getBilletUser", ProRoutes::billing);
        server.route("PUT", "addressProfessional", ProRoutes::saveAddress);
        server.route("GET", "getBalance", ProRoutes::getBalance);
        server.route("GET", "isCity", ProRoutes::isCity);
        server.route("GET", "requestsProfessional", ProRoutes::requests);
        server.route("POST", "requestsProfessional", ProRoutes::release);
        server.route("GET", "contactProfessional", ex -> ex.result(contactDetails(ex, false)));
        server.route("GET", "finalizedProfessional", ex -> ex.result(contactDetails(ex, true)));
        server.route("GET", "lastSignature", ProRoutes::lastSignature);
    }

    // ---- what other areas read (PRO-STORE.md) ----

    public static Professional professional(Store store, int userId) {
        return store.<Professional>table("professionals").get(userId);
    }

    public static List<Professional> professionals(Store store) {
        return new ArrayList<Professional>(store.<Professional>table("professionals").values());
    }

    public static String nameOf(Professional p) {
        return p.physical && p.lastName != null ? p.name + " " + p.lastName : p.name;
    }

    public static boolean servesCity(Professional p, int cityId) {
        return p.cityIds.contains(cityId);
    }

    public static BigDecimal balance(Store store, User user) {
        Professional p = professional(store, user.id);
        return p == null ? BigDecimal.ZERO : p.balance;
    }

    /** Adds amount (negative = debit) to the balance, keeps usuario.saldo in step and records the movement. */
    public static void move(Store store, User user, BigDecimal amount, String title) {
        Professional p = professional(store, user.id);
        if (p == null) return;
        p.balance = p.balance.add(amount).setScale(2, BigDecimal.ROUND_HALF_UP);
        user.fields.put("saldo", money(p.balance));
        JsonObject movement = new JsonObject();
        int id = store.nextId("transaction");
        movement.addProperty("id", String.valueOf(id));
        movement.addProperty("nomeTransacao", title);
        movement.addProperty("valorTransacao", (amount.signum() < 0 ? "-" : "+") + money(amount.abs()));
        movement.addProperty("dataMovimentacao", date(new Date()));
        user.<JsonObject>table("transactions").put(id, movement);
    }

    public static BigDecimal contactPrice(Store store) {
        return new BigDecimal(store.seed("pro").getAsJsonObject().get("contactPrice").getAsString());
    }

    static String money(BigDecimal value) {
        return value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** Dates in the one form every caller parses. */
    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    // ---- catalogues ----

    /** ChipsEntity list of a pro.json catalogue, selecionado = id in chosen (none when chosen is null). */
    private static List<JsonObject> chips(Store store, String catalogue, List<String> chosen) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject item : store.seedList("pro", catalogue)) list.add(chip(item, chosen));
        return list;
    }

    private static JsonObject chip(JsonObject item, List<String> chosen) {
        JsonObject chip = new JsonObject();
        chip.addProperty("id", item.get("id").getAsString());
        chip.addProperty("nome", item.get("nome").getAsString());
        chip.addProperty("selecionado", chosen != null && chosen.contains(item.get("id").getAsString()));
        return chip;
    }

    /** ChipsServicesEntity: the services of the given professions as recommended, the rest as others. */
    private static JsonObject servicesChips(Store store, List<String> professions, List<String> chosen) {
        JsonArray recommended = new JsonArray(), others = new JsonArray();
        for (JsonObject item : store.seedList("pro", "services")) {
            JsonObject chip = chip(item, chosen);
            boolean mine = false;
            for (JsonElement profession : item.getAsJsonArray("profissoes")) {
                mine |= professions.contains(profession.getAsString());
            }
            (mine ? recommended : others).add(chip);
        }
        JsonObject services = new JsonObject();
        services.add("servicosrecomendados", recommended);
        services.add("outrosservicos", others);
        return services;
    }

    /** POST JSON {idProfissoes:[{id}]} (or an empty form): [{servicosrecomendados, outrosservicos}]. */
    static void servicesByProfession(Exchange ex) {
        ex.user();
        List<String> professions = new ArrayList<String>();
        String body = ex.body();
        if (body != null && body.trim().startsWith("{")) professions = ids(ex.jsonObject(), "idProfissoes");
        List<JsonObject> result = new ArrayList<JsonObject>();
        result.add(servicesChips(ex.store(), professions, null));
        ex.result(result);
    }

    // ---- registration and profile ----

    /** The token's professional; a user who is none is answered code 2. */
    private static Professional pro(Exchange ex) {
        Professional p = professional(ex.store(), ex.user().id);
        if (p == null) {
            ex.fail(2, "Você ainda não possui um perfil profissional.");
            throw new Exchange.Halt();
        }
        return p;
    }

    /** POST JSON ProfessionalEntity → ResultNewProfessionalEntity {result: the professional id}. */
    static void register(Exchange ex) {
        User user = ex.user();
        Store store = ex.store();
        if (professional(store, user.id) != null) {
            ex.fail(2, "Você já possui um perfil profissional.");
            return;
        }
        JsonObject body = ex.jsonObject();
        Professional p = new Professional();
        p.userId = user.id;
        String refusal = readBasicData(store, body, p);
        if (refusal == null) {
            for (String city : ids(body, "idCidade")) {
                int cityId = Exchange.toInt(city, 0);
                if (store.cityName(cityId) == null) refusal = "Cidade desconhecida.";
                else if (!p.cityIds.contains(cityId)) p.cityIds.add(cityId);
            }
            if (p.cityIds.isEmpty()) refusal = "Informe pelo menos uma cidade de atendimento.";
        }
        if (refusal == null) refusal = readServices(store, body, p);
        List<String> images = new ArrayList<String>();
        if (refusal == null && body.has("imagens") && body.get("imagens").isJsonArray()) {
            for (JsonElement image : body.getAsJsonArray("imagens")) {
                String url = store.saveImage(text(image.getAsJsonObject(), "imagem"));
                if (url == null) refusal = "Imagem inválida.";
                images.add(url);
            }
            if (images.size() > 5) refusal = "Envie no máximo 5 imagens.";
        }
        if (refusal != null) {
            ex.fail(2, refusal);
            return;
        }
        for (String url : images) p.gallery.put(store.nextId("proImage"), url);
        store.<Professional>table("professionals").put(user.id, p);
        user.insertProfessional = false;
        user.fields.put("idProfissional", String.valueOf(user.id));
        move(store, user, new BigDecimal(store.seed("pro").getAsJsonObject().get("welcomeCredit").getAsString()),
                "Bônus de cadastro");
        store.notify(user, "Perfil profissional criado", "Seu perfil profissional foi criado. Você ganhou R$ "
                + money(p.balance) + " de crédito para liberar contatos.", null);
        ex.result(String.valueOf(user.id));
    }

    /** Person, document, names and phone of a ProfessionalEntity into p; the refusal or null. */
    private static String readBasicData(Store store, JsonObject body, Professional p) {
        String phone = text(body, "telefone");
        if (phone == null || phone.length() < 10 || phone.length() > 11) return "Telefone inválido.";
        if (text(body, "cnpj") != null) {
            String cnpj = text(body, "cnpj");
            if (cnpj.length() > 14 || isEmpty(text(body, "razaoSocial"))) return "Informe CNPJ e razão social.";
            p.physical = false;
            p.document = pad(cnpj, 14);
            p.name = text(body, "razaoSocial").trim();
            p.lastName = isEmpty(text(body, "nomeFantasia")) ? null : text(body, "nomeFantasia").trim();
        } else {
            String cpf = text(body, "cpf");
            if (cpf == null || cpf.length() > 11 || isEmpty(text(body, "nome")) || isEmpty(text(body, "sobrenome"))) {
                return "Informe CPF, nome e sobrenome.";
            }
            p.physical = true;
            p.document = pad(cpf, 11);
            p.name = text(body, "nome").trim();
            p.lastName = text(body, "sobrenome").trim();
        }
        p.ddd = Integer.parseInt(phone.substring(0, 2));
        p.number = Long.parseLong(phone.substring(2));
        return null;
    }

    /** tiposAtendimento, profissoes, servicos of the body into p (each at least one known id). */
    private static String readServices(Store store, JsonObject body, Professional p) {
        List<String> types = ids(body, "tiposAtendimento"), professions = ids(body, "profissoes"), services = ids(body, "servicos");
        if (types.isEmpty() || professions.isEmpty() || services.isEmpty()) {
            return "Selecione ao menos um tipo de atendimento, uma profissão e um serviço.";
        }
        for (String id : types) if (store.seedItem("pro", "typesService", id) == null) return "Tipo de atendimento desconhecido.";
        for (String id : professions) if (store.seedItem("pro", "professions", id) == null) return "Profissão desconhecida.";
        for (String id : services) if (store.seedItem("pro", "services", id) == null) return "Serviço desconhecido.";
        p.typeIds = types;
        p.professionIds = professions;
        p.serviceIds = services;
        return null;
    }

    /** form imagem (data URI) → the professional's photo. */
    static void setPhoto(Exchange ex) {
        Professional p = pro(ex);
        String url = ex.store().saveImage(ex.form("imagem"));
        if (url == null) {
            ex.fail(2, "Imagem inválida.");
            return;
        }
        p.photo = url;
        ex.ok("Imagem definida com sucesso!");
    }

    static void deletePhoto(Exchange ex) {
        Professional p = pro(ex);
        if (p.photo == null) {
            ex.fail(2, "Você não possui imagem de perfil.");
            return;
        }
        p.photo = null;
        ex.ok("Imagem removida com sucesso!");
    }

    /** ImageEntity list: id, imagem, capa. */
    static void gallery(Exchange ex) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Map.Entry<Integer, String> image : pro(ex).gallery.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(image.getKey()));
            item.addProperty("imagem", image.getValue());
            item.addProperty("capa", false);
            list.add(item);
        }
        ex.result(list);
    }

    static void addToGallery(Exchange ex) {
        Professional p = pro(ex);
        String url = ex.store().saveImage(ex.form("imagem"));
        if (url == null) {
            ex.fail(2, "Imagem inválida.");
            return;
        }
        p.gallery.put(ex.store().nextId("proImage"), url);
        ex.ok("Imagem adicionada com sucesso!");
    }

    static void deleteFromGallery(Exchange ex) {
        Professional p = pro(ex);
        if (p.gallery.remove(ex.segmentInt(0)) == null) {
            ex.fail(2, "Imagem não encontrada.");
            return;
        }
        ex.ok("Imagem removida com sucesso!");
    }

    /** ProfessionalProfileByIdEntity. */
    static JsonObject profile(Store store, Professional p) {
        JsonObject json = new JsonObject();
        json.addProperty("nome", p.name);
        json.addProperty("sobrenome", p.lastName);
        json.addProperty("numeroIdentificacao", p.document);
        json.addProperty("pessoaFisica", p.physical);
        JsonArray cities = new JsonArray();
        for (int cityId : p.cityIds) {
            String[] city = cityAndUf(store, cityId);
            JsonObject item = new JsonObject();
            item.addProperty("idCidade", cityId);
            item.addProperty("nome", city[0]);
            item.addProperty("uf", city[1]);
            cities.add(item);
        }
        json.add("cidades", cities);
        json.addProperty("ddd", p.ddd);
        json.addProperty("numero", p.number);
        JsonArray services = new JsonArray();
        for (JsonObject chip : chips(store, "services", p.serviceIds)) {
            if (chip.get("selecionado").getAsBoolean()) services.add(chip);
        }
        json.add("servicos", services);
        return json;
    }

    /** PUT JSON ProfessionalEntity: person, document, names and phone. */
    static void saveData(Exchange ex) {
        Professional p = pro(ex);
        Professional edited = new Professional();
        String refusal = readBasicData(ex.store(), ex.jsonObject(), edited);
        if (refusal != null) {
            ex.fail(2, refusal);
            return;
        }
        p.physical = edited.physical;
        p.document = edited.document;
        p.name = edited.name;
        p.lastName = edited.lastName;
        p.ddd = edited.ddd;
        p.number = edited.number;
        ex.ok("Dados atualizados com sucesso!");
    }

    /** POST professionalData/{idCity}: one more service city. */
    static void addCity(Exchange ex) {
        Professional p = pro(ex);
        int cityId = ex.segmentInt(0);
        if (ex.store().cityName(cityId) == null) {
            ex.fail(2, "Cidade inválida.");
        } else if (p.cityIds.contains(cityId)) {
            ex.fail(2, "Você já atende nesta cidade.");
        } else {
            p.cityIds.add(cityId);
            ex.ok("Cidade adicionada com sucesso!");
        }
    }

    /** DELETE professionalData/{idCity}; the last city stays. */
    static void removeCity(Exchange ex) {
        Professional p = pro(ex);
        Integer cityId = ex.segmentInt(0);
        if (!p.cityIds.contains(cityId)) {
            ex.fail(2, "Cidade não encontrada.");
        } else if (p.cityIds.size() == 1) {
            ex.fail(2, "Você não pode excluir todas as cidades.");
        } else {
            p.cityIds.remove(cityId);
            ex.ok("Cidade removida com sucesso!");
        }
    }

    /** ResultServicesByUserEntity (keys at the top level). */
    static void services(Exchange ex) {
        Professional p = pro(ex);
        JsonObject answer = Exchange.envelope(0, "");
        answer.add("tipoAtendimento", Exchange.GSON.toJsonTree(chips(ex.store(), "typesService", p.typeIds)));
        answer.add("profissional", Exchange.GSON.toJsonTree(chips(ex.store(), "professions", p.professionIds)));
        JsonArray services = new JsonArray();
        services.add(servicesChips(ex.store(), p.professionIds, p.serviceIds));
        answer.add("servicos", services);
        ex.json(answer);
    }

    /** PUT JSON ServicesByIdEntity {tiposAtendimento, profissoes, servicos}. */
    static void saveServices(Exchange ex) {
        Professional p = pro(ex);
        String refusal = readServices(ex.store(), ex.jsonObject(), p);
        if (refusal != null) {
            ex.fail(2, refusal);
            return;
        }
        ex.ok("Serviços atualizados com sucesso!");
    }

    // ---- billing data ----

    /** UserPaymentEntity: name, document (CPF: own for a person, the payer's for a company), city, phone, birth, address. */
    static void billing(Exchange ex) {
        User user = ex.user();
        Professional p = pro(ex);
        JsonObject json = new JsonObject();
        json.addProperty("nome", nameOf(p));
        json.addProperty("documento", p.physical ? p.document : p.cpfPayer);
        json.addProperty("cidade", p.billingCityId > 0 ? p.billingCityId : user.cityId);
        json.addProperty("email", user.email);
        json.addProperty("ddd", p.ddd);
        json.addProperty("telefone", p.number);
        if (p.birth != null) json.addProperty("dataNascimento", p.birth + "T00:00:00.000Z");
        json.addProperty("pessoaFisica", p.physical);
        if (p.address != null) json.add("endereco", p.address);
        ex.result(json);
    }

    /** PUT JSON {cep, logradouro, bairro, numero, complemento, idCidade, dataNascimento yyyy-MM-dd, cpf}. */
    static void saveAddress(Exchange ex) {
        User user = ex.user();
        Professional p = pro(ex);
        JsonObject body = ex.jsonObject();
        String cep = digits(text(body, "cep")), cpf = digits(text(body, "cpf")), birth = text(body, "dataNascimento");
        int cityId = Exchange.toInt(text(body, "idCidade"), -1);
        if (cityId <= 0) cityId = p.billingCityId > 0 ? p.billingCityId : user.cityId;
        String refusal = null;
        if (cep.length() != 8) refusal = "CEP inválido.";
        else if (isEmpty(text(body, "logradouro")) || isEmpty(text(body, "bairro")) || isEmpty(text(body, "numero"))) {
            refusal = "Informe endereço, número e bairro.";
        } else if (!validDate(birth)) refusal = "Data de nascimento inválida.";
        else if (!p.physical && cpf.length() != 11) refusal = "CPF inválido.";
        else if (ex.store().cityName(cityId) == null) refusal = "Cidade inválida.";
        if (refusal != null) {
            ex.fail(2, refusal);
            return;
        }
        String[] city = cityAndUf(ex.store(), cityId);
        JsonObject address = new JsonObject();
        address.addProperty("cep", cep);
        address.addProperty("logradouro", text(body, "logradouro").trim());
        address.addProperty("numero", text(body, "numero").trim());
        address.addProperty("complemento", text(body, "complemento") == null ? "" : text(body, "complemento").trim());
        address.addProperty("bairro", text(body, "bairro").trim());
        address.addProperty("cidade", city[0]);
        address.addProperty("uf", city[1]);
        p.address = address;
        p.birth = birth;
        p.billingCityId = cityId;
        if (!p.physical) p.cpfPayer = cpf;
        ex.ok("Informações atualizadas com sucesso");
    }

    // ---- balance and coverage ----

    /** GET getBalance/{id}/saldo → ResultStringEntity "50.00". */
    static void getBalance(Exchange ex) {
        User user = ex.user();
        Professional p = pro(ex);
        if (ex.segmentInt(0) != user.id) {
            ex.fail(1, "Profissional inválido.");
            return;
        }
        ex.result(money(p.balance));
    }

    /** IsCityProfessionalEntity: true when one of the professional's cities is one the service covers. */
    static void isCity(Exchange ex) {
        Professional p = pro(ex);
        boolean covered = false;
        for (JsonElement city : ex.store().seed("pro").getAsJsonObject().getAsJsonArray("coveredCities")) {
            covered |= p.cityIds.contains(city.getAsInt());
        }
        JsonObject answer = Exchange.envelope(0, "");
        answer.addProperty("result", covered);
        ex.json(answer);
    }

    /** LastTransactionEntity of the professional's last subscription (user.table("signatures")); none → code 2. */
    static void lastSignature(Exchange ex) {
        User user = ex.user();
        pro(ex);
        JsonObject last = null;
        for (Object signature : user.table("signatures").values()) {
            if (signature instanceof JsonObject) last = (JsonObject) signature;
        }
        if (last == null) {
            ex.fail(2, "Você não possui assinatura.");
            return;
        }
        ex.result(last);
    }

    // ---- requests and contacts (requests: RequestRoutes' store, read only; contacts: kept here) ----

    /** The contacts table: id → {id, idSolicitacao, idProfissional, valorResgate, data, finalizado, realizouServico, feedback, notaProfissional}. */
    static Map<Integer, JsonObject> contacts(Store store) {
        return store.table("contacts");
    }

    /** ChipsEntity {id, nome} of the professional's services (for the client side). */
    public static List<JsonObject> serviceChips(Store store, Professional p) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject chip : chips(store, "services", p.serviceIds)) {
            if (chip.remove("selecionado").getAsBoolean()) list.add(chip);
        }
        return list;
    }

    /** The names of the professional's types of service, joined by ", ". */
    public static String typeNames(Store store, Professional p) {
        StringBuilder names = new StringBuilder();
        for (String id : p.typeIds) {
            JsonObject type = store.seedItem("pro", "typesService", id);
            if (type != null) names.append(names.length() > 0 ? ", " : "").append(type.get("nome").getAsString());
        }
        return names.toString();
    }

    private static boolean released(Store store, int requestId, int userId) {
        for (JsonObject contact : contacts(store).values()) {
            if (contact.get("idSolicitacao").getAsInt() == requestId && contact.get("idProfissional").getAsInt() == userId) return true;
        }
        return false;
    }

    /** Why the professional may not release the request, or null when he may. */
    private static String refusal(Store store, Professional p, JsonObject request) {
        int id = request.get("id").getAsInt();
        if (!request.get("aberta").getAsBoolean()) return "Esta solicitação já foi encerrada.";
        if (request.get("idUsuario").getAsInt() == p.userId) return "Esta solicitação é sua.";
        if (!servesCity(p, request.get("idCidade").getAsInt())) return "Você não atende na cidade desta solicitação.";
        if (released(store, id, p.userId)) return "Você já liberou este contato.";
        if (RequestRoutes.contactCount(store, id) >= request.get("numContatos").getAsInt()) {
            return "Esta solicitação já atingiu o número máximo de contatos.";
        }
        return null;
    }

    private static String price(Store store, JsonObject request) {
        String price = text(request, "valorResgate");
        return price == null ? money(contactPrice(store)) : price;
    }

    /** RequestsEntity / ProfessionalRequestByIdEntity keys of a request, without the client's name and phone. */
    private static JsonObject requestJson(Store store, JsonObject request) {
        JsonObject json = new JsonObject();
        json.addProperty("idSolicitacao", text(request, "id"));
        json.addProperty("profissao", text(request, "tipoProfissional"));
        json.addProperty("servico", text(request, "tipoServico"));
        for (String key : new String[]{"tipoProfissional", "tipoServico", "cidade", "uf", "dataSolicitacao",
                "localServico", "tamanhoJardim", "manutencao", "descricao"}) {
            json.addProperty(key, text(request, key));
        }
        json.addProperty("numContatos", request.get("numContatos").getAsInt());
        json.addProperty("maxContatos", request.get("numContatos").getAsInt());
        json.addProperty("contatosRealizados", RequestRoutes.contactCount(store, request.get("id").getAsInt()));
        json.addProperty("valorResgate", price(store, request));
        return json;
    }

    /** GET requestsProfessional/{id}/solicitacao|contato|finalizado → RequestsEntity list; none → code 2. */
    static void requests(Exchange ex) {
        User user = ex.user();
        Professional p = pro(ex);
        Store store = ex.store();
        if (ex.segmentInt(0) != user.id) {
            ex.fail(1, "Profissional inválido.");
            return;
        }
        String kind = ex.segment(1);
        List<JsonObject> list = new ArrayList<JsonObject>();
        if ("solicitacao".equals(kind)) {
            for (JsonObject request : RequestRoutes.requests(store)) {
                if (refusal(store, p, request) == null) list.add(requestJson(store, request));
            }
        } else if ("contato".equals(kind) || "finalizado".equals(kind)) {
            boolean finished = "finalizado".equals(kind);
            for (JsonObject contact : contacts(store).values()) {
                if (contact.get("idProfissional").getAsInt() != user.id || contact.get("finalizado").getAsBoolean() != finished) continue;
                JsonObject request = RequestRoutes.request(store, contact.get("idSolicitacao").getAsInt());
                if (request == null) continue;
                JsonObject row = contactJson(store, contact, request);
                row.remove("dataSolicitacao");
                list.add(row);
            }
        } else {
            ex.fail(1, "Lista desconhecida.");
            return;
        }
        if (list.isEmpty()) {
            ex.fail(2, "Nenhum item encontrado.");
            return;
        }
        ex.result(list);
    }

    /** The request plus the client's name and phone and what the contact holds. */
    private static JsonObject contactJson(Store store, JsonObject contact, JsonObject request) {
        JsonObject json = requestJson(store, request);
        json.addProperty("idContato", contact.get("id").getAsString());
        json.addProperty("nome", text(request, "nome"));
        json.addProperty("ddd", text(request, "ddd"));
        json.addProperty("numero", text(request, "numero"));
        json.addProperty("valorResgate", contact.get("valorResgate").getAsString());
        json.add("realizouServico", contact.get("realizouServico"));
        json.add("feedback", contact.get("feedback"));
        json.add("notaProfissional", contact.get("notaProfissional"));
        return json;
    }

    /** POST requestsProfessional/{idRequest}/resgate form idProfissional: releases the client's contact for its price. */
    static void release(Exchange ex) {
        User user = ex.user();
        Professional p = pro(ex);
        Store store = ex.store();
        JsonObject request = RequestRoutes.request(store, ex.segmentInt(0));
        if (!"resgate".equals(ex.segment(1)) || request == null || !String.valueOf(user.id).equals(ex.form("idProfissional"))) {
            ex.fail(2, "Solicitação não encontrada.");
            return;
        }
        String refusal = refusal(store, p, request);
        BigDecimal price = new BigDecimal(price(store, request));
        if (refusal == null && p.balance.compareTo(price) < 0) {
            refusal = "Saldo insuficiente. Adicione créditos para liberar este contato.";
        }
        if (refusal != null) {
            ex.fail(2, refusal);
            return;
        }
        move(store, user, price.negate(), "Contato liberado: " + text(request, "tipoServico"));
        JsonObject contact = new JsonObject();
        int id = store.nextId("contact");
        contact.addProperty("id", id);
        contact.addProperty("idSolicitacao", request.get("id").getAsInt());
        contact.addProperty("idProfissional", user.id);
        contact.addProperty("valorResgate", money(price));
        contact.addProperty("data", date(new Date()));
        contact.addProperty("finalizado", false);
        contact.addProperty("realizouServico", false);
        contact.addProperty("notaProfissional", 0);
        contacts(store).put(id, contact);
        User client = store.user(request.get("idUsuario").getAsInt());
        if (client != null) {
            store.notify(client, "Um profissional quer atender você", nameOf(p) + " liberou o seu contato e vai ligar para você.", p.photo);
        }
        ex.result(String.valueOf(id));
    }

    /** The professional's contact of the id in the path (halts with code 2 when it is not his). */
    private static JsonObject myContact(Exchange ex) {
        JsonObject contact = contacts(ex.store()).get(ex.segmentInt(0));
        if (contact == null || contact.get("idProfissional").getAsInt() != ex.user().id) {
            ex.fail(2, "Contato não encontrado.");
            throw new Exchange.Halt();
        }
        return contact;
    }

    /** GET contactProfessional/{idContact} or finalizedProfessional/{idContact} → ProfessionalRequestByIdEntity. */
    static JsonObject contactDetails(Exchange ex, boolean finished) {
        pro(ex);
        JsonObject contact = myContact(ex);
        if (finished && !contact.get("finalizado").getAsBoolean()) {
            ex.fail(2, "Este serviço ainda não foi finalizado.");
            throw new Exchange.Halt();
        }
        return contactJson(ex.store(), contact, RequestRoutes.request(ex.store(), contact.get("idSolicitacao").getAsInt()));
    }

    /** GET newProfessional/{idRequest}: an open request's details, without the client's contact. */
    static void requestDetails(Exchange ex) {
        pro(ex);
        JsonObject request = RequestRoutes.request(ex.store(), ex.segmentInt(0));
        if (request == null) {
            ex.fail(2, "Solicitação não encontrada.");
            return;
        }
        ex.result(requestJson(ex.store(), request));
    }

    /** PUT newProfessional/{idContact} form feedback, realizouServico, notaProfissional (1..5): finishes the service. */
    static void finishContact(Exchange ex) {
        pro(ex);
        JsonObject contact = myContact(ex);
        int rating = ex.formInt("notaProfissional", 0);
        if (contact.get("finalizado").getAsBoolean()) {
            ex.fail(2, "Este serviço já foi finalizado.");
        } else if (rating < 1 || rating > 5) {
            ex.fail(2, "Avalie o atendimento com 1 a 5 estrelas.");
        } else {
            contact.addProperty("finalizado", true);
            contact.addProperty("realizouServico", "true".equals(ex.form("realizouServico")));
            contact.addProperty("feedback", ex.form("feedback") == null ? "" : ex.form("feedback").trim());
            contact.addProperty("notaProfissional", rating);
            ex.ok("Serviço finalizado com sucesso!");
        }
    }

    // ---- small helpers ----

    /** The ids of an array of {id} under key. */
    static List<String> ids(JsonObject body, String key) {
        List<String> ids = new ArrayList<String>();
        if (body != null && body.has(key) && body.get(key).isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray(key)) {
                String id = e.isJsonObject() ? text(e.getAsJsonObject(), "id") : e.getAsString();
                if (id != null && !ids.contains(id)) ids.add(id);
            }
        }
        return ids;
    }

    /** "São Paulo - SP" → {"São Paulo", "SP"}. */
    static String[] cityAndUf(Store store, int cityId) {
        String name = store.cityName(cityId);
        if (name == null) return new String[]{"", ""};
        int dash = name.lastIndexOf(" - ");
        return dash < 0 ? new String[]{name, ""} : new String[]{name.substring(0, dash), name.substring(dash + 3)};
    }

    private static boolean validDate(String text) {
        if (text == null) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String pad(String digits, int length) {
        StringBuilder s = new StringBuilder(digits);
        while (s.length() < length) s.insert(0, '0');
        return s.toString();
    }
}
