/*
 * Lets the user edit a kitchen garden received through the intent and send the changes to the
 * server. onCreate fills the form from that entity and then sets up three paths. Typing an
 * 8-character CEP starts AsyncCepCode, whose result replaces the shared addressEntity field and
 * refills the address fields. The confirm button copies the form back into the same entity and
 * starts AsyncUpdateKitchenGarden. Cancel, back and the toolbar all leave through backScreen. Both
 * entities are activity fields shared by the listeners and tasks, so the update sends the IBGE
 * code left in addressEntity by the last successful CEP lookup as the city id.
 */
package br.com.prilatix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import br.com.prilatix.entity.KitchenGarden.KitchenGardenEntity;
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

public class EditKitchenGardenActivity extends AppCompatActivity {

    private EditText etName, etCep, etCity, etAddress, etNeighborhood, etComplement, etNumber;
    private SharedPreferences preferences;
    private Tracker tracker;
    private Button btConfirm;
    private String token;
    /**
     * Address data the form is based on: built from the garden in onCreate and replaced whole by
     * each successful CEP lookup; the confirm button reads its IBGE code as the city id to send.
     */
    private AddressEntity addressEntity;

    private TextView tvCancel, tvGardenTitle;
    private KitchenGardenEntity kitchenGardenEntity;

    private ProgressBar pbProgress;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to this activity's
        // views.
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

        tracker = Utilities.getTrackerGA(getApplicationContext(), "HORTA");

        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        // Null when no token is stored; the confirm button then does nothing, since the update
        // only starts when a token is present.
        token = preferences.getString("userToken", null);

        // The garden to edit; when it is absent the form stays empty and addressEntity stays null.
        kitchenGardenEntity = (KitchenGardenEntity) getIntent().getSerializableExtra("HORTABYID");

        tvGardenTitle = (TextView) findViewById(R.id.tvGardenTitle);

        // region Bind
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
        // endregion

        if(kitchenGardenEntity != null) {

            // The new AddressEntity gets only address, complement and neighborhood from the
            // garden. Its IBGE code is not set here, so until a CEP lookup replaces the object,
            // the city id sent on confirm is whatever the new object holds, and a 0 there makes
            // the update fall back to the garden's own city id.
            addressEntity = new AddressEntity();

            tvGardenTitle.setText(kitchenGardenEntity.getName());

            etName.setText(kitchenGardenEntity.getName());
            etCep.setText(kitchenGardenEntity.getCep());
            etCity.setText(kitchenGardenEntity.getCity().getNome());
            etNumber.setText(kitchenGardenEntity.getNumber());

            addressEntity.setAddress(kitchenGardenEntity.getAddress());
            addressEntity.setComplement(kitchenGardenEntity.getComplement());
            addressEntity.setNeighborhood(kitchenGardenEntity.getNeighborhood());

            etAddress.setText(addressEntity.getAddress());
            etNeighborhood.setText(addressEntity.getNeighborhood());
            etComplement.setText(addressEntity.getComplement());
        }

        // region EditTextWatcher
        etCep.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every text change, so each edit that leaves exactly 8 characters (typing
                // the eighth digit, or replacing one digit of a full CEP) starts a new lookup;
                // shorter or longer text starts none.
                if (etCep.getText().length() == 8) {
                    new AsyncCepCode(etCep.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // endregion

        // region TextViewCancel
        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backScreen();
            }
        });
        // endregion

