/*
 * Tests plan purchase, credit top-up and payment notifications under Robolectric against the app's
 * test server and its ProRoutes store. Payments are refused unless a test turns on PSCheckout's
 * paid flag, and the @After hook turns it off again. Helpers walk from login through the
 * professional dashboard or profile to the plan list, plan details or add-credit screens, then
 * choose a payment form in the dialog. A card screen's result is passed back by hand with
 * receiveResult. notify posts form-encoded notifications to the server as the payment service
 * would, so balance and subscription changes can be checked in the store and in the UI.
 */
package br.com.prilatix;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.ProRoutes;
import br.com.obnelia.pslibs.checkout_in_app.PSCheckout;
import br.com.obnelia.pslibs.checkout_in_app.wallet.bo.DataStorageApp;
import br.com.obnelia.pslibs.checkout_in_app.wallet.listener.PSCheckoutListener;
import br.com.obnelia.pslibs.checkout_in_app.wallet.presenter.impl.PaymentPresenter;
import br.com.obnelia.pslibs.checkout_in_app.wallet.view.fragments.ListCardsFragment;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.CreditCardVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PSCheckoutRequest;
import br.com.obnelia.pslibs.checkout_in_app.wallet.vo.PagSeguroResponse;
import br.com.prilatix.activity.AddCreditActivity;
import br.com.prilatix.activity.DetailsPlanActivity;
import br.com.prilatix.activity.EditSignatureActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.PayTicketActivity;
import br.com.prilatix.activity.PlanListActivity;
import br.com.prilatix.fragment.IamProfessionalFragment;
import br.com.prilatix.fragment.ProfessionalProfile.Signature.EditSignatureFragment;
import br.com.prilatix.fragment.ProfessionalProfile.Signature.HistoricFragment;
import br.com.prilatix.fragment.ProfessionalProfile.SignatureFragment;
import br.com.prilatix.widget.cc.CardEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Plans, credits and payments: the payment stand-in answers unpaid unless a test sets it paid. */
public class PaymentTest extends AppTest {

    /**
     * Toast texts expected when a booklet or card payment is answered unpaid.
     */
    private static final String UNPAID_BOOKLET = "Ocorreu um erro ao gerar o boleto. Tente novamente mais tarde!";
    private static final String UNPAID_CARD = "Ocorreu um erro ao efetuar pagamento com cartão de crédito. Tente novamente mais tarde!";

    /**
     * Resets the paid flag after every test, so a test that sets it paid leaves later tests
     * unpaid.
     */
    @After
    public void unpaid() {
        PSCheckout.setPaidForTests(false);
    }

