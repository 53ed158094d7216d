/*
 * Drives the garden screens end to end under Robolectric, against the backend that AppTest starts
 * and empties. Each test first calls login, because user() only finds the account that login
 * creates. It then seeds gardens or plantings straight into the backend's store, reaches the
 * screen through the drawer and a list card, and acts on views. Finally it checks both the views
 * and the backend's JsonObject records. The checks read the very JsonObject handed to the store
 * and poll it with waitUntil, so they expect the backend's routes to change that object in place.
 * The private helpers handle navigation, ViewPager pages, photo colours and seeding.
 */
package br.com.prilatix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.GardenRoutes;
import backend.User;

import br.com.prilatix.activity.DetailsSpecieActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.ShoppingMyGardenActivity;
import br.com.prilatix.activity.ShowAttachImageActivity;
import br.com.prilatix.activity.VisibilityImagesSpeciesActivity;
import br.com.prilatix.entity.Garden.NotificationGardenEntity;
import br.com.prilatix.fragment.Garden.IndicationsFragment;
import br.com.prilatix.fragment.Garden.NotificationFragment;
import br.com.prilatix.fragment.Garden.SpecieFragment;
import br.com.prilatix.fragment.MyGardenFragment;
import br.com.prilatix.service.FireBaseMessaging;
import br.com.prilatix.widget.LoadMoreListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Gardens: the list, a new garden, its photos, edit and delete, species, tasks, indications and the push. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GardenTest extends AppTest {

    @Before
    public void storageAllowed() {
        // Storage read and write are granted, but the camera is not, so photo flows get past the
        // storage prompts.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Checks the empty list, the form's two validations, a successful add, and a pull-to-refresh
     * that picks up a garden added outside the app.
     */
    @Test
    public void listRefreshAndAddAGarden() {
        MainActivity main = login();
        MyGardenFragment list = openGardens(main);
        ListView lv = list.getView().findViewById(R.id.lvMyGarden);
        // The backend was reset before the test, so the new user starts with no gardens.
        assertEquals(0, lv.getCount());

        list.getView().findViewById(R.id.fabAddGarden).performClick();
        Activity form = next(main);
        // Sending the form empty must show the required-name error before anything else is
        // checked.
        form.findViewById(R.id.fabSendNewGarden).performClick();
        assertEquals("Campo obrigatório", text(form, R.id.tvErrorNameGarden));
        ((EditText) form.findViewById(R.id.etGardenName)).setText("Quintal");
        AutoCompleteTextView city = form.findViewById(R.id.etCity);
        // Running the adapter's filter by hand, then settling, lets the city suggestions arrive
        // before one is picked.
        city.setText("Curi");
        ((ArrayAdapter<?>) city.getAdapter()).getFilter().filter("Curi");
        settle();
        // Picking item 0 of the suggestions for "Curi" is what the list row later shows as
        // "Curitiba - PR".
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        city.setText("Recife - PE");                  // typed over the picked city
        form.findViewById(R.id.fabSendNewGarden).performClick();
        // Typing over a picked city leaves the form without a valid city, so it refuses to send.
        assertEquals("Selecione uma cidade para concluir.", text(form, R.id.tvErrorCity));
        city.setText("Curi");
        ((ArrayAdapter<?>) city.getAdapter()).getFilter().filter("Curi");
        settle();
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        form.findViewById(R.id.fabSendNewGarden).performClick();
        // The form finishes itself only once the backend has saved the garden.
        waitUntil(form::isFinishing);
        assertEquals("Jardim adicionado com sucesso.", ShadowToast.getTextOfLatestToast());
        // Hands main the form's result code 3001; the list only grows to one row after that result
        // arrives.
        result(main, 3001);
        waitUntil(() -> lv.getCount() == 1);
        assertTrue(texts(row(lv, 0)).containsAll(Arrays.asList("Quintal", "Curitiba - PR")));

        // A garden put straight into the store is not shown until the list is pulled to refresh.
        addGarden(user(), "Varanda", 2);
        refresh(list.getView().findViewById(R.id.srlListGarden));
        waitUntil(() -> lv.getCount() == 2);
    }

    /**
     * Covers adding two photos, marking one as cover, sharing, opening full screen, and deleting
     * the other photo.
     */
    @Test
    public void gardenPhotosAddCoverShareFullScreenAndDelete() throws Exception {
        MainActivity main = login();
        JsonObject g = addGarden(user(), "Quintal", 1);
        Activity garden = openGarden(main);
        assertEquals("Quintal", text(garden, R.id.tvGardenTitle));
        // With an empty imagens array, the screen shows the no-photo placeholder instead of the
        // gallery.
        assertEquals(View.VISIBLE, garden.findViewById(R.id.llWithoutGardenImage).getVisibility());

        // The placeholder starts the chooser; pick then feeds a red JPEG through the chooser and
        // the crop screen.
        garden.findViewById(R.id.llWithoutGardenImage).performClick();
        pick(garden, Color.RED);
        // The upload is seen by polling the imagens array of the seeded garden record.
        waitUntil(() -> g.getAsJsonArray("imagens").size() == 1);
        // The second photo is added from the garden menu's popup rather than from the placeholder.
        garden.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llAddPhoto).performClick();
        pick(garden, Color.BLUE);
        waitUntil(() -> g.getAsJsonArray("imagens").size() == 2);
        ViewPager vp = garden.findViewById(R.id.vpGardenGallery);
        // The pager only becomes visible once the garden has images, and it must hold both pages.
        waitUntil(() -> vp.getVisibility() == View.VISIBLE && vp.getAdapter().getCount() == 2);
        // Decodes the stored files to check that they hold the uploaded colours, in upload order.
        assertEquals(Color.RED, centre(image(g, 0)));
        assertEquals(Color.BLUE, centre(image(g, 1)));

        // Page 1 is the blue photo, and its menu makes it the cover.
        page(vp, 1).findViewById(R.id.imgMoreInfo).performClick();
        popup().findViewById(R.id.llCapaImage).performClick();
        waitUntil(() -> "Imagem de capa definida com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one image carries capa true after the change, so the red one loses the flag.
        assertTrue(g.getAsJsonArray("imagens").get(1).getAsJsonObject().get("capa").getAsBoolean());
        assertFalse(g.getAsJsonArray("imagens").get(0).getAsJsonObject().get("capa").getAsBoolean());

        // Setting the cover makes the screen load again, so the test waits for the overlay to go
        // before reading the page.
        settle();
        loaded(garden);
        ImageView picture = page(vp, 1).findViewById(R.id.imgGardenPicture);
        // Blue above 200 at pixel (5, 5) means the shown bitmap is the blue photo, which allows
        // for JPEG error.
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && Color.blue(((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(5, 5)) > 200);
        page(vp, 1).findViewById(R.id.imgMoreInfo).performClick();
        popup().findViewById(R.id.llShareImage).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent, not the send itself.
        Intent share = Shadows.shadowOf(garden).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Tapping the picture opens the full-screen viewer with that photo's stored URL under
        // "IMAGEM".
        picture.performClick();
        Activity full = next(garden);
        assertTrue(full instanceof ShowAttachImageActivity);
        assertEquals(image(g, 1), full.getIntent().getStringExtra("IMAGEM"));

        // The red photo's URL is kept before deleting, because the list then shifts down.
        String first = image(g, 0);
        page(vp, 0).findViewById(R.id.imgMoreInfo).performClick();
        popup().findViewById(R.id.llDeleteImage).performClick();
        waitUntil(() -> g.getAsJsonArray("imagens").size() == 1);
        // The remaining image is a different one, so page 0's delete removed the red photo.
        assertFalse(first.equals(image(g, 0)));
    }

    /**
     * Edits a garden's address through a CEP lookup, then checks that delete needs confirming and
     * refreshes the list.
     */
    @Test
    public void editAGardenByCepThenDeleteItAfterConfirming() {
        MainActivity main = login();
        JsonObject g = addGarden(user(), "Quintal", 1);
        final Activity garden = openGarden(main);
        garden.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llEditGarden).performClick();
        final Activity edit = next(garden);
        // The seeded city id 1 shows as "São Paulo - SP" in the edit form.
        assertEquals("São Paulo - SP", text(edit, R.id.etCity));
        ((EditText) edit.findViewById(R.id.etCep)).setText("99999999");
        // Typing eight digits is enough to start the lookup, and an unknown CEP gives this toast.
        waitUntil(() -> "Nenhum endereço encontrado".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) edit.findViewById(R.id.etCep)).setText("80020310");
        // A known CEP fills the street, city and neighbourhood, so waiting on the street covers
        // the lookup.
        waitUntil(() -> "Rua XV de Novembro".equals(text(edit, R.id.etAddress)));
        assertEquals("Curitiba - PR", text(edit, R.id.etCity));
        assertEquals("Centro", text(edit, R.id.etNeighborhood));
        ((EditText) edit.findViewById(R.id.etName)).setText("Jardim da frente");
        ((EditText) edit.findViewById(R.id.etNumber)).setText("120");
        edit.findViewById(R.id.btConfirm).performClick();
        waitUntil(edit::isFinishing);
        // The saved city id is 4, the city the CEP lookup found, not the seeded 1.
        assertEquals(4, g.get("idCidade").getAsInt());
        assertEquals("80020310", g.get("cep").getAsString());
        assertEquals("120", g.get("numero").getAsString());
        // The garden screen shows the new name only after the edit's result code 3001 is handed to
        // it.
        result(garden, 3001);
        waitUntil(() -> "Jardim da frente".equals(text(garden, R.id.tvGardenTitle)));

        garden.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llDeleteGarden).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancelling the dialog must leave the garden in the backend.
        confirm.findViewById(R.id.tvCancel).performClick();
        assertEquals(1, GardenRoutes.gardens(user()).size());
        garden.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llDeleteGarden).performClick();
        // The second time, OK deletes the garden and the garden screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitUntil(garden::isFinishing);
        assertEquals(0, GardenRoutes.gardens(user()).size());
        // Forwarding the garden screen's own result code to main is what empties main's list.
        result(main, Shadows.shadowOf(garden).getResultCode());
        ListView lv = find(main, MyGardenFragment.class).getView().findViewById(R.id.lvMyGarden);
        waitUntil(() -> lv.getCount() == 0);
    }

    /**
     * Covers the paged species list: a rejected zero quantity, loading the second page, search, a
     * valid add, and the species showing in the garden.
     */
    @Test
    public void addASpeciesFromTheSearchablePagedList() throws Exception {
        MainActivity main = login();
        addGarden(user(), "Quintal", 1);
        Activity garden = openGarden(main);
        // The species tab's list reuses the lvMyGarden id.
        ListView species = find(garden, SpecieFragment.class).getView().findViewById(R.id.lvMyGarden);
        assertEquals(0, species.getCount());
        find(garden, SpecieFragment.class).getView().findViewById(R.id.fabAddGarden).performClick();
        final Activity add = next(garden);
        LoadMoreListView lv = add.findViewById(R.id.lvSpecies);
        int total = server.store().seedList("species").size();
        // The seed list must exceed one page of 10, or the paging check below would prove nothing.
        assertTrue(total > 10);
        // One adapter row is not a species, hence the minus one. The first page holds min(10,
        // total) species.
        waitUntil(() -> lv.getAdapter().getCount() - 1 == Math.min(10, total));
        row(lv, 0).findViewById(R.id.ivAddSpecie).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        settle();
        dialog.findViewById(R.id.btConfirm).performClick();
        // Confirming with no quantity shows the error in the dialog and sends nothing.
        assertEquals("Campo obrigatório.", ((TextView) dialog.findViewById(R.id.tvErrorQuantity)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spLocalePlantation)).setSelection(2);
        ((EditText) dialog.findViewById(R.id.etQuantity)).setText("0");
        // A settle lets the spinner's selection and the typed text reach the dialog before the
        // confirm.
        settle();
        dialog.findViewById(R.id.btConfirm).performClick();
        // Quantity 0 reaches the backend and is refused; the error text is searched anywhere in
        // the screen's content.
        waitUntil(() -> texts(add.findViewById(android.R.id.content)).contains("Ocorreu um erro ao adicionar espécie no jardim."));
        assertTrue(planted().isEmpty());

        // A touch-scroll state followed by a scroll whose visible count equals the total puts the
        // last row on screen, which loads the next page.
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        lv.onScroll(lv, 0, lv.getAdapter().getCount(), lv.getAdapter().getCount());
        // With total above 10, the list now holds min(20, total) species.
        waitUntil(() -> lv.getAdapter().getCount() - 1 == Math.min(20, total));
        ((EditText) add.findViewById(R.id.etNameSeach)).setText("alfazema");
        add.findViewById(R.id.btSearch).performClick();
        // Searching "alfazema" narrows the list to a single species.
        waitUntil(() -> lv.getAdapter().getCount() - 1 == 1);
        View row = row(lv, 0);
        assertTrue(texts(row).contains("Lavandula angustifolia"));
        row.findViewById(R.id.ivAddSpecie).performClick();
        dialog = ShadowDialog.getLatestDialog();
        settle();
        ((Spinner) dialog.findViewById(R.id.spLocalePlantation)).setSelection(2);
        ((EditText) dialog.findViewById(R.id.etQuantity)).setText("3");
        // The settle lets the selection and quantity reach the dialog before the confirm.
        settle();
        dialog.findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> "Espécie adicionada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject planted = planted().values().iterator().next();
        // The searched species is stored as id 2, and spinner position 2 is stored as
        // idLocalPlantio 2.
        assertEquals("2", planted.get("idEspecie").getAsString());
        assertEquals("2", planted.get("idLocalPlantio").getAsString());
        assertEquals(3, planted.get("quantidade").getAsInt());

        // fabSend ends the add screen, and its result code is forwarded so the garden reloads its
        // species.
        add.findViewById(R.id.fabSend).performClick();
        result(garden, Shadows.shadowOf(add).getResultCode());
        waitUntil(() -> species.getCount() == 1);
        // The garden's row shows the common names, not the scientific name found by the search.
        assertTrue(texts(row(species, 0)).contains("Lavanda, Alfazema"));
    }

    /**
     * Checks a planted species' image and detail links, then editing it with a photo, then
     * removing it.
     */
    @Test
    public void viewEditAndRemoveAGardensSpecies() throws Exception {
        MainActivity main = login();
        User ana = user();
        JsonObject g = addGarden(ana, "Quintal", 1);
        // Plants species 1 at place 1, quantity 2, through the backend's HTTP route, so the record
        // looks like one the app made.
        plant(g, "1", "1", 2);
        Activity garden = openGarden(main);
        ListView species = find(garden, SpecieFragment.class).getView().findViewById(R.id.lvMyGarden);
        waitUntil(() -> species.getCount() == 1);
        row(species, 0).findViewById(R.id.cimSpecie).performClick();
        // getNextStartedActivity consumes the intent, so each tap's intent is read right after
        // that tap.
        Intent images = Shadows.shadowOf(garden).getNextStartedActivity();
        assertEquals(VisibilityImagesSpeciesActivity.class.getName(), images.getComponent().getClassName());
        assertEquals("1", images.getStringExtra("idSpecie"));
        row(species, 0).findViewById(R.id.llSpecie).performClick();
        Intent details = Shadows.shadowOf(garden).getNextStartedActivity();
        assertEquals(DetailsSpecieActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("CODIGO"));

        row(species, 0).findViewById(R.id.ivEdit).performClick();
        final Activity edit = next(garden);
        // The edit screen fills its fields after its own load, so it must finish loading before
        // they are read.
        loaded(edit);
        assertEquals("Rosa", text(edit, R.id.tvSpecieTitle));
        assertEquals("2", text(edit, R.id.etQuantitySpecie));
        Spinner place = edit.findViewById(R.id.spLocalePlantation);
        // Place 1 shows as "Chão" in this spinner.
        assertEquals("Chão", place.getSelectedItem());
        edit.findViewById(R.id.llWithoutGardenImage).performClick();
        pick(edit, Color.RED);
        // planted() is read once here and then polled, since the upload adds "imagem" to that
        // record.
        JsonObject planted = planted().values().iterator().next();
        waitUntil(() -> planted.has("imagem") && "Imagem cadastrada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Color.RED, centre(planted.get("imagem").getAsString()));
        // The settle lets the upload's results reach the screen before the fields are changed.
        settle();
        ((EditText) edit.findViewById(R.id.etSizeSpecie)).setText("1.5");
        ((EditText) edit.findViewById(R.id.etQuantitySpecie)).setText("4");
        ((CheckBox) edit.findViewById(R.id.ckHasFlower)).setChecked(true);
        // Position 1 of this spinner is saved as idLocalPlantio 2, as checked below.
        place.setSelection(1);
        // The settle lets the typed values and the new selection land before the confirm.
        settle();
        edit.findViewById(R.id.btConfirm).performClick();
        waitUntil(edit::isFinishing);
        assertEquals(4, planted.get("quantidade").getAsInt());
        assertEquals(1.5, planted.get("tamanho").getAsDouble(), 0.001);
        assertEquals("2", planted.get("idLocalPlantio").getAsString());
        assertTrue(planted.get("possuiFlor").getAsBoolean());

        row(species, 0).findViewById(R.id.ivEdit).performClick();
        final Activity again = next(garden);
        loaded(again);
        // Reopening shows place 2 as "Vaso", so the saved place round-trips.
        assertEquals("Vaso", ((Spinner) again.findViewById(R.id.spLocalePlantation)).getSelectedItem());
        again.findViewById(R.id.ivDeleteSpecie).performClick();
        // Confirming the delete dialog removes the record, and the edit screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitUntil(again::isFinishing);
        assertTrue(planted().isEmpty());
        // The garden's list drops the row only after the edit screen's result is forwarded.
        result(garden, Shadows.shadowOf(again).getResultCode());
        waitUntil(() -> species.getCount() == 0);
    }

    /**
     * Covers the task list: the empty state, the help carousel, the product rule, buying, and
     * checking tasks with and without a product.
     */
    @Test
    public void tasksProductsBuyCheckAndHelp() throws Exception {
        MainActivity main = login();
        JsonObject g = addGarden(user(), "Quintal", 1);
        Activity empty = openGarden(main);
        // An empty garden shows the no-task image, which is checked before any planting.
        assertEquals(View.VISIBLE, find(empty, NotificationFragment.class).getView().findViewById(R.id.ivNotTask).getVisibility());
        plant(g, "1", "1", 2); // Rosa: "Adubar a roseira" (adubo), "Podar a roseira" (ferramentas)
        plant(g, "3", "2", 1); // Manjericão: "Colher as folhas" (no product)
        // The garden is opened again so that the new plantings' tasks load.
        final Activity garden = openGarden(main);
        ExpandableListView elv = find(garden, NotificationFragment.class).getView().findViewById(R.id.elvNotification);
        // The wait covers both the adapter being set and all three tasks arriving.
        waitUntil(() -> elv.getExpandableListAdapter() != null && elv.getExpandableListAdapter().getGroupCount() == 3);
        assertTrue(texts(row(elv, 0)).containsAll(Arrays.asList("Adubar a roseira", "Selecionar produto utilizado")));

        row(elv, 0).findViewById(R.id.ivHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        settle();
        ViewPager carousel = (ViewPager) ((ViewGroup) help.findViewById(R.id.carouselView)).getChildAt(0);
        // The help carousel holds three pages, and the first page's image comes from item01.
        assertEquals(3, carousel.getAdapter().getCount());
        assertEquals(R.drawable.item01, Shadows.shadowOf(((ImageView) page(carousel, 0).findViewById(R.id.ivDemo)).getDrawable()).getCreatedFromResId());
        // Closing the help must dismiss the dialog.
        help.findViewById(R.id.ivClose).performClick();
        assertFalse(help.isShowing());

        ((CheckBox) row(elv, 0).findViewById(R.id.ckCheckNotification)).setChecked(true);
        // The toast is read at once, with no wait, so the product check happens in the app before
        // any request.
        assertEquals("Selecione um produto primeiro para concluir a tarefa.", ShadowToast.getTextOfLatestToast());
        // Refusing also expands the task, showing its products as child rows.
        waitUntil(() -> elv.isGroupExpanded(0));
        // The backend task is found by the notification id of group 0, and it stays unchecked.
        JsonObject task = tasks().get(Integer.valueOf(taskId(elv, 0)));
        assertFalse(task.get("checado").getAsBoolean());
        // With group 0 expanded, flat row 1 is its product child.
        View product = row(elv, 1);
        assertTrue(texts(product).contains("Adubo orgânico 2 kg"));
        product.findViewById(R.id.btBuyProduct).performClick();
        Activity shop = next(garden);
        assertTrue(shop instanceof ShoppingMyGardenActivity);
        // Buying opens the in-app shop on the product's page, /shopping/1, against the test
        // backend.
        assertEquals(server.baseUrl() + "/shopping/1", Shadows.shadowOf((WebView) shop.findViewById(R.id.wvShopping)).getLastLoadedUrl());
        waitUntil(() -> !server.store().table("productClick").isEmpty());
        JsonObject click = (JsonObject) server.store().table("productClick").values().iterator().next();
        // A product click is recorded in the background, with product 1 and position 1.
        assertEquals("1", click.get("idIrroba").getAsString());
        assertEquals(1, click.get("idPosicao").getAsInt());

        ((RadioButton) product.findViewById(R.id.rbSelectProduct)).setChecked(true);
        // Once the radio is chosen, the product's name shows on the task row.
        assertTrue(texts(row(elv, 0)).contains("Adubo orgânico 2 kg"));
        ((CheckBox) row(elv, 0).findViewById(R.id.ckCheckNotification)).setChecked(true);
        waitUntil(() -> "Tarefa checada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // The checked task is saved together with the chosen product's id.
        assertTrue(task.get("checado").getAsBoolean());
        assertEquals("1", task.get("idIrroba").getAsString());
        ((CheckBox) row(elv, 2).findViewById(R.id.ckCheckNotification)).setChecked(true);
        // The third group's task is checked, and the wait is on the backend record of that same
        // group's task id.
        waitUntil(() -> tasks().get(Integer.valueOf(taskId(elv, 2))).get("checado").getAsBoolean());
        settle();
        // After a settle, row 0 stays checked and row 1 does not, so each row keeps its own state
        // after the list redraws.
        assertTrue(((CheckBox) row(elv, 0).findViewById(R.id.ckCheckNotification)).isChecked());
        assertFalse(((CheckBox) row(elv, 1).findViewById(R.id.ckCheckNotification)).isChecked());
    }

    /**
     * Checks that indications list the products of the open tasks, with prices, and open the shop.
     */
    @Test
    public void indicationsListTheOpenTasksProductsAndOpenInTheShop() throws Exception {
        MainActivity main = login();
        JsonObject g = addGarden(user(), "Quintal", 1);
        Activity garden = openGarden(main);
        View tab = find(garden, IndicationsFragment.class).getView();
        // With nothing planted, the tab shows its empty state.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.llNotIndication).getVisibility());
        plant(g, "1", "1", 2);
        // Plantings made outside the screen only appear after a pull-to-refresh of this tab.
        refresh(tab.findViewById(R.id.srlIndication));
        ListView lv = tab.findViewById(R.id.lvIndication);
        // Rosa's two tasks give two products: fertiliser and tools.
        waitUntil(() -> lv.getCount() == 2);
        assertTrue(texts(row(lv, 0)).containsAll(Arrays.asList("Adubo orgânico 2 kg", "R$ 19,90")));
        assertTrue(texts(row(lv, 1)).contains("Kit de ferramentas de jardim"));
        row(lv, 1).findViewById(R.id.llContainerIndication).performClick();
        Activity shop = next(garden);
        assertTrue(shop instanceof ShoppingMyGardenActivity);
        // Tapping the second indication opens the shop on product 3's page.
        assertEquals(server.baseUrl() + "/shopping/3", Shadows.shadowOf((WebView) shop.findViewById(R.id.wvShopping)).getLastLoadedUrl());
    }

    /**
     * Checks that a garden push, category 2 with the garden's id, opens that garden over the list,
     * and that deleting it there updates the list.
     */
    @Test
    public void aGardenPushOpensThatGarden() {
        // Login creates the user, so the push is handled while the user is logged in.
        login();
        JsonObject g = addGarden(user(), "Varanda", 1);
        Map<String, String> data = new HashMap<>();
        data.put("category", "2");
        data.put("id", g.get("id").getAsString());
        data.put("title", "Jardim");
        data.put("message", "Hora de regar a Varanda");
        // The message is handed straight to a Robolectric-built service rather than through
        // Firebase.
        Robolectric.buildService(FireBaseMessaging.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        // The notification's PendingIntent holds the launch intent, which is built here as the
        // screen it names.
        Activity splash = open(Shadows.shadowOf(n.contentIntent).getSavedIntent());
        // As in startApp, 2600 ms lets the splash delay pass.
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        Activity main = next(splash);
        settle();
        // Main opens the garden the push named, on its own.
        final Activity garden = next(main);
        waitUntil(() -> "Varanda".equals(text(garden, R.id.tvGardenTitle)));
        // Deleted there, it leaves the list the push opened it over.
        ListView lv = find(main, MyGardenFragment.class).getView().findViewById(R.id.lvMyGarden);
        // The list must hold the garden before the delete, or reaching zero would prove nothing.
        waitUntil(() -> lv.getCount() == 1);
        garden.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llDeleteGarden).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitUntil(garden::isFinishing);
        // Forwarding the garden screen's result code to main is what removes the row.
        result(main, Shadows.shadowOf(garden).getResultCode());
        waitUntil(() -> lv.getCount() == 0);
    }

    // ---- helpers ----

    private MyGardenFragment openGardens(MainActivity main) {
        // Opens the list from the drawer and waits for the list fragment's own overlay,
        // llTransparence, not the screen-wide one.
        drawer(main, R.id.meusJardins);
        MyGardenFragment list = find(main, MyGardenFragment.class);
        final View view = list.getView();
        waitUntil(() -> view.findViewById(R.id.llTransparence).getVisibility() == View.GONE);
        return list;
    }

    /** Opens the first garden of the list (the drawer, then its card). */
    private Activity openGarden(MainActivity main) {
        // Waits for at least one row, then taps the first card.
        ListView lv = openGardens(main).getView().findViewById(R.id.lvMyGarden);
        waitUntil(() -> lv.getCount() > 0);
        row(lv, 0).findViewById(R.id.cvGarden).performClick();
        final Activity garden = next(main);
        // Waits for the screen's loading overlay, then settles so that the tabs' own loads also
        // land.
        loaded(garden);
        settle();
        return garden;
    }

    private static String image(JsonObject garden, int i) {
        // The stored URL of the garden's image at index i; it fails if there is none.
        return garden.getAsJsonArray("imagens").get(i).getAsJsonObject().get("imagem").getAsString();
    }

    /** The page the pager shows for item i. */
    private static View page(ViewPager vp, int i) {
        // ViewPager only creates its pages when laid out, so a pager with no children is laid out
        // at 600x400 first.
        if (vp.getChildCount() == 0) {
            vp.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            vp.layout(0, 0, 600, 400);
        }
        try {
            // Child order does not follow item positions, so the private infoForChild is called to
            // read each child's item position.
            java.lang.reflect.Method info = ViewPager.class.getDeclaredMethod("infoForChild", View.class);
            info.setAccessible(true);
            for (int c = 0; c < vp.getChildCount(); c++) {
                Object item = info.invoke(vp, vp.getChildAt(c));
                java.lang.reflect.Field position = item.getClass().getDeclaredField("position");
                position.setAccessible(true);
                if (position.getInt(item) == i) return vp.getChildAt(c);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Reached when item i has no page among the children, as happens for pages the pager has
        // not created.
        throw new AssertionError("no page " + i);
    }

    /** The colour at the centre of a photo the backend stores. */
    private int centre(String url) {
        // Reads the photo's bytes from the backend's file store, decodes them, and samples the
        // middle pixel, (20, 15) for a 40x30 image.
        byte[] bytes = server.store().file(url);
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Red is tested first. A red or blue channel above 200 maps to the pure colour, which
        // allows for JPEG error. Any other pixel is returned raw, so the assertion fails and shows
        // its value.
        return Color.red(p) > 200 ? Color.RED : Color.blue(p) > 200 ? Color.BLUE : p;
    }

    private Map<Integer, JsonObject> planted() {
        // The user's gardenSpecie records, keyed by id.
        return user().table("gardenSpecie");
    }

    /** Plants a species as the add-species screen does, through the backend's own route. */
    private void plant(JsonObject garden, String idEspecie, String place, int quantity) throws Exception {
        // Signs the request with a token issued for the user and sends the same form fields the
        // app sends.
        okhttp3.Request request = new okhttp3.Request.Builder().url(server.baseUrl() + "/specieGarden")
                .addHeader("Authentication", server.store().issueToken(user()))
                .post(new okhttp3.FormBody.Builder().add("idJardim", garden.get("id").getAsString()).add("idEspecie", idEspecie)
                        .add("idLocalPlantio", place).add("quantidade", String.valueOf(quantity)).build()).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            // Code 0 in the JSON body means the backend accepted the planting.
            assertTrue(response.body().string().contains("\"code\":0"));
        }
    }

    private Map<Integer, JsonObject> tasks() {
        // The user's tasks, keyed by integer id, so callers convert the notification's string id.
        return GardenRoutes.tasks(user());
    }

    private static String taskId(ExpandableListView elv, int group) {
        // Reads group's entity from the adapter itself, independent of which rows are expanded.
        return ((NotificationGardenEntity) elv.getExpandableListAdapter().getGroup(group)).getIdNotification();
    }

    private JsonObject addGarden(User user, String name, int city) {
        // Ids come from the store's "garden" sequence, so repeated calls never collide.
        int id = server.store().nextId("garden");
        JsonObject g = new JsonObject();
        // The id is stored as a string but the city as an int, matching how the tests read them
        // back.
        g.addProperty("id", String.valueOf(id));
        g.addProperty("nome", name);
        g.addProperty("idCidade", city);
        // The empty imagens array is needed: the screen shows the placeholder for it, and the
        // photo test polls its size.
        g.add("imagens", new com.google.gson.JsonArray());
        GardenRoutes.gardens(user).put(id, g);
        return g;
    }
}
