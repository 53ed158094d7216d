/*
 * Drives the kitchen garden screens end to end under Robolectric, reading and seeding the
 * backend's in-memory stores through KitchenRoutes and GardenRoutes. Each test logs in, puts
 * gardens, planted vegetables or tasks straight into the per-user maps, and opens the screen
 * through the drawer and list. It then acts on views and waits for the store or the UI to change.
 * The helpers at the end build the seeded JSON objects and find views: addKitchenGarden and plant
 * take ids from the server store's counters, and openKitchenGarden opens the first card of the
 * list. The two tests that pick photos switch to legacy graphics mode.
 */
package br.com.prilatix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.GardenRoutes;
import backend.KitchenRoutes;
import backend.User;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.ShowAttachImageActivity;
import br.com.prilatix.activity.SplashScreenActivity;
import br.com.prilatix.fragment.MyKitchenGardenFragment;
import br.com.prilatix.widget.LoadMoreListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Kitchen gardens: the list, a new one, its photos, edit and delete, vegetables, tasks, indications and the push. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitchenTest extends AppTest {

    @Test
    public void listRefreshAndAddAKitchenGarden() {
        MainActivity main = login();
        MyKitchenGardenFragment list = openKitchenGardens(main);
        ListView lv = list.getView().findViewById(R.id.lvMyGarden);
        // The user starts with no gardens, so the list is empty before the add button is used.
        assertEquals(0, lv.getCount());

        list.getView().findViewById(R.id.fabAddGarden).performClick();
        Activity form = next(main);
        // Sending the form with no name shows the required-field error and keeps the form open.
        form.findViewById(R.id.fabSendNewKitchenGarden).performClick();
        assertEquals("Campo obrigatório", text(form, R.id.tvErrorNameKitchenGarden));
        ((EditText) form.findViewById(R.id.etKitchenGardenName)).setText("Horta do quintal");
        AutoCompleteTextView city = form.findViewById(R.id.etCity);
        city.setText("Recif");
        ((android.widget.ArrayAdapter<?>) city.getAdapter()).getFilter().filter("Recif");
        settle();
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        form.findViewById(R.id.fabSendNewKitchenGarden).performClick();
        waitUntil(form::isFinishing);
        assertEquals("Horta adicionada com sucesso.", ShadowToast.getTextOfLatestToast());
        // Handing result code 3001 back to the main screen makes it reload, so the new garden
        // appears as the single row.
        result(main, 3001);
        waitUntil(() -> lv.getCount() == 1);
        assertTrue(texts(row(lv, 0)).containsAll(Arrays.asList("Horta do quintal", "Recife - PE")));

        // A garden put straight into the store shows only after a swipe refresh of the list.
        addKitchenGarden(user(), "Canteiro", 2);
        refresh(list.getView().findViewById(R.id.srlListGarden));
        waitUntil(() -> lv.getCount() == 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // (native bitmap decoding needs java.io opened to Robolectric)
    public void kitchenGardenPhotosAddCoverShareFullScreenAndDelete() throws Exception {
        MainActivity main = login();
        // The seeded garden has an empty imagens array, so the screen shows the no-image
        // placeholder, and clicking it starts the first pick.
        JsonObject g = addKitchenGarden(user(), "Horta da escola", 3);
        Activity horta = openKitchenGarden(main);
        assertEquals("Horta da escola", text(horta, R.id.tvGardenTitle));
        assertEquals(View.VISIBLE, horta.findViewById(R.id.llWithoutGardenImage).getVisibility());

        horta.findViewById(R.id.llWithoutGardenImage).performClick();
        pick(horta, Color.RED);
        // Each pick appends one entry to the garden's imagens array in the store, so its size
        // counts the uploads.
        waitUntil(() -> g.getAsJsonArray("imagens").size() == 1);
        horta.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llAddPhoto).performClick();
        pick(horta, Color.BLUE);
        waitUntil(() -> g.getAsJsonArray("imagens").size() == 2);
        ViewPager vp = horta.findViewById(R.id.vpGardenGallery);
        // The gallery turns visible only once it holds images; here it has both pages.
        waitUntil(() -> vp.getVisibility() == View.VISIBLE && vp.getAdapter().getCount() == 2);
        assertEquals("Imagem da horta cadastrada com sucesso!", ShadowToast.getTextOfLatestToast());

        vp.setCurrentItem(1, false);
        page(vp, 1).findViewById(R.id.imgMoreInfo).performClick();
        // Making the second image the cover sets its capa flag and clears the first image's flag
        // in the store.
        popup().findViewById(R.id.llCapaImage).performClick();
        waitUntil(() -> image(g, 1).get("capa").getAsBoolean());
        assertFalse(image(g, 0).get("capa").getAsBoolean());
        waitUntil(() -> "Imagem de capa definida com sucesso!".equals(ShadowToast.getTextOfLatestToast()));

        ImageView picture = page(vp, 1).findViewById(R.id.imgGardenPicture);
        // Sharing is tried only after the second page's picture holds a decoded bitmap.
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
        page(vp, 1).findViewById(R.id.imgMoreInfo).performClick();
        popup().findViewById(R.id.llShareImage).performClick();
        Intent share = Shadows.shadowOf(horta).getNextStartedActivity();
        // Share starts a chooser whose wrapped EXTRA_INTENT is an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        picture.performClick();
        Activity full = next(horta);
        assertTrue(full instanceof ShowAttachImageActivity);
        // The full-screen viewer receives the image's imagem value in the IMAGEM extra.
        assertEquals(image(g, 1).get("imagem").getAsString(), full.getIntent().getStringExtra("IMAGEM"));

        // Deleting page 0, the older image, leaves only the cover, which then sits at index 0 of
        // imagens.
        String cover = image(g, 1).get("imagem").getAsString();
        vp.setCurrentItem(0, false);
        page(vp, 0).findViewById(R.id.imgMoreInfo).performClick();
        popup().findViewById(R.id.llDeleteImage).performClick();
        waitUntil(() -> g.getAsJsonArray("imagens").size() == 1);
        assertEquals(cover, image(g, 0).get("imagem").getAsString());
    }

    @Test
    public void editWithTheCepLookupThenDeleteAKitchenGarden() {
        MainActivity main = login();
        JsonObject g = addKitchenGarden(user(), "Horta velha", 3);
        Activity horta = openKitchenGarden(main);
        horta.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llEditGarden).performClick();
        Activity edit = next(horta);
        // The garden was seeded with city 3, which the edit form shows by name and state.
        assertEquals("Belo Horizonte - MG", text(edit, R.id.etCity));
        ((EditText) edit.findViewById(R.id.etName)).setText("Horta nova");
        ((EditText) edit.findViewById(R.id.etCep)).setText("01310100");
        waitUntil(() -> "Avenida Paulista".equals(text(edit, R.id.etAddress)));
        assertEquals("São Paulo - SP", text(edit, R.id.etCity));
        ((EditText) edit.findViewById(R.id.etNumber)).setText("900");
        edit.findViewById(R.id.btConfirm).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("Horta atualizada com sucesso", ShadowToast.getTextOfLatestToast());
        // The looked-up city replaces the seeded city 3 with id 1 in the stored garden.
        assertEquals(1, g.get("idCidade").getAsInt());
        assertEquals("900", g.get("numero").getAsString());
        // Result 3001 makes the garden screen reload and show the new name in its title.
        result(horta, 3001);
        waitUntil(() -> "Horta nova".equals(text(horta, R.id.tvGardenTitle)));

        horta.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llDeleteGarden).performClick();
        // OK in the confirmation dialog deletes the garden; the screen then finishes with result
        // 3001 and the user's garden map is empty.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitUntil(horta::isFinishing);
        assertEquals("Horta excluída com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(3001, Shadows.shadowOf(horta).getResultCode());
        assertTrue(KitchenRoutes.kitchenGardens(user()).isEmpty());
    }

    @Test
    public void addAVegetableFromTheSearchablePagedList() {
        MainActivity main = login();
        addKitchenGarden(user(), "Horta", 1);
        Activity horta = openKitchenGarden(main);
        ListView vegetables = horta.findViewById(R.id.lvVegetables);
        assertEquals(0, vegetables.getCount());
        horta.findViewById(R.id.fabAddVegetable).performClick();
        Activity add = next(horta);
        LoadMoreListView found = add.findViewById(R.id.lvSpecies);
        // The species list loads a first page of 10 rows.
        waitUntil(() -> count(found) == 10);
        // A touch scroll followed by a scroll report of first visible 0 with 11 of 11 rows on
        // screen puts the list's end in view, so the LoadMoreListView loads more and grows to 12.
        found.onScrollStateChanged(found, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        found.onScroll(found, 0, 11, 11); // (the list's end on screen)
        waitUntil(() -> count(found) == 12);

        ((EditText) add.findViewById(R.id.etNameSeach)).setText("alface");
        add.findViewById(R.id.btSearch).performClick();
        waitUntil(() -> count(found) == 1);
        assertTrue(texts(row(found, 0)).contains("Alface"));
        row(found, 0).findViewById(R.id.ivAddSpecie).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The add button opens a dialog; settle runs pending work before its buttons are used.
        settle();
        // Confirming with no quantity shows the required message and keeps the dialog open.
        dialog.findViewById(R.id.btConfirm).performClick();
        assertEquals("Quantidade é obrigatório.", ((TextView) dialog.findViewById(R.id.tvErrorQuantity)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spLocalePlantation)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.etQuantity)).setText("12");
        dialog.findViewById(R.id.tvDatePlantation).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so month 2 is read back as month 03 in dataPlantio.
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        dialog.findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> "Hortaliça adicionada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // The store held no planted vegetables before this add, so the first value is the new one.
        JsonObject planted = KitchenRoutes.planted(user()).values().iterator().next();
        // The chosen species is stored under its catalogue id 1001.
        assertEquals("1001", planted.get("idHortalica").getAsString());
        assertEquals("2", planted.get("idLocalPlantio").getAsString());
        assertEquals(12, planted.get("quantidade").getAsInt());
        assertTrue(planted.get("dataPlantio").getAsString().startsWith("2024-03-15"));

        // Send returns 3001, and handing that to the garden screen reloads its vegetable list with
        // the new row.
        add.findViewById(R.id.fabSend).performClick();
        assertEquals(3001, Shadows.shadowOf(add).getResultCode());
        result(horta, 3001);
        waitUntil(() -> vegetables.getCount() == 1);
        assertTrue(texts(row(vegetables, 0)).containsAll(Arrays.asList("Alface", "Lactuca sativa")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void editPictureAndDeleteAVegetable() throws Exception {
        MainActivity main = login();
        User user = user();
        JsonObject g = addKitchenGarden(user, "Horta", 1);
        // Seeds species 1003 with four plants on the ground, its plant date and its tasks, which
        // the edit screen then shows.
        JsonObject planted = plant(user, g, "1003");
        Activity horta = openKitchenGarden(main);
        ListView vegetables = horta.findViewById(R.id.lvVegetables);
        waitUntil(() -> vegetables.getCount() == 1);
        row(vegetables, 0).findViewById(R.id.ivEdit).performClick();
        Activity edit = next(horta);
        loaded(edit);
        assertEquals("Tomate", text(edit, R.id.tvVegetableTitle));
        assertEquals("4", text(edit, R.id.etQuantity));
        assertEquals("10/05/2024", text(edit, R.id.tvDatePlantation));
        // plant() stores idLocalPlantio "1", which the spinner shows as its ground entry.
        assertEquals("Chão", ((Spinner) edit.findViewById(R.id.spLocalePlantation)).getSelectedItem());

        edit.findViewById(R.id.llWithoutGardenImage).performClick();
        pick(edit, Color.RED);
        // The picked picture lands in the planted entry's imagem field and hides the placeholder;
        // deleting it removes the field and shows the placeholder again.
        waitUntil(() -> planted.has("imagem"));
        waitUntil(() -> edit.findViewById(R.id.llWithoutGardenImage).getVisibility() == View.GONE);
        edit.findViewById(R.id.ivMoreInfo).performClick();
        popup().findViewById(R.id.llDeleteImage).performClick();
        waitUntil(() -> edit.findViewById(R.id.llWithoutGardenImage).getVisibility() == View.VISIBLE);
        assertFalse(planted.has("imagem"));

        ((EditText) edit.findViewById(R.id.etQuantity)).setText("");
        // An empty quantity blocks confirm with the required message.
        edit.findViewById(R.id.btConfirm).performClick();
        assertEquals("Quantidade é obrigatório.", text(edit, R.id.tvErrorQuantity));
        ((EditText) edit.findViewById(R.id.etQuantity)).setText("8");
        ((EditText) edit.findViewById(R.id.etPlantationArea)).setText("2.5");
        ((Spinner) edit.findViewById(R.id.spLocalePlantation)).setSelection(1);
        edit.findViewById(R.id.tvDatePlantation).performClick();
        // Cancelling the date picker keeps the loaded plant date, which the store still holds
        // after saving.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        edit.findViewById(R.id.btConfirm).performClick();
        waitUntil(edit::isFinishing);
        assertEquals(3001, Shadows.shadowOf(edit).getResultCode());
        assertTrue(planted.get("dataPlantio").getAsString().startsWith("2024-05-10"));
        assertEquals(8, planted.get("quantidade").getAsInt());
        // Area 2.5 is stored as a number and compared with zero tolerance.
        assertEquals(2.5, planted.get("areaPlantio").getAsDouble(), 0);
        assertEquals("2", planted.get("idLocalPlantio").getAsString());

        // While the vegetable does not load, confirming the typed form sends nothing.
        int id = planted.get("id").getAsInt();
        // The map is keyed by int, so the string id is parsed before removal; the entry is put
        // back afterwards so the later delete finds it.
        KitchenRoutes.planted(user).remove(id);
        row(vegetables, 0).findViewById(R.id.ivEdit).performClick();
        Activity gone = next(horta);
        loaded(gone);
        ((EditText) gone.findViewById(R.id.etQuantity)).setText("9");
        ((EditText) gone.findViewById(R.id.etPlantationArea)).setText("3");
        gone.findViewById(R.id.btConfirm).performClick();
        settle();
        // Nothing was sent, so the screen stays open.
        assertFalse(gone.isFinishing());
        KitchenRoutes.planted(user).put(id, planted);

        row(vegetables, 0).findViewById(R.id.ivEdit).performClick();
        Activity again = next(horta);
        loaded(again);
        // Deleting the vegetable also clears its tasks from the task store.
        again.findViewById(R.id.ivDeleteVegetable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();
        waitUntil(again::isFinishing);
        assertTrue(KitchenRoutes.planted(user).isEmpty());
        assertTrue(GardenRoutes.tasks(user).isEmpty());
        result(horta, 3001);
        // After result 3001 the garden screen's vegetable list is empty again.
        waitUntil(() -> vegetables.getCount() == 0);
    }

    @Test
    public void tasksAndIndicationsTabs() {
        MainActivity main = login();
        User user = user();
        JsonObject g = addKitchenGarden(user, "Horta", 1);
        // Planting species 1001 seeds its tasks, which the tasks tab lists.
        plant(user, g, "1001");
        Activity horta = openKitchenGarden(main);
        ((ViewPager) horta.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        ExpandableListView tasks = horta.findViewById(R.id.elvNotification);
        // The two seeded tasks show as two rows while no group is expanded.
        waitUntil(() -> tasks.getAdapter() != null && tasks.getAdapter().getCount() == 2);
        View water = row(tasks, 0);
        assertTrue(texts(water).contains("Regar Alface"));
        ((CheckBox) water.findViewById(R.id.ckCheckNotification)).setChecked(true);
        // Checking the watering task marks its stored task checado; the group count stays at 2, so
        // checked tasks remain listed.
        waitUntil(() -> task(user, "Regar Alface").get("checado").getAsBoolean());
        settle();
        assertEquals("Tarefa checada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, tasks.getExpandableListAdapter().getGroupCount());

        ((ViewPager) horta.findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        ListView indications = horta.findViewById(R.id.lvIndication);
        waitUntil(() -> indications.getCount() == 1);
        View product = row(indications, 0);
        assertTrue(texts(product).contains("Adubo orgânico 2 kg"));
        // Clicking the indication opens a screen whose link extra ends in the product's shopping
        // path.
        product.findViewById(R.id.llContainerIndication).performClick();
        Activity shop = next(horta);
        assertTrue(shop.getIntent().getStringExtra("link").endsWith("/shopping/1"));

        ((ViewPager) horta.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        ((CheckBox) row(tasks, 1).findViewById(R.id.ckCheckNotification)).setChecked(true);
        // The fertilizing task needs a product first, so checking it only toasts and then expands
        // group 1.
        assertEquals("Selecione um produto primeiro para concluir a tarefa.", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> tasks.isGroupExpanded(1));
        // Position 2 is now a row in the expanded group; its buy button opens the same shopping
        // link and records one productClick in the server store.
        row(tasks, 2).findViewById(R.id.btBuyProduct).performClick();
        assertTrue(next(horta).getIntent().getStringExtra("link").endsWith("/shopping/1"));
        waitUntil(() -> server.store().table("productClick").size() == 1);
        ((RadioButton) row(tasks, 2).findViewById(R.id.rbSelectProduct)).setChecked(true);
        settle();
        View feed = row(tasks, 1);
        assertTrue(texts(feed).contains("Adubo orgânico 2 kg"));
        ((CheckBox) feed.findViewById(R.id.ckCheckNotification)).setChecked(true);
        waitUntil(() -> task(user, "Adubar Alface").get("checado").getAsBoolean());
        assertEquals("1", task(user, "Adubar Alface").get("idIrroba").getAsString());
    }

    @Test
    public void aKitchenGardenWithoutVegetablesShowsEmptyTabsAndSavesWithoutCep() {
        MainActivity main = login();
        JsonObject g = addKitchenGarden(user(), "Horta", 4);
        // A CEP is set on the stored garden so the edit can clear it.
        g.addProperty("cep", "01310100");
        Activity horta = openKitchenGarden(main);
        ViewPager pager = horta.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        settle();
        // With no vegetables, the tasks tab shows ivNotTask and the indications tab shows
        // llNotIndication.
        waitUntil(() -> horta.findViewById(R.id.ivNotTask).getVisibility() == View.VISIBLE);
        pager.setCurrentItem(2);
        settle();
        waitUntil(() -> horta.findViewById(R.id.llNotIndication).getVisibility() == View.VISIBLE);

        horta.findViewById(R.id.ivMenuGarden).performClick();
        popup().findViewById(R.id.llEditGarden).performClick();
        Activity edit = next(horta);
        ((EditText) edit.findViewById(R.id.etCep)).setText("");
        edit.findViewById(R.id.btConfirm).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("Horta atualizada com sucesso", ShadowToast.getTextOfLatestToast());
        // Saving with an empty CEP stores an empty string and keeps the seeded city 4.
        assertEquals("", g.get("cep").getAsString());
        assertEquals(4, g.get("idCidade").getAsInt());
    }

    @Test
    public void pushOfCategorySixOpensTheKitchenGardenTab() {
        login(); // saves the session
        // Category "6" on the splash intent makes the main screen open on the gardens section at
        // pager item 1.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class).putExtra("category", "6");
        Activity splash = org.robolectric.Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
        // Runs 2600 ms of main-looper time so the splash has started the next screen before next()
        // reads it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2600, java.util.concurrent.TimeUnit.MILLISECONDS);
        MainActivity main = (MainActivity) next(splash);
        settle();
        assertEquals("Jardins e Hortas", text(main, R.id.tvMainTitle));
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
    }

    // ---- helpers ----

    private MyKitchenGardenFragment openKitchenGardens(MainActivity main) {
        // Opens the gardens entry of the drawer and moves to pager tab 1, returning the fragment
        // only after its llTransparence view is hidden, so callers read a loaded list.
        drawer(main, R.id.meusJardins);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        MyKitchenGardenFragment list = find(main, MyKitchenGardenFragment.class);
        final View view = list.getView();
        waitUntil(() -> view.findViewById(R.id.llTransparence).getVisibility() == View.GONE);
        return list;
    }

    /** Opens the first kitchen garden of the list (the drawer, its tab, then its card). */
    private Activity openKitchenGarden(MainActivity main) {
        // Storage permission is granted before the list is opened and the first card is clicked.
        grantStorage();
        ListView lv = openKitchenGardens(main).getView().findViewById(R.id.lvMyGarden);
        waitUntil(() -> lv.getCount() > 0);
        row(lv, 0).findViewById(R.id.cvKitchenGarden).performClick();
        final Activity horta = next(main);
        // loaded and settle let the garden screen's data arrive before the caller acts on it.
        loaded(horta);
        settle();
        return horta;
    }

    /** A vegetable of the catalogue planted on 2024-05-10, 4 on the ground, with its tasks, as the add route makes it. */
    private JsonObject plant(User user, JsonObject g, String idVegetable) {
        // The id comes from the server store's kitchenVegetable counter; JSON holds it as a string
        // while the map key is the int.
        int id = server.store().nextId("kitchenVegetable");
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(id));
        p.addProperty("idHorta", g.get("id").getAsString());
        p.addProperty("idHortalica", idVegetable);
        p.addProperty("idLocalPlantio", "1");
        p.addProperty("quantidade", 4);
        p.addProperty("dataPlantio", "2024-05-10T00:00:00.000Z");
        p.addProperty("areaPlantio", 1.0);
        KitchenRoutes.planted(user).put(id, p);
        // Each task of the species in the vegetables seed gets a new task id, this garden and this
        // plant, starts unchecked, and is stored in the user's task map under that id.
        for (com.google.gson.JsonElement t : server.store().seedFind("vegetables", "idEspecie", idVegetable).getAsJsonArray("tarefas")) {
            JsonObject task = t.getAsJsonObject();
            int taskId = server.store().nextId("task");
            task.addProperty("idNotificacao", String.valueOf(taskId));
            task.addProperty("idHorta", g.get("id").getAsString());
            task.addProperty("idHortalicaHorta", String.valueOf(id));
            task.addProperty("checado", false);
            GardenRoutes.tasks(user).put(taskId, task);
        }
        return p;
    }

    private static JsonObject task(User user, String title) {
        // Returns the first task whose titulo matches; an unknown title fails the test with an
        // AssertionError.
        for (JsonObject t : GardenRoutes.tasks(user).values()) if (title.equals(t.get("titulo").getAsString())) return t;
        throw new AssertionError("no task " + title);
    }

    private static JsonObject image(JsonObject g, int i) {
        // Reads entry i of the garden's imagens array; i must be in range.
        return g.getAsJsonArray("imagens").get(i).getAsJsonObject();
    }

    private static View page(ViewPager vp, int i) {
        // Measures and lays the pager out at 720 by 600 so its children get positions; a page sits
        // (i - current) × 720 from the scroll, so with current item 1, page 0 is the child at
        // -720.
        vp.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        vp.layout(0, 0, 720, 600);
        for (int c = 0; c < vp.getChildCount(); c++) {
            View child = vp.getChildAt(c);
            if (child.getLeft() - vp.getScrollX() == (i - vp.getCurrentItem()) * 720) return child;
        }
        throw new AssertionError("no page " + i);
    }

    private JsonObject addKitchenGarden(User user, String name, int city) {
        // The id comes from the kitchenGarden counter and is kept as a string; the empty imagens
        // array lets photo tests count uploads from zero.
        int id = server.store().nextId("kitchenGarden");
        JsonObject g = new JsonObject();
        g.addProperty("id", String.valueOf(id));
        g.addProperty("nome", name);
        g.addProperty("idCidade", city);
        g.add("imagens", new JsonArray());
        KitchenRoutes.kitchenGardens(user).put(id, g);
        return g;
    }
}
