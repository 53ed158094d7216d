/*
 * Android UI tests for the client side of the professional-request flows, run under Robolectric
 * against a local backend reached through server. Each test logs in, seeds backend records either
 * straight into server.store() or over HTTP with post and call, then drives screens with clicks
 * and dropdown choices. Because the screens load data asynchronously, the tests pace themselves
 * with waitUntil and settle before reading views. Finally they check what the screens show, the
 * intents or result codes they produce, and the records the backend stored.
 */
package br.com.prilatix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.ProRoutes;
import backend.RequestRoutes;
import backend.User;
import br.com.prilatix.activity.DetailsProfessionalWithContactsActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.ShowAttachImageActivity;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A client's professionals: the region list, requests with their phones, contacts, profiles and finishing. */
public class RequestTest extends AppTest {

    @Test
    public void regionListFilteredByCityAndACall() {
        // Opens the region list from the drawer; without a filter it lists the two seeded
        // professionals.
        MainActivity main = login();
        drawer(main, R.id.regionProfessional);
        View view = fragmentView(main);
        ListView lv = view.findViewById(R.id.lvProfessionals);
        waitUntil(() -> lv.getCount() == 2);
        assertEquals("Jardins Ipê Paisagismo", text(row(lv, 0), R.id.tvName));
        assertEquals("São Paulo/SP", text(row(lv, 0), R.id.tvAddress));

        // A typed prefix that gives exactly one city suggestion narrows the list to that city's
        // single professional.
        filter(main, view, "Curi");
        waitUntil(() -> lv.getCount() == 1);
        View curitiba = row(lv, 0);
        assertEquals("Curitiba Gramados", text(curitiba, R.id.tvName));
        // The call action starts a dial intent carrying the professional's number, which the test
        // reads back from the next started activity.
        curitiba.findViewById(R.id.tvCall).performClick();
        Intent dial = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:41996543210", dial.getDataString());

        // Filtering to a city with no professionals shows the empty-state panel, and the filter
        // link becomes GONE.
        filter(main, view, "Bras");
        waitUntil(() -> view.findViewById(R.id.llNotProfessional).getVisibility() == View.VISIBLE);
        assertEquals(0, lv.getCount());
        assertEquals(View.GONE, view.findViewById(R.id.tvFilter).getVisibility());

        // performClick still runs the listener on a GONE view, so the filter dialog can be
        // reopened to check the typed-only case.
        view.findViewById(R.id.tvFilter).performClick();
        Dialog typed = ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) typed.findViewById(R.id.etCity)).setText("Curitiba");    // typed, not picked
        typed.findViewById(R.id.btConfirm).performClick();
        // Text typed without choosing a suggestion leaves the dialog open, so confirm is rejected
        // until a city is actually picked.
        assertTrue(typed.isShowing());
    }

    @Test
    public void myRequestsListAndRefresh() throws Exception {
        MainActivity main = login();
        User ana = user();
        // The request body refers to phone id 9, so the confirmed phone must exist before posting.
        phone(ana);
        // body(1, 1, 4) produces a request for location 1, type 1 and 4 contacts, which the list
        // shows with the type label and the user's phone.
        post(ana, "requestProfessional", body(1, 1, 4));
        View view = openRequests(main);
        ListView lv = view.findViewById(R.id.lvProfessionalRequest);
        waitUntil(() -> lv.getCount() == 1);
        List<String> row = texts(row(lv, 0));
        assertTrue(row.contains("Jardineiro"));
        assertTrue(row.contains("São Paulo - SP (11) 987654321"));
        // The request date is expected to be today, formatted as day/month/year.
        assertTrue(row.contains("Data solicitação: " + new SimpleDateFormat("dd/MM/yyyy").format(new Date())));

        post(ana, "requestProfessional", body(2, 2, 5));
        // No swipe gesture is simulated, so the refresh listener is read from SwipeRefreshLayout's
        // private mListener field and its onRefresh is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view.findViewById(R.id.srlListProfessionalRequest))).onRefresh();
        waitUntil(() -> lv.getCount() == 2);
        // After refreshing, the newer request (type 2) is on row 0, so the list puts the latest
        // request first.
        assertTrue(texts(row(lv, 0)).contains("Paisagista"));
    }

    @Test
    public void aNewRequestInTwoStepsShowsEachMissingField() {
        MainActivity main = login();
        phone(user());
        View list = openRequests(main);
        Activity form = newRequest(main, list);
        // Confirming with every dropdown left at "Selecione..." marks all four with the error
        // background and keeps step 1 visible.
        confirm(form);
        for (int id : new int[]{R.id.spLocaleService, R.id.spTypeService, R.id.spGardenSize, R.id.spFrequencyOfMaintenance}) {
            assertEquals(R.drawable.layer_dropdown_error, bgRes(form.findViewById(id)));
        }
        assertTrue(texts(form.getWindow().getDecorView()).contains("Preencha todas as opções para seguir para o próximo passo!"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.llScreen1).getVisibility());

        // Advances the main looper's clock by 3100 ms so tasks posted with up to that delay run
        // before the next attempt.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        // Type is left at position 0, so after confirming only spTypeService keeps the error
        // background and the others are reset to normal.
        choose(form, 1, 0, 2, 3);
        confirm(form);
        assertEquals(R.drawable.layer_dropdown_error, bgRes(form.findViewById(R.id.spTypeService)));
        assertEquals(R.drawable.layer_dropdown, bgRes(form.findViewById(R.id.spLocaleService)));
        // With all four dropdowns chosen, confirm moves the form to step 2.
        choose(form, 1, 2, 2, 3);
        confirm(form);
        assertEquals(View.VISIBLE, form.findViewById(R.id.llScreen2).getVisibility());

        AutoCompleteTextView city = form.findViewById(R.id.etCity);
        // Step 2 comes with the user's city already filled in; clearing it makes confirm show the
        // required-field error.
        assertEquals("São Paulo - SP", city.getText().toString());
        city.setText("");
        confirm(form);
        assertEquals("Campo obrigatório.", text(form, R.id.tvErrorCity));
        city.setText("São Paulo - SP");
        ((Spinner) form.findViewById(R.id.spNumberContacts)).setSelection(2);
        ((EditText) form.findViewById(R.id.etDescription)).setText("Jardim de 60 m² com roseiras");
        // A valid step 2 opens a confirmation dialog whose button finishes the form with result
        // code 3001.
        confirm(form);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btConfirm) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirm).performClick();
        assertTrue(form.isFinishing());
        assertEquals(3001, Shadows.shadowOf(form).getResultCode());

        // The stored request keeps the labels of the chosen options; choosing position 2 of
        // spNumberContacts is stored as 5 contacts.
        JsonObject sent = RequestRoutes.requests(server.store()).get(0);
        assertEquals("Projeto de paisagismo", sent.get("tipoServico").getAsString());
        assertEquals("Casa - jardim externo", sent.get("localServico").getAsString());
        assertEquals("Quinzenal", sent.get("manutencao").getAsString());
        assertEquals(5, sent.get("numContatos").getAsInt());
        assertEquals(1, sent.get("idCidade").getAsInt());
        assertEquals("987654321", sent.get("numero").getAsString());
        assertEquals("Jardim de 60 m² com roseiras", sent.get("descricao").getAsString());
    }

    @Test
    public void aPhoneIsAddedAndConfirmedWithItsResentCode() throws Exception {
        MainActivity main = login();
        Activity form = newRequest(main, openRequests(main));
        // Step 1 is filled, the first confirm reaches step 2, and the second tries to submit
        // without any phone.
        choose(form, 1, 1, 1, 1);
        confirm(form);
        confirm(form);
        assertTrue(texts(form.getWindow().getDecorView()).contains("Você deve adicionar um número de celular para concluir a solicitação."));
        // Without a phone nothing reaches the backend.
        assertTrue(RequestRoutes.requests(server.store()).isEmpty());

        form.findViewById(R.id.ivAddPhoneNumber).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.etDdd)).setText("11");
        ((EditText) add.findViewById(R.id.etPhoneNumber)).setText("9876");
        // A four-digit number is rejected inside the add-phone dialog, which stays open and shows
        // its error.
        add.findViewById(R.id.btConfirm).performClick();
        assertEquals("Informações incorretas.", ((TextView) add.findViewById(R.id.tvErrorPhoneNumber)).getText().toString());
        ((EditText) add.findViewById(R.id.etPhoneNumber)).setText("987654321");
        add.findViewById(R.id.btConfirm).performClick();
        // A valid number replaces the add dialog with the code dialog, and the backend sends a
        // first code.
        waitUntil(() -> ShadowDialog.getLatestDialog() != add);
        Dialog code = ShadowDialog.getLatestDialog();
        String first = sentCode();

        // Confirming the code dialog with no code entered makes the backend send a new code, which
        // the test notices when sentCode changes.
        code.findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> !sentCode().equals(first));
        ((EditText) code.findViewById(R.id.etCod)).setText(first);
        waitUntil(() -> "Código de verificação inválido.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(code.isShowing());
        ((EditText) code.findViewById(R.id.etCod)).setText(sentCode());
        Spinner phones = form.findViewById(R.id.spPhoneNumber);
        waitUntil(() -> phones.getCount() == 1);
        assertFalse(code.isShowing());
        assertEquals(View.VISIBLE, phones.getVisibility());
        assertEquals("(11) 987654321", texts(phones.getAdapter().getView(0, null, phones)).get(0));
    }

    @Test
    public void theServerAnswersForAnOpenRequestAndACityNotServed() throws Exception {
        MainActivity main = login();
        User ana = user();
        phone(ana);
        // An open request already exists before the form is used.
        post(ana, "requestProfessional", body(1, 1, 3));
        View list = openRequests(main);
        Activity form = newRequest(main, list);
        choose(form, 1, 1, 1, 1);
        confirm(form);
        // Submitting while that request is open brings up a warning dialog instead of a
        // confirmation, and its OK ends the form with result code 3000.
        confirm(form);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvOk) != null);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("Aviso!", ((TextView) warning.findViewById(R.id.tvTitle)).getText().toString());
        warning.findViewById(R.id.tvOk).performClick();
        assertEquals(3000, Shadows.shadowOf(form).getResultCode());

        Activity other = newRequest(main, list);
        choose(other, 1, 2, 1, 1);
        confirm(other);
        AutoCompleteTextView city = other.findViewById(R.id.etCity);
        // The second form chooses a different type and picks a city found by its prefix.
        pickCity(city, "Bras");
        confirm(other);
        waitUntil(() -> ShadowDialog.getLatestDialog() != warning && ShadowDialog.getLatestDialog().findViewById(R.id.btConfirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirm).performClick();
        assertEquals(3001, Shadows.shadowOf(other).getResultCode());
        // The second form still ends with result code 3001 after its confirmation dialog, yet the
        // backend holds only the first request.
        assertEquals(1, RequestRoutes.requests(server.store()).size());
    }

    @Test
    public void detailsProfessionalsWithMyContactAndMoreContacts() throws Exception {
        MainActivity main = login();
        // Seeds a professional, then a request whose contact that professional released; request
        // keeps the id used below.
        int request = requestTakenBy(pro("Rosa Campos"));
        Activity details = openDetails(main);
        waitUntil(() -> ((TextView) details.findViewById(R.id.tvContactNumber)).getText().length() > 0);
        // "1/3" pairs the one released contact with the 3 contacts that body(1, 1, 3) asked for.
        assertEquals("1/3", text(details, R.id.tvContactNumber));
        assertEquals("Manutenção de jardim", text(details, R.id.tvTypeService));
        assertEquals("São Paulo/SP", text(details, R.id.tvLocation));
        assertEquals("Até 20 m²", text(details, R.id.tvSizeGarden));
        // body sends an empty descricao, so the description section is GONE.
        assertEquals(View.GONE, details.findViewById(R.id.llDescription).getVisibility());

        details.findViewById(R.id.btVisibilityProfessional).performClick();
        Activity contacts = next(details);
        ListView lv = contacts.findViewById(R.id.lvProfessionals);
        waitUntil(() -> lv.getCount() == 1);
        assertEquals("Rosa Campos", text(row(lv, 0), R.id.tvName));
        assertEquals("(11) 912345678", text(row(lv, 0), R.id.tvPhoneNumber));

        contacts.findViewById(R.id.fabAddProfessional).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        // Two taps on add take the quantity to 3.
        more.findViewById(R.id.ivAdd).performClick();
        more.findViewById(R.id.ivAdd).performClick();
        assertEquals("3", ((EditText) more.findViewById(R.id.etQtd)).getText().toString());
        more.findViewById(R.id.btConfirm).performClick();
        waitUntil(contacts::isFinishing);
        assertEquals("Número de contatos atualizado com sucesso!", ShadowToast.getTextOfLatestToast());
        // The stored contact count grows by that quantity, from 3 to 3 + 3 = 6.
        assertEquals(6, RequestRoutes.request(server.store(), request).get("numContatos").getAsInt());
    }

    @Test
    public void aProfessionalsProfileWithDataAndGalleryAndAPhotoFullScreen() throws Exception {
        MainActivity main = login();
        ProRoutes.Professional rosa = pro("Rosa Campos");
        // A second service is added so the profile should list two service labels.
        rosa.serviceIds.add("3");
        // A few bytes are saved as a jpg file in the store, and their saved path goes into gallery
        // slot 1.
        String photo = server.store().saveFile(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, "jpg");
        rosa.gallery.put(1, photo);
        requestTakenBy(rosa);
        Activity details = openDetails(main);
        details.findViewById(R.id.btVisibilityProfessional).performClick();
        Activity contacts = next(details);
        ListView lv = contacts.findViewById(R.id.lvProfessionals);
        waitUntil(() -> lv.getCount() == 1);
        row(lv, 0).findViewById(R.id.card_view).performClick();
        waitUntil(() -> Shadows.shadowOf(contacts).peekNextStartedActivity() != null);
        Activity opened = next(contacts);
        assertTrue(opened instanceof DetailsProfessionalWithContactsActivity);
        // The profile is rebuilt from the same intent and recreated, to check that its data
        // survives recreation.
        Activity profile = Robolectric.buildActivity(DetailsProfessionalWithContactsActivity.class,
                opened.getIntent()).setup().recreate().get();    // a turned screen keeps the professional
        settle();
        List<String> data = texts(profile.findViewById(R.id.pager));
        assertTrue(data.toString(), data.contains("Rosa Campos"));
        assertTrue(data.contains("São Paulo - SP"));
        assertTrue(data.contains("(11) 912345678"));
        assertTrue(data.contains("Manutenção de jardim") && data.contains("Poda de árvores"));

        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        GridView grid = null;
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) profile).getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.gvImages) != null) grid = f.getView().findViewById(R.id.gvImages);
        }
        assertEquals(1, grid.getCount());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivPhoto).performClick();
        Intent full = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(ShowAttachImageActivity.class.getName(), full.getComponent().getClassName());
        // Tapping a photo opens the full-screen viewer with the stored file path in the IMAGEM
        // extra.
        assertEquals(photo, full.getStringExtra("IMAGEM"));
    }

    @Test
    public void finishingARequestDoneByAProfessionalWithARating() throws Exception {
        MainActivity main = login();
        ProRoutes.Professional rosa = pro("Rosa Campos");
        int request = requestTakenBy(rosa);
        Activity details = openDetails(main);
        details.findViewById(R.id.fabFeedback).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner done = dialog.findViewById(R.id.spServiceOk);
        // The "service done" dropdown lists the single professional who released the contact.
        waitUntil(() -> done.getCount() == 1);
        dialog.findViewById(R.id.btConfirm).performClick();
        // Confirming without a star rating only shows a toast.
        assertEquals("Para finalizar sua solicitação, você deve selecionar no mínimo uma estrela.", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.starFour).performClick();
        ((EditText) dialog.findViewById(R.id.etDescription)).setText("Muito caprichosa");
        // The fourth star sets notaCliente to 4, and the backend closes the request with that
        // professional recorded as the one who did the work.
        dialog.findViewById(R.id.btConfirm).performClick();
        waitUntil(details::isFinishing);
        assertEquals("Serviço finalizado com sucesso!", ShadowToast.getTextOfLatestToast());
        JsonObject finished = RequestRoutes.request(server.store(), request);
        assertFalse(finished.get("aberta").getAsBoolean());
        assertTrue(finished.get("realizouServico").getAsBoolean());
        assertEquals(String.valueOf(rosa.userId), finished.get("idProfissionalRealizou").getAsString());
        assertEquals(4, finished.get("notaCliente").getAsInt());
        assertEquals("Muito caprichosa", finished.get("feedbackCliente").getAsString());
    }

    @Test
    public void aServiceNotDoneNeedsAReasonAndLeavesMyList() throws Exception {
        MainActivity main = login();
        User ana = user();
        phone(ana);
        post(ana, "requestProfessional", body(1, 1, 3));
        // The request is stored but nobody released it, so the feedback dialog has no professional
        // to offer.
        int request = RequestRoutes.requests(server.store()).get(0).get("id").getAsInt();
        Activity details = openDetails(main);
        details.findViewById(R.id.fabFeedback).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitUntil(() -> "Não há profissionais que atendeu à sua solicitação até o momento".equals(ShadowToast.getTextOfLatestToast()));
        dialog.findViewById(R.id.starTwo).performClick();
        // With the "service finished" switch still on and no professional chosen, confirm marks
        // spServiceOk with the error background.
        dialog.findViewById(R.id.btConfirm).performClick();
        assertEquals(R.drawable.layer_dropdown_error, bgRes(dialog.findViewById(R.id.spServiceOk)));

        ((SwitchCompat) dialog.findViewById(R.id.swServiceFinish)).setChecked(false);
        Spinner reasons = dialog.findViewById(R.id.spServiceNot);
        waitUntil(() -> reasons.getCount() == 4);
        // Position 3 is stored as the reason "Desisti do serviço"; the request is saved as not
        // done, with the two-star rating.
        reasons.setSelection(3);
        dialog.findViewById(R.id.starTwo).performClick();
        dialog.findViewById(R.id.btConfirm).performClick();
        waitUntil(details::isFinishing);
        JsonObject finished = RequestRoutes.request(server.store(), request);
        assertFalse(finished.get("realizouServico").getAsBoolean());
        assertEquals("Desisti do serviço", finished.get("motivo").getAsString());
        assertEquals(2, finished.get("notaCliente").getAsInt());

    }

    // ---- navigation ----

    private View fragmentView(MainActivity main) {
        // Returns the view of the fragment currently in frameContainer. When it has a loading
        // overlay, the method waits for the overlay to become GONE so callers read loaded data.
        settle();
        View view = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        View loading = view.findViewById(R.id.llTransparence);
        if (loading != null) waitUntil(() -> loading.getVisibility() == View.GONE);
        settle();
        return view;
    }

    /** The Home tile "Solicitar Profissional": the user's requests. */
    private View openRequests(MainActivity main) {
        // The click replaces the Home fragment, so the view must be fetched again afterwards.
        fragmentView(main).findViewById(R.id.llRequestProfessional).performClick();
        return fragmentView(main);
    }

    /**
     * Opens the new-request form from the list's button. It waits until the type and frequency
     * dropdowns have loaded 6 and 5 entries, so that choose can select by position.
     */
    private Activity newRequest(MainActivity main, View list) {
        list.findViewById(R.id.fabAddRequestProfessional).performClick();
        Activity form = next(main);
        waitUntil(() -> ((Spinner) form.findViewById(R.id.spTypeService)).getCount() == 6
                && ((Spinner) form.findViewById(R.id.spFrequencyOfMaintenance)).getCount() == 5);
        settle();
        return form;
    }

    /** The screen's round button, then a moment for the screen to be drawn again. */
    private void confirm(Activity form) {
        form.findViewById(R.id.fabConfirmRequest).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Picks the positions of the four dropdowns of step 1 (0 = "Selecione..."). */
    private void choose(Activity form, int locale, int type, int size, int frequency) {
        ((Spinner) form.findViewById(R.id.spLocaleService)).setSelection(locale);
        ((Spinner) form.findViewById(R.id.spTypeService)).setSelection(type);
        ((Spinner) form.findViewById(R.id.spGardenSize)).setSelection(size);
        ((Spinner) form.findViewById(R.id.spFrequencyOfMaintenance)).setSelection(frequency);
        settle();
    }

    /** The user's only request, opened from the list. */
    private Activity openDetails(MainActivity main) {
        // Expects exactly one request in the list; the tests that call this have seeded a single
        // request.
        ListView lv = openRequests(main).findViewById(R.id.lvProfessionalRequest);
        waitUntil(() -> lv.getCount() == 1);
        row(lv, 0).findViewById(R.id.cvProfessionalRequest).performClick();
        Activity details = next(main);
        // The request is opened from its card, and the details screen is waited on before being
        // returned.
        loaded(details);
        return details;
    }

    /**
     * Opens the city filter dialog, picks the single suggestion for the typed prefix, and
     * confirms.
     */
    private void filter(MainActivity main, View view, String typed) {
        view.findViewById(R.id.tvFilter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        pickCity(dialog.findViewById(R.id.etCity), typed);
        dialog.findViewById(R.id.btConfirm).performClick();
    }

    /** Types the start of a city and taps the one suggestion. */
    private void pickCity(AutoCompleteTextView city, String typed) {
        city.setText(typed);
        settle();
        // Fails unless the prefix matches exactly one city.
        assertEquals(1, city.getAdapter().getCount());
        // The item listener is called directly with position 0 and null parent and view, so the
        // pick depends on the position alone.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    // ---- backend data ----

    private void phone(User user) {
        // A confirmed phone with id 9 goes into the user's phones table under the same key, the id
        // that body sends as idTelefone.
        JsonObject phone = new JsonObject();
        phone.addProperty("id", "9");
        phone.addProperty("ddd", "11");
        phone.addProperty("numero", "987654321");
        phone.addProperty("confirmado", true);
        user.table("phones").put(9, phone);
    }

    private String body(int locale, int type, int contacts) {
        // For example, body(2, 2, 5) gives idLocalServico "2", idTipoServico "2" and numContatos
        // 5; city 1, garden size 1 and frequency 1 are fixed.
        return "{\"descricao\":\"\",\"numContatos\":" + contacts + ",\"idCidade\":1,\"idTelefone\":\"9\",\"idLocalServico\":\""
                + locale + "\",\"idTipoServico\":\"" + type + "\",\"idTamanhoJardim\":\"1\",\"idPeriodicidade\":\"1\"}";
    }

    /** A professional of São Paulo with a balance, by the professionals' side's own record. */
    private ProRoutes.Professional pro(String name) {
        User user = server.store().createUser(name, name.replace(" ", "") + "@pro.com", "x", 1);
        // The professional record is stored under the user's id in the professionals table, with
        // city 1, service "1" and a balance of 50.00.
        ProRoutes.Professional p = new ProRoutes.Professional();
        p.userId = user.id;
        p.physical = true;
        p.name = name;
        p.ddd = 11;
        p.number = 912345678L;
        p.cityIds.add(1);
        p.serviceIds.add("1");
        p.balance = new BigDecimal("50.00");
        server.store().table("professionals").put(user.id, p);
        return p;
    }

    /** A request of Ana's whose contact the professional released on his side. */
    private int requestTakenBy(ProRoutes.Professional p) throws Exception {
        // Posts a request as the user, then reads its id from the first stored request, so the
        // store must hold no earlier request.
        User ana = user();
        phone(ana);
        post(ana, "requestProfessional", body(1, 1, 3));
        int id = RequestRoutes.requests(server.store()).get(0).get("id").getAsInt();
        // The release call is made as the professional, with a form-style body and no media type;
        // the assertion needs code 0 in the answer.
        JsonObject released = call(server.store().user(p.userId), "requestsProfessional/" + id + "/resgate",
                RequestBody.create(null, "idProfissional=" + p.userId), "POST");
        assertEquals(0, released.get("code").getAsInt());
        return id;
    }

    /** The code of the last "SMS" (verification notification). */
    private String sentCode() {
        // Reads the first notification for the user and returns five characters ending one before
        // the last. For a 20-character text that is indices 14 to 18, which drops the trailing
        // character.
        String text = server.store().notifications(user()).get(0).get("descricao").getAsString();
        return text.substring(text.length() - 6, text.length() - 1);
    }

    private JsonObject post(Object who, String path, String json) throws Exception {
        // Accepts either a User or a professional record; for a professional the linked user is
        // looked up by userId.
        User user = who instanceof User ? (User) who : server.store().user(((ProRoutes.Professional) who).userId);
        // A null json sends a GET with no body, and anything else is POSTed as application/json.
        return call(user, path, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json), json == null ? "GET" : "POST");
    }

    private JsonObject call(User user, String path, RequestBody body, String method) throws Exception {
        // Each call carries a fresh token for the given user in the Authentication header.
        Request request = new Request.Builder().url(server.baseUrl() + "/" + path)
                .addHeader("Authentication", server.store().issueToken(user)).method(method, body).build();
        // The response body must parse as a JSON object, or parsing throws and fails the test.
        return JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
    }
}
