/*
 * Lets the user edit an existing garden's name and address and sends the changes to the server.
 * onCreate reads the login token from shared preferences and the garden from the intent, fills the
 * form, and wires a CEP watcher that starts AsyncCepCode whenever the postal code has eight
 * characters. A successful lookup refreshes the address fields and replaces addressEntity, which
 * supplies the city id. Confirm validates the form, copies the fields into gardenEntity and runs
 * AsyncUpdateGarden, which PUTs them as a form body and finishes with RESULT_CODE_BACK_LIST on
 * result code 0. Cancel, back and up return RESULT_CODE_BACK_NOTHING.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.Garden.AddressEntity;
import br.com.prilatix.entity.Garden.GardenEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditGardenActivity extends AppCompatActivity {

    private EditText etName;
    private EditText etCep;
    private EditText etCity;
    private EditText etAddress;
    private EditText etNumber;
    private EditText etComplement;
    private EditText etNeighborhood;
    private TextView tvGardenTitle;
    private TextView tvCancel;
    private Button btConfirm;
    private ProgressBar pbProgress;
    private SharedPreferences preferences;
    private Tracker tracker;
    private String token;
    /**
     * Holds the garden received through the "JARDIMBYID" extra. Confirm writes the form values
     * into this same object before sending it, so a retry resends the edited values.
     */
    private GardenEntity gardenEntity;
    /**
     * Supplies the city id on Confirm. It is first built from the garden's own address fields,
     * then replaced by each successful CEP lookup.
     */
    private AddressEntity addressEntity;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_garden);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        // A null token means no user token is stored; Confirm then still validates and copies the
        // fields, but sends nothing and shows no message.
        token = preferences.getString("userToken", null);
        gardenEntity = (GardenEntity) getIntent().getSerializableExtra("JARDIMBYID");

        tracker = Utilities.getTrackerGA(getApplicationContext(), "JARDIM");

        tvGardenTitle = (TextView) findViewById(R.id.tvGardenTitle);
        etCity = (EditText) findViewById(R.id.etCity);
        btConfirm = (Button) findViewById(R.id.btConfirm);
        pbProgress = (ProgressBar) findViewById(R.id.pbProgress);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        etName = (EditText) findViewById(R.id.etName);
        etCep = (EditText) findViewById(R.id.etCep);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etNumber = (EditText) findViewById(R.id.etNumber);
        etComplement = (EditText) findViewById(R.id.etComplement);
        etNeighborhood = (EditText) findViewById(R.id.etNeighborhood);

        // Without the extra, the form stays empty and addressEntity stays null until a CEP lookup
        // succeeds.
        if (gardenEntity != null) {
            addressEntity = new AddressEntity();
            tvGardenTitle.setText(gardenEntity.getName());
            etName.setText(gardenEntity.getName());
            etCep.setText(gardenEntity.getCep());
            etCity.setText(gardenEntity.getCity().getNome());
            etNumber.setText(gardenEntity.getNumber());
            addressEntity.setAddress(gardenEntity.getAddress());
            addressEntity.setComplement(gardenEntity.getComplement());
            addressEntity.setNeighborhood(gardenEntity.getNeighborhood());
            etAddress.setText(addressEntity.getAddress());
            etNeighborhood.setText(addressEntity.getNeighborhood());
            etComplement.setText(addressEntity.getComplement());
        }

        // The watcher is attached after the fields are filled, so loading the garden's own CEP
        // does not start a lookup.
        etCep.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit that leaves exactly eight characters, for example typing the
                // eighth digit or replacing one digit of a full CEP. Each such edit starts its own
                // task on the thread pool, and whichever task finishes last decides the fields.
                if (etCep.getText().length() == 8) {
                    new AsyncCepCode(etCep.getText().toString()).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScreen();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before validation, so invalid attempts are counted too.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA JARDIM")
                        .setAction("EDITAR")
                        .setLabel("EDITAR INFORMACOES DO JARDIM")
                        .setValue(1).build());
                if (validate()) {
                    // getIbge comes from the last CEP lookup or from the AddressEntity built in
                    // onCreate. When the resulting city id is 0, AsyncUpdateGarden falls back to
                    // the id of the garden's city object.
                    gardenEntity.setIdCity(addressEntity.getIbge());
                    gardenEntity.setName(etName.getText().toString());
                    gardenEntity.setCep(etCep.getText().toString());
                    gardenEntity.setAddress(etAddress.getText().toString());
                    gardenEntity.setNeighborhood(etNeighborhood.getText().toString());
                    gardenEntity.setNumber(etNumber.getText().toString());
                    gardenEntity.setComplement(etComplement.getText().toString());

                    if (token != null) {
                        if (Utilities.verifyConnection(getApplicationContext())) {
                            new AsyncUpdateGarden(token, gardenEntity).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR
                            );
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.noInternet),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Name is required; CEP is optional but, if given, must be exactly eight characters, so ""
     * passes and "1234567" fails. Failing fields get the error background, and a reset to the
     * normal shape is posted on every call, whether or not anything failed.
     */
    private boolean validate() {
        boolean isValid = true;
        if (etName.getText().toString().isEmpty()) {
            isValid = false;
            etName.setBackgroundResource(R.drawable.shape_edit_text_error);
        }
        if (!etCep.getText().toString().isEmpty() && etCep.getText().toString().length() != 8) {
            isValid = false;
            etCep.setBackgroundResource(R.drawable.shape_edit_text_error);
        }
        // A Handler created here binds to the UI thread's looper, so the delayed reset three
        // seconds later may touch the views directly.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                etName.setBackgroundResource(R.drawable.shape_edit_text);
                etCep.setBackgroundResource(R.drawable.shape_edit_text);
            }
        }, 3000);
        return isValid;
    }

    /**
     * Copies only the lookup's city, street, neighborhood and complement into the form; name, CEP
     * and number keep what the user typed.
     */
    private final void loadFields(final AddressEntity addressEntity) {
        etCity.setText(addressEntity.getLocation());
        etAddress.setText(addressEntity.getAddress());
        etNeighborhood.setText(addressEntity.getNeighborhood());
        etComplement.setText(addressEntity.getComplement());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view each time the activity becomes visible, including returns from
        // other screens.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only the up arrow, leaves the screen without saving.
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    private void backScreen() {
        // RESULT_CODE_BACK_NOTHING tells the caller nothing was saved; the success path in
        // AsyncUpdateGarden sends RESULT_CODE_BACK_LIST instead.
        setResult(Constants.RESULT_CODE_BACK_NOTHING);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Looks up an address for one CEP, showing the progress bar while the request runs and hiding
     * it in onPostExecute.
     */
    class AsyncCepCode extends AsyncTask<Void, Void, AddressEntity> {
        String cep;

        public AsyncCepCode(String cep) {
            this.cep = cep;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected AddressEntity doInBackground(Void... params) {
            AddressEntity addressEntity = null;
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                // The CEP is appended directly to the cepAPI resource URL. Any status other than
                // 200 leaves addressEntity null, which onPostExecute reports as no address found.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.cepAPI) + cep)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    return null;
                } else if (response.code() == 200) {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());

                    Gson gson = new Gson();
                    addressEntity = gson.fromJson(reader, AddressEntity.class);
                }
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addressEntity;
        }

        @Override
        protected void onPostExecute(AddressEntity addressEntity) {
            super.onPostExecute(addressEntity);
            pbProgress.setVisibility(View.INVISIBLE);
            if (addressEntity == null) {
                Toast.makeText(getApplicationContext(), "Nenhum endereço encontrado",
                        Toast.LENGTH_LONG).show();
            } else {
                // The parameter shadows the field, so the qualified name is needed to store the
                // lookup result that Confirm later reads the city id from.
                EditGardenActivity.this.addressEntity = addressEntity;
                loadFields(addressEntity);
            }
        }
    }

    /**
     * Sends the edited garden with a PUT and reacts to the server's result code. The
     * ProgressDialog is built in the constructor, so instances must be created on the UI thread;
     * Confirm and both retry actions do this.
     */
    class AsyncUpdateGarden extends AsyncTask<Void, Void, ResultWithContentEntity<GardenEntity>> {

        String token;
        GardenEntity gardenEntity;
        ProgressDialog pd;

        public AsyncUpdateGarden(String token, GardenEntity gardenEntity) {
            this.token = token;
            this.gardenEntity = gardenEntity;
            pd = new ProgressDialog(EditGardenActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Atualizando Jardim...");
            // A non-cancelable dialog blocks further taps, such as a second Confirm, until
            // onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected ResultWithContentEntity<GardenEntity> doInBackground(Void... params) {
            ResultWithContentEntity<GardenEntity> contentEntity;
            try {
                OkHttpClient client = new OkHttpClient();

                FormBody formBody = new FormBody.Builder()
                        .add("idCidade", String.valueOf(gardenEntity.getIdCity() == 0 ?
                                gardenEntity.getCity().getId() :
                                gardenEntity.getIdCity()))
                        .add("nome", gardenEntity.getName())
                        .add("cep", gardenEntity.getCep())
                        .add("logradouro", gardenEntity.getAddress())
                        .add("bairro", gardenEntity.getNeighborhood())
                        .add("numero", gardenEntity.getNumber())
                        .add("complemento", gardenEntity.getComplement())
                        .build();

                final Request request = new Request.Builder()
                        .url(getResources().getString(R.string.garden) + gardenEntity.getId())
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                Response response = client.newCall(request).execute();
                if (response == null) {
                    return null;
                } else {
                    // The body is parsed whatever the HTTP status, so the outcome rests on the
                    // code field of the parsed result. The finally block closes the response even
                    // when parsing throws.
                    try {
                        InputStreamReader reader = new InputStreamReader(response.body().byteStream());

                        Type collectionType = new TypeToken<ResultWithContentEntity<GardenEntity>>() {
                        }.getType();
                        contentEntity = new Gson().fromJson(reader, collectionType);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return contentEntity;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<GardenEntity> result) {
            super.onPostExecute(result);
            Utilities.dismissDialog(pd);
            // A null result offers a retry. The retry builds a new task, because an AsyncTask
            // instance can run only once, and reuses the same token and garden.
            if (result == null) {
                Snackbar.make(etComplement, "Ocorreu um erro ao atualizar os dados do jardim", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncUpdateGarden(token, gardenEntity).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR
                                );
                            }
                        }).show();
            } else {
                switch (result.getCode()) {
                    // Code 0 is success: the caller gets RESULT_CODE_BACK_LIST and this screen
                    // closes.
                    case 0:
                        Toast.makeText(getApplicationContext(),
                                "Jardim atualizado com sucesso", Toast.LENGTH_LONG).show();
                        setResult(Constants.RESULT_CODE_BACK_LIST);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    // Code 1 gets the same retry snackbar as a failed request. Any other code only
                    // dismisses the progress dialog and leaves the form open.
                    case 1:
                        Snackbar.make(etComplement, "Ocorreu um erro ao atualizar os dados do jardim", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncUpdateGarden(token, gardenEntity).executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR
                                        );
                                    }
                                }).show();
                        break;
                }
            }
        }
    }

}