        // region ButtonConfirm
        btConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The analytics event is sent on every press, before the form is read and whether
                // or not the update can run.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA HORTA")
                        .setAction("EDITAR")
                        .setLabel("EDITAR INFORMACOES DA HORTA")
                        .setValue(1)
                        .build());

                // The form values overwrite the same garden object that came from the intent; a
                // retry from the update task resends this object as it stands.
                kitchenGardenEntity.setIdCity(addressEntity.getIbge());
                kitchenGardenEntity.setName(etName.getText().toString());

                // Only a CEP of exactly 8 characters is kept. Any other length sends an empty CEP.
                if(etCep.getText().toString().length() == 8)
                    kitchenGardenEntity.setCep(etCep.getText().toString());
                else
                    kitchenGardenEntity.setCep("");

                kitchenGardenEntity.setAddress(etAddress.getText().toString());
                kitchenGardenEntity.setNeighborhood(etNeighborhood.getText().toString());
                kitchenGardenEntity.setNumber(etNumber.getText().toString());
                kitchenGardenEntity.setComplement(etComplement.getText().toString());

                if(token != null) {

                    // Without a connection only a toast is shown and the edited entity is kept, so
                    // pressing confirm again rebuilds and resends it.
                    if(Utilities.verifyConnection(getApplicationContext()))
                        new AsyncUpdateKitchenGarden(token, kitchenGardenEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });
        // endregion
    }

    /**
     * Sends the edited garden as a PUT and reports the outcome. Code 0 closes the screen with
     * RESULT_CODE_BACK_LIST, while code 1 or a null result (any failure) shows a snackbar whose
     * action starts a new task with the same token and entity. Other codes leave the screen as is.
     */
    class AsyncUpdateKitchenGarden extends AsyncTask<Void, Void, ResultWithContentEntity<KitchenGardenEntity>> {

        KitchenGardenEntity kitchenGardenEntity;
        String token;

        ProgressDialog pd;

        public AsyncUpdateKitchenGarden(String token, KitchenGardenEntity kitchenGardenEntity) {

            this.token = token;
            this.kitchenGardenEntity = kitchenGardenEntity;

            // The dialog is created in the constructor, on the thread that builds the task, so it
            // exists before onPreExecute shows it.
            pd = new ProgressDialog(EditKitchenGardenActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd.setMessage("Atualizando Horta...");
            // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
            // dismisses it.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected ResultWithContentEntity<KitchenGardenEntity> doInBackground(Void... params) {

            ResultWithContentEntity<KitchenGardenEntity> result;
            Request request;

            try {

                OkHttpClient client = new OkHttpClient();

                // idCidade prefers the id set from addressEntity's IBGE code and falls back to the
                // garden's current city id when that is 0. Example: idCity 0 with city id 42 sends
                // "42"; idCity 1234 sends "1234".
                FormBody formBody = new FormBody.Builder()
                        .add("idCidade",    String.valueOf(kitchenGardenEntity.getIdCity() == 0 ? kitchenGardenEntity.getCity().getId() : kitchenGardenEntity.getIdCity()))
                        .add("nome",        kitchenGardenEntity.getName())
                        .add("cep",         kitchenGardenEntity.getCep())
                        .add("logradouro",  kitchenGardenEntity.getAddress())
                        .add("bairro",      kitchenGardenEntity.getNeighborhood())
                        .add("numero",      kitchenGardenEntity.getNumber())
                        .add("complemento", kitchenGardenEntity.getComplement())
                        .build();

                request = new Request.Builder()
                        .url(getResources().getString(R.string.kitchenGarden) + kitchenGardenEntity.getId())
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                // Blocking call, which is why it runs in doInBackground, off the main thread.
                Response response = client.newCall(request).execute();

                if (response == null) { result = null; }
                else try {

                    InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());

                    // The TypeToken keeps the generic type so Gson builds the nested
                    // KitchenGardenEntity content instead of plain maps.
                    Type collectionType = new TypeToken<ResultWithContentEntity<KitchenGardenEntity>>() {
                    }.getType();

                    Gson gson = new Gson();
                    result = gson.fromJson(inputStreamReader, collectionType);
                } finally {
                    // Closing in finally releases the response even when parsing throws; that
                    // exception then reaches the catch blocks below and gives a null result.
                    response.close();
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
        protected void onPostExecute(ResultWithContentEntity<KitchenGardenEntity> result) {
            super.onPostExecute(result);

            // Dismissed first so the dialog is gone whatever the outcome.
            Utilities.dismissDialog(pd);

            if(result == null)
            {
                Snackbar.make(etComplement, "Ocorreu um erro ao atualizar os dados da horta", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) { new AsyncUpdateKitchenGarden(token, kitchenGardenEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
                        }).show();
            }
            else{

                switch (result.getCode()){

                    case 0:
                        Toast.makeText(getApplicationContext(), "Horta atualizada com sucesso", Toast.LENGTH_LONG).show();
                        // This result code, unlike RESULT_CODE_BACK_NOTHING from backScreen, lets
                        // the caller tell a saved edit from a plain exit.
                        setResult(Constants.RESULT_CODE_BACK_LIST);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 1:
                        Snackbar.make(etComplement, "Ocorreu um erro ao atualizar os dados da horta", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) { new AsyncUpdateKitchenGarden(token, kitchenGardenEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
                                }).show();
                        break;
                }
            }
        }
    }

    /**
     * Fills only city, address, neighborhood and complement from a CEP lookup; name, CEP and
     * number keep what the user typed.
     */
    private final void loadFields(AddressEntity addressEntity){

        etCity.setText(addressEntity.getLocation());
        etAddress.setText(addressEntity.getAddress());
        etNeighborhood.setText(addressEntity.getNeighborhood());
        etComplement.setText(addressEntity.getComplement());
    }

    /**
     * Looks up an address by CEP. A non-200 status, an IOException or a null response gives null,
     * which shows a toast and leaves addressEntity and the fields unchanged. A parsed address
     * replaces the activity's addressEntity and refills the fields.
     */
    class AsyncCepCode extends AsyncTask<Void, Void, AddressEntity>{

        String cep;

        public AsyncCepCode(String cep) { this.cep = cep; }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown for the lookup and hidden again in onPostExecute whatever the outcome.
            pbProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected AddressEntity doInBackground(Void... params) {

            AddressEntity addressEntity;
            Request request;

            try {

                OkHttpClient client = new OkHttpClient();

                request = new Request.Builder()
                        .url(getResources().getString(R.string.cepAPI) + cep)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) { addressEntity =null;}
                else try {

                    if(response.code() != 200){

                        addressEntity = null;
                    }
                    else {

                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());

                        Gson gson = new Gson();
                        addressEntity = gson.fromJson(inputStreamReader, AddressEntity.class);
                    }
                } finally {
                    response.close();
                }

            } catch (IOException e) {

                e.printStackTrace();
                addressEntity = null;
            }

            return addressEntity;
        }

        @Override
        protected void onPostExecute(AddressEntity addressEntity) {
            super.onPostExecute(addressEntity);

            pbProgress.setVisibility(View.INVISIBLE);

            if(addressEntity == null)
                Toast.makeText(getApplicationContext(), "Nenhum conteúdo encontrado", Toast.LENGTH_LONG).show();
            else{

                // The field is replaced, not merged into, so the confirm button now reads this
                // lookup's IBGE code as the city id to send.
                EditKitchenGardenActivity.this.addressEntity = addressEntity;
                loadFields(addressEntity);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Tracker t = tracker;
        // A screen view is sent each time the activity starts, including on return from another
        // screen.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the toolbar's up arrow, leaves the same way as cancel and
        // back.
        backScreen();

        return true;
    }

    @Override
    public void onBackPressed() {

        backScreen();
    }

    private void backScreen(){
        // RESULT_CODE_BACK_NOTHING marks a leave without saving; only the success path of the
        // update sets RESULT_CODE_BACK_LIST instead.
        setResult(Constants.RESULT_CODE_BACK_NOTHING);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }
}
