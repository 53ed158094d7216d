/*
 * Shows paged results of an advanced species search. The filter arrives as a JSON string in the
 * intent, and each AsyncListSpecie run posts it with the current line and page values to the
 * R.string.advancedSpecieFilter endpoint. Returned entities are appended to the list behind the
 * adapter. The first page loads in onCreate when a connection is detected, and later pages are
 * requested by the LoadMoreListView listener. page advances only after a successful, non-empty
 * response, so a failed or retried request asks for the same page again.
 */
package br.com.prilatix.activity;

import android.content.Context;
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
import android.widget.LinearLayout;

import br.com.prilatix.R;
import br.com.prilatix.adapter.AddSpecieAdvancedFilterAdapter;
import br.com.prilatix.entity.SpecieVegetable.ResultSpecie;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;
import br.com.prilatix.widget.LoadMoreListView;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SpeciesAdvancedFilterActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    private String token = null;
    /**
     * Starts true and is cleared by the first task's onPreExecute, so the llTransparence overlay
     * covers only the first load; later page loads run without it.
     */
    private boolean isPrimary = true;
    private boolean isGarden;
    private String json;
    /**
     * Sent as the "linha" query parameter and never changed here; page is sent as "pagina", starts
     * at 1 and is incremented only in onPostExecute.
     */
    private int line = 15;
    private int page = 1;

    /**
     * Backing list handed to the adapter by reference, so adding to it and calling
     * notifyDataSetChanged updates the list view; it is only modified in onPostExecute on the UI
     * thread.
     */
    private List<ResultSpecie.SpecieEntity> specieEntity;
    private AddSpecieAdvancedFilterAdapter adapter;

    private LinearLayout llTransparence;
    private LoadMoreListView lvSpecies;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_species_advanced_filter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Preferences = Banco de dados próprio
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        lvSpecies = findViewById(R.id.lvSpecies);
        llTransparence = findViewById(R.id.llTransparence);

        isGarden = getIntent().getBooleanExtra("isGarden", false);
        // Request body for every page; it is read from the intent once and reused unchanged for
        // each page.
        json = getIntent().getStringExtra("json");

        specieEntity = new ArrayList<>();
        adapter = new AddSpecieAdvancedFilterAdapter(this, specieEntity, isGarden);
        lvSpecies.setAdapter(adapter);

        // The initial load is skipped silently when offline, with no message, but the load-more
        // listener below can still start requests later.
        if (Utilities.verifyConnection(getApplicationContext()))
            new AsyncListSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Each time the list asks for more items, a new task is created, because an AsyncTask
        // instance can run only once; onLoadMoreComplete at the end of onPostExecute signals that
        // the request finished.
        lvSpecies.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                new AsyncListSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    /**
     * Shared exit path for both the toolbar up button and the back key, so both play the same
     * transition.
     */
    private void backScreen() {
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Fetches one page; json, line and page are read from the outer activity when doInBackground
     * runs, so the page requested is whatever value the last successful response left.
     */
    class AsyncListSpecie extends AsyncTask<Void, Void, ResultSpecie> {
        String token;

        public AsyncListSpecie(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isPrimary) {
                llTransparence.setVisibility(View.VISIBLE);
                isPrimary = false;
            }
        }

        @Override
        protected ResultSpecie doInBackground(Void... voids) {
            ResultSpecie result = null;

            try {
                OkHttpClient client = new OkHttpClient();
                RequestBody formBody = RequestBody.create(Constants.JSON, json);
                // For the first call the query becomes "?linha=15&pagina=1"; the stored user token
                // travels in the "Authentication" header.
                Request request = new Request.Builder().url(getResources().getString(R.string.advancedSpecieFilter) + "?linha=" + line + "&pagina=" + page).addHeader("Content-Type", "application/json").addHeader("Authentication", token).post(formBody).build();
                Response response = client.newCall(request).execute();

                if (response != null) {
                    try {
                        // The body is parsed straight from the stream, and the finally block
                        // closes it even when Gson throws.
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        result = new Gson().fromJson(streamReader, ResultSpecie.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException ioException) {
                // Any failure leaves result null, which onPostExecute reports with a retry
                // snackbar.
                ioException.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultSpecie result) {
            super.onPostExecute(result);
            // Hidden for every outcome, including when it was never shown.
            llTransparence.setVisibility(View.GONE);

            if (result == null) {
                Snackbar.make(lvSpecies, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        new AsyncListSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {
                // Code 0 is success and code 1 an error with retry; any other code falls through
                // with no message, but load-more is still completed below.
                switch (result.getCode()) {
                    case 0:
                        // An empty page is treated as the end of the results; page is not
                        // advanced, so a further load-more asks for the same page again.
                        if (result.getResult() == null || result.getResult().isEmpty()) {
                            Snackbar.make(lvSpecies, "Sem mais resultados", Snackbar.LENGTH_LONG).setActionTextColor(Color.parseColor("#4caf50")).setAction("IR PARA O TOPO", new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    lvSpecies.setSelectionAfterHeaderView();
                                }
                            }).show();
                        } else {
                            for (ResultSpecie.SpecieEntity specieEntity1 : result.getResult()) {
                                specieEntity.add(specieEntity1);
                            }
                            adapter.notifyDataSetChanged();
                            // Example: once page 1 returns entities, page becomes 2 and the next
                            // load-more requests pagina=2.
                            page += 1;
                        }
                        break;
                    case 1:
                        Snackbar.make(lvSpecies, "Ocorreu um erro ao pesquisar a espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                new AsyncListSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                }
            }

            // Runs for every outcome, so the list can trigger another load afterwards.
            lvSpecies.onLoadMoreComplete();
        }
    }
}
