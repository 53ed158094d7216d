/*
 * Robolectric end-to-end tests for the professional side of the app. Each test seeds rows in the
 * backend store reached through server.store() and ProRoutes: the professional, open requests,
 * released contacts, signatures and plans. It then logs in and clicks through the real activities
 * and fragments. Assertions check both what the screens show and what the store recorded, so every
 * flow is verified on both sides. Seeding comes before login or navigation because screens read
 * the store as they load, and waitUntil and settle let those asynchronous loads finish before
 * anything is asserted.
 */
package br.com.prilatix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Arrays;

import backend.ProRoutes;
import br.com.prilatix.activity.DetailsContactsActivity;
import br.com.prilatix.activity.DetailsFinalizedServiceActivity;
import br.com.prilatix.activity.EditProfessionalProfileActivity;
import br.com.prilatix.activity.EditSignatureActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.NewProfessionalActivity;
import br.com.prilatix.activity.ProfessionalProfileActivity;
import br.com.prilatix.activity.ShowAttachImageActivity;
import br.com.prilatix.fragment.IamProfessionalFragment;
import br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile.BasicDataFragment;
import br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile.PaymentAddressFragment;
import br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile.ServicesFragment;
import br.com.prilatix.fragment.ProfessionalProfile.GalleryFragment;
import br.com.prilatix.fragment.ProfessionalProfile.IamProfessionalMenu.FinalizedProfessionalFragment;
import br.com.prilatix.fragment.ProfessionalProfile.IamProfessionalMenu.RequestsProfessionalFragment;
import br.com.prilatix.fragment.ProfessionalProfile.IamProfessionalMenu.YourContactsProfessionalFragment;
import br.com.prilatix.fragment.ProfessionalProfile.Signature.EditSignatureFragment;
import br.com.prilatix.fragment.ProfessionalProfile.Signature.HistoricFragment;
import br.com.prilatix.fragment.ProfessionalProfile.SignatureFragment;
import br.com.prilatix.fragment.ProfessionalProfile.YourDataFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The professional: registration, profile (photo, gallery, data, signature), editing, dashboard, contacts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProTest extends AppTest {

    /**
     * Walks the three-step registration: first-step validation, a failed submit at step 3 while
     * step 2 is empty, then a full pass that ends with result code 6001. That result is fed back
     * to MainActivity so it opens the profile, and the store's record is checked last.
     */
    @Test
    public void registerInThreeStepsThenTheProfileOpens() throws Exception {
        // Storage is granted up front because the image pick at step 3 needs it.
        grantStorage();
        MainActivity main = login();
        main.findViewById(R.id.llIAmProfessional).performClick();
        Activity form = next(main);
        ViewGroup types = form.findViewById(R.id.glTypeServices), professions = form.findViewById(R.id.glProfission);
        // The chip grids fill asynchronously (3 types, 3 professions, 6 other services). Clicking
        // Next earlier would validate against half-built grids.
        waitUntil(() -> types.getChildCount() == 3 && professions.getChildCount() == 3
                && ((ViewGroup) form.findViewById(R.id.glOthersServices)).getChildCount() == 6);

        // A blank form gives a toast about the missing city and four required-field errors at
        // once.
        form.findViewById(R.id.fabNext).performClick();
        assertEquals("Você deve adicionar uma cidade para prosseguir.", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.tvErrorPhoneNumber, R.id.tvErrorCpf, R.id.tvErrorName, R.id.tvErrorLastName}) {
            assertEquals("Campo obrigatório.", text(form, id));
        }
        // The second spinner entry swaps the CPF checks for CNPJ and social-name checks. The two
        // error texts differ in case and punctuation and are asserted exactly.
        android.widget.Spinner person = form.findViewById(R.id.spPerson);
        person.setSelection(1);                       // Pessoa Jurídica
        settle();
        form.findViewById(R.id.fabNext).performClick();
        assertEquals("Campo obrigatório.", text(form, R.id.tvErrorCnpj));
        assertEquals("Campo Obrigatório", text(form, R.id.tvErrorSocialName));
        // Index 0 is restored so the CPF fields are the ones validated again below.
        person.setSelection(0);
        settle();
        addCity(form, "Curi");
        type(form, R.id.etPhoneNumber, "11987654321");
        // A six-digit CPF is rejected with "Informações incorretas."; the eleven-digit one below
        // is accepted and step 2 becomes visible.
        type(form, R.id.etCpf, "123456");
        type(form, R.id.etName, "Ana");
        type(form, R.id.etLastName, "Souza");
        form.findViewById(R.id.fabNext).performClick();
        assertEquals("Informações incorretas.", text(form, R.id.tvErrorCpf));
        type(form, R.id.etCpf, "12345678901");
        form.findViewById(R.id.fabNext).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.llScreen2).getVisibility());
        form.findViewById(R.id.fabNext).performClick();
        form.findViewById(R.id.fabNext).performClick();   // step 3 with nothing chosen in step 2
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ocorreu um erro ao tentar cadastrar o perfil"));
        // The step indicator's second circle leads back to step 2 so choices can be made there.
        form.findViewById(R.id.ivCircle2).performClick();

        // Chips are addressed by child position in their grid.
        chip(types, 0);
        chip(professions, 1);                         // Paisagista: its services become recommended
        ViewGroup recommended = form.findViewById(R.id.glRecommendedService);
        // Picking a profession loads its recommended services asynchronously. Waiting for three
        // children keeps the next chip click from hitting a missing child.
        waitUntil(() -> recommended.getChildCount() == 3);
        chip(recommended, 1);                         // Projeto paisagístico
        form.findViewById(R.id.fabNext).performClick();
        form.findViewById(R.id.btAddImage).performClick();
        // pick answers the image chooser with an image of the given colour; one grid item shows it
        // was added.
        pick(form, Color.GREEN);
        waitUntil(() -> ((android.widget.GridView) form.findViewById(R.id.gvImages)).getCount() == 1);
        form.findViewById(R.id.fabNext).performClick();
        waitUntil(form::isFinishing);
        // 6001 is the result code that tells MainActivity registration succeeded.
        assertEquals(6001, Shadows.shadowOf(form).getResultCode());

        // The result is handed to main by hand with receiveResult, using the same 6001 as request
        // code; main then starts the profile.
        Shadows.shadowOf(main).receiveResult(new Intent(main, NewProfessionalActivity.class), 6001, null);
        assertTrue(next(main) instanceof ProfessionalProfileActivity);
        ProRoutes.Professional p = pro();
        // City 4 is the first autocomplete suggestion for "Curi" chosen in addCity.
        assertEquals(Arrays.asList(4), p.cityIds);
        assertEquals(Arrays.asList("2"), p.serviceIds);
        // The phone is stored without its two-digit area code: 11987654321 becomes 987654321.
        assertEquals(987654321L, p.number);
        assertEquals(1, p.gallery.size());
        // The 50.00 balance must agree between the store user and the cached login entity the app
        // reads from.
        assertEquals("50.00", user().fields.get("saldo"));
        assertEquals("50.00", MainActivity.resultLoginEntity.getUsuario().getBalance());
    }

    /**
     * Sets a profile photo, reopens the profile to view it full screen, then deletes it through
     * the popup menu.
     */
    @Test
    public void profilePhotoIsSetViewedAndRemoved() throws Exception {
        seedPro(1);
        grantStorage();
        Activity profile = openProfile(login());
        // The more-options icon stays hidden while no photo exists.
        assertEquals(View.GONE, profile.findViewById(R.id.ivMoreInfoImage).getVisibility());
        profile.findViewById(R.id.llNewImage).performClick();
        pick(profile, Color.RED);
        waitUntil(() -> "Imagem definida com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pro().photo != null);

        // Passing null starts the profile fresh, so the photo comes from the store and not from
        // the first activity's state. Once a photo exists, the new-image tile disappears.
        Activity again = openProfile((MainActivity) null);
        waitUntil(() -> again.findViewById(R.id.llNewImage).getVisibility() == View.GONE);
        again.findViewById(R.id.ivProfile).performClick();
        Intent shown = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(ShowAttachImageActivity.class.getName(), shown.getComponent().getClassName());
        // The viewer gets the stored photo reference in its IMAGEM extra.
        assertEquals(pro().photo, shown.getStringExtra("IMAGEM"));

        again.findViewById(R.id.ivMoreInfoImage).performClick();
        // popup() gives the latest popup's view. Deleting clears the store's photo and shows the
        // new-image tile again.
        popup().findViewById(R.id.llDeleteImage).performClick();
        waitUntil(() -> again.findViewById(R.id.llNewImage).getVisibility() == View.VISIBLE);
        assertNull(pro().photo);
    }

    /**
     * Pager page 0 is the gallery here. It starts with one seeded image under key 99; the test
     * adds one through a permission round trip, then deletes the seeded one.
     */
    @Test
    public void galleryAddsAPhotoThroughItsOwnPermissionAndDeletesOne() throws Exception {
        seedPro(1).gallery.put(99, server.store().saveFile(jpeg(Color.BLUE), "jpg"));
        ProfessionalProfileActivity profile = (ProfessionalProfileActivity) openProfile(login());
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(0);
        settle();
        GalleryFragment gallery = find(profile, GalleryFragment.class);
        android.widget.GridView grid = gallery.getView().findViewById(R.id.gvImages);
        waitUntil(() -> grid.getCount() == 1);

        gallery.getView().findViewById(R.id.fabSend).performClick();
        // The fab asks for a runtime permission. The test grants it, then replays the request's
        // own code with two PERMISSION_GRANTED (0) results, as the system would after a grant.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(profile).getLastRequestedPermission();
        grantStorage();
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        pick(profile, Color.YELLOW);
        waitUntil(() -> grid.getCount() == 2);
        assertEquals(2, pro().gallery.size());
        // A gallery upload must leave the profile photo untouched.
        assertNull("the gallery photo became the profile photo", pro().photo);

        // Without a measure and layout pass the GridView has no child views, and getChildAt(0)
        // would return null.
        layout(grid);
        grid.getChildAt(0).findViewById(R.id.ivDeleteImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitUntil(() -> grid.getCount() == 1);
        // Key 99 was the only seeded image, so its absence shows that the first row's delete
        // reached the store.
        assertFalse(pro().gallery.containsKey(99));
    }

    /**
     * Checks the data tab's rendering and dial action, then the signature tab's card. The card
     * leads to the plans screen, whose history page lists the registration bonus.
     */
    @Test
    public void dataTabAndSignatureTabLeadToMyPlansAndHistory() {
        // Cities 1 and 4 are the two the data tab must list.
        seedPro(1, 4);
        JsonObject signature = new JsonObject();
        signature.addProperty("periodo", "Mensal");
        signature.addProperty("validade", "2030-01-31T00:00:00.000Z");
        // One signature row and the first seeded plan give the signature card and the plans list
        // something to show.
        user().table("signatures").put(1, signature);
        user().table("plans").put(1, server.store().seed("plans").getAsJsonObject().getAsJsonArray("plans").get(0));
        Activity profile = openProfile(login());
        YourDataFragment data = find(profile, YourDataFragment.class);
        View v = data.getView();
        waitUntil(() -> "Ana Souza".equals(text(v, R.id.tvName)));
        // Area code and number are joined as "(11) 987654321".
        assertEquals("(11) 987654321", text(v, R.id.tvPhoneNumber));
        assertTrue(text(v, R.id.tvCities).contains("São Paulo - SP") && text(v, R.id.tvCities).contains("Curitiba - PR"));
        assertEquals(Arrays.asList("Manutenção de jardim"), texts(v.findViewById(R.id.glService)));
        // The call button starts a dial intent rather than placing the call.
        v.findViewById(R.id.tvCall).performClick();
        assertEquals(Intent.ACTION_DIAL, Shadows.shadowOf(profile).getNextStartedActivity().getAction());

        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        View sig = find(profile, SignatureFragment.class).getView();
        waitUntil(() -> sig.findViewById(R.id.cardSignature).getVisibility() == View.VISIBLE);
        assertEquals("Assinatura: Mensal", text(sig, R.id.tvNameSignature));
        // The ISO validity timestamp is shown as day/month/year.
        assertEquals("Validade: 31/01/2030", text(sig, R.id.tvNameSignatureValidity));
        sig.findViewById(R.id.cardSignature).performClick();
        Activity plans = next(profile);
        assertTrue(plans instanceof EditSignatureActivity);
        // The plans screen shows the current balance with the currency prefix.
        waitUntil(() -> "R$ 50.00".equals(text(plans, R.id.tvValue)));
        ListView mine = find(plans, EditSignatureFragment.class).getView().findViewById(R.id.lvSignature);
        waitUntil(() -> mine.getCount() == 1);
        ((ViewPager) plans.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        ListView history = find(plans, HistoricFragment.class).getView().findViewById(R.id.lvHistoric);
        waitUntil(() -> history.getCount() == 1);
        // The history row pairs the bonus label with its signed amount, matching the 50.00 balance
        // credited at registration.
        assertTrue(texts(row(history, 0)).containsAll(Arrays.asList("Bônus de cadastro", "+50.00")));
    }

    /**
     * In the basic-data page, city changes hit the store immediately; the last city cannot be
     * removed; saving the name finishes with 3001.
     */
    @Test
    public void editBasicDataAddingAndRemovingServiceCities() {
        seedPro(1);
        FragmentActivity edit = openEditor(openProfile(login()));
        View basic = find(edit, BasicDataFragment.class).getView();
        assertEquals("Ana", text(basic, R.id.etName));
        ViewGroup cities = basic.findViewById(R.id.llContainerCity);
        // seedPro(1) gives exactly one city row.
        assertEquals(1, cities.getChildCount());

        addCity(edit, "Curi");
        waitUntil(() -> cities.getChildCount() == 2);
        // Adding a city is written to the store right away, before any save: [1, 4].
        assertEquals(Arrays.asList(1, 4), pro().cityIds);
        // Removing the first row (city 1) needs the dialog's confirmation and leaves [4].
        cities.getChildAt(0).findViewById(R.id.ivRemoveCity).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitUntil(() -> pro().cityIds.size() == 1);
        assertEquals(Arrays.asList(4), pro().cityIds);
        waitUntil(() -> cities.getChildCount() == 1);
        cities.getChildAt(0).findViewById(R.id.ivRemoveCity).performClick();    // the last city stays
        assertEquals("Você não pode excluir todas as cidades.", ShadowToast.getTextOfLatestToast());

        type(basic, R.id.etName, "Ana Maria");
        // Saving finishes the editor with result 3001 and stores the new name.
        basic.findViewById(R.id.fabSend).performClick();
        waitUntil(edit::isFinishing);
        assertEquals(3001, Shadows.shadowOf(edit).getResultCode());
        assertEquals("Ana Maria", pro().name);
    }

    /**
     * Edits services after a configuration change, then the payment address with its validation
     * and date conversion.
     */
    @Test
    public void editServicesAndPaymentAddress() {
        seedPro(1);
        Activity profile = openProfile(login());
        // The editor opened by openEditor only supplies its intent. A second one is built, set up
        // and recreated, and the single-city check confirms the basic-data page survived.
        FragmentActivity edit = Robolectric.buildActivity(EditProfessionalProfileActivity.class,
                openEditor(profile).getIntent()).setup().recreate().get();    // a turned screen keeps its pages
        settle();
        assertEquals(1, ((ViewGroup) find(edit, BasicDataFragment.class).getView().findViewById(R.id.llContainerCity)).getChildCount());
        ViewPager pager = edit.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        settle();
        View services = find(edit, ServicesFragment.class).getView();
        ViewGroup professions = services.findViewById(R.id.glProfission), recommended = services.findViewById(R.id.glRecommendedService);
        waitUntil(() -> professions.getChildCount() == 3 && recommended.getChildCount() == 3);
        chip(professions, 2);                         // + Podador
        // Adding profession 3 brings one more recommended service, so the count goes from 3 to 4.
        waitUntil(() -> recommended.getChildCount() == 4);
        // The service is found by its text rather than a fixed position.
        chip(recommended, texts(recommended).indexOf("Poda de árvores"));
        services.findViewById(R.id.fabSend).performClick();
        waitUntil(edit::isFinishing);
        // The stored service list is exactly ["3"], so the seeded service "1" is gone after the
        // save.
        assertEquals(Arrays.asList("1", "3"), pro().professionIds);
        assertEquals(Arrays.asList("3"), pro().serviceIds);

        FragmentActivity edit2 = openEditor(profile);
        ((ViewPager) edit2.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        View pay = find(edit2, PaymentAddressFragment.class).getView();
        // The CPF field may be shown with punctuation, so only its digits are compared with the
        // seeded value.
        waitUntil(() -> "12345678901".equals(digits(text(pay, R.id.etCpf))));
        pay.findViewById(R.id.fabSend).performClick();
        // An empty CEP blocks the save and shows its error.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.tvErrorCep).getVisibility());
        type(pay, R.id.etCep, "01310100");
        type(pay, R.id.etAddress, "Avenida Paulista");
        type(pay, R.id.etNumber, "1000");
        type(pay, R.id.etNeighborhood, "Bela Vista");
        // Typed day-month-year "01021990" is stored as ISO "1990-02-01".
        type(pay, R.id.etDate, "01021990");
        pay.findViewById(R.id.fabSend).performClick();
        // Waiting on the address means the save has reached the store before the toast and fields
        // are checked.
        waitUntil(() -> pro().address != null);
        assertEquals("Informações atualizadas com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("1990-02-01", pro().birth);
        assertEquals("Avenida Paulista", pro().address.get("logradouro").getAsString());
    }

    /**
     * Only two of the four seeded requests may be listed: one is full and one is in an unserved
     * city. Releases cost 10.00 each; 50.00 becomes 40.00, a 5.00 balance is refused, and 25.00
     * becomes 15.00 through the details screen.
     */
    @Test
    public void dashboardReleasesContactsFromTheBalanceAndRefusesWithTooLittle() {
        ProRoutes.Professional p = seedPro(1);
        request(1, "Poda de árvores", 3);
        request(1, "Plantio de grama", 3);
        int full = request(1, "Irrigação", 1);
        contact(full, 777, false);                   // another professional took the only place
        request(2, "Irrigação", 3);                  // a city she does not serve
        MainActivity main = login();
        // The dashboard is opened, left for Home, and opened again, so the second open must bring
        // its tabs back.
        dashboard(main);
        drawer(main, R.id.home);
        IamProfessionalFragment dash = dashboard(main);   // opened again, its tabs show again
        waitUntil(() -> "R$ 50.00".equals(text(dash.getView(), R.id.tvBalance)));
        assertTrue(find(main, RequestsProfessionalFragment.class).getView().isAttachedToWindow());
        ListView list = find(main, RequestsProfessionalFragment.class).getView().findViewById(R.id.lvRequests);
        waitUntil(() -> list.getCount() == 2);

        // Releasing from the list removes the request and charges its 10.00 valorResgate: 50.00 -
        // 10.00 = 40.00.
        row(list, 0).findViewById(R.id.ivVisibility).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> list.getCount() == 1);
        assertEquals("Solicitação resgatada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(new BigDecimal("40.00"), p.balance);

        // Taking 35.00 leaves 5.00, below the 10.00 price, so the next release is refused and the
        // balance stays 5.00.
        ProRoutes.move(server.store(), user(), new BigDecimal("-35.00"), "teste");
        row(list, 0).findViewById(R.id.ivVisibility).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Saldo insuficiente"));
        assertEquals(new BigDecimal("5.00"), p.balance);

        // Adding 20.00 gives 25.00. Releasing through the details screen then opens the contact
        // and leaves 25.00 - 10.00 = 15.00.
        ProRoutes.move(server.store(), user(), new BigDecimal("20.00"), "teste");
        row(list, 0).findViewById(R.id.card_view).performClick();
        Activity details = next(main);
        waitUntil(() -> "Plantio de grama".equals(text(details, R.id.tvTypeService)));
        details.findViewById(R.id.btAddCredit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitUntil(details::isFinishing);
        Activity contact = next(details);
        assertTrue(contact instanceof DetailsContactsActivity);
        waitUntil(() -> "Telefone: (11) 912345678".equals(text(contact, R.id.tvPhoneNumber)));
        assertEquals(new BigDecimal("15.00"), p.balance);
    }

    /**
     * If the request vanishes from the store between listing and release, the release fails with a
     * load-error toast and charges nothing.
     */
    @Test
    public void aRequestWithdrawnBeforeItsDetailsLoadIsNotRescued() {
        ProRoutes.Professional p = seedPro(1);
        int id = request(1, "Poda de árvores", 3);
        MainActivity main = login();
        dashboard(main);
        ListView list = find(main, RequestsProfessionalFragment.class).getView().findViewById(R.id.lvRequests);
        waitUntil(() -> list.getCount() == 1);
        // Removal happens after the list loaded but before the details screen opens.
        server.store().table("requests").remove(id);
        row(list, 0).findViewById(R.id.card_view).performClick();
        Activity details = next(main);
        settle();
        details.findViewById(R.id.btAddCredit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        assertEquals("Não foi possível carregar os dados. Tente novamente mais tarde!", ShadowToast.getTextOfLatestToast());
        assertEquals(new BigDecimal("50.00"), p.balance);
    }

    /**
     * Runs a released contact through calling and finishing with a rating, then checks the store
     * and the finished tab.
     */
    @Test
    public void contactIsCalledAndFinishedWithARatingThenListedAsFinished() {
        seedPro(1);
        // Professional 0 ties the contact to the logged-in user; it starts unfinished.
        int id = contact(request(1, "Poda de árvores", 3), 0, false);
        MainActivity main = login();
        dashboard(main);
        // The dashboard's pager is static; page 1 is the contacts tab.
        IamProfessionalFragment.pager.setCurrentItem(1);
        settle();
        ListView contacts = find(main, YourContactsProfessionalFragment.class).getView().findViewById(R.id.lvRequests);
        waitUntil(() -> contacts.getCount() == 1);
        assertTrue(texts(row(contacts, 0)).contains("(11) 912345678"));
        row(contacts, 0).findViewById(R.id.card_view).performClick();
        Activity details = next(main);
        waitUntil(() -> "Carlos Lima".equals(text(details, R.id.tvName)));
        details.findViewById(R.id.btCall).performClick();
        // The dial URI is the area code and number joined without formatting.
        assertEquals("tel:11912345678", Shadows.shadowOf(details).getNextStartedActivity().getData().toString());

        details.findViewById(R.id.fabSend).performClick();
        Dialog finish = ShadowDialog.getLatestDialog();
        // Confirming with no star selected is refused with a toast.
        finish.findViewById(R.id.btConfirm).performClick();
        assertEquals("Você deve selecionar no mínimo uma estrela para concluir o serviço!", ShadowToast.getTextOfLatestToast());
        // The fourth star becomes notaProfissional 4 in the store.
        finish.findViewById(R.id.starFour).performClick();
        ((EditText) finish.findViewById(R.id.etDescriptionYesRealized)).setText("Cliente atencioso");
        finish.findViewById(R.id.btConfirm).performClick();
        waitUntil(details::isFinishing);
        JsonObject c = server.store().<JsonObject>table("contacts").get(id);
        // Finishing marks the contact as finalized and as performed.
        assertTrue(c.get("finalizado").getAsBoolean() && c.get("realizouServico").getAsBoolean());
        assertEquals(4, c.get("notaProfissional").getAsInt());
        Activity finished = next(details);
        assertTrue(finished instanceof DetailsFinalizedServiceActivity);
        waitUntil(() -> texts(finished.getWindow().getDecorView()).contains("Cliente atencioso"));

        IamProfessionalFragment.pager.setCurrentItem(2);
        settle();
        View tab = find(main, FinalizedProfessionalFragment.class).getView();
        ListView done = tab.findViewById(R.id.lvFinalized);
        // The finished tab may have loaded before the finish, so a pull-to-refresh reloads it.
        refresh(tab.findViewById(R.id.srlListFinalized));
        waitUntil(() -> done.getCount() == 1);
        assertTrue(texts(row(done, 0)).contains("Você realizou o serviço"));
    }

    @Test
    public void cityCoverageNoticeShowsOutsideCoveredCities() {
        // City 8 has no requests, so the static isCity flag turns false and the not-covered notice
        // shows after a refresh.
        seedPro(8);
        MainActivity main = login();
        dashboard(main);
        waitUntil(() -> !IamProfessionalFragment.isCity);
        View requests = find(main, RequestsProfessionalFragment.class).getView();
        refresh(requests.findViewById(R.id.srlListRequests));
        waitUntil(() -> requests.findViewById(R.id.svNotCity).getVisibility() == View.VISIBLE);

        request(8, "Poda de árvores", 3);            // the list fills again: the notice gives way
        refresh(requests.findViewById(R.id.srlListRequests));
        waitUntil(() -> ((ListView) requests.findViewById(R.id.lvRequests)).getCount() == 1);
        assertEquals(View.GONE, requests.findViewById(R.id.svNotCity).getVisibility());
    }

    // ---- helpers ----

    private ProRoutes.Professional pro() {
        // Looks up the logged-in user's professional record in the store on each call, so reads
        // see the latest writes.
        return ProRoutes.professional(server.store(), user().id);
    }

    /** The seeded professional also has type, profession and service 1 (login() adds a second account with the same e-mail; the backend logs in this first one). */
    @Override
    protected ProRoutes.Professional seedPro(int... cities) {
        // The ids are added as strings, the same form the assertions compare against.
        ProRoutes.Professional p = super.seedPro(cities);
        p.typeIds.add("1");
        p.professionIds.add("1");
        p.serviceIds.add("1");
        return p;
    }

    /** A client's open request in the requests area's table (REQUESTS-STORE.md). */
    private int request(int city, String service, int places) {
        // nextId gives each request its own id. The client id is offset by 500 from it,
        // numContatos caps how many professionals may release the request, and valorResgate 10.00
        // is the price the balance checks use.
        int id = server.store().nextId("request");
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(id));
        r.addProperty("idUsuario", 500 + id);
        r.addProperty("nome", "Carlos Lima");
        r.addProperty("tipoProfissional", "Jardineiro");
        r.addProperty("tipoServico", service);
        r.addProperty("descricao", "Jardim da frente");
        r.addProperty("idCidade", city);
        r.addProperty("cidade", "São Paulo");
        r.addProperty("uf", "SP");
        r.addProperty("ddd", "11");
        r.addProperty("numero", "912345678");
        r.addProperty("dataSolicitacao", "2024-05-01T10:00:00.000Z");
        r.addProperty("numContatos", places);
        r.addProperty("valorResgate", "10.00");
        r.addProperty("aberta", true);
        server.store().table("requests").put(id, r);
        return id;
    }

    /** A released contact of the request (professional 0 = the logged-in one). */
    private int contact(int request, int professional, boolean finished) {
        // A contact links a request to a professional; valorResgate matches the request's price.
        int id = server.store().nextId("contact");
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("idSolicitacao", request);
        c.addProperty("idProfissional", professional == 0 ? user().id : professional);
        c.addProperty("valorResgate", "10.00");
        c.addProperty("finalizado", finished);
        c.addProperty("realizouServico", false);
        c.addProperty("notaProfissional", 0);
        server.store().table("contacts").put(id, c);
        return id;
    }

    private IamProfessionalFragment dashboard(MainActivity main) {
        // Selects the drawer item and returns the dashboard fragment it shows.
        drawer(main, R.id.AmProfessional);
        return find(main, IamProfessionalFragment.class);
    }

    /** The profile through Home's "Sou Profissional" tile (null: the profile screen as the app starts it again). */
    private Activity openProfile(MainActivity main) {
        if (main == null) return open(new Intent(RuntimeEnvironment.getApplication(), ProfessionalProfileActivity.class));
        main.findViewById(R.id.llIAmProfessional).performClick();
        // next returns the activity the click started.
        Activity profile = next(main);
        settle();
        return profile;
    }

    /** The profile editor from the data tab's edit button. */
    private FragmentActivity openEditor(Activity profileActivity) {
        FragmentActivity profile = (FragmentActivity) profileActivity;
        View data = find(profile, YourDataFragment.class).getView();
        // Waits for the data tab to fill before tapping edit, so the editor opens with loaded
        // data.
        waitUntil(() -> text(data, R.id.tvName).length() > 0);
        data.findViewById(R.id.fabEdit).performClick();
        FragmentActivity edit = (FragmentActivity) next(profile);
        settle();
        return edit;
    }

    /**
     * Opens the add-city dialog, types into its autocomplete, chooses the first suggestion and
     * confirms.
     */
    private void addCity(Activity screen, String typed) {
        screen.findViewById(R.id.tvAddCity).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        AutoCompleteTextView city = d.findViewById(R.id.etCity);
        city.setText(typed);
        ((android.widget.ArrayAdapter<?>) city.getAdapter()).getFilter().filter(typed);
        settle();
        // The item listener is called directly with position 0, since the dropdown popup is not
        // clicked here.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        d.findViewById(R.id.btConfirm).performClick();
        settle();
    }

    private void chip(ViewGroup grid, int i) {
        // Each chip's clickable area is its llChip view, not the grid child itself.
        grid.getChildAt(i).findViewById(R.id.llChip).performClick();
        settle();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void type(View v, int id, String s) {
        ((EditText) v.findViewById(id)).setText(s);
    }

    private static String digits(String s) {
        // Removes every non-digit: "123.456.789-01" becomes "12345678901".
        return s.replaceAll("\\D", "");
    }

    private static void layout(View v) {
        // A fixed 720×2000 exact size is enough for the grid to lay out its visible rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 2000);
    }
}
