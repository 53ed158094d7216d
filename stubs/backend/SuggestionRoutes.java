/*
 * Part of the backend stand-in (see BackendServer): suggestions and claims. Each user's
 * suggestions (type from data/suggestionTypes.json, status, start date, device fields) with their
 * thread: the opening message, then each reply in order, images stored under /files/.
 * Keys: SuggestionClaimEntity (list), SuggestionDetailsEntity (thread), SuggestionAnswerEntity (reply).
 */
package backend;

import static backend.Exchange.isEmpty;
import static backend.Exchange.text;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SuggestionRoutes {

    public static void register(BackendServer server) {
        server.route("GET", "dropdownSuggestionType", ex -> ex.result(ex.store().seedList("suggestionTypes")));
        server.route("GET", "suggestion", SuggestionRoutes::get);
        server.route("POST", "suggestion", SuggestionRoutes::post);
    }

    /** One suggestion or claim of a user, with its thread. */
    public static class Suggestion {
        public int id;
        public String typeId, title, status = "Aberta", android, version, device;
        public final Date started = new Date();
        public final List<JsonObject> messages = new ArrayList<JsonObject>();
    }

    /** suggestion → the user's list, newest first (code 2 when none); suggestion/<id> → its thread. */
    static void get(Exchange ex) {
        Map<Integer, Suggestion> mine = ex.user().table("suggestion");
        if (ex.segments().isEmpty()) {
            if (mine.isEmpty()) {
                ex.fail(2, "Você ainda não enviou sugestões ou reclamações.");
                return;
            }
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (Suggestion s : mine.values()) {
                JsonObject row = new JsonObject();
                row.addProperty("id", String.valueOf(s.id));
                row.addProperty("titulo", s.title);
                row.addProperty("status", s.status);
                row.addProperty("dataInicio", ProRoutes.date(s.started));
                list.add(0, row);
            }
            ex.result(list);
            return;
        }
        Suggestion s = mine.get(ex.segmentInt(0));
        if (s == null) {
            ex.fail(2, "Sugestão não encontrada.");
            return;
        }
        ex.result(s.messages);
    }

    /** suggestion: form sugestaoTipo, mensagem, imagem, android, versao, aparelho; suggestion/<id>: JSON reply. */
    static void post(Exchange ex) {
        User user = ex.user();
        if (!ex.segments().isEmpty()) {
            reply(ex, user);
            return;
        }
        JsonObject type = ex.store().seedFind("suggestionTypes", "id", ex.form("sugestaoTipo"));
        String message = ex.form("mensagem");
        if (type == null || isEmpty(message)) {
            ex.fail(1, "Informe o tipo e a descrição.");
            return;
        }
        String image = ex.store().saveImage(ex.form("imagem"));
        if (image == null && !isEmpty(ex.form("imagem"))) {
            ex.fail(1, "Imagem inválida.");
            return;
        }
        Suggestion s = new Suggestion();
        s.id = ex.store().nextId("suggestion");
        s.typeId = type.get("id").getAsString();
        s.title = type.get("nome").getAsString();
        s.android = ex.form("android");
        s.version = ex.form("versao");
        s.device = ex.form("aparelho");
        s.messages.add(message(ex.store(), message, image, user.photo, false));
        user.<Suggestion>table("suggestion").put(s.id, s);
        ex.ok("Sugestão cadastrada.");
    }

    /** JSON {mensagem, imagem?}: added to the end of the user's own thread. */
    private static void reply(Exchange ex, User user) {
        Suggestion s = user.<Suggestion>table("suggestion").get(ex.segmentInt(0));
        JsonObject body = ex.jsonObject();
        String message = text(body, "mensagem") == null ? "" : text(body, "mensagem");
        String imageData = text(body, "imagem");
        if (s == null) {
            ex.fail(2, "Sugestão não encontrada.");
            return;
        }
        if (message.trim().isEmpty()) {
            ex.fail(1, "Digite uma mensagem.");
            return;
        }
        String image = ex.store().saveImage(imageData);
        if (image == null && !isEmpty(imageData)) {
            ex.fail(1, "Imagem inválida.");
            return;
        }
        s.messages.add(message(ex.store(), message, image, user.photo, false));
        ex.ok();
    }

    /** The support team's answer to a user's suggestion (no app screen sends it): marks it answered and tells the user. */
    public static void answer(Store store, User user, int id, String message, String imageUrl) {
        Suggestion s = user.<Suggestion>table("suggestion").get(id);
        s.messages.add(message(store, message, imageUrl, null, true));
        s.status = "Respondida";
        store.notify(user, "Sugestão respondida", "Sua sugestão recebeu uma resposta.", null);
    }

    private static JsonObject message(Store store, String text, String image, String photo, boolean admin) {
        JsonObject m = new JsonObject();
        m.addProperty("idSugestaoMensagem", String.valueOf(store.nextId("suggestionMessage")));
        m.addProperty("mensagem", text);
        m.addProperty("dataEnvio", ProRoutes.date(new Date()));
        if (image != null) m.addProperty("imagemMensagem", image);
        if (photo != null) m.addProperty("fotoUsuario", photo);
        m.addProperty("mensagemAutomatica", false);
        m.addProperty("usuarioAdministrador", admin);
        return m;
    }
}
