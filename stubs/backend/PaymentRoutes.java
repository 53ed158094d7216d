/*
 * Part of the backend stand-in (see BackendServer): plans and payments - the plans for sale (data/plans.json),
 * the seller's checkout credentials with the notification URLs each payment request carries, the payment
 * service's notifications on those URLs (a boleto issued: its PDF is kept at /files/boleto-<number>.pdf; paid:
 * the credit goes to the balance kept by ProRoutes, a plan also becomes the professional's subscription), the
 * professional's own plans and the movements of his balance.
 */
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PaymentRoutes {

    /** Payment statuses the payment service notifies: 1 awaiting payment, 3 paid, 4 available, 7 cancelled ... */
    static final int AWAITING = 1, PAID = 3, AVAILABLE = 4, CANCELLED = 7;

    public static void register(BackendServer server) {
        server.route("GET", "plansProfessional", ex -> {
            ex.user();
            ex.result(ex.store().seedList("plans", "plans"));
        });
        server.route("GET", "planById", PaymentRoutes::myPlans);
        server.route("GET", "credentialsPayment", PaymentRoutes::credentials);
        server.route("GET", "historicTransaction", PaymentRoutes::history);
        server.route("POST", "notificacaoAvulso", ex -> notification(ex, null));
        server.route("POST", "notificacaoAssinatura", PaymentRoutes::planNotification);
    }

    /** CredentialsPaymentEntity: the seller, and this user's notification URLs (a plan's id is appended to notificacaoAssinatura). */
    static void credentials(Exchange ex) {
        User user = ex.user();
        JsonObject seller = ex.store().seed("plans").getAsJsonObject().getAsJsonObject("seller");
        String base = ex.server().baseUrl();
        JsonObject json = new JsonObject();
        json.addProperty("sellerEmail", seller.get("sellerEmail").getAsString());
        json.addProperty("token", seller.get("token").getAsString());
        json.addProperty("notificacaoAvulso", base + "/notificacaoAvulso/" + user.id);
        json.addProperty("notificacaoAssinatura", base + "/notificacaoAssinatura/" + user.id + "/");
        ex.result(json);
    }

    /** The plans the professional bought (PlansEntity, proximaRecarga = end of the last period); none → 2. */
    static void myPlans(Exchange ex) {
        User user = ex.user();
        if (ProRoutes.professional(ex.store(), user.id) == null) {
            ex.fail(2, "Você ainda não possui um perfil profissional.");
            return;
        }
        Map<Integer, JsonObject> mine = user.table("plans");
        if (mine.isEmpty()) {
            ex.fail(2, "Você ainda não possui planos.");
            return;
        }
        ex.result(new ArrayList<JsonObject>(mine.values()));
    }

    /** HistoricTransationEntity list of the balance's movements (ProRoutes.move), newest first; none → 2. */
    static void history(Exchange ex) {
        List<JsonObject> list = new ArrayList<JsonObject>(ex.user().<JsonObject>table("transactions").values());
        if (list.isEmpty()) {
            ex.fail(2, "Nenhuma movimentação.");
            return;
        }
        Collections.reverse(list);
        ex.result(list);
    }

    static void planNotification(Exchange ex) {
        JsonObject plan = ex.store().seedItem("plans", "plans", ex.segment(1));
        if (plan == null) {
            ex.fail(1, "Plano desconhecido.");
            return;
        }
        notification(ex, plan);
    }

    /**
     * The payment service's notification (no session: it is not the app calling), on notificacaoAvulso/{user}
     * or notificacaoAssinatura/{user}/{plan}. Form: notificationCode (the boleto's number or the card
     * transaction's code), tipo "boleto" | "cartao", valor "50.00", status (1..7).
     */
    static void notification(Exchange ex, JsonObject plan) {
        Store store = ex.store();
        User user = store.user(ex.segmentInt(0));
        if (user == null || ProRoutes.professional(store, user.id) == null) {
            ex.fail(404, 1, "Profissional desconhecido.");
            return;
        }
        String code = ex.form("notificationCode"), type = ex.form("tipo");
        int status = ex.formInt("status", 0);
        BigDecimal value = amount(ex.form("valor"));
        if (code == null || !code.matches("[A-Za-z0-9-]{1,64}") || status < 1 || status > 7 || value == null
                || value.signum() <= 0 || !("boleto".equals(type) || "cartao".equals(type))) {
            ex.fail(1, "Notificação inválida.");
            return;
        }
        if (plan != null && value.compareTo(new BigDecimal(plan.get("totalPago").getAsString())) != 0) {
            ex.fail(1, "Valor diferente do plano.");
            return;
        }
        String planId = plan == null ? "" : plan.get("id").getAsString();
        Map<Integer, JsonObject> payments = user.table("payments");
        JsonObject payment = null;
        for (JsonObject p : payments.values()) {
            if (p.get("codigo").getAsString().equals(code)) payment = p;
        }
        if (payment == null) {
            payment = new JsonObject();
            int id = store.nextId("payment");
            payment.addProperty("id", id);
            payment.addProperty("codigo", code);
            payment.addProperty("tipo", type);
            payment.addProperty("valor", ProRoutes.money(value));
            payment.addProperty("idPlano", planId);
            payment.addProperty("creditado", false);
            payments.put(id, payment);
        } else if (!payment.get("tipo").getAsString().equals(type) || !payment.get("idPlano").getAsString().equals(planId)
                || new BigDecimal(payment.get("valor").getAsString()).compareTo(value) != 0) {
            ex.fail(1, "A notificação não confere com o pagamento " + code + ".");
            return;
        }
        payment.addProperty("status", status);
        payment.addProperty("data", ProRoutes.date(new Date()));
        if ("boleto".equals(type) && store.file("boleto-" + code + ".pdf") == null) {
            store.saveFileAs("boleto-" + code + ".pdf", bookletPdf(code, value, ProRoutes.nameOf(ProRoutes.professional(store, user.id)),
                    plan == null ? "Crédito avulso" : "Plano " + plan.get("nome").getAsString()));
        }
        if ((status == PAID || status == AVAILABLE) && !payment.get("creditado").getAsBoolean()) {
            payment.addProperty("creditado", true);
            if (plan == null) {
                ProRoutes.move(store, user, value, "Crédito avulso");
            } else {
                subscribe(store, user, plan);
            }
            store.notify(user, "Pagamento confirmado", "Recebemos seu pagamento de R$ " + ProRoutes.money(value)
                    + ". Seu saldo é R$ " + ProRoutes.money(ProRoutes.balance(store, user)) + ".", null);
        }
        ex.ok("Notificação registrada.");
    }

    /** A paid plan: its credit to the balance, the subscription (lastSignature) and the plan among the user's plans. */
    private static void subscribe(Store store, User user, JsonObject plan) {
        String name = plan.get("nome").getAsString();
        ProRoutes.move(store, user, new BigDecimal(plan.get("totalCredito").getAsString()), "Plano " + name);
        Date now = new Date();
        Calendar validity = Calendar.getInstance();
        validity.setTime(now);
        validity.add(Calendar.MONTH, plan.get("mesValidade").getAsInt());
        JsonObject signature = new JsonObject();
        signature.addProperty("periodo", name);
        signature.addProperty("nomeTransacao", "Plano " + name);
        signature.addProperty("valorTransacao", plan.get("totalPago").getAsString());
        signature.addProperty("ultimaTransacao", ProRoutes.date(now));
        signature.addProperty("validade", ProRoutes.date(validity.getTime()));
        user.table("signatures").put(store.nextId("signature"), signature);
        JsonObject mine = plan.deepCopy();
        mine.addProperty("proximaRecarga", ProRoutes.date(validity.getTime()));
        user.<JsonObject>table("plans").put(Integer.parseInt(plan.get("id").getAsString()), mine);
    }

    private static BigDecimal amount(String text) {
        try {
            return text == null ? null : new BigDecimal(text.trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A one-page PDF of the boleto: its number, amount, payer and what it pays. */
    static byte[] bookletPdf(String number, BigDecimal value, String payer, String description) {
        String content = "BT /F1 18 Tf 50 780 Td (Boleto) Tj /F1 11 Tf 0 -30 Td (Linha digitavel: " + pdfText(number)
                + ") Tj 0 -18 Td (Valor: R$ " + ProRoutes.money(value) + ") Tj 0 -18 Td (Pagador: " + pdfText(payer)
                + ") Tj 0 -18 Td (Referente a: " + pdfText(description) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** ASCII text for a PDF string: accents dropped, ( ) \ escaped. */
    private static String pdfText(String s) {
        String ascii = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "");
        return ascii.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
