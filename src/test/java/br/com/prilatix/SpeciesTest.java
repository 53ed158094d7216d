/*
 * Robolectric tests that drive the species search screens through their views. Each test checks
 * what the screens show and what the in-memory backend stored. Each test starts from login(),
 * moves between screens by clicking views and reading the started activity with next(), and waits
 * on asynchronous loads with waitUntil before asserting. The private helpers at the end do the
 * shared navigation, which is opening the search fragment or reaching a garden's add-species
 * screen. They also seed gardens straight into a user's table and imitate the gestures the widgets
 * otherwise get from touch: a spinner pick that reaches its selection listener, and a scroll that
 * reaches the last row.
 */
package br.com.prilatix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.GardenRoutes;
import backend.KitchenRoutes;
import backend.User;
import br.com.prilatix.activity.DetailsSpecieActivity;
import br.com.prilatix.activity.EmailToDiscoverActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.NewSpecieActivity;
import br.com.prilatix.activity.NewVegetableActivity;
import br.com.prilatix.activity.SpeciesAdvancedFilterActivity;
import br.com.prilatix.activity.VisibilityImagesSpeciesActivity;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import br.com.prilatix.entity.SpecieVegetable.StateEntity;
import br.com.prilatix.fragment.MyGardenFragment;
import br.com.prilatix.fragment.MyKitchenGardenFragment;
import br.com.prilatix.fragment.SearchSpecieFragment;
import br.com.prilatix.widget.LoadMoreListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Species: text search, the advanced filters, details and favourites, images, discover by e-mail. */
public class SpeciesTest extends AppTest {

