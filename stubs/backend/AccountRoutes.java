/*
 * Part of the backend stand-in (see BackendServer): the account routes - login (e-mail/password
 * and Facebook, which it takes as given), sign-up, profiles, the user's profile and photo,
 * password, app version, push id, notifications, and the shop and blog pages.
 * JSON keys are those of the app's entity classes (ResultLoginEntity, UserEntity, ProfileByIdEntity...).
 */
package backend;

import static backend.Exchange.isEmpty;
import static backend.Exchange.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountRoutes {

    public static void register(final BackendServer server) {
        server.route("POST", "login", AccountRoutes::login);
        server.route("POST", "loginFacebook", AccountRoutes::loginFacebook);
        server.route("POST", "newUser", AccountRoutes::newUser);
        server.route("GET", "profileList", AccountRoutes::profileList);
        server.route("GET", "profileById", AccountRoutes::profile);
        server.route("PUT", "profileById", AccountRoutes::saveProfile);
        server.route("PUT", "imageProfile", AccountRoutes::imageProfile);
        server.route("PUT", "resetPassword", AccountRoutes::resetPassword);
        server.route("GET", "checkVersion", ex -> ex.result(ex.store().settings.get("version")));
        server.route("PUT", "updateFCMID", AccountRoutes::updateFcmId);
        server.route("GET", "notification", ex -> ex.result(ex.store().notifications(ex.user())));
        server.route("GET", "shopping", AccountRoutes::shopping);
        server.route("GET", "blog", AccountRoutes::blog);
    }

    // ---- login and sign-up ----

    /** form email, senha → ResultLoginEntity; wrong or missing → code 1. */
    static void login(Exchange ex) {
        String email = ex.form("email");
        String password = ex.form("senha");
        if (isEmpty(email) || isEmpty(password)) {
            ex.fail(1, "Informe e-mail e senha.");
            return;
        }
        User user = ex.store().userByEmail(email);
        if (user == null || user.password == null || !user.password.equals(password)) {
            ex.fail(1, "E-mail ou senha incorretos.");
            return;
        }
        ex.json(loginAnswer(ex.store(), user));
    }

    /**
     * form tokenFacebook, idFacebook (+ nome, email, perfis, idCidade for a new user). Known id →
     * ResultLoginEntity; unknown without perfis → code 2 "Usuário novo"; with perfis → registered.
     */
    static void loginFacebook(Exchange ex) {
        String facebookId = ex.form("idFacebook");
        if (isEmpty(ex.form("tokenFacebook")) || isEmpty(facebookId)) {
            ex.fail(1, "Não foi possível entrar com o Facebook.");
            return;
        }
        Store store = ex.store();
        User user = store.userByFacebookId(facebookId);
        if (user == null) {
            if (ex.form("perfis") == null) {
                ex.fail(2, "Usuário novo");
                return;
            }
            String email = ex.form("email") == null ? "" : ex.form("email").trim();
            String refusal = checkNewUser(store, ex.form("nome"), email, null, ex.formInt("idCidade", 0),
                    Exchange.splitList(ex.form("perfis")), true);
            if (refusal != null) {
                ex.fail(refusal.equals(EMAIL_TAKEN) ? 2 : 1, refusal);
                return;
            }
            user = createUser(store, ex.form("nome"), email, null, ex.formInt("idCidade", 0),
                    Exchange.splitList(ex.form("perfis")));
            user.facebookId = facebookId;
        }
        ex.json(loginAnswer(store, user));
    }

    /** JSON UserEntity {nome, email, senha, idCidade, perfis:[{id}]} → ResultLoginEntity; e-mail taken → code 2. */
    static void newUser(Exchange ex) {
        JsonObject body = ex.jsonObject();
        String name = text(body, "nome");
        String email = text(body, "email");
        String password = text(body, "senha");
        int cityId = body.has("idCidade") ? body.get("idCidade").getAsInt() : 0;
        List<String> profiles = new ArrayList<String>();
        if (body.has("perfis") && body.get("perfis").isJsonArray()) {
            for (JsonElement profile : body.getAsJsonArray("perfis")) {
                String id = profile.isJsonObject() ? text(profile.getAsJsonObject(), "id") : null;
                if (id != null) profiles.add(id);
            }
        }
        String refusal = checkNewUser(ex.store(), name, email, password, cityId, profiles, false);
        if (refusal != null) {
            ex.fail(refusal.equals(EMAIL_TAKEN) ? 2 : 1, refusal);
            return;
        }
        User user = createUser(ex.store(), name, email, password, cityId, profiles);
        ex.json(loginAnswer(ex.store(), user));
    }

    private static final String EMAIL_TAKEN = "Este e-mail já está cadastrado.";

    /** Why a sign-up is refused, or null when it is fine. Facebook users may have no e-mail and have no password. */
    private static String checkNewUser(Store store, String name, String email, String password, int cityId,
                                       List<String> profiles, boolean facebook) {
        if (isEmpty(name)) return "Informe seu nome.";
        if (!facebook && isEmpty(email)) return "Informe seu e-mail.";
        if (!facebook && isEmpty(password)) return "Informe sua senha.";
        if (store.cityName(cityId) == null) return "Informe sua cidade.";
        if (profiles.isEmpty()) return "Informe pelo menos um perfil.";
        for (String profile : profiles) {
            if (store.seedFind("profiles", "id", profile) == null) return "Perfil desconhecido: " + profile;
        }
        if (store.userByEmail(email) != null) return EMAIL_TAKEN;
        return null;
    }

    private static User createUser(Store store, String name, String email, String password, int cityId, List<String> profiles) {
        User user = store.createUser(name.trim(), email.trim(), password, cityId);
        user.profiles.addAll(profiles);
        for (String profile : profiles) {
            JsonObject seed = store.seedFind("profiles", "id", profile);
            if (seed.has("profissional") && seed.get("profissional").getAsBoolean()) {
                user.insertProfessional = true;
            }
        }
        store.notify(user, "Bem-vindo!", "Sua conta foi criada. Cadastre seus jardins e hortas.", null);
        return user;
    }

    /** ResultLoginEntity: code 0, a new token and the user. */
    static JsonObject loginAnswer(Store store, User user) {
        JsonObject answer = Exchange.envelope(0, "");
        answer.addProperty("token", store.issueToken(user));
        answer.add("usuario", userJson(store, user));
        return answer;
    }

    /** ResultLoginEntity.UsuarioEntity of the user, with the keys other areas put in user.fields. */
    public static JsonObject userJson(Store store, User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(user.id));
        json.addProperty("nome", user.name);
        json.addProperty("email", user.email);
        json.addProperty("imagem", user.photo);
        json.addProperty("idCidade", String.valueOf(user.cityId));
        json.addProperty("cidade", store.cityName(user.cityId));
        json.addProperty("inserirProfissional", user.insertProfessional);
        for (Map.Entry<String, Object> field : user.fields.entrySet()) {
            json.add(field.getKey(), Exchange.GSON.toJsonTree(field.getValue()));
        }
        return json;
    }

    // ---- profiles and the user's profile ----

    /** ResultProfileEntity: the profiles of the seed (id, nome, imagem). */
    static void profileList(Exchange ex) {
        List<JsonObject> profiles = ex.store().seedList("profiles");
        for (JsonObject profile : profiles) profile.remove("profissional");
        ex.result(profiles);
    }

    /** ProfileByIdEntity of the token's user. */
    static void profile(Exchange ex) {
        User user = ex.user();
        JsonObject profile = new JsonObject();
        profile.addProperty("nome", user.name);
        profile.addProperty("email", user.email);
        profile.addProperty("imagem", user.photo);
        profile.addProperty("cidade", ex.store().cityName(user.cityId));
        profile.addProperty("idCidade", user.cityId);
        ex.result(profile);
    }

    /** form idCidade, nome. */
    static void saveProfile(Exchange ex) {
        User user = ex.user();
        String name = ex.form("nome");
        int cityId = ex.formInt("idCidade", 0);
        if (isEmpty(name) || ex.store().cityName(cityId) == null) {
            ex.fail(1, "Informe nome e cidade.");
            return;
        }
        user.name = name.trim();
        user.cityId = cityId;
        ex.ok("Perfil atualizado.");
    }

    /** form imagem = data:image/jpeg;base64,... → the user's photo. */
    static void imageProfile(Exchange ex) {
        User user = ex.user();
        String url = ex.store().saveImage(ex.form("imagem"));
        if (url == null) {
            ex.fail(1, "Imagem inválida.");
            return;
        }
        user.photo = url;
        ex.ok("Imagem atualizada.");
    }

    /** form senhaAntiga, senhaNova; a wrong current password → code 2 with the message. */
    static void resetPassword(Exchange ex) {
        User user = ex.user();
        String oldPassword = ex.form("senhaAntiga");
        String newPassword = ex.form("senhaNova");
        if (user.password == null || !user.password.equals(oldPassword)) {
            ex.fail(2, "A senha atual está incorreta.");
            return;
        }
        if (isEmpty(newPassword)) {
            ex.fail(2, "Informe a nova senha.");
            return;
        }
        user.password = newPassword;
        ex.store().notify(user, "Senha alterada", "A senha da sua conta foi alterada.", null);
        ex.ok("Senha redefinida.");
    }

    /** form fcmId: the device's push id. */
    static void updateFcmId(Exchange ex) {
        User user = ex.user();
        String fcmId = ex.form("fcmId");
        if (isEmpty(fcmId)) {
            ex.fail(1, "Informe o identificador.");
            return;
        }
        user.fcmId = fcmId;
        ex.ok();
    }

    // ---- shop and blog pages ----

    /** The products of the shop (ProductsEntity keys), each with its page URL in urlProduto. */
    public static List<JsonObject> products(BackendServer server) {
        List<JsonObject> products = server.store().seedList("products");
        for (JsonObject product : products) {
            product.addProperty("urlProduto", server.baseUrl() + "/shopping/" + product.get("idIrroba").getAsString());
        }
        return products;
    }

    /** GET shopping: the shop's page; GET shopping/<idIrroba>: one product's page. */
    static void shopping(Exchange ex) {
        StringBuilder body = new StringBuilder();
        String id = ex.segment(0);
        if (id == null) {
            body.append("<h1>Loja</h1>");
            for (JsonObject product : products(ex.server())) {
                body.append("<div class=\"item\"><a href=\"").append(escape(text(product, "urlProduto"))).append("\"><h2>")
                        .append(escape(text(product, "nomeProduto"))).append("</h2></a><p>")
                        .append(escape(text(product, "descricaoProduto"))).append("</p><p><b>R$ ")
                        .append(escape(text(product, "preco"))).append("</b></p></div>");
            }
        } else {
            JsonObject product = null;
            for (JsonObject candidate : products(ex.server())) {
                if (id.equals(text(candidate, "idIrroba"))) product = candidate;
            }
            if (product == null) {
                ex.send(404, "text/html; charset=utf-8", page("Loja", "<h1>Produto não encontrado</h1><p><a href=\"/shopping\">Voltar à loja</a></p>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return;
            }
            body.append("<h1>").append(escape(text(product, "nomeProduto"))).append("</h1><p>")
                    .append(escape(text(product, "descricaoProduto"))).append("</p><p><b>R$ ")
                    .append(escape(text(product, "preco"))).append("</b></p><p><a href=\"/shopping\">Voltar à loja</a></p>");
        }
        ex.html(page("Loja", body.toString()));
    }

    /** GET blog: the tips and posts of the seed, newest first as listed. */
    static void blog(Exchange ex) {
        StringBuilder body = new StringBuilder("<h1>Dicas e Blog</h1>");
        for (JsonObject post : ex.store().seedList("blog")) {
            body.append("<div class=\"item\"><h2>").append(escape(text(post, "titulo"))).append("</h2><p><i>")
                    .append(escape(text(post, "data"))).append("</i></p><p>")
                    .append(escape(text(post, "texto"))).append("</p></div>");
        }
        ex.html(page("Dicas e Blog", body.toString()));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + escape(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;color:#333}h1{color:#392a17}"
                + ".item{border-bottom:1px solid #ccc;padding:8px 0}a{color:#2e7d32}</style></head><body>"
                + body + "</body></html>";
    }

    // ---- small helpers ----

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
