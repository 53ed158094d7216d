/*
 * Lists vegetable species for the kitchen garden held in KitchenGardenActivity.kitchenGarden so
 * the user can add them, loading them page by page from a search endpoint with OkHttp on the
 * AsyncTask thread pool and parsing each reply with Gson. Pages are appended to vegetableEntities,
 * which backs the adapter in the plain branch, and the shared page counter advances after each
 * successful page. A name search resets the page to 1, empties the list, cancels the last listing
 * task and starts over with the new term. The load-more listener fetches the next page with the
 * same term. When the intent carries a "FILTER" result, those species are shown directly and an
 * advanced-filter request runs once. Leaving the screen sets a result code chosen by the static
 * isAdded flag.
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
import br.com.prilatix.adapter.AddVegetableAdapter;
import br.com.prilatix.entity.Garden.SimpleGardenEntity;
import br.com.prilatix.entity.SpecieVegetable.ResultVegetable;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;
import br.com.prilatix.widget.LoadMoreListView;

import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewVegetableActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    /**
     * token is the stored "userToken" and is null when none is saved; search holds the last
     * submitted text and is reused by load-more, so it outlives the clearing of the input box.
     */
    private String token, search = "";
    public static String kitchenGardenId;
    /**
     * Read only by backScreen to choose the result code. Being static, its value survives across
     * instances and is not reset in onCreate.
     */
    public static boolean isAdded = false;
    private TextView tvTitle, tvAdvancedSearch;
    private EditText etNameSearch;
    private Button btSearch;
    private SimpleGardenEntity garden;
    private FloatingActionButton fabSend;
    private AddVegetableAdapter adapter;
    private LoadMoreListView lvSpecies;
    /**
     * Backing list of the adapter in the plain branch and after any search; both task types append
     * to it.
     */
    private List<ResultVegetable.VegetableEntity> vegetableEntities;
    private ResultVegetable vegetable;
    /**
     * Most recently constructed AsyncListVegetable, assigned in its constructor, so the search
     * button can cancel it.
     */
    private AsyncListVegetable listTask;
    /**
     * line is the page size sent in the query, page is the 1-based page requested next; both tasks
     * read them at request time.
     */
    private int line = 10, page = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to views inflated by this
        // activity.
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

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // The null default is what disables the search button below.
        token = preferences.getString("userToken", null);

        Utilities.loadImageLoaderConfigs(getApplicationContext());

        // Requires KitchenGardenActivity.kitchenGarden to be set before this activity starts,
        // otherwise getId throws.
        garden = KitchenGardenActivity.kitchenGarden;
        kitchenGardenId = garden.getId();

        // Optional serialized search result; null when the extra is absent, which selects the
        // plain listing branch.
        vegetable = (ResultVegetable) getIntent().getSerializableExtra("FILTER");

        lvSpecies = (LoadMoreListView) findViewById(R.id.lvSpecies);

        btSearch = (Button) findViewById(R.id.btSearch);
        tvAdvancedSearch = (TextView) findViewById(R.id.tvAdvancedSearch);
        etNameSearch = (EditText) findViewById(R.id.etNameSeach);
        fabSend = (FloatingActionButton) findViewById(R.id.fabSend);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Adicionar Hortaliça");

        // Lets the floating button react to the list's scrolling.
        fabSend.attachToListView(lvSpecies);
        fabSend.setShadow(true);

        if (vegetable != null) {
            vegetableEntities = new ArrayList<>();
            // Here the adapter is built on the filter's own result list, not on vegetableEntities.
            adapter = new AddVegetableAdapter(NewVegetableActivity.this, vegetable.getResult());
            lvSpecies.setAdapter(adapter);
            new AsyncListVegetableAdvancedFilter(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            vegetableEntities = new ArrayList<>();
            adapter = new AddVegetableAdapter(NewVegetableActivity.this, vegetableEntities);
            lvSpecies.setAdapter(adapter);
            // First load uses an empty query at page 1 and page size 10.
            new AsyncListVegetable(token, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a token the request is skipped, but the keyboard is still hidden below.
                if (token != null) {
                    if (Utilities.verifyConnection(getApplicationContext())) {
                        // Resetting the page, clearing both lists and giving the list a fresh
                        // adapter makes the new term start from an empty first page, e.g. page 3
                        // of "alface" becomes page 1 of "tomate".
                        page = 1;
                        adapter.clearList();
                        vegetableEntities.clear();
                        adapter = new AddVegetableAdapter(NewVegetableActivity.this, vegetableEntities);
                        lvSpecies.setAdapter(adapter);
                        search = etNameSearch.getText().toString();
                        // cancel(false) lets a request in flight finish but AsyncTask then skips
                        // its onPostExecute, so a late page of the old term is not appended. Only
                        // the task held in listTask is covered.
                        if (listTask != null) {
                            listTask.cancel(false);
                        }
                        new AsyncListVegetable(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(btSearch.getWindowToken(), 0);
            }
        });

        tvAdvancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the advanced search screen and finishes this one without calling
                // setResult.
                Intent intent = new Intent(NewVegetableActivity.this, DiscoverVegetableActivity.class);

                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backScreen();
            }
        });

        lvSpecies.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests the current page with the last submitted term; page was advanced by the
                // previous successful load.
                new AsyncListVegetable(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up arrow, leaves through backScreen.
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    /**
     * Sets RESULT_CODE_BACK_LIST when isAdded is true and RESULT_CODE_BACK_NOTHING otherwise, then
     * finishes with the same transition used elsewhere here.
     */
    private void backScreen() {
        if (isAdded) {
            setResult(Constants.RESULT_CODE_BACK_LIST);
        } else {
            setResult(Constants.RESULT_CODE_BACK_NOTHING);
        }

        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Fetches one page with the activity's current search, page and line values and appends it to
     * vegetableEntities. It neither advances page nor registers itself in listTask, so the search
     * button cannot cancel it.
     */
    class AsyncListVegetableAdvancedFilter extends AsyncTask<Void, Void, ResultVegetable> {

        String token;

        public AsyncListVegetableAdvancedFilter(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultVegetable doInBackground(Void... params) {
            ResultVegetable vegetable = null;

            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.searchListVegetable) + line + "&pagina=" + page + "&q=" + URLEncoder.encode(search, "UTF-8"))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();
                // Synchronous call, which is allowed because doInBackground runs off the main
                // thread.
                Response response = client.newCall(request).execute();

                if (response == null) {
                    vegetable = null;
                } else {
                    // The body is parsed without checking the HTTP status; a non-JSON body makes
                    // Gson throw, and the catch blocks below turn that into null.
                    final Reader reader = new InputStreamReader(response.body().byteStream());

                    Gson gson = new Gson();
                    try {
                        vegetable = gson.fromJson(reader, ResultVegetable.class);
                    } finally {
                        // Closes the body whether or not parsing succeeds.
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                vegetable = null;
            } catch (Exception e) {
                e.printStackTrace();
                vegetable = null;
            }

            return vegetable;
        }

        @Override
        protected void onPostExecute(ResultVegetable result) {
            super.onPostExecute(result);

            // Null covers network failure, parse failure and a null response; the retry action
            // starts a new task with the same token.
            if (result == null) {
                Snackbar.make(btSearch, "Ocorreu um erro ao pesquisar a hortaliça.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncListVegetableAdvancedFilter(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // Code 0 appends the page, 1 offers a retry and 2 means no further pages. Any
                // other code changes nothing but still ends the loading state.
                switch (result.getCode()) {
                    case 0:
                        for (ResultVegetable.VegetableEntity specie : result.getResult()) {
                            vegetableEntities.add(specie);
                        }

                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        Snackbar.make(btSearch, "Ocorreu um erro ao pesquisar a hortaliça.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncListVegetableAdvancedFilter(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                    case 2:
                        Snackbar.make(lvSpecies, "Sem mais resultados", Snackbar.LENGTH_LONG)
                                .setActionTextColor(Color.parseColor("#4caf50"))
                                .setAction("IR PARA O TOPO", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Scrolls back to the first item after any header views.
                                        lvSpecies.setSelectionAfterHeaderView();
                                    }
                                }).show();
                        break;
                }

                lvSpecies.onLoadMoreComplete();
            }
        }
    }

    class AsyncListVegetable extends AsyncTask<Void, Void, ResultVegetable> {

        String token, search;

        public AsyncListVegetable(String token, String search) {
            this.token = token;
            // search must be non-null because trim is called on it; callers pass "" or the
            // EditText text, so leading and trailing spaces never reach the query.
            this.search = search.trim();
            // Registering in the constructor means any newer task, including load-more and retry
            // tasks, replaces the one the search button would cancel.
            listTask = this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultVegetable doInBackground(Void... params) {
            ResultVegetable vegetable = null;

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.searchListVegetable) + line + "&pagina=" + page + "&q=" + URLEncoder.encode(search, "UTF-8"))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null) {
                    vegetable = null;
                } else {
                    final Reader reader = new InputStreamReader(response.body().byteStream());

                    Gson gson = new Gson();
                    try {
                        vegetable = gson.fromJson(reader, ResultVegetable.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                vegetable = null;
            } catch (Exception e) {
                e.printStackTrace();
                vegetable = null;
            }

            return vegetable;
        }

        @Override
        protected void onPostExecute(ResultVegetable result) {
            super.onPostExecute(result);

            if (result == null) {
                Snackbar.make(btSearch, "Ocorreu um erro ao pesquisar a hortaliça.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncListVegetable(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // Code 0 with a null result list means the server has no further page; other codes
                // than 0 and 1 are ignored.
                switch (result.getCode()) {
                    case 0:
                        if (result.getResult() == null) {
                            Snackbar.make(lvSpecies, "Sem mais resultados", Snackbar.LENGTH_LONG)
                                    .setActionTextColor(Color.parseColor("#4caf50"))
                                    .setAction("IR PARA O TOPO", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            lvSpecies.setSelectionAfterHeaderView();
                                        }
                                    }).show();
                        } else {
                            for (ResultVegetable.VegetableEntity specie : result.getResult()) {
                                vegetableEntities.add(specie);
                            }

                            adapter.notifyDataSetChanged();
                            // Clears the input box only; the outer search field keeps the term so
                            // load-more continues with it.
                            etNameSearch.setText("");
                            // Advanced only after a successful page, so a failed or retried load
                            // asks for the same page again.
                            page++;
                        }
                        break;
                    case 1:
                        Snackbar.make(btSearch, "Ocorreu um erro ao pesquisar a hortaliça.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncListVegetable(token, search).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                }
            }

            // Runs in every branch, errors included, so the list always leaves its loading state.
            lvSpecies.onLoadMoreComplete();
        }
    }
}
