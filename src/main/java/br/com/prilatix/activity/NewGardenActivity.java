/*
 * Lets a signed-in user register a new garden from a name and a city chosen among cached
 * suggestions, then posts both to the server. onCreate reads the stored user token, wires the send
 * button and the city picker, and fills the autocomplete from the locally loaded city list. A send
 * click passes through validate, which accepts the city only when its text still matches the
 * suggestion last picked. AsyncAddGarden then posts the form off the UI thread and, back on it,
 * either closes the screen with a list result or offers a retry.
 */
package br.com.prilatix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ResultCityEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.fragment.SearchSpecieFragment;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewGardenActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    /**
     * Read once in onCreate; null when no token is stored, and passed as-is into every request
     * built by AsyncAddGarden.
     */
    private String token;
    private AutoCompleteTextView etCity;
    private TextView tvErrorCity, tvErrorNameGarden;
    private FloatingActionButton fabSendNewGarden;
    private EditText etGardenName;
    /**
     * Null when the cached city list could not be loaded; adapter then stays null, no suggestions
     * appear, idCity stays -1 and validate always rejects the city.
     */
    private ResultCityEntity resultCityEntity;
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapter;
    // -1 until a city is picked from the suggestions
    private int idCity = -1;
    // Name of the city last picked from the suggestions
    private String nameCity;
    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its custom fonts to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_garden);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        etCity = (AutoCompleteTextView) findViewById(R.id.etCity);
        tvErrorCity = (TextView) findViewById(R.id.tvErrorCity);
        fabSendNewGarden = (FloatingActionButton) findViewById(R.id.fabSendNewGarden);
        tvErrorNameGarden = (TextView) findViewById(R.id.tvErrorNameGarden);
        etGardenName = (EditText) findViewById(R.id.etGardenName);
        // Tracker for the garden screen, used for both the send-click event and the screen view
        // sent in onStart.
        tracker = Utilities.getTrackerGA(getApplicationContext(), "JARDIM");

        fabSendNewGarden.setShadow(true);
        fabSendNewGarden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before validation, so every press is counted, including ones
                // rejected by validate or by the connection check.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA JARDIM")
                        .setAction("CADASTRAR")
                        .setLabel("INSERIR NOVO JARIDM")

                        .setValue(1)
                        .build());
                if (validate()) {
                    // Token, idCity and name are read at click time and copied into the task, so
                    // later edits to the form do not change a request already started.
                    if (Utilities.verifyConnection(getApplicationContext()))
                        new AsyncAddGarden(token, idCity, etGardenName.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });

        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText runs first, then idCity and nameCity are stored; nameCity keeps exactly
                // the text placed in the field, which validate compares with the current text.
                ResultCityEntity.CidadeEntity cidadeEntity = adapter.getItem(position);
                etCity.setText(cidadeEntity.getNome());
                idCity = cidadeEntity.getId();
                nameCity = cidadeEntity.getNome();
            }
        });

        resultCityEntity = Utilities.loadResultCities(getApplicationContext());
        if (resultCityEntity != null) {
            // The threshold of 3 opens the dropdown only after three characters, e.g. typing "Sa"
            // shows nothing while "San" lists matching cities.
            adapter = new ArrayAdapter<ResultCityEntity.CidadeEntity>(this, R.layout.layout_adapter_choosecity, resultCityEntity.getResult());
            etCity.setAdapter(adapter);
            etCity.setThreshold(3);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is handled as going back; with only the home arrow enabled this is the
        // up button.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    private void backScreen(int resultCode){
        // setResult must come before finish so the calling screen gets the code;
        // overridePendingTransition right after finish swaps in the exit animation.
        setResult(resultCode);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Checks both fields and marks every failing one, instead of stopping at the first. A city
     * passes only if it is non-empty and was chosen from the list (idCity != -1) without being
     * edited afterwards.
     */
    private boolean validate() {
        boolean ok = true;

        String kitchenGardenName = etGardenName.getText().toString();
        String city = etCity.getText().toString();

        if (kitchenGardenName.isEmpty()) {
            ok = false;
            tvErrorNameGarden.setVisibility(View.VISIBLE);
            tvErrorNameGarden.setText("Campo obrigatório");
            etGardenName.setBackgroundResource(R.drawable.shape_edit_text_error);
        }
        if (city.isEmpty()) {
            ok = false;
            tvErrorCity.setVisibility(View.VISIBLE);
            tvErrorCity.setText("Campo obrigatório.");
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else if(idCity == -1 || !city.equals(nameCity)) {
            ok = false;
            tvErrorCity.setVisibility(View.VISIBLE);
            tvErrorCity.setText("Selecione uma cidade para concluir.");
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
        }
        // Every call schedules a reset of both fields 3000 ms later, whether or not an error was
        // shown. Resets are never cancelled, so after clicks at 0 s and 2 s the errors from the
        // second click vanish at 3 s, one second after they appeared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etCity.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorCity.setVisibility(View.INVISIBLE);
                tvErrorCity.setText("");

                etGardenName.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorNameGarden.setVisibility(View.INVISIBLE);
                tvErrorNameGarden.setText("");
            }
        }, 3000);
        if (ok) return true;
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    class AsyncAddGarden extends AsyncTask<Void,Void,SimpleResultEntity>{

        /**
         * These fields snapshot the values given at creation and shadow the activity's token and
         * idCity, so each retry resends the same city and name.
         */
        ProgressDialog pd;
        String token;
        int idCity;
        String gardenName;

        public AsyncAddGarden(String token, int idCity, String gardenName) {
            this.token = token;
            this.idCity = idCity;
            this.gardenName = gardenName;
            // The dialog is bound to the activity, so the task has to be created on the UI thread
            // while the activity is alive.
            pd = new ProgressDialog(NewGardenActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Aguarde...");
            pd.setCanceledOnTouchOutside(false);
            // Non-cancelable so the user cannot dismiss it and send again while the request runs;
            // only onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity entity;
            try {
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("idCidade", String.valueOf(idCity))
                        .add("nome", gardenName)
                        .build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.garden))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();
                // The HTTP status is not checked; whatever body arrives is parsed as
                // SimpleResultEntity, and a parse failure ends in the catch blocks below as a null
                // result.
                Response response = client.newCall(request).execute();
                if (response == null) entity = null;
                else {
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        entity = new Gson().fromJson(isr, SimpleResultEntity.class);
                    } finally {
                        // Closing in finally releases the connection even when Gson throws.
                        response.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                entity = null;
            } catch (Exception e) {
                e.printStackTrace();
                entity = null;
            }
            return entity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity entity) {
            super.onPostExecute(entity);
            // The dialog is dismissed first so every outcome, failures included, unblocks the
            // screen.
            Utilities.dismissDialog(pd);
            if (entity == null) {
                // Null covers network errors, other exceptions and unparsable replies; the retry
                // action starts a fresh task with the same saved values.
                Snackbar.make(fabSendNewGarden, "Ocorreu um erro ao adicionar um novo jardim.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncAddGarden(token, idCity, gardenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
            } else {
                // Only codes 0, 1 and 2 are handled; any other code leaves the screen as it is
                // with no message once the dialog is gone.
                switch (entity.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Jardim adicionado com sucesso.", Toast.LENGTH_LONG).show();
                        // finish only schedules the teardown, so the static flag on
                        // SearchSpecieFragment is still set after backScreen returns.
                        backScreen(Constants.RESULT_CODE_BACK_LIST);
                        SearchSpecieFragment.isGarden = true;
                        break;
                    case 1:
                        Snackbar.make(fabSendNewGarden, "Ocorreu um erro ao adicionar um novo jardim.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncAddGarden(token, idCity, gardenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .show();
                        break;
                    case 2:
                        // Code 2 gets a message pointing at the chosen city, yet its retry still
                        // resends the same idCity.
                        Snackbar.make(fabSendNewGarden, "Ocorreu um erro ao adicionar um novo jardim. Verifique se sua cidade está correta", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncAddGarden(token, idCity, gardenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .show();
                        break;
                }
            }
        }
    }
}
