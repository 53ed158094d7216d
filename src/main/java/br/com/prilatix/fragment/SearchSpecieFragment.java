/*
 * Lets the user find plant species either by a free-text search shown as a paged list or by an
 * advanced filter built from category, water need, state, luminosity, maximum size and leaf and
 * flower colour choices. onCreateView binds the views, wires the toggles and listeners and, when a
 * connection exists, starts background tasks that fill the three spinners and record in the static
 * isGarden whether the user has any garden. A text search posts a SearchSpecieEntity holding only
 * the typed text and appends each returned page to the list, and load-more fetches the next page.
 * The advanced filter is assembled by getObjectSearchSpecie from the toggle flags and spinner
 * selections and posted once; on a non-empty answer its JSON is handed to
 * SpeciesAdvancedFilterActivity. Every request carries the stored user token in an Authentication
 * header, and every response is read with Gson.
 */
package br.com.prilatix.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.SpeciesAdvancedFilterActivity;
import br.com.prilatix.adapter.AddSpecieAdvancedFilterAdapter;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownAdapter;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownStateAdapter;
import br.com.prilatix.entity.Garden.SimpleGardenEntity;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.ResultDropdownEntity;
import br.com.prilatix.entity.SpecieVegetable.FlowerEntity;
import br.com.prilatix.entity.SpecieVegetable.LeafEntity;
import br.com.prilatix.entity.SpecieVegetable.ResultSpecie;
import br.com.prilatix.entity.SpecieVegetable.SearchSpecieEntity;
import br.com.prilatix.entity.SpecieVegetable.StateEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;
import br.com.prilatix.widget.LoadMoreListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SearchSpecieFragment extends Fragment {

    /**
     * Overlay made visible only while the first page of a text search is loading. It is hidden
     * again when any AsyncListSpecie finishes.
     */
    private LinearLayout llTransparence;
    /**
     * While its dropdown is loading, each bar takes the place of that spinner's refresh icon. The
     * matching task swaps them back in onPostExecute, whatever the outcome.
     */
    private ProgressBar pbLoadState, pbLoadCategory, pbLoadHidricNeed;

    /**
     * Each colour image toggles its own colour flag, and getLeafSelecteds and getFlowerSelecteds
     * read them. The three luminosity flags are kept so that at most one is true. isSearch is true
     * while the text-search list is open. isPrimary stays true until the next AsyncListSpecie
     * starts, so only the first page of a search shows the loading overlay.
     */
    private boolean isLeafBlue = false, isLeafBrown = false, isLeafGreen = false, isLeafLilac = false, isLeafOrange = false,
            isLeafPink = false, isLeafRed = false, isLeafPurple = false, isLeafViolet = false,
            isLeafYellow = false, isFlowerBlue = false, isFlowerBrown = false, isFlowerGreen = false,
            isFlowerLilac = false, isFlowerOrange  = false, isFlowerPink = false, isFlowerRed = false,
            isFlowerPurple = false, isFlowerViolet = false, isFlowerYellow = false, isTotalSun = false,
            isMediumShadow = false, isTotalShadow = false, isSearch = false, isPrimary = true;

    /**
     * The TextWatcher keeps etPorteMax as a pt-BR number with two decimals, such as "1,50".
     * etFilter holds the free text used by the text search.
     */
    private EditText etPorteMax, etFilter;
    private LinearLayout llTotalSun, llMediumShadow, llTotalShadow, llContainerFilter;
    private ImageView ivLeafBlue, ivLeafBrown, ivLeafGreen, ivLeafLilac, ivLeafOrange, ivLeafPink, ivLeafRed,
            ivLeafPurple, ivLeafViolet, ivLeafYellow, ivFlowerBlue, ivFlowerBrown, ivFlowerGreen, ivFlowerLilac,
            ivFlowerOrange, ivFlowerPink, ivFlowerRed, ivFlowerPurple, ivFlowerViolet, ivFlowerYellow,
            ivTotalSun, ivMediumShadow, ivTotalShadow, ivRefreshCategory, ivRefreshState, ivRefreshHidricNeed,
            ivSearch;
    private TextView tvTotalSun, tvMediumShadow, tvTotalShadow, btClean, tvCmMt;
    private Spinner spState, spCategory, spHidricNeed;

    private Button btConfirm;

    /**
     * Read once from preferences in onCreateView and handed to every task. It is null when the
     * preference was never stored, since null is the default given to getString.
     */
    private String token;
    private SharedPreferences preferences;

    /**
     * Each adapter wraps one of the lists below. The tasks refill those same list objects and call
     * notifyDataSetChanged rather than replacing them, so each adapter and its list must stay
     * paired.
     */
    private SpinnerDropdownAdapter categoryAdapter;
    private SpinnerDropdownStateAdapter stateAdapter;
    private SpinnerDropdownAdapter waterNeedAdapter;

    /**
     * Each list is empty until its first successful load. After that, position 0 holds the
     * "Selecione..." placeholder, followed by the server items in the order received.
     */
    private List<DropdownEntity> categoryEntities;
    private List<DropdownEntity> waterNeedEntities;
    private List<StateEntity> stateEntities;
    /**
     * Backing list of the species adapter. The search toggle replaces it together with a new
     * adapter, and AsyncListSpecie appends each page to whichever list is current.
     */
    private List<ResultSpecie.SpecieEntity> specieEntity;

    /**
     * Parses etPorteMax with pt-BR symbols: comma as the decimal mark and dot for grouping. So
     * "1.234,56" reads as 1234.56 and "12,34" as 12.34.
     */
    private NumberFormat nf;
    /**
     * Static, so its value is shared by all instances and outlives a recreated fragment.
     * AsyncListGarden sets it, and it is passed to every species adapter and to the results
     * activity. It stays false until a garden answer with code 0 and at least one garden arrives.
     */
    public static boolean isGarden;

    /**
     * Analytics tracker for this screen. It sends the screen view in onStart and the search events
     * from the confirm button, the search icon and the keyboard action.
     */
    private Tracker tracker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflating with a null parent applies no layout parameters from the container to the root
        // and does not attach the view here. The fragment manager attaches the returned view.
        final View v = inflater.inflate(R.layout.fragment_search_specie, null);

        // Preferences, token and tracker are set before any listener or task can run. The tasks
        // read the token field and the listeners call tracker.send.
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);
        tracker = Utilities.getTrackerGA(getActivity(), "ESPECIE");

        ivLeafBlue      = (ImageView) v.findViewById(R.id.ivLeafBlue);
        etFilter        = (EditText) v.findViewById(R.id.etFilter);
        ivSearch        = (ImageView) v.findViewById(R.id.ivSearch);
        llContainerFilter = (LinearLayout) v.findViewById(R.id.llContainerFilter);
        lvSpecies       = (LoadMoreListView) v.findViewById(R.id.lvSpecies);
        spCategory      = (Spinner) v.findViewById(R.id.spCategory);
        ivRefreshCategory = (ImageView) v.findViewById(R.id.ivRefreshCategory);
        ivLeafBrown     = (ImageView) v.findViewById(R.id.ivLeafBrown);
        ivLeafGreen     = (ImageView) v.findViewById(R.id.ivLeafGreen);
        ivLeafLilac     = (ImageView) v.findViewById(R.id.ivLeafLilac);
        ivLeafPink      = (ImageView) v.findViewById(R.id.ivLeafPink);
        ivLeafOrange    = (ImageView) v.findViewById(R.id.ivLeafOrange);
        ivLeafRed       = (ImageView) v.findViewById(R.id.ivLeafRed);
        ivLeafPurple    = (ImageView) v.findViewById(R.id.ivLeafPurple);
        ivLeafViolet    = (ImageView) v.findViewById(R.id.ivLeafViolet);
        ivLeafYellow    = (ImageView) v.findViewById(R.id.ivLeafYellow);
        ivFlowerBlue    = (ImageView) v.findViewById(R.id.ivFlowerBlue);
        ivFlowerBrown   = (ImageView) v.findViewById(R.id.ivFlowerBrown);
        ivFlowerGreen   = (ImageView) v.findViewById(R.id.ivFlowerGreen);
        ivFlowerLilac   = (ImageView) v.findViewById(R.id.ivFlowerLilac);
        ivFlowerOrange  = (ImageView) v.findViewById(R.id.ivFlowerOrange);
        ivFlowerPink    = (ImageView) v.findViewById(R.id.ivFlowerPink);
        ivFlowerRed     = (ImageView) v.findViewById(R.id.ivFlowerRed);
        ivFlowerPurple  = (ImageView) v.findViewById(R.id.ivFlowerPurple);
        ivFlowerViolet  = (ImageView) v.findViewById(R.id.ivFlowerViolet);
        ivFlowerYellow  = (ImageView) v.findViewById(R.id.ivFlowerYellow);
        spHidricNeed    = (Spinner) v.findViewById(R.id.spHidricNeed);
        ivRefreshHidricNeed = (ImageView) v.findViewById(R.id.ivRefreshHidricNeed);
        llTotalSun      = (LinearLayout) v.findViewById(R.id.llTotalSun);
        ivTotalSun      = (ImageView) v.findViewById(R.id.ivTotalSun);
        tvTotalSun      = (TextView) v.findViewById(R.id.tvTotalSun);
        llMediumShadow  = (LinearLayout) v.findViewById(R.id.llMediumShadow);
        ivMediumShadow  = (ImageView) v.findViewById(R.id.ivMediumShadow);
        tvMediumShadow  = (TextView) v.findViewById(R.id.tvMediumShadow);
        llTotalShadow   = (LinearLayout) v.findViewById(R.id.llTotalShadow);
        tvTotalShadow   = (TextView) v.findViewById(R.id.tvTotalShadow);
        ivTotalShadow   = (ImageView) v.findViewById(R.id.ivTotalShadow);
        etPorteMax      = (EditText) v.findViewById(R.id.etPorteMax);
        tvCmMt          = (TextView) v.findViewById(R.id.tvCmMt);
        spState         = (Spinner) v.findViewById(R.id.spState);
        ivRefreshState  = (ImageView) v.findViewById(R.id.ivRefreshState);
        btClean         = (TextView) v.findViewById(R.id.btClean);
        btConfirm       = (Button) v.findViewById(R.id.btConfirm);
        pbLoadState     = (ProgressBar) v.findViewById(R.id.pbLoadState);
        pbLoadCategory  = (ProgressBar) v.findViewById(R.id.pbLoadCategory);
        pbLoadHidricNeed= (ProgressBar) v.findViewById(R.id.pbLoadHidricNeed);
        llTransparence  = (LinearLayout) v.findViewById(R.id.llTransparence);
        // Both must run after every findViewById above, because the listeners they install use
        // these view fields directly.
        selectColors();
        selectLuminosity();

        // Uses the same locale that the TextWatcher formats with, so text written there, such as
        // "12,34", parses back to 12.34 in getObjectSearchSpecie.
        nf = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

        // Manual reload of the category list. onPreExecute hides this icon while the request runs,
        // so it cannot be tapped again until the task ends.
        ivRefreshCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncLoadCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        ivRefreshHidricNeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncDropdownWaterNeed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        ivRefreshState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncDropdownState().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Records the event, then builds the filter from the selections as they are at tap time
        // and posts it. The task shows a blocking dialog until the answer arrives.
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA FILTRO AVANÇADO")
                        .setAction("PESQUISAR ESPECIE")
                        .setLabel("PESQUISAR ESPECIE FILTRO AVANÇADO")
                        .setValue(1)
                        .build());

                new AsyncListSpecieAdvancedFilter(token, getObjectSearchSpecie()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // The keyboard's send action behaves like tapping ivSearch: it opens the search when
        // closed and closes it when open. Returning true consumes the action; any other action
        // returns false so the default handling runs.
        etFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEND){

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("TELA FILTRO AVANÇADO")
                            .setAction("PESQUISAR ESPECIE")
                            .setLabel("PESQUISAR ESPECIE")
                            .setValue(1)
                            .build());

                    // Opening: the filter panel is hidden, the icon becomes a close icon, and a
                    // fresh list and adapter replace any earlier results before the first page is
                    // requested.
                    if (!isSearch){
                        isSearch = true;
                        llContainerFilter.setVisibility(View.GONE);
                        ivSearch.setImageResource(R.drawable.ic_close_white);
                        lvSpecies.setVisibility(View.VISIBLE);
                        specieEntity = new ArrayList<>();
                        adapter = new AddSpecieAdvancedFilterAdapter(getActivity(), specieEntity, isGarden);
                        lvSpecies.setAdapter(adapter);

                        // v here is the fragment's root view from onCreateView. Its window token
                        // identifies the window whose soft keyboard is hidden.
                        if (v != null){
                            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        // The field is locked while results are shown. The text has already been
                        // copied into searchSpecieEntity, which load-more reuses for every later
                        // page, so editing it would not change the results.
                        etFilter.setEnabled(false);

                        // Only the search text is set, so the selections in the filter panel do
                        // not narrow a text search.
                        searchSpecieEntity = new SearchSpecieEntity();
                        searchSpecieEntity.setSearch(etFilter.getText().toString());

                        // page is 1 on the first search and closing resets it to 1, so each new
                        // search starts at the first page.
                        new AsyncListSpecie(token, searchSpecieEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // FECHAR PESQUISAR

                        isSearch = false;
                        llContainerFilter.setVisibility(View.VISIBLE);
                        ivSearch.setImageResource(R.drawable.ic_search_white);
                        lvSpecies.setVisibility(View.GONE);

                        // Closing: drops the active search and clears the field. It resets page
                        // and isPrimary so the next search starts again at page 1 with the
                        // overlay.
                        searchSpecieEntity = null;
                        specieEntity.clear();
                        etFilter.setText("");
                        etFilter.setEnabled(true);

                        page = 1;
                        isPrimary = true;
                        // A new empty list and adapter leave the hidden list blank, so reopening
                        // never shows rows from the previous search.
                        specieEntity = new ArrayList<>();

                        adapter = new AddSpecieAdvancedFilterAdapter(getActivity(), specieEntity, isGarden);
                        lvSpecies.setAdapter(adapter);
                    }
                    return true;
                }

                return false;
            }
        });

        // Same open and close logic as the keyboard send action. Here v is the tapped icon rather
        // than the root, but it belongs to the same window, so its token serves to hide the
        // keyboard.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA FILTRO AVANÇADO")
                        .setAction("PESQUISAR ESPECIE")
                        .setLabel("PESQUISAR ESPECIE")
                        .setValue(1)
                        .build());

                if (!isSearch){
                    isSearch = true;
                    llContainerFilter.setVisibility(View.GONE);
                    ivSearch.setImageResource(R.drawable.ic_close_white);
                    lvSpecies.setVisibility(View.VISIBLE);
                    specieEntity = new ArrayList<>();
                    adapter = new AddSpecieAdvancedFilterAdapter(getActivity(), specieEntity, isGarden);
                    lvSpecies.setAdapter(adapter);

                    if (v != null){
                        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }

                    etFilter.setEnabled(false);

                    searchSpecieEntity = new SearchSpecieEntity();
                    searchSpecieEntity.setSearch(etFilter.getText().toString());

                    new AsyncListSpecie(token, searchSpecieEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // FECHAR PESQUISAR

                    isSearch = false;
                    llContainerFilter.setVisibility(View.VISIBLE);
                    ivSearch.setImageResource(R.drawable.ic_search_white);
                    lvSpecies.setVisibility(View.GONE);

                    searchSpecieEntity = null;
                    specieEntity.clear();
                    etFilter.setText("");
                    etFilter.setEnabled(true);

                    page = 1;
                    isPrimary = true;
                    specieEntity = new ArrayList<>();

                    adapter = new AddSpecieAdvancedFilterAdapter(getActivity(), specieEntity, isGarden);
                    lvSpecies.setAdapter(adapter);
                }
            }
        });

        // The lists start empty and the adapters are bound before any task starts, so each task
        // only has to fill its list and notify.
        categoryEntities = new ArrayList<>();
        categoryAdapter = new SpinnerDropdownAdapter(getActivity(), categoryEntities);
        spCategory.setAdapter(categoryAdapter);

        waterNeedEntities = new ArrayList<>();
        waterNeedAdapter = new SpinnerDropdownAdapter(getActivity(), waterNeedEntities);
        spHidricNeed.setAdapter(waterNeedAdapter);

        stateEntities = new ArrayList<>();
        stateAdapter = new SpinnerDropdownStateAdapter(getActivity(), stateEntities);
        spState.setAdapter(stateAdapter);

        // Without a connection nothing is requested and a toast is shown. The spinners stay empty
        // until their refresh icons are tapped, and isGarden keeps its current value.
        if (Utilities.verifyConnection(getActivity())){
            new AsyncLoadCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncDropdownWaterNeed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncDropdownState().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncListGarden().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else{
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        // Resets every filter control and selection flag through clearFilter. It leaves the text
        // search and its result list untouched.
        btClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilter();
            }
        });

        // Called by the list when more rows are wanted. It reuses the active searchSpecieEntity
        // and the current page, which AsyncListSpecie advanced after the last page that returned
        // rows.
        lvSpecies.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                new AsyncListSpecie(token, searchSpecieEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Keeps etPorteMax as a two-decimal number by treating each typed digit as the lowest
        // decimal place. Typing 1, 2, 3 shows "0,01", "0,12", "1,23". Deleting the last digit of
        // "1,23" leaves "1,2", which is read as 12 and shown as "0,12".
        etPorteMax.addTextChangedListener(new TextWatcher() {
            // Holds the last text this watcher wrote. A callback whose text equals it is the echo
            // of that setText and is skipped.
            private String current = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals(current)){
                    // The watcher is removed while setText runs so the write does not re-enter
                    // onTextChanged, and it is added back at the end.
                    etPorteMax.removeTextChangedListener(this);

                    // Leaves only the digits. For "12,345", after typing 5 on "12,34", this gives
                    // "12345", which becomes 123.45 and is shown as "123,45".
                    String cleanString = s.toString().replaceAll("[R$,.]", "");
                    // an emptied field is treated as zero
                    if (cleanString.isEmpty()) {
                        cleanString = "0";
                    }

                    // Dividing by 100 restores the two decimal places that the stripped digits
                    // encode.
                    double parsed = Double.parseDouble(cleanString);
                    String formatted = NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format((parsed/100));

                    // The R and $ characters and the no-break space after them are removed from
                    // the currency text. The result is remembered in current so the next callback
                    // can recognise it.
                    current = formatted.replaceAll("[R$\u00A0]", "");
                    etPorteMax.setText(current);
                    // The cursor goes to the end so the next digit is appended on the right, which
                    // the cents-style parsing relies on.
                    etPorteMax.setSelection(current.length());

                    etPorteMax.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Picks the unit label from the length of the formatted text. "0,50" has length 4
                // and a leading 0, so it shows "cm". "1,50" (4), "12,50" (5) and "123,45" (6) show
                // "m". Longer text such as "1.234,56" falls back to "cm".
                String porte = etPorteMax.getText().toString();
                char valor = porte.charAt(0);

                if ((porte.length() == 4 && valor != '0')
                        || porte.length() == 5
                        || porte.length() == 6){

                    tvCmMt.setText("m");
                } else{
                    tvCmMt.setText("cm");
                }
            }
        });

        return v;
    }

    /**
     * Sends a screen-view hit every time the fragment starts, not only on its first creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Installs a toggle listener on the colour images. Each tap flips that colour's flag and swaps
     * the background between the stroked shape (selected) and the plain round shape (unselected).
     * The flags are read only when getObjectSearchSpecie builds an advanced search, and
     * clearFilter resets both flags and backgrounds.
     */
    private void selectColors() {

        // Selection state lives only in the flag, and the background just mirrors it. Any code
        // that sets a flag must also set the matching background, or the screen and the request
        // will disagree.
        ivLeafBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafBlue){
                    isLeafBlue = true;
                    ivLeafBlue.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafBlue = false;
                    ivLeafBlue.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafBrown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafBrown){
                    isLeafBrown = true;
                    ivLeafBrown.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafBrown = false;
                    ivLeafBrown.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafGreen){
                    isLeafGreen = true;
                    ivLeafGreen.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafGreen = false;
                    ivLeafGreen.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafLilac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafLilac){
                    isLeafLilac = true;
                    ivLeafLilac.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafLilac = false;
                    ivLeafLilac.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafOrange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafOrange){
                    isLeafOrange = true;
                    ivLeafOrange.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafOrange = false;
                    ivLeafOrange.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafPink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafPink){
                    isLeafPink = true;
                    ivLeafPink.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafPink = false;
                    ivLeafPink.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafRed){
                    isLeafRed = true;
                    ivLeafRed.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafRed = false;
                    ivLeafRed.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafPurple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafPink){
                    isLeafPink = true;
                    ivLeafPurple.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafPink = false;
                    ivLeafPurple.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafPurple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafPurple){
                    isLeafPurple = true;
                    ivLeafPurple.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafPurple = false;
                    ivLeafPurple.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafViolet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafViolet){
                    isLeafViolet = true;
                    ivLeafViolet.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafViolet = false;
                    ivLeafViolet.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafYellow){
                    isLeafYellow = true;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafYellow = false;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        // Flower colours follow the same pattern with their own flags, which feed
        // getFlowerSelecteds.
        ivFlowerBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerBlue){
                    isFlowerBlue = true;
                    ivFlowerBlue.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerBlue = false;
                    ivFlowerBlue.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerBrown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerBrown){
                    isFlowerBrown = true;
                    ivFlowerBrown.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerBrown = false;
                    ivFlowerBrown.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerGreen){
                    isFlowerGreen = true;
                    ivFlowerGreen.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerGreen = false;
                    ivFlowerGreen.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafYellow){
                    isLeafYellow = true;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafYellow = false;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafYellow){
                    isLeafYellow = true;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafYellow = false;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafYellow){
                    isLeafYellow = true;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafYellow = false;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivLeafYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isLeafYellow){
                    isLeafYellow = true;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isLeafYellow = false;
                    ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerLilac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerLilac){
                    isFlowerLilac = true;
                    ivFlowerLilac.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerLilac = false;
                    ivFlowerLilac.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerOrange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerOrange){
                    isFlowerOrange = true;
                    ivFlowerOrange.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerOrange = false;
                    ivFlowerOrange.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerPink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerPink){
                    isFlowerPink = true;
                    ivFlowerPink.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerPink = false;
                    ivFlowerPink.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerRed){
                    isFlowerRed = true;
                    ivFlowerRed.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerRed = false;
                    ivFlowerRed.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerPurple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerPurple){
                    isFlowerPurple = true;
                    ivFlowerPurple.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerPurple = false;
                    ivFlowerPurple.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerViolet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerViolet){
                    isFlowerViolet = true;
                    ivFlowerViolet.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerViolet = false;
                    ivFlowerViolet.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });

        ivFlowerYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlowerYellow){
                    isFlowerYellow = true;
                    ivFlowerYellow.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                } else{
                    isFlowerYellow = false;
                    ivFlowerYellow.setBackgroundResource(R.drawable.shape_round_white);
                }
            }
        });
    }

    /**
     * Makes the three luminosity rows act like a radio group that may also be empty. Selecting one
     * highlights it and resets the other two to white with green icon and text. Tapping the
     * selected one clears it and leaves none chosen, which sends no luminosity filter.
     */
    private void selectLuminosity() {
        llTotalSun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selecting full sun gives its row the primary colour with white icon and text,
                // and clears both shadow options, flags and looks alike.
                if (!isTotalSun){
                    isTotalSun = true;
                    llTotalSun.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    ivTotalSun.setImageResource(R.mipmap.total_sun);
                    tvTotalSun.setTextColor(Color.parseColor("#FFFFFF"));

                    isMediumShadow = false;
                    llMediumShadow.setBackgroundColor(Color.WHITE);
                    ivMediumShadow.setImageResource(R.mipmap.medium_shadow_green);
                    tvMediumShadow.setTextColor(Color.parseColor("#4caf50"));

                    isTotalShadow = false;
                    llTotalShadow.setBackgroundColor(Color.WHITE);
                    ivTotalShadow.setImageResource(R.mipmap.shadow_total_green);
                    tvTotalShadow.setTextColor(Color.parseColor("#4caf50"));
                } else {
                    isTotalSun = false;
                    llTotalSun.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ivTotalSun.setImageResource(R.mipmap.total_sun_green);
                    tvTotalSun.setTextColor(Color.parseColor("#4caf50"));
                }
            }
        });

        // Medium shadow follows the same rule: selecting it clears full sun and full shadow.
        llMediumShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMediumShadow){
                    isMediumShadow = true;
                    llMediumShadow.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    ivMediumShadow.setImageResource(R.mipmap.medium_shadow);
                    tvMediumShadow.setTextColor(Color.parseColor("#FFFFFF"));

                    isTotalSun = false;
                    llTotalSun.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ivTotalSun.setImageResource(R.mipmap.total_sun_green);
                    tvTotalSun.setTextColor(Color.parseColor("#4caf50"));

                    isTotalShadow = false;
                    llTotalShadow.setBackgroundColor(Color.WHITE);
                    ivTotalShadow.setImageResource(R.mipmap.shadow_total_green);
                    tvTotalShadow.setTextColor(Color.parseColor("#4caf50"));
                } else {
                    isMediumShadow = false;
                    llMediumShadow.setBackgroundColor(Color.WHITE);
                    ivMediumShadow.setImageResource(R.mipmap.medium_shadow_green);
                    tvMediumShadow.setTextColor(Color.parseColor("#4caf50"));
                }
            }
        });

        // Full shadow follows the same rule: selecting it clears medium shadow and full sun.
        llTotalShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTotalShadow){
                    isTotalShadow = true;
                    llTotalShadow.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    ivTotalShadow.setImageResource(R.mipmap.shadow_total);
                    tvTotalShadow.setTextColor(Color.WHITE);

                    isMediumShadow = false;
                    llMediumShadow.setBackgroundColor(Color.WHITE);
                    ivMediumShadow.setImageResource(R.mipmap.medium_shadow_green);
                    tvMediumShadow.setTextColor(Color.parseColor("#4caf50"));

                    isTotalSun = false;
                    llTotalSun.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ivTotalSun.setImageResource(R.mipmap.total_sun_green);
                    tvTotalSun.setTextColor(Color.parseColor("#4caf50"));
                } else {
                    isTotalShadow = false;
                    llTotalShadow.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    ivTotalShadow.setImageResource(R.mipmap.shadow_total_green);
                    tvTotalShadow.setTextColor(Color.parseColor("#4caf50"));
                }
            }
        });
    }

    /**
     * Returns the filter panel to its initial look and clears every selection flag. The spinners
     * go to position 0, the "Selecione..." placeholder once loaded, which getObjectSearchSpecie
     * maps to no filter.
     */
    private void clearFilter() {

        spState.setSelection(0);
        spHidricNeed.setSelection(0);
        spCategory.setSelection(0);
        // This text passes through the TextWatcher, which strips "0.00" to "000", reads 0 and
        // rewrites the field as "0,00". getObjectSearchSpecie treats that as no size limit.
        etPorteMax.setText("0.00");

        isMediumShadow = false;
        llMediumShadow.setBackgroundColor(Color.WHITE);
        ivMediumShadow.setImageResource(R.mipmap.medium_shadow_green);
        tvMediumShadow.setTextColor(Color.parseColor("#4caf50"));

        isTotalShadow = false;
        llTotalShadow.setBackgroundColor(Color.parseColor("#FFFFFF"));
        ivTotalShadow.setImageResource(R.mipmap.shadow_total_green);
        tvTotalShadow.setTextColor(Color.parseColor("#4caf50"));

        isTotalSun = false;
        llTotalSun.setBackgroundColor(Color.parseColor("#FFFFFF"));
        ivTotalSun.setImageResource(R.mipmap.total_sun_green);
        tvTotalSun.setTextColor(Color.parseColor("#4caf50"));

        // Backgrounds and flags are reset separately below. Both must change together to keep the
        // screen and the request consistent.
        ivLeafBlue.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafBrown.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafGreen.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafLilac.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafOrange.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafPurple.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafPink.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafRed.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafYellow.setBackgroundResource(R.drawable.shape_round_white);
        ivLeafViolet.setBackgroundResource(R.drawable.shape_round_white);

        ivFlowerBlue.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerBrown.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerGreen.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerLilac.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerOrange.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerPurple.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerPink.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerRed.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerYellow.setBackgroundResource(R.drawable.shape_round_white);
        ivFlowerViolet.setBackgroundResource(R.drawable.shape_round_white);

        isLeafBlue      = false;
        isLeafBrown     = false;
        isLeafGreen     = false;
        isLeafLilac     = false;
        isLeafOrange    = false;
        isLeafPink      = false;
        isLeafPurple    = false;
        isLeafRed       = false;
        isLeafYellow    = false;
        isLeafViolet    = false;
        isFlowerViolet  = false;
        isFlowerYellow  = false;
        isFlowerRed     = false;
        isFlowerPurple  = false;
        isFlowerPink    = false;
        isFlowerOrange  = false;
        isFlowerLilac   = false;
        isFlowerGreen   = false;
        isFlowerBlue    = false;
        isFlowerBrown   = false;
    }

    /**
     * page is the next page AsyncListSpecie will request; it starts at 1 and advances after each
     * page that returns rows. line goes out as the linha query parameter on every text-search
     * request.
     */
    private int page = 1;
    private int line = 15;
    /**
     * The active text search, null while the search is closed. It is reused unchanged for every
     * page and every retry.
     */
    private SearchSpecieEntity searchSpecieEntity;
    /**
     * Besides showing the results, lvSpecies anchors the error snackbars of both species tasks.
     */
    private LoadMoreListView lvSpecies;
    private AddSpecieAdvancedFilterAdapter adapter;

    /**
     * Builds the advanced-filter request from the current controls. A spinner is read only once
     * its list has loaded. A placeholder leaves its field null so it does not filter: id "0" for
     * category and water need, the "Selecione..." text for state. Returns null if any exception is
     * thrown while reading the controls.
     */
    private SearchSpecieEntity getObjectSearchSpecie() {

        SearchSpecieEntity entitySpecie = new SearchSpecieEntity();

        try {
            // The size check guards the lookup, because an empty spinner reports no selected
            // position, and getItem would then be asked for an index that does not exist.
            if (categoryEntities.size() > 0) {
                DropdownEntity d = (DropdownEntity) categoryAdapter.getItem(spCategory.getSelectedItemPosition());
                if (d.getId().equals("0")) {
                    entitySpecie.setCategory(null);
                } else {
                    entitySpecie.setCategory(d.getId());
                }
            }

            if (waterNeedEntities.size() > 0) {
                DropdownEntity d = (DropdownEntity) waterNeedAdapter.getItem(spHidricNeed.getSelectedItemPosition());
                if (d.getId().equals("0")) {
                    entitySpecie.setWaterNeed(null);
                } else {
                    entitySpecie.setWaterNeed(d.getId());
                }
            }

            if (stateEntities.size() > 0) {
                StateEntity stateEntity = (StateEntity) stateAdapter.getItem(spState.getSelectedItemPosition());
                // State entries are compared by their uf text, so the placeholder is recognised by
                // the same text it is created with in AsyncDropdownState.
                if (stateEntity.getUf().equals("Selecione...")) {
                    entitySpecie.setState(null);
                } else {
                    entitySpecie.setState(stateEntity.getUf());
                }
            }

            // selectLuminosity keeps at most one of these flags true. The checks run sun, then
            // full shadow, then medium, and each maps to a fixed server id. With none selected,
            // luminosity is null.
            if (isTotalSun || isTotalShadow || isMediumShadow){
                if (isTotalSun){
                    entitySpecie.setLuminosity("LY2PY0I8dSQ");
                } else if (isTotalShadow){
                    entitySpecie.setLuminosity("UdOqALCvOrw");
                } else {
                    entitySpecie.setLuminosity("_9OWRzVDBDw");
                }
            } else {
                entitySpecie.setLuminosity(null);
            }

            // Empty text, or a zero size in either decimal style, means no size limit. After the
            // TextWatcher has run, zero appears as "0,00".
            if (etPorteMax.getText().toString().isEmpty()
                    || etPorteMax.getText().toString().equals("0,00")
                    || etPorteMax.getText().toString().equals("0.00")) {

                entitySpecie.setPorte(null);
            } else {
                try {
                    // nf reads the pt-BR text, so "1,50" becomes 1.5 and "1.234,56" becomes
                    // 1234.56. On a parse failure the size stays unset and the request goes out
                    // without it.
                    double teste = nf.parse(etPorteMax.getText().toString()).floatValue();
                    entitySpecie.setPorte(teste);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Both lists are non-null and are empty when no colour of that kind is chosen.
            entitySpecie.setFlower(getFlowerSelecteds());
            entitySpecie.setLeaf(getLeafSelecteds());

            return entitySpecie;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns one FlowerEntity per selected flower colour, in the fixed order blue, brown, green,
     * lilac, orange, pink, purple, red, violet, yellow. Each carries a fixed server id, and the
     * list is empty when no flower colour is selected.
     */
    private List<FlowerEntity> getFlowerSelecteds() {
        List<FlowerEntity> flowerEntities = new ArrayList<>();
        if (isFlowerBlue){
            FlowerEntity f = new FlowerEntity();
            f.setId("_9OWRzVDBDw");
            flowerEntities.add(f);
        }

        if (isFlowerBrown){
            FlowerEntity f = new FlowerEntity();
            f.setId("LY2PY0I8dSQ");
            flowerEntities.add(f);
        }

        if (isFlowerGreen){
            FlowerEntity f = new FlowerEntity();
            f.setId("UdOqALCvOrw");
            flowerEntities.add(f);
        }

        if (isFlowerLilac){
            FlowerEntity f = new FlowerEntity();
            f.setId("51wcGBZ6l_c");
            flowerEntities.add(f);
        }

        if (isFlowerOrange){
            FlowerEntity f = new FlowerEntity();
            f.setId("-WPplsufsyw");
            flowerEntities.add(f);
        }

        if (isFlowerPink){
            FlowerEntity f = new FlowerEntity();
            f.setId("w5xAGdDmEk8");
            flowerEntities.add(f);
        }

        if (isFlowerPurple){
            FlowerEntity f = new FlowerEntity();
            f.setId("7s4vYC8Vr7E");
            flowerEntities.add(f);
        }

        if (isFlowerRed){
            FlowerEntity f = new FlowerEntity();
            f.setId("EdgzMMMfv54");
            flowerEntities.add(f);
        }

        if (isFlowerViolet){
            FlowerEntity f = new FlowerEntity();
            f.setId("FWI6WZ9XN7Y");
            flowerEntities.add(f);
        }

        if (isFlowerYellow){
            FlowerEntity f = new FlowerEntity();
            f.setId("vag67RmqOuI");
            flowerEntities.add(f);
        }

        return flowerEntities;
    }

    /**
     * Same mapping for leaves. Each colour uses the same id string as the flower of that colour;
     * only the entity type differs.
     */
    private List<LeafEntity> getLeafSelecteds() {
        List<LeafEntity> leafEntities = new ArrayList<>();
        if (isLeafBlue){
            LeafEntity l = new LeafEntity();
            l.setId("_9OWRzVDBDw");
            leafEntities.add(l);
        }

        if (isLeafBrown){
            LeafEntity l = new LeafEntity();
            l.setId("LY2PY0I8dSQ");
            leafEntities.add(l);
        }

        if (isLeafGreen){
            LeafEntity l = new LeafEntity();
            l.setId("UdOqALCvOrw");
            leafEntities.add(l);
        }

        if (isLeafLilac){
            LeafEntity l = new LeafEntity();
            l.setId("51wcGBZ6l_c");
            leafEntities.add(l);
        }

        if (isLeafOrange){
            LeafEntity l = new LeafEntity();
            l.setId("-WPplsufsyw");
            leafEntities.add(l);
        }

        if (isLeafPink){
            LeafEntity l = new LeafEntity();
            l.setId("w5xAGdDmEk8");
            leafEntities.add(l);
        }

        if (isLeafPurple){
            LeafEntity l = new LeafEntity();
            l.setId("7s4vYC8Vr7E");
            leafEntities.add(l);
        }

        if (isLeafRed){
            LeafEntity l = new LeafEntity();
            l.setId("EdgzMMMfv54");
            leafEntities.add(l);
        }

        if (isLeafViolet){
            LeafEntity l = new LeafEntity();
            l.setId("FWI6WZ9XN7Y");
            leafEntities.add(l);
        }

        if (isLeafYellow){
            LeafEntity l = new LeafEntity();
            l.setId("vag67RmqOuI");
            leafEntities.add(l);
        }

        return leafEntities;
    }


    // verifica se o usuário tem algum jardim cadastrado
    class AsyncListGarden extends AsyncTask <Void, Void, ResultWithContentArrayEntity<SimpleGardenEntity>> {

        /**
         * Nothing is prepared beforehand. The garden check runs without any loading indicator or
         * message.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Performs a GET on the garden endpoint with the user token and reads the body as a result
         * wrapping a list of SimpleGardenEntity. Any exception, from the network or from parsing,
         * is printed and turns into a null result.
         */
        @Override
        protected ResultWithContentArrayEntity<SimpleGardenEntity> doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.garden))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                // execute blocks the worker thread until the response arrives, which is why it
                // runs in doInBackground and not on the main thread.
                Response response = client.newCall(request).execute();

                if (response == null) {
                    return null;
                }

                try {
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());

                    // The anonymous TypeToken subclass keeps the generic argument available at
                    // runtime, so Gson can build the nested list of SimpleGardenEntity.
                    Type collectionType = new TypeToken<ResultWithContentArrayEntity<SimpleGardenEntity>>(){}.getType();

                    return new Gson().fromJson(isr, collectionType);
                } finally {
                    // Closing in finally releases the response after Gson has consumed the stream,
                    // and also when parsing throws.
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Only a non-null result changes isGarden. Code 0 with at least one garden sets true; code
         * 0 with an empty list, or any other code, sets false. A failed request leaves the
         * previous value in place.
         */
        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<SimpleGardenEntity> result) {
            super.onPostExecute(result);

            if (result != null) {
                if (result.getCode() == 0) {
                    if (result.getResult().size() == 0){
                        isGarden = false;
                    } else {
                        isGarden = true;
                    }

                } else {
                    isGarden = false;
                }
            }
        }
    }


    // lista de especies pelo filtro avançado
    class AsyncListSpecieAdvancedFilter extends AsyncTask <Void, Void, ResultSpecie> {

        /**
         * search is the request built at tap time. json keeps its serialised form so the results
         * activity receives exactly the body that was posted.
         */
        SearchSpecieEntity search;
        String token;
        ProgressDialog pd;
        String json;

        /**
         * Keeps its inputs so a retry can build a fresh task with the same token and search, since
         * an AsyncTask instance can be executed only once.
         */
        public AsyncListSpecieAdvancedFilter(String token, SearchSpecieEntity search) {
            this.token = token;
            this.search = search;
        }

        /**
         * The dialog cannot be cancelled by back or by touches outside it, so it blocks the screen
         * until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected ResultSpecie doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                // The request is serialised once here, and the same string is both posted and
                // forwarded.
                json = new Gson().toJson(search);
                RequestBody formBody = RequestBody.create(Constants.JSON, json);

                // Always sends linha=20 and pagina=1. The answer decides whether to show an
                // empty-result toast, show an error, or open the results activity with the request
                // JSON.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.advancedSpecieFilter) + "?linha=20&pagina=" + "1")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    return null;
                }

                try {
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    return new Gson().fromJson(isr, ResultSpecie.class);
                } finally {
                    response.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The dialog is dismissed first so it never outlives the task; the method then stops if
         * the fragment is no longer attached. A null result offers a retry. Code 0 either reports
         * no results or opens the activity, code 1 offers a retry, code 2 shows the server
         * message, and other codes give no feedback.
         */
        @Override
        protected void onPostExecute(ResultSpecie result) {
            super.onPostExecute(result);
            Utilities.dismissDialog(pd);
            if (getActivity() == null) return;

            if (result == null) {
                Snackbar.make(lvSpecies, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncListSpecieAdvancedFilter(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        if (result.getResult() == null || result.getResult().isEmpty() || result.getResult().size() == 0) {
                            Toast.makeText(getActivity(), "Nenhum resultado encontrado.", Toast.LENGTH_LONG).show();
                        } else {
                            // The activity receives isGarden and the request JSON, not the species
                            // already fetched here.
                            Intent intent = new Intent(getActivity(), SpeciesAdvancedFilterActivity.class);
                            intent.putExtra("isGarden", isGarden);
                            intent.putExtra("json", json);
                            startActivity(intent);
                            // The custom transition is applied right after starting the activity,
                            // as overridePendingTransition requires.
                            getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        }
                        break;

                    case 1:
                        Snackbar.make(lvSpecies, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncListSpecieAdvancedFilter(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .show();
                        break;

                    case 2:
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    // lista de especies
    class AsyncListSpecie extends AsyncTask <Void, Void, ResultSpecie> {

        /**
         * The same search object is sent for every page of one text search and for its retries.
         */
        SearchSpecieEntity search;
        String token;

        public AsyncListSpecie(String token, SearchSpecieEntity search) {
            this.token = token;
            this.search = search;
        }

        /**
         * Only the first request after a search opens shows the overlay, because isPrimary is
         * cleared here. Later pages rely on the list's own load-more indicator.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isPrimary){
                llTransparence.setVisibility(View.VISIBLE);
                isPrimary = false;
            }
        }

        @Override
        protected ResultSpecie doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                RequestBody formBody = RequestBody.create(Constants.JSON, new Gson().toJson(search));

                // line and page are read when the request is built. Example: the first call sends
                // linha=15&pagina=1; once it returns rows, page becomes 2 and the next load-more
                // sends linha=15&pagina=2.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.advancedSpecieFilter) + "?linha=" + line + "&pagina=" + page)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    return null;
                }

                try {
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    return new Gson().fromJson(isr, ResultSpecie.class);
                } finally {
                    response.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The overlay is hidden whatever the outcome. A null result or code 1 offers a retry with
         * the same search and, since page did not change, the same page. Code 0 either appends
         * rows or reports that nothing more came; other codes give no feedback.
         */
        @Override
        protected void onPostExecute(ResultSpecie result) {
            super.onPostExecute(result);

            llTransparence.setVisibility(View.GONE);

            if (result == null) {
                Snackbar.make(lvSpecies, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncListSpecie(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        // An empty page leaves page unchanged, and the snackbar's action scrolls
                        // the list back to its first row after any header.
                        if (result.getResult() == null || result.getResult().isEmpty()) {
                            Snackbar.make(lvSpecies, "Sem mais resultados", Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.parseColor("#4caf50"))
                                    .setAction("IR PARA O TOPO", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            lvSpecies.setSelectionAfterHeaderView();
                                        }
                                    }).show();
                        } else {
                            // Rows go into the list the current adapter wraps, and the notify
                            // shows them below the existing ones. page then advances so the next
                            // load-more asks for the following page.
                            for (ResultSpecie.SpecieEntity specie : result.getResult()) {
                                specieEntity.add(specie);
                            }
                            adapter.notifyDataSetChanged();
                            page++;
                        }
                        break;

                    case 1:
                        Snackbar.make(lvSpecies, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncListSpecie(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .show();
                        break;
                }
            }

            // Always signalled, so the list leaves its loading state and can ask for more, whether
            // the call succeeded or failed.
            lvSpecies.onLoadMoreComplete();
        }
    }

    /**
     * Loads the state list for spState. On success it rebuilds the list with a placeholder first;
     * on failure it keeps the old entries and offers a retry.
     */
    class AsyncDropdownState extends AsyncTask <Void, Void, ResultWithContentArrayEntity<StateEntity>> {

        /**
         * The bar takes the refresh icon's place while loading, so the reload cannot be tapped
         * twice at once.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadState.setVisibility(View.VISIBLE);
            ivRefreshState.setVisibility(View.GONE);
        }

        @Override
        protected ResultWithContentArrayEntity<StateEntity> doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownState))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    return null;
                }

                // The TypeToken keeps the generic argument so Gson builds a list of StateEntity
                // rather than plain maps.
                Type collectionType = new TypeToken<ResultWithContentArrayEntity<StateEntity>>(){}.getType();

                try {
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    // Gson is configured for the date format "yyyy-MM-dd'T'HH:mm:ss", which
                    // applies to any date fields in the state entries.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                    return gson.fromJson(isr, collectionType);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<StateEntity> result) {
            super.onPostExecute(result);

            pbLoadState.setVisibility(View.GONE);
            ivRefreshState.setVisibility(View.VISIBLE);

            // The list is replaced only by a non-null result with code 0. Anything else keeps the
            // current entries and shows a retry snackbar anchored on the spinner.
            if (result != null && result.getCode() == 0) {

                // Clearing before refilling stops a reload from duplicating entries. The
                // placeholder goes first so position 0 is what clearFilter selects and what
                // getObjectSearchSpecie maps to no state.
                stateEntities.clear();
                StateEntity s = new StateEntity("Selecione...");
                stateEntities.add(s);

                for (StateEntity dropdownEntity : result.getResult()) {
                    stateEntities.add(dropdownEntity);
                }
                stateAdapter.notifyDataSetChanged();
            } else {
                Snackbar.make(spState, "Ocorreu um erro ao buscar lista de estados", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncDropdownState().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Loads the water-need list for spHidricNeed. It follows the same show-bar,
     * rebuild-with-placeholder or retry pattern as the state loader.
     */
    class AsyncDropdownWaterNeed extends AsyncTask <Void, Void, ResultDropdownEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadHidricNeed.setVisibility(View.VISIBLE);
            ivRefreshHidricNeed.setVisibility(View.GONE);
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownWaterNeed))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    return null;
                }

                try {
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    return new Gson().fromJson(isr, ResultDropdownEntity.class);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ResultDropdownEntity result) {
            super.onPostExecute(result);

            pbLoadHidricNeed.setVisibility(View.GONE);
            ivRefreshHidricNeed.setVisibility(View.VISIBLE);

            // The list is replaced only by a non-null result with code 0. Otherwise the old
            // entries remain and a retry is offered.
            if (result != null && result.getCode() == 0) {

                waterNeedEntities.clear();
                // The placeholder uses id "0", which getObjectSearchSpecie turns into a null water
                // need, meaning no filter.
                DropdownEntity d = new DropdownEntity("0","Selecione...");
                waterNeedEntities.add(d);

                for (DropdownEntity dropdownEntity : result.getResult()) {
                    waterNeedEntities.add(dropdownEntity);
                }

                waterNeedAdapter.notifyDataSetChanged();
            } else {
                Snackbar.make(spHidricNeed, "Ocorreu um erro ao buscar lista de necessidades hídricas", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncDropdownWaterNeed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Loads the category list for spCategory. The icon is hidden before the bar is shown, and the
     * order is reversed when the task ends.
     */
    class AsyncLoadCategories extends AsyncTask <Void, Void, ResultDropdownEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ivRefreshCategory.setVisibility(View.GONE);
            pbLoadCategory.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.listCategoryDropdown))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    return null;
                }

                try {
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    return new Gson().fromJson(isr, ResultDropdownEntity.class);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ResultDropdownEntity result) {
            super.onPostExecute(result);

            ivRefreshCategory.setVisibility(View.VISIBLE);
            pbLoadCategory.setVisibility(View.GONE);

            // The list is replaced only by a non-null result with code 0. Otherwise the old
            // entries remain and a retry snackbar is anchored on the category spinner.
            if (result != null && result.getCode() == 0) {

                categoryEntities.clear();
                // The placeholder uses id "0", which getObjectSearchSpecie turns into a null
                // category, so a search made before choosing one is not narrowed by category.
                DropdownEntity d = new DropdownEntity("0","Selecione...");
                categoryEntities.add(d);

                for (DropdownEntity dropdownEntity : result.getResult()) {
                    categoryEntities.add(dropdownEntity);
                }

                categoryAdapter.notifyDataSetChanged();
            } else {
                Snackbar.make(spCategory, "Ocorreu um erro ao buscar lista de categorias.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncLoadCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
            }
        }
    }
}