    @Test
    public void textSearchNextPageAndClose() {
        // The filter text is set before the search icon is tapped. The same icon runs the query
        // here and closes the search on the second tap further down.
        View v = openSearch(login()).getView();
        ((EditText) v.findViewById(R.id.etFilter)).setText("a");
        v.findViewById(R.id.ivSearch).performClick();
        LoadMoreListView lv = v.findViewById(R.id.lvSpecies);
        // The first page brings 15 rows and the next page only 3 more, so the second scroll below
        // produces the end-of-results message instead of new rows.
        waitUntil(() -> count(lv) == 15);
        assertTrue(texts(row(lv, 0)).containsAll(Arrays.asList("Rosa, Roseira", "Rosa chinensis")));
        // While results are listed the filter field stays disabled. It is enabled again only when
        // the search is closed.
        assertFalse(v.findViewById(R.id.etFilter).isEnabled());
        scrollToEnd(lv);
        waitUntil(() -> count(lv) == 18);
        scrollToEnd(lv);
        // The message is searched for in the whole root view because it does not sit inside a list
        // row. The count still being 18 afterwards shows the extra scroll loaded nothing.
        waitUntil(() -> texts(v.getRootView()).contains("Sem mais resultados"));
        assertEquals(18, count(lv));

        // A second tap closes the search. The list goes GONE, the filter container comes back, and
        // the field is both emptied and enabled again.
        v.findViewById(R.id.ivSearch).performClick();
        assertEquals(View.GONE, lv.getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.llContainerFilter).getVisibility());
        assertEquals("", text(v, R.id.etFilter));
        assertTrue(v.findViewById(R.id.etFilter).isEnabled());
    }

    @Test
    public void emptyAdvancedFilterListsAllPagedAndAddsAResultToAGarden() {
        MainActivity main = login();
        User user = user();
        // The garden is put into the user's garden table before the search opens, so the add
        // dialog's garden spinner can offer it.
        JsonObject garden = addGarden(GardenRoutes.gardens(user), "Quintal");
        SearchSpecieFragment search = openSearch(main);
        // The test waits on the fragment's static isGarden flag, so the results screen is opened
        // only after that flag is set.
        waitUntil(() -> SearchSpecieFragment.isGarden);
        // With no filter chosen the confirm lists every species, paged the same way as the text
        // search: 15 rows, then 18.
        search.getView().findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        SpeciesAdvancedFilterActivity results = (SpeciesAdvancedFilterActivity) next(main);
        LoadMoreListView lv = results.findViewById(R.id.lvSpecies);
        waitUntil(() -> count(lv) == 15);
        scrollToEnd(lv);
        waitUntil(() -> count(lv) == 18);

        View first = row(lv, 0);
        // Pending work is allowed to finish before the row's add icon is checked and clicked.
        settle();
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivAddSpecie).getVisibility());
        first.findViewById(R.id.ivAddSpecie).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner gardens = dialog.findViewById(R.id.spGarden);
        // Once loaded the spinner holds two entries. Position 1, selected below, is the seeded
        // garden, as the idJardim check at the end proves.
        waitUntil(() -> gardens.getAdapter().getCount() == 2);
        // Confirming without a quantity shows the required-quantity error and leaves the dialog
        // open.
        dialog.findViewById(R.id.btConfirm).performClick();
        assertEquals("Quantidade é obrigatório.", ((TextView) dialog.findViewById(R.id.tvErrorQuantity)).getText().toString());
        assertTrue(dialog.isShowing());

        // Position 2 of the planting-place spinner is what ends up stored as idLocalPlantio "2".
        select(dialog.findViewById(R.id.spLocalePlantation), 2);
        select(gardens, 1);
        ((EditText) dialog.findViewById(R.id.etQuantity)).setText("3");
        dialog.findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> "Espécie adicionada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // After a single add the garden-species table holds one value, so iterator().next() picks
        // it. The first listed row is stored with idEspecie "1".
        JsonObject planted = user.<JsonObject>table("gardenSpecie").values().iterator().next();
        assertEquals(garden.get("id").getAsString(), planted.get("idJardim").getAsString());
        assertEquals("1", planted.get("idEspecie").getAsString());
        assertEquals("2", planted.get("idLocalPlantio").getAsString());
        assertEquals(3, planted.get("quantidade").getAsInt());
    }

    @Test
    public void advancedFilterNarrowsByEveryFieldOrFindsNothing() {
        View v = openSearch(login()).getView();
        select(v.findViewById(R.id.spCategory), "Suculentas");
        select(v.findViewById(R.id.spHidricNeed), "Média");
        select(v.findViewById(R.id.spState), "SP");
        v.findViewById(R.id.llTotalSun).performClick();
        v.findViewById(R.id.ivFlowerOrange).performClick();
        v.findViewById(R.id.ivFlowerLilac).performClick();
        v.findViewById(R.id.ivLeafGreen).performClick();
        EditText size = v.findViewById(R.id.etPorteMax);
        // Digits are appended one at a time as typing would add them. The field formats 0, 8, 5
        // into "0,85", a comma-decimal size.
        for (String digit : new String[]{"0", "8", "5"}) size.append(digit);
        assertEquals("0,85", size.getText().toString());
        // With Suculentas and all the other fields set, nothing matches and only the toast
        // appears.
        v.findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> "Nenhum resultado encontrado.".equals(ShadowToast.getTextOfLatestToast()));

        // Herbáceas: Tagetes and Agapanthus match all but the size (0.8 m and 0.9 m).
        select(v.findViewById(R.id.spCategory), "Herbáceas");
        // The fragment's context is the MainActivity, whose shadow records the results screen
        // started below.
        MainActivity main = (MainActivity) v.getContext();
        // Only the category changed, so every other field stays set, including the 0,85 maximum
        // size.
        v.findViewById(R.id.btConfirm).performClick();
        waitUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Activity results = next(main);
        ListView lv = results.findViewById(R.id.lvSpecies);
        // One row: the 0,85 ceiling still cuts the 0.9 m species and keeps the 0.8 m one.
        waitUntil(() -> count(lv) == 1);
        assertTrue(texts(row(lv, 0)).contains("Cravo-de-defunto, Tagetes"));
    }

    @Test
    public void detailsWithAllSectionsFavouriteAndImagesFullScreen() {
        View v = openSearch(login()).getView();
        ((EditText) v.findViewById(R.id.etFilter)).setText("roseira");
        v.findViewById(R.id.ivSearch).performClick();
        LoadMoreListView lv = v.findViewById(R.id.lvSpecies);
        // The word "roseira" matches a single species.
        waitUntil(() -> count(lv) == 1);
        MainActivity main = (MainActivity) v.getContext();
        row(lv, 0).findViewById(R.id.llSpecie).performClick();
        DetailsSpecieActivity details = (DetailsSpecieActivity) next(main);
        // The scientific-name section becoming visible is taken as the sign that the details have
        // loaded, so the checks below run on filled views.
        waitUntil(() -> details.findViewById(R.id.llScientificName).getVisibility() == View.VISIBLE);
        assertEquals("Rosa", details.getTitle().toString());
        assertEquals("Argiloso", text(details, R.id.tvGround));
        assertEquals("Terra vegetal", text(details, R.id.tvSubstract));
        assertEquals("Vermelha, Rosa", text(details, R.id.tvColoringFlower));
        assertEquals("Tropical, Subtropical", text(details, R.id.tvClimate));
        assertTrue(texts(details.findViewById(R.id.llContainerSeasonPruning)).containsAll(Arrays.asList("Anual", "Agosto", "Inverno")));
        assertTrue(texts(details.findViewById(R.id.llContainerReplanting)).containsAll(Arrays.asList("Perene", "Setembro", "Primavera")));
        // Every listed section must be visible for this fully described species.
        for (int id : new int[]{R.id.llPopularName, R.id.llCategory, R.id.llSource, R.id.llSize, R.id.llLuminosity, R.id.llWaterNeed,
                R.id.llColoringLeaf, R.id.llPruningType, R.id.llPestType, R.id.llDiseaseType, R.id.llNote}) {
            assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());
        }

        Map<Integer, Object> favourites = user().table("favoriteSpecie");
        // The first tap stores species 1 as a favourite and the second tap removes it. Each step
        // is confirmed by its own toast before the table is checked.
        details.findViewById(R.id.fabFavoriteSpecie).performClick();
        waitUntil(() -> "Espécie favoritada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singleton(1), favourites.keySet());
        details.findViewById(R.id.fabFavoriteSpecie).performClick();
        waitUntil(() -> "Espécie removida dos favoritos!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(favourites.isEmpty());

        ViewPager gallery = details.findViewById(R.id.vpGallery);
        // The store's speciesImage table is keyed by the hashCode of the file name. The test
        // checks that a file exists behind the second image.
        assertEquals(2, gallery.getAdapter().getCount());
        assertNotNull(server.store().file(server.store().<String>table("speciesImage").get("especie-1-b.png".hashCode())));
        // Tapping the first gallery page opens the full-screen viewer. That screen titles itself
        // with the species name and pages through the same two images.
        gallery.getChildAt(0).findViewById(R.id.ivSpecie).performClick();
        VisibilityImagesSpeciesActivity images = (VisibilityImagesSpeciesActivity) next(details);
        waitUntil(() -> "Rosa".equals(text(images, R.id.tvTitle)));
        assertEquals(2, ((ViewPager) images.findViewById(R.id.vpGardenGallery)).getAdapter().getCount());
    }

    @Test
    public void gardenAdvancedFilterBackToTheListWithResults() {
        // The path runs from the garden's add-species screen to advanced search, then the discover
        // screen, then the advanced filter.
        Activity newSpecie = openAddSpecie(login());
        newSpecie.findViewById(R.id.tvAdvancedSearch).performClick();
        Activity discover = next(newSpecie);
        discover.findViewById(R.id.llAdvancedFilter).performClick();
        Activity filter = next(discover);
        Spinner category = filter.findViewById(R.id.spCategory);
        // The category spinner fills asynchronously, and select() by name asserts the name is
        // present, so the test waits for items first.
        waitUntil(() -> category.getAdapter().getCount() > 0);
        select(category, "Arbustos");
        AbsListView flowers = filter.findViewById(R.id.gridFlower);
        row(flowers, 0).findViewById(R.id.imgFlower).performClick(); // blue
        filter.findViewById(R.id.btConfirm).performClick();
        // Confirming finishes the filter screen. The screen it started, read by next(filter), must
        // be the species list carrying the results.
        waitUntil(filter::isFinishing);
        Activity list = next(filter);
        assertTrue(list instanceof NewSpecieActivity);
        ListView lv = list.findViewById(R.id.lvSpecies);
        settle();
        // One result, Hortênsia, for Arbustos with the first flower in the colour grid.
        assertEquals(1, count(lv));
        assertTrue(texts(row(lv, 0)).contains("Hortênsia"));
    }

    @Test
    public void kitchenAdvancedFilterBackToTheListAndVegetableDetails() {
        MainActivity main = login();
        // The kitchen garden goes into the kitchen table and is then reached from the drawer's
        // gardens entry through MyKitchenGardenFragment.
        addGarden(KitchenRoutes.kitchenGardens(user()), "Horta");
        drawer(main, R.id.meusJardins);
        MyKitchenGardenFragment gardens = find(main, MyKitchenGardenFragment.class);
        ListView kitchens = gardens.getView().findViewById(R.id.lvMyGarden);
        waitUntil(() -> kitchens.getCount() == 1);
        row(kitchens, 0).findViewById(R.id.cvKitchenGarden).performClick();
        Activity kitchen = next(main);
        settle();
        kitchen.findViewById(R.id.fabAddVegetable).performClick();
        Activity newVegetable = next(kitchen);
        newVegetable.findViewById(R.id.tvAdvancedSearch).performClick();
        Activity discover = next(newVegetable);
        discover.findViewById(R.id.llAdvancedFilter).performClick();
        Activity filter = next(discover);
        Spinner water = filter.findViewById(R.id.spWaterNeed), climate = filter.findViewById(R.id.spIdealClimate),
                source = filter.findViewById(R.id.spSource);
        // All three spinners load asynchronously, and select() fails on a missing name, so each
        // must be non-empty before any pick.
        waitUntil(() -> water.getAdapter().getCount() > 0 && climate.getAdapter().getCount() > 0 && source.getAdapter().getCount() > 0);
        select(water, "Baixa");
        select(climate, "Temperado");
        select(source, "África");
        filter.findViewById(R.id.btConfirm).performClick();
        // With no match the filter screen stays open with a toast, so the same spinners are picked
        // again below.
        waitUntil(() -> "Nenhuma hortaliça encontrada.".equals(ShadowToast.getTextOfLatestToast()));

        select(water, "Alta");
        select(climate, "Tropical");
        select(source, "América do Sul");
        filter.findViewById(R.id.btConfirm).performClick();
        waitUntil(filter::isFinishing);
        Activity list = next(filter);
        assertTrue(list instanceof NewVegetableActivity);
        ListView lv = list.findViewById(R.id.lvSpecies);
        // Two vegetables are listed. Row 0 is Tomate, opened below, and row 1 is Pimentão.
        assertEquals(2, count(lv));
        assertTrue(texts(row(lv, 1)).contains("Pimentão"));

        row(lv, 0).findViewById(R.id.llSpecie).performClick();
        Activity details = next(list);
        // The crop-cycle section turning visible is the sign that the vegetable details have
        // loaded.
        waitUntil(() -> details.findViewById(R.id.llVegetableCropCycle).getVisibility() == View.VISIBLE);
        assertEquals("Tomate", details.getTitle().toString());
        assertTrue(texts(details.findViewById(R.id.llContainerVegetableCropCycle)).containsAll(Arrays.asList("Verão", "90")));
        assertTrue(texts(details.findViewById(R.id.llContainerVegetable)).containsAll(Arrays.asList("250", "Frutos vermelhos.")));
    }

    @Test
    public void discoverByEmailWithPhotoAttachedReplacedAndRemoved() throws Exception {
        Activity newSpecie = openAddSpecie(login());
        newSpecie.findViewById(R.id.tvAdvancedSearch).performClick();
        Activity discover = next(newSpecie);
        discover.findViewById(R.id.llSendEmail).performClick();
        EmailToDiscoverActivity email = (EmailToDiscoverActivity) next(discover);
        assertEquals("Descobrir Espécie", text(email, R.id.tvTitle));
        // Sending with no description shows the help text and stores nothing in the discover
        // table.
        email.findViewById(R.id.btSendDiscoverSpecie).performClick();
        waitUntil(() -> texts(email.getWindow().getDecorView()).contains("Faça uma pequena descrição de sua planta para que possamos te ajudar!"));
        assertTrue(server.store().table("discover").isEmpty());

        // Storage permissions are granted before the image area is tapped to pick a photo.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View picture = email.findViewById(R.id.ivSpeciePicture);
        email.findViewById(R.id.llImageSpecie).performClick();
        // Each pick supplies a photo of a different colour, so the stored upload can later show
        // which photo was kept.
        pick(email, 0xFF2E7D32);
        waitUntil(() -> picture.getVisibility() == View.VISIBLE);
        email.findViewById(R.id.ivMoreInfo).performClick();                                   // replace
        popup().findViewById(R.id.llChangeImage).performClick();
        pick(email, 0xFFC62828);
        settle();
        email.findViewById(R.id.ivMoreInfo).performClick();                                   // remove
        // Removing the photo hides the picture and brings back the add-image area, which is then
        // tapped for a third photo.
        popup().findViewById(R.id.llDeleteImage).performClick();
        assertEquals(View.GONE, picture.getVisibility());
        assertEquals(View.VISIBLE, email.findViewById(R.id.llImageSpecie).getVisibility());
        email.findViewById(R.id.llImageSpecie).performClick();
        pick(email, 0xFF1565C0);
        waitUntil(() -> picture.getVisibility() == View.VISIBLE);

        ((EditText) email.findViewById(R.id.etDescription)).setText("Folhas largas com manchas brancas");
        email.findViewById(R.id.btSendDiscoverSpecie).performClick();
        // A valid send finishes the form and returns to the add-species screen, with a success
        // toast.
        waitUntil(email::isFinishing);
        assertEquals("Solicitação de ajuda enviada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(next(email) instanceof NewSpecieActivity);
        JsonObject sent = server.store().<JsonObject>table("discover").values().iterator().next();
        assertEquals("especie", sent.get("tipo").getAsString());
        assertEquals("Folhas largas com manchas brancas", sent.get("descricao").getAsString());
        // The sent record keeps the image as a store key. Its bytes are decoded with ImageIO and
        // the pixel at (10, 10) is sampled.
        byte[] kept = server.store().file(sent.get("imagem").getAsString());
        int pixel = javax.imageio.ImageIO.read(new ByteArrayInputStream(kept)).getRGB(10, 10);
        // Only the photo picked last passes this channel check, so the upload reflects the final
        // pick after the change and the removal.
        assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 60);                          // the last photo, blue
    }

    // ---- helpers ----

    private SearchSpecieFragment openSearch(MainActivity main) {
        // After the drawer pick the fragment is looked up by class.
        drawer(main, R.id.searchSpecie);
        SearchSpecieFragment search = find(main, SearchSpecieFragment.class);
        View v = search.getView();
        // Each of the three filter spinners must hold more than one entry before select() by name
        // can find its values.
        waitUntil(() -> ((Spinner) v.findViewById(R.id.spCategory)).getAdapter().getCount() > 1
                && ((Spinner) v.findViewById(R.id.spHidricNeed)).getAdapter().getCount() > 1
                && ((Spinner) v.findViewById(R.id.spState)).getAdapter().getCount() > 1);
        return search;
    }

    /** Login, a garden, Gardens in the drawer, the garden, and its "add species" button. */
    private Activity openAddSpecie(MainActivity main) {
        // The garden is seeded before the drawer opens so the garden list shows exactly one row.
        addGarden(GardenRoutes.gardens(user()), "Quintal");
        drawer(main, R.id.meusJardins);
        ListView lv = find(main, MyGardenFragment.class).getView().findViewById(R.id.lvMyGarden);
        waitUntil(() -> lv.getCount() == 1);
        row(lv, 0).findViewById(R.id.cvGarden).performClick();
        Activity garden = next(main);
        // Pending work is allowed to finish after each screen starts, so its views are loaded
        // before the next button is tapped.
        settle();
        garden.findViewById(R.id.fabAddGarden).performClick();
        Activity newSpecie = next(garden);
        settle();
        return newSpecie;
    }

    /**
     * Builds a garden in the shape the backend keeps. The id is stored as a string property, while
     * the map key is the int from the store's "garden" counter. Both garden and kitchen-garden
     * tables draw from that same counter. idCidade is fixed at 1 and the image list starts empty.
     */
    private JsonObject addGarden(Map<Integer, JsonObject> table, String name) {
        int id = server.store().nextId("garden");
        JsonObject g = new JsonObject();
        g.addProperty("id", String.valueOf(id));
        g.addProperty("nome", name);
        g.addProperty("idCidade", 1);
        g.add("imagens", new JsonArray());
        table.put(id, g);
        return g;
    }

    /** Picks the item of the spinner as a tap in its list does. */
    private static void select(Spinner spinner, int position) {
        // The listener is called directly after setSelection, with a null view and the position
        // also passed as the row id, so the code that reacts to a pick runs now.
        spinner.setSelection(position);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        if (listener != null) listener.onItemSelected(spinner, null, position, position);
    }

    private static void select(Spinner spinner, String name) {
        Adapter adapter = spinner.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items are matched either by a DropdownEntity's name or by a StateEntity's UF code
            // such as "SP". An item of any other type fails the cast.
            names.add(item instanceof DropdownEntity ? ((DropdownEntity) item).getName() : ((StateEntity) item).getUf());
        }
        // On failure the message lists every name found, showing what the spinner held at that
        // moment.
        assertTrue(name + " in " + names, names.contains(name));
        select(spinner, names.indexOf(name));
    }

    /** A scroll of the user's to the end of the list. */
    private static void scrollToEnd(LoadMoreListView lv) {
        // Replays what a finger drag to the end reports: touch-scroll, then a window from row 0
        // covering every row, then idle.
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        lv.onScroll(lv, 0, lv.getCount(), lv.getCount());
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
