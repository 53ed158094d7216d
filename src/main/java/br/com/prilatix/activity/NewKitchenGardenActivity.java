/*
 * Lets a signed-in user register a new kitchen garden from a name and a city chosen among cached
 * suggestions, and posts them to the server. onCreate reads the stored token, wires the send
 * button and keeps idCity in step with the city field: picking a suggestion sets it, and any
 * change to the text resets it to -1 through a TextWatcher. A send click runs validate and, with a
 * connection, starts AsyncAddKitchenGarden, which posts the form off the UI thread. On code 0 the
 * screen closes with a list result; failures show a Snackbar with a retry.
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
import android.text.Editable;
import android.text.TextWatcher;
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

public class NewKitchenGardenActivity extends AppCompatActivity{

    private SharedPreferences preferences;
    /**
     * Read once in onCreate; null when no token is stored, and passed as-is into every request
     * built by AsyncAddKitchenGarden.
     */
    private String token;
    private AutoCompleteTextView etCity;
    private TextView tvErrorCity, tvErrorNameKitchenGarden;
    private FloatingActionButton fabSendNewKitchenGarden;
    private EditText etKitchenGardenName;
    /**
     * Null when the cached city list could not be loaded; adapter then stays null, no suggestions
     * appear and validate always rejects the city because idCity stays -1.
     */
    private ResultCityEntity resultCityEntity;
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapter;
    // -1 until a city is picked from the suggestions
    private int idCity = -1;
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
        setContentView(R.layout.activity_new_kitchen_garden);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);
        // Tracker for the kitchen-garden screen, used for the send-click event and the screen view
        // sent in onStart.
        tracker = Utilities.getTrackerGA(getApplicationContext(), "HORTA");

        etCity = (AutoCompleteTextView) findViewById(R.id.etCity);
        tvErrorCity = (TextView) findViewById(R.id.tvErrorCity);
        fabSendNewKitchenGarden = (FloatingActionButton) findViewById(R.id.fabSendNewKitchenGarden);
        tvErrorNameKitchenGarden = (TextView) findViewById(R.id.tvErrorNameKitchenGarden);
        etKitchenGardenName = (EditText) findViewById(R.id.etKitchenGardenName);

        fabSendNewKitchenGarden.setShadow(true);
        fabSendNewKitchenGarden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send Event to GA
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA HORTA")
                        .setAction("CADASTRAR")
                        .setLabel("CADASTRAR NOVA HORTA")

                        .setValue(1)
                        .build());
                // The event above is sent before this check, so rejected presses are tracked too;
                // token, idCity and name are copied into the task at click time, so later edits do
                // not alter a running request.
                if (validate()) {
                    if (Utilities.verifyConnection(getApplicationContext()))
                        new AsyncAddKitchenGarden(token, idCity, etKitchenGardenName.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });

        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText fires the TextWatcher, which resets idCity to -1, so idCity must be
                // assigned after setText or the picked city would always be lost.
                ResultCityEntity.CidadeEntity cidadeEntity = adapter.getItem(position);
                etCity.setText(cidadeEntity.getNome());
                idCity = cidadeEntity.getId();
            }
        });
        // onTextChanged also fires for the setText in onItemClick, which is why that listener
        // stores idCity afterwards. Example: pick a city and its id is stored; delete one letter
        // and idCity is -1 again until a suggestion is chosen.
        etCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops the picked city until a suggestion is chosen again.
                idCity = -1;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        resultCityEntity = Utilities.loadResultCities(getApplicationContext());
        if (resultCityEntity != null) {
            // The threshold of 3 opens the dropdown only after three characters, e.g. "Sa" shows
            // nothing while "San" lists matching cities.
            adapter = new ArrayAdapter<ResultCityEntity.CidadeEntity>(this, R.layout.layout_adapter_choosecity, resultCityEntity.getResult());
            etCity.setAdapter(adapter);
            etCity.setThreshold(3);
        }
    }

    /**
     * Checks both fields and flags each failing one rather than stopping at the first. A non-empty
     * city passes only when idCity is not -1, which the TextWatcher keeps true only while the text
     * is unchanged since a suggestion was picked.
     */
    private boolean validate() {
        boolean ok = true;

        String kitchenGardenName = etKitchenGardenName.getText().toString();
        String city = etCity.getText().toString();

        if (kitchenGardenName.isEmpty()) {
            ok = false;
            tvErrorNameKitchenGarden.setVisibility(View.VISIBLE);
            tvErrorNameKitchenGarden.setText("Campo obrigatório");
            etKitchenGardenName.setBackgroundResource(R.drawable.shape_edit_text_error);
        }
        if (city.isEmpty()) {
            ok = false;
            tvErrorCity.setVisibility(View.VISIBLE);
            tvErrorCity.setText("Campo obrigatório.");
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else if(idCity == -1) {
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

                etKitchenGardenName.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorNameKitchenGarden.setVisibility(View.INVISIBLE);
                tvErrorNameKitchenGarden.setText("");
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

    class AsyncAddKitchenGarden extends AsyncTask<Void,Void,SimpleResultEntity>{

        ProgressDialog pd;
        /**
         * These fields snapshot the values given at creation and shadow the activity's token and
         * idCity, so each retry resends the same city and name even if the form was edited since.
         */
        String token;
        int idCity;
        String kitchenGardenName;

        public AsyncAddKitchenGarden(String token, int idCity, String kitchenGardenName) {
            this.token = token;
            this.idCity = idCity;
            this.kitchenGardenName = kitchenGardenName;
            // The dialog is bound to the activity, so the task has to be created on the UI thread
            // while the activity is alive.
            pd = new ProgressDialog(NewKitchenGardenActivity.this);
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
                        .add("nome", kitchenGardenName)
                        .build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.kitchenGarden))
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
                        // Closing the body in finally releases the connection even when Gson
                        // throws.
                        response.body().close();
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
                Snackbar.make(fabSendNewKitchenGarden, "Ocorreu um erro ao adicionar uma nova horta.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncAddKitchenGarden(token, idCity, kitchenGardenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
            } else {
                // Only codes 0, 1 and 2 are handled; any other code leaves the screen as it is
                // with no message once the dialog is gone.
                switch (entity.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Horta adicionada com sucesso.", Toast.LENGTH_LONG).show();
                        // Success returns RESULT_CODE_BACK_LIST, while leaving by back or the up
                        // arrow returns RESULT_CODE_BACK_NOTHING.
                        backScreen(Constants.RESULT_CODE_BACK_LIST);
                        break;
                    case 1:
                        Snackbar.make(fabSendNewKitchenGarden, "Ocorreu um erro ao adicionar uma nova horta.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncAddKitchenGarden(token, idCity, kitchenGardenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .show();
                        break;
                    case 2:
                        // Code 2 gets a message pointing at the chosen city, yet its retry still
                        // resends the same idCity.
                        Snackbar.make(fabSendNewKitchenGarden, "Ocorreu um erro ao adicionar uma nova horta. Verifique se sua cidade está correta", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncAddKitchenGarden(token, idCity, kitchenGardenName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .show();
                        break;
                }
            }
        }
    }

}
