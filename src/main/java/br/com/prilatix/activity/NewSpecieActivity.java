/*
 * Shows a paged list of species fetched from a search endpoint, lets the user narrow it by name,
 * and then returns to the caller with a result code. onCreate wires the views and starts a first
 * fetch: the plain listing, or a filter task when a FILTER extra arrives. Search, load-more and
 * retry each start a new background task. Each task reads the shared page, line and search fields
 * when it runs, appends parsed entries to the shared specieEntity list and notifies the adapter.
 * Back, up and the send button all leave through backScreen.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.AddSpecieAdapter;
import br.com.prilatix.entity.SpecieVegetable.ResultSpecie;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;
import br.com.prilatix.widget.LoadMoreListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewSpecieActivity extends AppCompatActivity {

    private LoadMoreListView lvSpecies;
    private EditText etNameSearch;
    private Button btSearch;
    private FloatingActionButton fabSend;
    private TextView tvTitle;
    private TextView tvAdvancedSearch;
    private Tracker tracker;
    private SharedPreferences preferences;
    private String token;
    private ResultSpecie specieFilter;
    private AddSpecieAdapter adapter;
    private List<ResultSpecie.SpecieEntity> specieEntity;
    /**
     * Fixed at 10 and placed in every request URL right before "&pagina=".
     */
    private int line = 10;
    /**
     * Next page to request. It starts at 1, a new search resets it to 1, and it advances only
     * after AsyncListSpecie appends a non-empty page.
     */
    private int page = 1;
    /**
     * Query used by load-more and by the filter task. It keeps the typed text even after the
     * search box is cleared, so scrolling keeps paging the same query.
     */
    private String search = "";
    /**
     * Most recently constructed AsyncListSpecie, assigned in its constructor, so a new search can
     * cancel whichever listing task came last.
     */
    private AsyncListSpecie listTask;

    /**
     * Static, so its value outlives this instance and is shared by every instance in the process;
     * backScreen reads it to pick the result code.
     */
    public static boolean isAdded = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy before any view is inflated, so its font
        // handling applies to every view of this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_specie);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        // A null token is kept as is. The initial fetch still runs with it, while the search
        // button then does nothing but hide the keyboard.
        token = preferences.getString("userToken", null);

        // Optional filtered result passed by the caller. When present, its entries back the
        // adapter instead of the empty specieEntity list.
        specieFilter = (ResultSpecie) getIntent().getSerializableExtra("FILTER");

        Utilities.loadImageLoaderConfigs(getApplicationContext());
        tracker = Utilities.getTrackerGA(getApplicationContext(), "ESPECIE");

        lvSpecies = (LoadMoreListView) findViewById(R.id.lvSpecies);
        btSearch = (Button) findViewById(R.id.btSearch);
        tvAdvancedSearch = (TextView) findViewById(R.id.tvAdvancedSearch);
        etNameSearch = (EditText) findViewById(R.id.etNameSeach);
        fabSend = (FloatingActionButton) findViewById(R.id.fabSend);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Adicionar Espécie");
        fabSend.attachToListView(lvSpecies);
        fabSend.setShadow(true);

        if (specieFilter != null){

            specieEntity = new ArrayList<>();
            adapter = new AddSpecieAdapter(NewSpecieActivity.this, specieFilter.getResult());
            lvSpecies.setAdapter(adapter);

            // The filter task reads the outer page (1) and search ("") fields, so it requests the
            // unfiltered first page. Its code 0 branch appends to specieEntity, which is a
            // separate list from specieFilter.getResult().
            new AsyncListSpecieAdvancedFilter(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            specieEntity = new ArrayList<>();
            adapter = new AddSpecieAdapter(NewSpecieActivity.this, specieEntity);
            lvSpecies.setAdapter(adapter);

            // Initial listing with an empty query, page 1.
            new AsyncListSpecie(token, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        tvAdvancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA ESPECIE")
                        .setAction("ABRIR PESQUISA")
                        .setLabel("ABRIR TELA PESQUISA AVANCADA DE ESPECIE")
                        .setValue(1)
                        .build());

                // Finishes without calling setResult, so the caller receives the default
                // RESULT_CANCELED rather than either code set by backScreen.
                Intent intent = new Intent(NewSpecieActivity.this, DiscoverSpecieActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

            }
        });

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA ESPECIE")
                        .setAction("PESQUISAR")
                        .setLabel("PESQUISAR ESPECIE")
                        .setValue(1)
                        .build());

                if (token != null) {

                    if (Utilities.verifyConnection(getApplicationContext())) {

                        // Resets paging and rebinds a fresh adapter to the emptied specieEntity
                        // list, so the new query's results replace the old ones instead of
                        // following them.
                        page = 1;
                        specieEntity.clear();
                        adapter.clearList();

                        adapter = new AddSpecieAdapter(NewSpecieActivity.this, specieEntity);
                        lvSpecies.setAdapter(adapter);

                        // Stored untrimmed; each AsyncListSpecie trims its own copy.
                        search = etNameSearch.getText().toString();

                        // cancel(false) does not interrupt a request already running, but a
                        // cancelled AsyncTask skips onPostExecute, so a late reply from the older
                        // query cannot append to the cleared list.
                        if (listTask != null) {
                            listTask.cancel(false);
                        }
                        new AsyncListSpecie(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }

                }

                // Runs whether or not the token and connection checks passed.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btSearch.getWindowToken(), 0);

            }
        });

        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScreen();
            }
        });

        lvSpecies.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests the current page for the stored query; page was already advanced by the
                // last non-empty fetch.
                new AsyncListSpecie(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sent on every start, so returning to this screen counts as another view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only the up arrow, leaves the screen.
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    /**
     * Picks RESULT_CODE_BACK_LIST when isAdded is true, otherwise RESULT_CODE_BACK_NOTHING.
     * setResult comes before finish so that the caller receives the code.
     */
    private void backScreen(){
        if (isAdded) {
            setResult(Constants.RESULT_CODE_BACK_LIST);
        } else {
            setResult(Constants.RESULT_CODE_BACK_NOTHING);
        }
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Fetches with the outer search and page fields, which it never changes, and treats a code 2
     * reply as the end of results.
     */
    class AsyncListSpecieAdvancedFilter extends AsyncTask<Void, Void, ResultSpecie>{

        String token;

        public AsyncListSpecieAdvancedFilter(String token) {
            this.token = token;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultSpecie doInBackground(Void... params) {

            ResultSpecie specie = null;

            try {

                OkHttpClient client = new OkHttpClient();
                // Same URL shape as AsyncListSpecie, but built from the outer search field without
                // trimming.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.searchListSpecie) + line + "&pagina=" + page + "&q=" + URLEncoder.encode(search, "UTF-8"))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();
                // Any failure, whether network, reading or parsing, leaves specie null, which
                // onPostExecute turns into a retry Snackbar.
                if (response == null){
                    specie = null;
                } else {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        specie = new Gson().fromJson(reader, ResultSpecie.class);
                    } finally {
                        // Closing in finally releases the response body even when Gson throws.
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                specie = null;
            } catch (Exception e){
                e.printStackTrace();
                specie = null;
            }

            return specie;
        }

        @Override
        protected void onPostExecute(ResultSpecie result) {
            super.onPostExecute(result);

            // A null result skips onLoadMoreComplete, which this task calls only after a parsed
            // reply.
            if (result == null){

                Snackbar.make(btSearch, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry builds a new task, since an AsyncTask instance can be
                                // executed only once.
                                new AsyncListSpecieAdvancedFilter(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();

            } else {

                // Code 0 appends, 1 offers a retry, and 2 reports no more results. Any other code
                // changes nothing but still ends the load-more state.
                switch (result.getCode()){

                    case 0:

                        for (ResultSpecie.SpecieEntity speciesEntity : result.getResult()) {
                            specieEntity.add(speciesEntity);
                        }

                        // The adapter is not told about the change until the whole page is
                        // appended, so the list redraws once.
                        adapter.notifyDataSetChanged();

                        break;

                    case 1:

                        Snackbar.make(btSearch, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncListSpecieAdvancedFilter(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();

                        break;

                    case 2:
                        Snackbar.make(lvSpecies, "Sem mais resultados", Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.parseColor("#4caf50"))
                                .setAction("IR PARA O TOPO", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        lvSpecies.setSelectionAfterHeaderView();
                                    }
                                }).show();
                        break;

                }

                lvSpecies.onLoadMoreComplete();

            }

        }

    }

    /**
     * Fetches one page of the name search, appends it and advances page. Its constructor registers
     * it as listTask so a later search can cancel it.
     */
    class AsyncListSpecie extends AsyncTask<Void, Void, ResultSpecie>{

        String token;
        String search;

        public AsyncListSpecie(String token, String search) {
            this.token = token;
            // The trimmed copy shadows the outer search field, so "  ipê " is sent as "ipê", while
            // the outer field keeps the spaces and load-more trims them again.
            this.search = search.trim();
            listTask = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultSpecie doInBackground(Void... params) {

            ResultSpecie specie = null;

            try {

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.searchListSpecie) + line + "&pagina=" + page + "&q=" + URLEncoder.encode(search, "UTF-8"))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();
                if (response == null){
                    specie = null;
                } else {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        specie = new Gson().fromJson(reader, ResultSpecie.class);
                    } finally {
                        // Releases the body even if parsing fails; a parse exception falls to the
                        // generic catch and yields null.
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                specie = null;
            } catch (Exception e){
                e.printStackTrace();
                specie = null;
            }

            return specie;
        }

        @Override
        protected void onPostExecute(ResultSpecie result) {
            super.onPostExecute(result);

            if (result == null){

                Snackbar.make(btSearch, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncListSpecie(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();

            } else {

                // Codes other than 0 and 1, including 2, fall through silently here.
                switch (result.getCode()){

                    case 0:

                        // A missing or empty page is taken as the end of results. page stays
                        // unchanged, so scrolling again asks for the same page.
                        if (result.getResult() == null || result.getResult().isEmpty()) {
                            Snackbar.make(lvSpecies, "Sem mais resultados", Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.parseColor("#4caf50"))
                                    .setAction("IR PARA O TOPO", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            lvSpecies.setSelectionAfterHeaderView();
                                        }
                                    }).show();
                        } else {

                            for (ResultSpecie.SpecieEntity speciesEntity : result.getResult()) {
                                specieEntity.add(speciesEntity);
                            }

                            adapter.notifyDataSetChanged();

                            // Clears the box while the outer search field keeps the query, so
                            // load-more continues the same search.
                            etNameSearch.setText("");
                            // Advances only after entries were appended: a reply for page 3 with
                            // entries moves page to 4.
                            page++;

                        }

                        break;

                    case 1:

                        Snackbar.make(btSearch, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The retry reuses this task's trimmed query, and the
                                        // request reads the page value current when it runs.
                                        new AsyncListSpecie(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();

                        break;

                }

            }

            // Runs for null and parsed replies alike, so the list leaves its loading state after
            // every reply.
            lvSpecies.onLoadMoreComplete();

        }

    }

}
