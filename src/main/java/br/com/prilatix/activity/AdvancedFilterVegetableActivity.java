/*
 * Lets the user narrow a vegetable search by water need, ideal climate and source, using three
 * dropdowns filled from the server, then posts the chosen ids to a filter endpoint. onCreate reads
 * the stored token and starts three fetch tasks at once on the thread pool. Each task GETs one
 * list, parses it with Gson into a ResultDropdownEntity and, back on the main thread, refills the
 * list behind its spinner's adapter. Spinner listeners copy the selected item's id into the
 * waterNeed, climate and source fields, and the confirm button passes those ids and the token to
 * AsyncAdvancedListVegetable. Failed requests show a snackbar whose action relaunches the same
 * kind of task; a successful filter opens NewVegetableActivity with the result, while cancel, back
 * and the up arrow return to DiscoverVegetableActivity.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownAdapter;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import br.com.prilatix.entity.ResultDropdownEntity;
import br.com.prilatix.entity.SpecieVegetable.ResultVegetable;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AdvancedFilterVegetableActivity extends AppCompatActivity {

    private Button btConfirm;
    private Spinner spWaterNeed;
    private Spinner spIdealClimate;
    private Spinner spSource;
    private SharedPreferences preferences;
    /**
     * Session token read once in onCreate and sent as the Authentication header on all four
     * requests; it is null when no userToken is stored.
     */
    private String token;

    /**
     * Each entity list below is filled in place by its fetch task and never replaced, so the
     * adapter built over it in onCreate keeps pointing at the same list object.
     */
    private List<DropdownEntity> waterNeedEntities;
    private SpinnerDropdownAdapter waterNeedAdapter;

    private List<DropdownEntity> climateEntities;
    private SpinnerDropdownAdapter climateAdapter;

    private List<DropdownEntity> sourceEntities;
    private SpinnerDropdownAdapter sourceAdapter;

    private TextView tvCancel;

    /**
     * Ids of the currently selected dropdown items, written only by the spinner listeners; they
     * stay null until a spinner reports a selection.
     */
    private String waterNeed;
    private String climate;
    private String source;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_filter_vegetable);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Recupera o login preferences
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // The token is captured here once with a null default, so a token saved after this point
        // in the session is not seen by this screen.
        token = preferences.getString("userToken", null);

        tvCancel = (TextView) findViewById(R.id.tvCancel);
        btConfirm = (Button) findViewById(R.id.btConfirm);

        //Spinners
        spWaterNeed = (Spinner) findViewById(R.id.spWaterNeed);
        spIdealClimate = (Spinner) findViewById(R.id.spIdealClimate);
        spSource = (Spinner) findViewById(R.id.spSource);

        // The three fetches run in parallel on the thread pool executor rather than one after
        // another. They start before the lists and adapters below exist, which works because
        // onPostExecute runs on the main thread and so cannot run until onCreate has returned.
        if(Utilities.verifyConnection(getApplicationContext())) {
            new AsyncDropdownWaterNeed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncDropdownClimate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncDropdownSource().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        //Cria as listas de entidades
        waterNeedEntities = new ArrayList<DropdownEntity>();
        climateEntities = new ArrayList<DropdownEntity>();
        sourceEntities = new ArrayList<DropdownEntity>();

        //Cria os adapters de cada spinner
        waterNeedAdapter = new SpinnerDropdownAdapter(this, waterNeedEntities);
        sourceAdapter = new SpinnerDropdownAdapter(this, sourceEntities);
        climateAdapter = new SpinnerDropdownAdapter(this, climateEntities);

        //Atribui o adapter para os spinners
        spWaterNeed.setAdapter(waterNeedAdapter);
        spIdealClimate.setAdapter(climateAdapter);
        spSource.setAdapter(sourceAdapter);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScreen();
            }
        });

        // The current field values are copied into the new task at click time, so changing a
        // spinner while the request runs does not change what it sends.
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utilities.verifyConnection(getApplicationContext())) {
                    new AsyncAdvancedListVegetable(token, waterNeed, source, climate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
            }
        });

        spIdealClimate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes climateEntities directly, which holds because
                // climateAdapter is built on that same list; Android spinners also report their
                // initial selection, so this usually runs once the list first gets items.
                climate = climateEntities.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spWaterNeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Same lookup as the climate listener, against the list behind waterNeedAdapter.
                waterNeed = waterNeedEntities.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Same lookup again, against the list behind sourceAdapter.
                source = sourceEntities.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Every menu item leads back, including the toolbar's up arrow, since the item id is never
     * checked; returning true marks the event handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        // The hardware back key takes the same route as cancel and up, so this screen is never
        // left by a plain back-stack pop.
        backScreen();
    }

    /**
     * Starts DiscoverVegetableActivity as a new activity and finishes this one;
     * overridePendingTransition must come right after startActivity and finish for the custom
     * animation to apply to this switch.
     */
    private void backScreen() {
        Intent intent = new Intent(AdvancedFilterVegetableActivity.this, DiscoverVegetableActivity.class);
        startActivity(intent);
        finish();

        /* Animação de transição */
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Fetches the water-need options; the three dropdown tasks differ only in the URL string
     * resource, the target list and adapter, and the error text.
     */
    class AsyncDropdownWaterNeed extends AsyncTask<Void, Void, ResultDropdownEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... voids) {
            ResultDropdownEntity result = null;

            // Any failure, whether a network IOException or a runtime error such as a missing body
            // or malformed JSON, is printed and turned into a null result, so onPostExecute has a
            // single error path.
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownWaterNeed))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null)
                    result = null;
                else {
                    try {
                        Gson gson = new Gson();
                        // Gson reads straight from the body's byte stream, and the finally block
                        // closes the response so its connection is released even when parsing
                        // throws.
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        result = gson.fromJson(streamReader, ResultDropdownEntity.class);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultDropdownEntity resultDropdownEntity) {
            super.onPostExecute(resultDropdownEntity);

            // Both null and any non-zero code count as failure, and code 0 is success. The retry
            // builds a new task because an AsyncTask instance can run only once.
            if (resultDropdownEntity == null || resultDropdownEntity.getCode() != 0) {
                Snackbar.make(spWaterNeed, "Ocorreu um erro ao buscar lista de necessidades hídricas", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncDropdownWaterNeed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else if (resultDropdownEntity.getCode() == 0) {
                // Clearing and then adding keeps the list object the adapter holds; a reply of
                // three items, for example, replaces whatever was shown with exactly those three.
                waterNeedEntities.clear();
                for (DropdownEntity entity : resultDropdownEntity.getResult())
                    waterNeedEntities.add(entity);

                waterNeedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the climate options from R.string.dropdownClimate, with the same parsing and error
     * handling as the water-need task.
     */
    class AsyncDropdownClimate extends AsyncTask<Void, Void, ResultDropdownEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... voids) {
            ResultDropdownEntity result = null;

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownClimate))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null)
                    result = null;
                else {
                    try {
                        Gson gson = new Gson();
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        result = gson.fromJson(streamReader, ResultDropdownEntity.class);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultDropdownEntity resultDropdownEntity) {
            super.onPostExecute(resultDropdownEntity);

            // Same success rule as the other dropdowns: only code 0 refills the list, and anything
            // else offers a retry anchored to the climate spinner.
            if (resultDropdownEntity == null || resultDropdownEntity.getCode() != 0) {
                Snackbar.make(spIdealClimate, "Ocorreu um erro ao buscar lista de climas", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncDropdownClimate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else if (resultDropdownEntity.getCode() == 0) {
                climateEntities.clear();
                for (DropdownEntity entity : resultDropdownEntity.getResult())
                    climateEntities.add(entity);

                climateAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the source options from R.string.dropdownSource, with the same parsing and error
     * handling as the other dropdown tasks.
     */
    class AsyncDropdownSource extends AsyncTask<Void, Void, ResultDropdownEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... voids) {
            ResultDropdownEntity result = null;

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownSource))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null)
                    result = null;
                else {
                    try {
                        Gson gson = new Gson();
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        result = gson.fromJson(streamReader, ResultDropdownEntity.class);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultDropdownEntity resultDropdownEntity) {
            super.onPostExecute(resultDropdownEntity);

            // A null or non-zero reply leaves the source list unchanged and offers a retry
            // anchored to the source spinner.
            if (resultDropdownEntity == null || resultDropdownEntity.getCode() != 0) {
                Snackbar.make(spSource, "Ocorreu um erro ao buscar lista de origens", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncDropdownSource().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else if (resultDropdownEntity.getCode() == 0) {
                sourceEntities.clear();
                for (DropdownEntity entity : resultDropdownEntity.getResult())
                    sourceEntities.add(entity);

                sourceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts the three selected ids as form fields and acts on the filter reply. Its fields shadow
     * the activity fields of the same names, so inside this class token, waterNeed, source and
     * climate mean the values captured at construction.
     */
    class AsyncAdvancedListVegetable extends AsyncTask<Void, Void, ResultVegetable> {

        String token;
        String waterNeed;
        String source;
        String climate;

        public AsyncAdvancedListVegetable(String token, String waterNeed, String source, String climate) {
            this.token = token;
            this.waterNeed = waterNeed;
            this.source = source;
            this.climate = climate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultVegetable doInBackground(Void... voids) {
            ResultVegetable result = null;

            try {
                OkHttpClient client = new OkHttpClient();

                // The form field names are the server's parameter names; each value is the id of
                // the item last selected in the matching spinner.
                FormBody formBody = new FormBody.Builder()
                        .add("idNecessidadeHidrica", waterNeed)
                        .add("idClima", climate)
                        .add("idOrigem", source)
                        .build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.advancedVegetableFilter))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                // A failure here or in parsing ends up as a null result through the catch blocks
                // below, the same way as in the dropdown tasks.
                Response response = client.newCall(request).execute();

                if (response == null)
                    result = null;
                else {
                    try {
                        Gson gson = new Gson();
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        result = gson.fromJson(streamReader, ResultVegetable.class);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultVegetable resultVegetable) {
            super.onPostExecute(resultVegetable);

            // A null result covers any exception in doInBackground. The retry rebuilds the task
            // from this task's own fields, so it resends exactly the failed request rather than
            // whatever the spinners now show.
            if (resultVegetable == null) {
                Snackbar.make(btConfirm, "Ocorreu um erro ao buscar a hortaliça.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncAdvancedListVegetable(AsyncAdvancedListVegetable.this.token, waterNeed, source, climate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // Code 0 forwards the whole result to NewVegetableActivity under the FILTER key
                // and closes this screen; code 1 is a server error with a retry; code 2 means
                // nothing matched and only shows a toast. Any other code falls through with no
                // feedback.
                switch (resultVegetable.getCode()) {
                    case 0:
                        Intent intent = new Intent(AdvancedFilterVegetableActivity.this, NewVegetableActivity.class);
                        intent.putExtra("FILTER", resultVegetable);
                        startActivity(intent);
                        // Finishing here means that leaving the result screen does not return to
                        // this filter form by a back-stack pop.
                        finish();

                        /* Animação de transição */
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 1:
                        Snackbar.make(btConfirm, "Ocorreu um erro ao buscar a hortaliça.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncAdvancedListVegetable(AsyncAdvancedListVegetable.this.token, waterNeed, source, climate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), "Nenhuma hortaliça encontrada.", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
