/*
 * Advanced species search screen. It lets the user pick a category from a spinner filled by a
 * network request, plus any number of leaf and flower colour tiles from two fixed local lists. On
 * confirm, the selections are collected, reshaped into an AdvancedFilterFormattedEntity, and
 * POSTed as JSON with the stored user token. A success result is handed to NewSpecieActivity. Both
 * background tasks are inner classes that read and update the activity's shared lists, adapters
 * and views on the UI thread. Every way back leads to DiscoverSpecieActivity.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.FlowerAdapter;
import br.com.prilatix.adapter.LeafAdapter;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownAdapter;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import br.com.prilatix.entity.ResultDropdownEntity;
import br.com.prilatix.entity.SpecieVegetable.AdvancedFilterEntity;
import br.com.prilatix.entity.SpecieVegetable.AdvancedFilterFormattedEntity;
import br.com.prilatix.entity.SpecieVegetable.FlowerEntity;
import br.com.prilatix.entity.SpecieVegetable.LeafEntity;
import br.com.prilatix.entity.SpecieVegetable.ResultSpecie;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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

public class AdvancedFilterActivity extends AppCompatActivity {

    /**
     * Controles/objetos visuais.
     */
    private Spinner spCategory;
    /**
     * Shows the fixed leaf tiles; the selected flag on each LeafEntity is what getSelectedLeaf
     * later reads.
     */
    private GridView gridLeaf;
    private GridView gridFlower;
    private Button btConfirm;
    private TextView tvCancel;
    private LinearLayout llTransparenceLoad;
    private ImageView imgReloadCategory;

    /**
     * Variáveis utilizadas para operações diversas.
     */
    private List<DropdownEntity> categoryEntities;
    /**
     * Wraps the same categoryEntities list instance, so AsyncLoadCategories only needs to refill
     * that list and call notifyDataSetChanged.
     */
    private SpinnerDropdownAdapter categoryAdapter;
    /**
     * Filled once in onCreate with ten unselected entries and never replaced, so the adapter and
     * getSelectedLeaf always see the same objects.
     */
    private List<LeafEntity> leafEntities;
    private LeafAdapter leafAdapter;
    private List<FlowerEntity> flowerEntities;
    private FlowerAdapter flowerAdapter;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate; it is null when the preference key has never been written, since null
     * is the default passed to getString.
     */
    private String token;

    /**
     * Google Analytics.
     */
    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library's wrapper so its font handling
        // applies to views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_filter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The lists must exist before the adapters are built, because each adapter is given these
        // exact instances and later changes go through them.
        categoryEntities = new ArrayList<>();
        leafEntities = new ArrayList<>();
        flowerEntities = new ArrayList<>();

        spCategory = (Spinner) findViewById(R.id.spCategory);
        gridLeaf = (GridView) findViewById(R.id.gridLeaf);
        gridFlower = (GridView) findViewById(R.id.gridFlower);
        imgReloadCategory = (ImageView) findViewById(R.id.imgReloadCategory);
        btConfirm = (Button) findViewById(R.id.btConfirm);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);

        // The file name and key must match the ones used wherever the token is stored, otherwise
        // token stays null.
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        tracker = Utilities.getTrackerGA(getApplicationContext(), "ESPECIE");

        // Loaded before the adapters are created so the grids show all ten tiles on first layout.
        loadLeafEntities();
        loadFlowerEntities();

        categoryAdapter = new SpinnerDropdownAdapter(AdvancedFilterActivity.this, categoryEntities);
        leafAdapter = new LeafAdapter(AdvancedFilterActivity.this, leafEntities);
        flowerAdapter = new FlowerAdapter(AdvancedFilterActivity.this, flowerEntities);

        spCategory.setAdapter(categoryAdapter);
        gridLeaf.setAdapter(leafAdapter);
        gridFlower.setAdapter(flowerAdapter);

        // Without a connection no category request is made, so the spinner stays empty until the
        // reload icon is tapped.
        if (Utilities.verifyConnection(getApplicationContext())) {
            new AsyncLoadCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        /**
         * Listener para solicitar uma nova requisição da listagem de categoria.
         */
        imgReloadCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not check connectivity first; a failed request ends in the error snackbar
                // from onPostExecute.
                new AsyncLoadCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        /**
         * Listener para cancelar e voltar a tela de busca.
         */
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScreen();
            }
        });

        /**
         * Listener para realizar a pesquisa solicitando a requisição do filtro avançado.
         */
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA ESPECIE")
                        .setAction("PESQUISAR")
                        .setLabel("PESQUISA AVANÇADA DE ESPECIE")
                        .setValue(1)
                        .build());

                /**
                 * Recuperando a categoria selecionada, as folhas selecionadas
                 * e por fim as flores selecionadas.
                 */
                if (spCategory.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    Toast.makeText(getApplicationContext(), "Ocorreu um erro ao buscar lista de categorias.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The adapter returns the DropdownEntity at that index of categoryEntities, and
                // its id becomes the filter's categoryId.
                DropdownEntity dropdownEntity = (DropdownEntity) categoryAdapter.getItem(spCategory.getSelectedItemPosition());
                List<LeafEntity> leafResult = getSelectedLeaf();
                List<FlowerEntity> flowerResult = getSelectedFlower();

                AdvancedFilterEntity advancedFilterEntity = new AdvancedFilterEntity(dropdownEntity, leafResult, flowerResult);

                if (Utilities.verifyConnection(getApplicationContext())) {
                    // The formatted filter is built here on the UI thread, so later taps on the
                    // tiles do not change a request already started or its retries.
                    new AsyncAdvancedListSpecie(token, getAdvancedFilter(advancedFilterEntity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Método responsável por recuperar todos as flores marcadas durante a pesquisa avançada.
     */
    private List<FlowerEntity> getSelectedFlower() {
        // Single pass over the fixed list that keeps its order. With nothing selected it returns
        // an empty list, and getAdvancedFilter then never calls setFlower.
        List<FlowerEntity> flowerEntities = new ArrayList<>();
        for (FlowerEntity flowerEntity : this.flowerEntities) {
            if (flowerEntity.isSelected()) {
                flowerEntities.add(flowerEntity);
            }
        }

        return flowerEntities;
    }

    /**
     * Método responsável por recuperar todos as folhas marcadas durante a pesquisa avançada.
     */
    private List<LeafEntity> getSelectedLeaf() {
        // Same pass as getSelectedFlower, over the leaf list.
        List<LeafEntity> leafEntities = new ArrayList<>();
        for (LeafEntity leafEntity : this.leafEntities) {
            if (leafEntity.isSelected()) {
                leafEntities.add(leafEntity);
            }
        }

        return leafEntities;
    }

    /**
     * Método responsável por recuperar todas as entidades do filtro transformado para ser enviado
     * no corpo da requisição.
     */
    private AdvancedFilterFormattedEntity getAdvancedFilter(AdvancedFilterEntity advancedFilterEntity) {
        // The category id is always set. setFlower and setLeaf are called only when their lists
        // are non-empty, each with a new list holding the same entity objects. For example, one
        // red flower and no leaves gives a categoryId and a one-element flower list, and setLeaf
        // is never called.
        AdvancedFilterFormattedEntity advancedFilterFormattedEntity = new AdvancedFilterFormattedEntity();

        advancedFilterFormattedEntity.setCategoryId(advancedFilterEntity.getCategory().getId());

        if (!advancedFilterEntity.getFlowers().isEmpty()) {
            List<FlowerEntity> flowerIds = new ArrayList<>();
            for (FlowerEntity flowerEntity : advancedFilterEntity.getFlowers()) {
                flowerIds.add(flowerEntity);
            }

            advancedFilterFormattedEntity.setFlower(flowerIds);
        }

        if (!advancedFilterEntity.getLeafs().isEmpty()) {
            List<LeafEntity> leafIds = new ArrayList<>();
            for (LeafEntity leafsEntity : advancedFilterEntity.getLeafs()) {
                leafIds.add(leafsEntity);
            }

            advancedFilterFormattedEntity.setLeaf(leafIds);
        }

        return advancedFilterFormattedEntity;
    }

    /**
     * Ten fixed entries, each with an identifier string, a label, a mipmap icon and selected set
     * to false. The identifier strings repeat in the same order in loadFlowerEntities.
     */
    private final void loadLeafEntities() {
        leafEntities.add(new LeafEntity("_9OWRzVDBDw", "Blue Leaf",
                R.mipmap.ic_leaf_blue, false));
        leafEntities.add(new LeafEntity("LY2PY0I8dSQ", "Brown Leaf",
                R.mipmap.ic_leaf_brown, false));
        leafEntities.add(new LeafEntity("UdOqALCvOrw", "Green Leaf",
                R.mipmap.ic_leaf_green, false));
        leafEntities.add(new LeafEntity("51wcGBZ6l_c", "Lilac Leaf",
                R.mipmap.ic_leaf_lilac, false));
        leafEntities.add(new LeafEntity("-WPplsufsyw", "Orange Leaf",
                R.mipmap.ic_leaf_orange, false));
        leafEntities.add(new LeafEntity("w5xAGdDmEk8", "Pink Leaf",
                R.mipmap.ic_leaf_pink, false));
        leafEntities.add(new LeafEntity("7s4vYC8Vr7E", "Purple Leaf",
                R.mipmap.ic_leaf_purple, false));
        leafEntities.add(new LeafEntity("EdgzMMMfv54", "Red Leaf",
                R.mipmap.ic_leaf_red, false));
        leafEntities.add(new LeafEntity("FWI6WZ9XN7Y", "Violet Leaf",
                R.mipmap.ic_leaf_violet, false));
        leafEntities.add(new LeafEntity("vag67RmqOuI", "Yellow Leaf",
                R.mipmap.ic_leaf_yellow, false));
    }

    /**
     * Mirrors loadLeafEntities with the same ten identifier strings in the same order, but uses
     * flower labels and drawable icons.
     */
    private final void loadFlowerEntities() {
        flowerEntities.add(new FlowerEntity("_9OWRzVDBDw", "Blue Flower",
                R.drawable.ic_flower_blue, false));
        flowerEntities.add(new FlowerEntity("LY2PY0I8dSQ", "Brown Flower",
                R.drawable.ic_flower_brown, false));
        flowerEntities.add(new FlowerEntity("UdOqALCvOrw", "Green Flower",
                R.drawable.ic_flower_green, false));
        flowerEntities.add(new FlowerEntity("51wcGBZ6l_c", "Lilac Flower",
                R.drawable.ic_flower_lilac, false));
        flowerEntities.add(new FlowerEntity("-WPplsufsyw", "Orange Flower",
                R.drawable.ic_flower_orange, false));
        flowerEntities.add(new FlowerEntity("w5xAGdDmEk8", "Pink Flower",
                R.drawable.ic_flower_pink, false));
        flowerEntities.add(new FlowerEntity("7s4vYC8Vr7E", "Purple Flower",
                R.drawable.ic_flower_purple, false));
        flowerEntities.add(new FlowerEntity("EdgzMMMfv54", "Red Flower",
                R.drawable.ic_flower_red, false));
        flowerEntities.add(new FlowerEntity("FWI6WZ9XN7Y", "Violet Flower",
                R.drawable.ic_flower_violet, false));
        flowerEntities.add(new FlowerEntity("vag67RmqOuI", "Yellow Flower",
                R.drawable.ic_flower_yellow, false));
    }

    /**
     * Every menu item, including the up arrow enabled in onCreate, is handled as a return to the
     * search screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour so back always opens DiscoverSpecieActivity instead
        // of whatever is below this activity on the stack.
        backScreen();
    }

    /**
     * Opens DiscoverSpecieActivity explicitly and finishes this one. overridePendingTransition
     * comes after startActivity and finish so the custom animations replace the default
     * transition.
     */
    private void backScreen() {
        Intent intent = new Intent(AdvancedFilterActivity.this, DiscoverSpecieActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sends a screen view each time the activity becomes visible, not only when it is created.
        tracker.send(new HitBuilders
                .ScreenViewBuilder()
                .build());
    }

    /**
     * AsyncTask para realizar a requisição e recuperar dados da listagem de categoria.
     */
    class AsyncLoadCategories extends AsyncTask<Void, Void, ResultDropdownEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... voids) {
            ResultDropdownEntity resultDropdownEntity = null;
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.listCategoryDropdown))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    resultDropdownEntity = null;
                } else {
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        resultDropdownEntity = new Gson().fromJson(inputStreamReader, ResultDropdownEntity.class);
                    } finally {
                        // Closing the body in finally releases the connection even when Gson
                        // throws during parsing.
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                resultDropdownEntity = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                resultDropdownEntity = null;
            }

            return resultDropdownEntity;
        }

        @Override
        protected void onPostExecute(ResultDropdownEntity resultDropdownEntity) {
            super.onPostExecute(resultDropdownEntity);

            // Only code 0 counts as success. Clearing first means a reload replaces the list
            // instead of appending duplicates; for example, two successful loads of 5 categories
            // leave 5 items, not 10.
            if (resultDropdownEntity != null && resultDropdownEntity.getCode() == 0) {
                categoryEntities.clear();
                for (DropdownEntity dropdownEntity : resultDropdownEntity.getResult()) {
                    categoryEntities.add(dropdownEntity);
                }

                categoryAdapter.notifyDataSetChanged();
            } else {
                // Any failure, whether null or a non-zero code, offers a retry that starts a fresh
                // task, since an AsyncTask instance can run only once.
                Snackbar.make(spCategory, "Ocorreu um erro ao buscar lista de categorias.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncLoadCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            }
        }
    }

    /**
     * AsyncTask para executar a requisição com as informações do filtro criado.
     */
    class AsyncAdvancedListSpecie extends AsyncTask<Void, Void, ResultSpecie> {

        /**
         * Shadows the activity's token field; the value is fixed when the task is constructed and
         * is reused by the retry actions.
         */
        String token;
        AdvancedFilterFormattedEntity advancedFilterFormattedEntity;

        public AsyncAdvancedListSpecie(String token, AdvancedFilterFormattedEntity advancedFilterFormattedEntity) {
            this.token = token;
            this.advancedFilterFormattedEntity = advancedFilterFormattedEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The overlay stays visible until onPostExecute hides it, which happens on every
            // outcome.
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultSpecie doInBackground(Void... voids) {
            ResultSpecie resultSpecie = null;

            try {
                OkHttpClient client = new OkHttpClient();

                // Gson serializes only the fields set by getAdvancedFilter, and the result is sent
                // as the POST body with the media type from Constants.JSON.
                RequestBody formBody = RequestBody.create(Constants.JSON, new Gson().toJson(advancedFilterFormattedEntity));

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.advancedSpecieFilter))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();
                if (response == null) {
                    resultSpecie = null;
                } else {
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        resultSpecie = new Gson().fromJson(inputStreamReader, ResultSpecie.class);
                    } finally {
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                resultSpecie = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                resultSpecie = null;
            }

            return resultSpecie;
        }

        @Override
        protected void onPostExecute(ResultSpecie resultSpecie) {
            super.onPostExecute(resultSpecie);

            // Hidden before the result is examined, so the overlay does not stay up after an
            // error, a retry prompt or navigation.
            llTransparenceLoad.setVisibility(View.GONE);

            if (resultSpecie == null) {
                Snackbar.make(btConfirm, "Ocorreu um erro ao pesquisar os dados da sua espécie.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The retry reuses the same filter object, so it repeats exactly
                                // the search that failed.
                                new AsyncAdvancedListSpecie(token, advancedFilterFormattedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // 0 opens the results screen with the whole ResultSpecie under the "FILTER" extra.
                // 1 offers a retry. 2 reports that nothing was found. Any other code leaves the
                // screen as it is, with no message.
                switch (resultSpecie.getCode()) {
                    case 0: {
                        Intent intent = new Intent(AdvancedFilterActivity.this, NewSpecieActivity.class);
                        intent.putExtra("FILTER", resultSpecie);
                        startActivity(intent);
                        // Finishing here means back from the results screen cannot return to this
                        // activity.
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                    }
                    break;
                    case 1: {
                        Snackbar.make(btConfirm, "Ocorreu um erro ao pesquisar os dados da sua espécie.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncAdvancedListSpecie(token, advancedFilterFormattedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                    }
                    break;
                    case 2: {
                        Toast.makeText(getApplicationContext(), "Nenhum resultado encontrado.", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }

}