    @Test
    public void plansFromTheSignatureTabThenAPlanByBookletAnswersUnpaid() {
        Activity list = planList(proMain(true));
        // Row 1 is the three-month plan: 3 instalments of 26.90 make the 80.70 total, shown with
        // 10% off, while row 0 hides its discount.
        View row = row(list, 1);
        assertEquals("3 Meses", text(row, R.id.tvDays));
        assertEquals("R$ 80.70", text(row, R.id.tvTotal));
        assertEquals("3x 26.90", text(row, R.id.tvValueParcelable));
        assertEquals("10% OFF", text(row, R.id.tvDiscount));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tvDiscount).getVisibility());

        Activity details = details(list, 1);
        assertEquals("Detalhe Trimestral", text(details, R.id.tvTitle));
        assertEquals("Valor da Parcela: R$ 26.90/mês", text(details, R.id.tvValueParcelable));
        assertEquals("Total: R$ 80.70", text(details, R.id.tvValueTotal));
        assertEquals("Plano com 10% de bônus", text(details, R.id.tvBonus));
        pay(details, R.id.rbTicket);
        // The booklet choice is answered unpaid, and the seeded balance of 50.00 is unchanged.
        assertEquals(UNPAID_BOOKLET, ShadowToast.getTextOfLatestToast());
        assertEquals("50.00", ProRoutes.balance(server.store(), user()).toPlainString());
    }

    @Test
    public void planByCardChecksEachFieldThenAnswersUnpaid() {
        Activity details = details(planList(proMain(true)), 2);
        pay(details, R.id.rbCreditCard);
        Activity card = next(details);
        assertTrue(card instanceof CardEditActivity);
        // Plan row 2's card screen shows the 149,40 total; a no-break space is turned into a plain
        // space so the comparison does not depend on the formatter's spacing.
        assertEquals("R$ 149,40", text(card, R.id.tvValueCredit).replace('\u00A0', ' '));
        // Confirming an empty card form shows one required error per field.
        card.findViewById(R.id.btConfirm).performClick();
        assertEquals("Número do cartão é obrigatório.", text(card, R.id.tvErrorCardNumber));
        assertEquals("Nome impresso no cartão é obrigatório.", text(card, R.id.tvErrorName));
        assertEquals("Validade é obrigatória.", text(card, R.id.tvErrorExpiry));
        assertEquals("CVV é obrigatório.", text(card, R.id.tvErrorCvv));
        // Month 13, a two-digit CVV and this card number are each rejected with their own invalid
        // message.
        fillCard(card, "4111 1111 1111 1112", "13", "12");
        card.findViewById(R.id.btConfirm).performClick();
        assertEquals("Número do cartão inválido.", text(card, R.id.tvErrorCardNumber));
        assertEquals("Validade inválida.", text(card, R.id.tvErrorExpiry));
        assertEquals("CVV inválido.", text(card, R.id.tvErrorCvv));

        // With a valid card, the result reaches the details screen, which toasts the unpaid error
        // and stays open.
        cardBack(details, card, "4111 1111 1111 1111", "12", "123");
        assertEquals(UNPAID_CARD, ShadowToast.getTextOfLatestToast());
        assertTrue(!details.isFinishing());
    }

    @Test
    public void addCreditRejectsEmptyAndZeroThenBookletAndCardAnswerUnpaid() {
        Activity add = addCredit(dashboard(proMain(true)));
        // An empty amount is required, and 0 is rejected as invalid.
        add.findViewById(R.id.btConfirm).performClick();
        assertEquals("Campo obrigatório!", text(add, R.id.tvErrorValue));
        EditText amount = add.findViewById(R.id.etCreditValue);
        amount.setText("0");
        add.findViewById(R.id.btConfirm).performClick();
        assertEquals("Valor para crédito inválido. Favor, tente novamente!", text(add, R.id.tvErrorValue));
        // Keys are appended one at a time and the field shows them as cents, so 5000 becomes
        // 50,00.
        typeAmount(amount, "5000");
        assertEquals("50,00", amount.getText().toString());

        // Both booklet and card are refused for the credit, leaving the balance at 50.00.
        pay(add, R.id.rbTicket);
        assertEquals(UNPAID_BOOKLET, ShadowToast.getTextOfLatestToast());
        pay(add, R.id.rbCreditCard);
        Activity card = next(add);
        assertEquals("R$ 50,00", text(card, R.id.tvValueCredit).replace('\u00A0', ' '));
        cardBack(add, card, "5555 5555 5555 4444", "11", "321");
        assertEquals(UNPAID_CARD, ShadowToast.getTextOfLatestToast());
        assertEquals("50.00", ProRoutes.balance(server.store(), user()).toPlainString());
    }

    @Test
    public void aPayerWithNoAddressCompletesItThenGoesOnToTheCard() {
        Activity add = addCredit(dashboard(proMain(false)));
        typeAmount(add.findViewById(R.id.etCreditValue), "2500");
        // Without a billing address, a card payment first opens PayTicketActivity to complete the
        // address.
        pay(add, R.id.rbCreditCard);
        // The started intent is peeked before next() consumes it, so the result can be delivered
        // against it later.
        Intent started = Shadows.shadowOf(add).peekNextStartedActivity();
        Activity ticket = next(add);
        assertTrue(ticket instanceof PayTicketActivity);
        assertEquals(View.GONE, ticket.findViewById(R.id.etCpf).getVisibility());
        ticket.findViewById(R.id.btConfirm).performClick();
        // CEP is required; a full CEP fills street and neighbourhood by lookup.
        assertEquals("Campo obrigatório.", text(ticket, R.id.tvErrorCep));
        ((EditText) ticket.findViewById(R.id.etCep)).setText("01310100");
        waitUntil(() -> text(ticket, R.id.etAddress).equals("Avenida Paulista"));
        assertEquals("Bela Vista", text(ticket, R.id.etNeighborhood));
        ((EditText) ticket.findViewById(R.id.etNumber)).setText("1000");
        ((EditText) ticket.findViewById(R.id.etDate)).setText("15031985");
        ticket.findViewById(R.id.btConfirm).performClick();
        waitUntil(ticket::isFinishing);
        // The address screen returns 1340 and has saved the address, with the looked-up city, on
        // the professional.
        assertEquals(1340, Shadows.shadowOf(ticket).getResultCode());
        JsonObject address = ProRoutes.professional(server.store(), user().id).address;
        assertEquals("Avenida Paulista", address.get("logradouro").getAsString());
        assertEquals("São Paulo", address.get("cidade").getAsString());

        // Delivering that result to the credit screen makes it go on to the card screen, with the
        // typed 25,00 passed as valueCredit "25.0".
        Shadows.shadowOf(add).receiveResult(started, 1340, Shadows.shadowOf(ticket).getResultIntent());
        waitUntil(() -> Shadows.shadowOf(add).peekNextStartedActivity() != null);
        Intent card = Shadows.shadowOf(add).getNextStartedActivity();
        assertEquals(CardEditActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("25.0", card.getStringExtra("valueCredit"));
    }

    @Test
    public void walletOneClickOpensTheCardListWithoutACardAndFailsUnpaidWithOne() {
        MainActivity main = proMain(true);
        // A one-slot array lets the anonymous listener record its latest callback.
        final String[] outcome = new String[1];
        PSCheckoutListener listener = new PSCheckoutListener() {
            public void onProgress(Activity a) { outcome[0] = "progress"; }
            public void onCloseProgress(Activity a) { outcome[0] = "closed"; }
            public void onSuccess(PagSeguroResponse r, Activity a) { outcome[0] = "paid"; }
            public void onFailure(PagSeguroResponse r, Activity a) { outcome[0] = "failed: " + r.getMessage(); }
        };
        PSCheckoutRequest request = new PSCheckoutRequest();
        request.setReferenceCode("credito-1");
        // With no saved card, the presenter closes its progress and shows ListCardsFragment in
        // frameContainer, flagged with PAYMENT_INVOICE.
        new PaymentPresenter(main, R.id.frameContainer).pay(request, listener);
        settle();
        assertEquals("closed", outcome[0]);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        assertTrue(shown instanceof ListCardsFragment);
        assertTrue(shown.getArguments().getBoolean(PaymentPresenter.PAYMENT_INVOICE));

        // Once a main card and a token are stored, the same request goes on to payment and fails
        // with the unpaid message.
        DataStorageApp.saveMainCard(main, new CreditCardVO("PRE-123", "visa"));
        DataStorageApp.saveToken(main, "wallet-token");
        new PaymentPresenter(main, R.id.frameContainer).pay(request, listener);
        settle();
        assertEquals("failed: " + PSCheckout.MESSAGE_UNPAID, outcome[0]);
    }

    @Test
    public void paidCreditBookletIsCopiedAndDownloadedThenItsNotificationRaisesTheBalance() throws Exception {
        PSCheckout.setPaidForTests(true);
        // The Download folder is created first, so the saved booklet is the only file listed
        // there.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        MainActivity main = proMain(true);
        Activity add = addCredit(dashboard(main));
        typeAmount(add.findViewById(R.id.etCreditValue), "5000");
        pay(add, R.id.rbTicket);
        Dialog booklet = ShadowDialog.getLatestDialog();
        // Copy puts the booklet number on the clipboard; it ends with the amount 5000 zero-padded
        // to ten digits.
        booklet.findViewById(R.id.tvCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String number = clipboard.getText().toString();
        assertTrue(number, number.endsWith("0000005000"));

        String url = server.baseUrl() + "/notificacaoAvulso/" + user().id;
        // Status 1 for the booklet is answered with code 0 and does not yet change the balance.
        assertEquals(0, notify(url, number, "boleto", "50.00", 1));   // the payment service: boleto issued
        booklet.findViewById(R.id.tvDownload).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Boleto salvo em:"));
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        // The saved file starts with the PDF header bytes.
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));

        // Status 3 credits the 50.00, so the dashboard balance goes from 50.00 to 100.00.
        assertEquals(0, notify(url, number, "boleto", "50.00", 3));   // paid
        View balance = dashboard(main).getView();
        waitUntil(() -> text(balance, R.id.tvBalance).equals("R$ 100.00"));
    }

    @Test
    public void paidPlanByCardSucceedsAndItsNotificationBecomesTheSubscription() throws Exception {
        PSCheckout.setPaidForTests(true);
        MainActivity main = proMain(true);
        Activity details = details(planList(main), 1);
        pay(details, R.id.rbCreditCard);
        // With the paid flag on, plan row 1 paid by card toasts success and the details screen
        // finishes.
        cardBack(details, next(details), "4111111111111111", "10", "999");
        assertEquals("Pagamento efetuado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());

        String url = server.baseUrl() + "/notificacaoAssinatura/" + user().id + "/2";
        assertEquals(0, notify(url, "TX-1", "cartao", "80.70", 3));
        // The repeat with the same transaction code is also answered with code 0 but credited
        // once: 50.00 plus 88.77 gives 138.77, and 88.77 is the 80.70 paid plus its 10% bonus of
        // 8.07.
        assertEquals(0, notify(url, "TX-1", "cartao", "80.70", 3));   // told twice, credited once
        assertEquals("138.77", ProRoutes.balance(server.store(), user()).toPlainString());
        FragmentActivity profile = profile(main);
        View signature = signatureTab(profile).getView();
        // The signature tab then shows the quarterly plan, and its card opens the edit screen with
        // one signature and two history rows, the first being the +88.77 plan entry.
        waitUntil(() -> text(signature, R.id.tvNameSignature).equals("Assinatura: Trimestral"));
        signature.findViewById(R.id.cardSignature).performClick();
        FragmentActivity edit = (FragmentActivity) next(profile);
        assertTrue(edit instanceof EditSignatureActivity);
        waitUntil(() -> ((ListView) find(edit, EditSignatureFragment.class).getView().findViewById(R.id.lvSignature)).getCount() == 1);
        ListView history = find(edit, HistoricFragment.class).getView().findViewById(R.id.lvHistoric);
        waitUntil(() -> history.getCount() == 2);
        assertEquals("Plano Trimestral", text(row(history, 0), R.id.tvTitleTransaction));
        assertEquals("+88.77", text(row(history, 0), R.id.tvValue));
    }

    // ---- helpers ----

    /** A registered professional of city 1 with R$ 50,00, with or without a billing address. */
    private void seedPro(boolean withAddress) {
        // seedPro(1) from the base class registers the professional; only the address case also
        // sets the birth date and the billing address fields.
        ProRoutes.Professional p = seedPro(1);
        if (withAddress) {
            p.birth = "1985-03-15";
            p.address = new JsonObject();
            for (String[] kv : new String[][]{{"cep", "01310100"}, {"logradouro", "Avenida Paulista"}, {"numero", "1000"},
                    {"complemento", ""}, {"bairro", "Bela Vista"}, {"cidade", "São Paulo"}, {"uf", "SP"}}) {
                p.address.addProperty(kv[0], kv[1]);
            }
        }
    }

    private MainActivity proMain(boolean withAddress) {
        // The professional is seeded before login() runs.
        seedPro(withAddress);
        return login();
    }

    private IamProfessionalFragment dashboard(MainActivity main) {
        // The dashboard fragment is reached through its drawer entry.
        drawer(main, R.id.AmProfessional);
        return find(main, IamProfessionalFragment.class);
    }

    private Activity addCredit(IamProfessionalFragment dashboard) {
        dashboard.getView().findViewById(R.id.ivAddCredit).performClick();
        Activity add = next(dashboard.getActivity());
        assertTrue(add instanceof AddCreditActivity);
        // Waits until lvPlans lists three plans before the screen is used.
        waitUntil(() -> ((ListView) add.findViewById(R.id.lvPlans)).getCount() == 3);
        settle();
        return add;
    }

    private FragmentActivity profile(MainActivity main) {
        main.findViewById(R.id.llIAmProfessional).performClick();
        FragmentActivity profile = (FragmentActivity) next(main);
        settle();
        return profile;
    }

    private SignatureFragment signatureTab(FragmentActivity profile) {
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        return find(profile, SignatureFragment.class);
    }

    /** Home's professional tile → the signature tab → its add button → the plan list, loaded. */
    private Activity planList(MainActivity main) {
        FragmentActivity profile = profile(main);
        signatureTab(profile).getView().findViewById(R.id.fabAddSignature).performClick();
        Activity list = next(profile);
        assertTrue(list instanceof PlanListActivity);
        waitUntil(() -> ((ListView) list.findViewById(R.id.lvPlans)).getCount() == 3);
        return list;
    }

    private Activity details(Activity list, int i) {
        row(list, i).findViewById(R.id.btBuy).performClick();
        Activity details = next(list);
        assertTrue(details instanceof DetailsPlanActivity);
        settle();
        return details;
    }

    /** The screen's pay button, then the form of payment dialog with one choice confirmed. */
    private void pay(Activity screen, int choice) {
        // Plan details pays with fabSend; every other screen passed here pays with btConfirm.
        screen.findViewById(screen instanceof DetailsPlanActivity ? R.id.fabSend : R.id.btConfirm).performClick();
        // The latest dialog is the payment-form chooser; the given radio is checked before
        // confirming.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) dialog.findViewById(choice)).setChecked(true);
        dialog.findViewById(R.id.btConfirm).performClick();
        settle();
    }

    private static void typeAmount(EditText amount, String keys) {
        // Each character is appended separately, so any formatting the field applies runs after
        // every key.
        for (char key : keys.toCharArray()) amount.append(String.valueOf(key));
    }

    /**
     * Fills every card field, with a fixed expiry year and holder name; number, month and CVV vary
     * per test.
     */
    private static void fillCard(Activity card, String number, String month, String cvv) {
        ((EditText) card.findViewById(R.id.etCardNumber)).setText(number);
        ((EditText) card.findViewById(R.id.etExpiryMonth)).setText(month);
        ((EditText) card.findViewById(R.id.etExpiryYear)).setText("2031");
        ((EditText) card.findViewById(R.id.etCvv)).setText(cvv);
        ((EditText) card.findViewById(R.id.etName)).setText("ANA SOUZA");
    }

    /** Fills a valid card, confirms, and hands the card screen's result to the payment screen. */
    private void cardBack(Activity payer, Activity card, String number, String month, String cvv) {
        fillCard(card, number, month, cvv);
        card.findViewById(R.id.btConfirm).performClick();
        // The card screen must finish on confirm; its result code and intent are then delivered to
        // the payer as if from CardEditActivity, because results are not routed between screens
        // here.
        assertTrue(card.isFinishing());
        Shadows.shadowOf(payer).receiveResult(new Intent(payer, CardEditActivity.class),
                Shadows.shadowOf(card).getResultCode(), Shadows.shadowOf(card).getResultIntent());
        settle();
    }

    /** Posts a payment notification as the payment service would; the answer's code (-status when not HTTP 200). */
    private static int notify(String url, String code, String type, String value, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("notificationType=transaction&notificationCode=" + code + "&tipo=" + type + "&valor=" + value
                    + "&status=" + status).getBytes(StandardCharsets.UTF_8));
        }
        // A non-200 answer is returned negated, so a 500 gives -500 and cannot be mistaken for a
        // code of 0.
        if (c.getResponseCode() != 200) return -c.getResponseCode();
        String body = new String(readAll(c), StandardCharsets.UTF_8);
        // Otherwise the body is parsed as JSON and its code field returned.
        return new com.google.gson.JsonParser().parse(body).getAsJsonObject().get("code").getAsInt();
    }

    private static byte[] readAll(HttpURLConnection c) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try (java.io.InputStream in = c.getInputStream()) {
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static View row(Activity list, int i) {
        // Both the plan list and the add-credit screen hold their plans in lvPlans.
        return row((ListView) list.findViewById(R.id.lvPlans), i);
    }

    private static View row(ListView lv, int i) {
        // The row is built through the adapter with no recycled view, so each call yields a new
        // view for position i, and clicks act through the listeners the adapter sets on it.
        return lv.getAdapter().getView(i, null, lv);
    }
}
