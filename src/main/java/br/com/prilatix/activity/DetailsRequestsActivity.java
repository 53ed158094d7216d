/*
 * Shows one professional request, fetched by the id passed in the "request" extra, and lets the
 * logged-in professional pay to unlock its contact. onCreate reads the saved token, binds the
 * views and wires the unlock button to a confirmation dialog. If a connection exists, it then
 * starts AsyncRequestById. On code 0, that task fills the views and stores the entity in
 * professionalRequestByIdEntity, which the unlock path needs before it will run.
 * AsyncRescueRequest posts the unlock; on success it closes this screen and opens
 * DetailsContactsActivity with the returned value, and on failure it offers a retry through a
 * Snackbar.
 */
package br.com.prilatix.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfessionalRequest.ProfessionalRequestByIdEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultStringEntity;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DetailsRequestsActivity extends AppCompatActivity {

    /**
     * Read once in onCreate from the private preferences; it is null when no "userToken" was
     * saved. Both tasks send it as the "Authentication" header.
     */
    private String token;
    private SharedPreferences preferences;
    private TextView tvTypeProfessional, tvTypeService, tvLocation, tvDescription;
    private LinearLayout llTransparenceLoad, llDescription, llMaintenance;
    private Button btAddCredit;
    /**
     * Request id from the launching intent, appended unchanged to the URLs of both background
     * tasks.
     */
    private String idRequest;
    private TextView tvService, tvLocaleService, tvSizeGarden, tvGardenMaintenance, tvNumberContacts;
    /**
     * Stays null until AsyncRequestById gets code 0, so the confirm handler can refuse to unlock
     * before the details have loaded.
     */
    private ProfessionalRequestByIdEntity professionalRequestByIdEntity;
    /**
     * Analytics tracker used for the screen view in onStart and for the unlock event.
     */
    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_requests);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists because the toolbar was installed just above; the up arrow it
        // enables is handled by onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        tvTypeProfessional = (TextView) findViewById(R.id.tvTypeProfessional);
        tvTypeService = (TextView) findViewById(R.id.tvTypeService);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);
        btAddCredit = (Button) findViewById(R.id.btAddCredit);
        llDescription = (LinearLayout) findViewById(R.id.llDescription);
        tvService = (TextView) findViewById(R.id.tvService);
        tvLocaleService = (TextView) findViewById(R.id.tvLocaleService);
        tvSizeGarden = (TextView) findViewById(R.id.tvSizeGarden);
        llMaintenance = (LinearLayout) findViewById(R.id.llMaintenance);
        tvGardenMaintenance = (TextView) findViewById(R.id.tvGardenManutenence);
        tvNumberContacts = (TextView) findViewById(R.id.tvNumberContacts);

        idRequest = getIntent().getStringExtra("request");
        tracker = Utilities.getTrackerGA(getApplicationContext(), "PERFIL PROFISSIONAL");

        btAddCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's OK and Cancel views are looked up only after show(), and each of
                // them dismisses the dialog before doing anything else.
                final Dialog dialog = Utilities.getDialogMessageDecision(DetailsRequestsActivity.this, "Resgatar Contato", "Tem certeza que deseja resgatar este contato?");
                dialog.show();

                TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The event is sent before the null and connection checks, so it is
                        // counted even when the unlock never starts.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("PERFIL PROFISSIONAL - DETALHES")
                                .setAction("RESGATAR CONTATO")
                                .setLabel("PERFIL PROFISSIONAL - RESGATAR CONTATO")
                                .setValue(1)
                                .build());
                        if (professionalRequestByIdEntity == null) {
                            Toast.makeText(getApplicationContext(), "N\u00e3o foi poss\u00edvel carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (Utilities.verifyConnection(getApplicationContext())) {
                            // The contact price from the loaded entity is sent as the unlock
                            // value, with the user id taken from MainActivity's static login
                            // result.
                            new AsyncRescueRequest(professionalRequestByIdEntity.getContactValue(), MainActivity.resultLoginEntity.getUsuario().getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        // Without a connection, only a toast is shown and nothing retries later, so the fields
        // stay empty and unlocking keeps failing the null check.
        if (Utilities.verifyConnection(getApplicationContext())) {
            // loads the request details
            new AsyncRequestById().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from the background, so one visit can log several
        // screen views.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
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

    private void backScreen(){
        finish();
        // Called right after finish() so the custom exit animation replaces the default one.
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Fills the views from a loaded request; for example, city "Campinas" with uf "SP" shows
     * "Campinas/SP", and a contact value of "10" makes the button read "R$ 10 para liberar o
     * contato".
     */
    public void loadRequestsDetailed(ProfessionalRequestByIdEntity professional){
        tvTypeProfessional.setText(professional.getTypeProfessional());
        tvTypeService.setText(professional.getTypeService());
        tvLocation.setText(professional.getCity() + "/" + professional.getUf());
        btAddCredit.setText("R$ "+ professional.getContactValue() + " para liberar o contato");
        // A null or empty description hides its whole section, not just the text.
        if(professional.getDescription() == null || professional.getDescription().isEmpty()){
            llDescription.setVisibility(View.GONE);
        }else {
            tvDescription.setText(professional.getDescription());
        }

        tvService.setText(professional.getTypeService());
        tvLocaleService.setText(professional.getServiceLocale());
        tvSizeGarden.setText(professional.getGardenSize());
        // The count is turned into a String because setText(int) would treat the number as a
        // string resource id.
        tvNumberContacts.setText(String.valueOf(professional.getQtdContacts()));

        // Maintenance follows the same rule: no text hides its section.
        if(professional.getRequereMaintenance() == null || professional.getRequereMaintenance().isEmpty()){
            llMaintenance.setVisibility(View.GONE);
        }else {
            tvGardenMaintenance.setText(professional.getRequereMaintenance());
        }

    }

    /**
     * The full-screen overlay is shown before the fetch and hidden in onPostExecute whatever the
     * outcome.
     */
    class AsyncRequestById extends AsyncTask<Void, Void, ResultWithContentEntity<ProfessionalRequestByIdEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentEntity<ProfessionalRequestByIdEntity> doInBackground(Void... params) {
            ResultWithContentEntity<ProfessionalRequestByIdEntity> listOwners = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // The URL is the newProfessional string resource with the request id added
                // straight onto its end, so the resource has to end where the id should start.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.newProfessional) + idRequest)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = client.newCall(request).execute();
                if(response != null){
                    try {
                        // The body is streamed straight into Gson, and the finally block closes it
                        // even when parsing throws.
                        InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                        // A TypeToken is needed because the generic content type is erased at
                        // runtime and Gson could not otherwise build the nested entity.
                        Type collectionType = new TypeToken<ResultWithContentEntity<ProfessionalRequestByIdEntity>>() {
                        }.getType();
                        // Dates in the response are parsed with this pattern, with no time zone
                        // part.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        listOwners = gson.fromJson(reader, collectionType);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return listOwners;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<ProfessionalRequestByIdEntity> result) {
            super.onPostExecute(result);
            llTransparenceLoad.setVisibility(View.GONE);
            if(result == null){
                Toast.makeText(getApplicationContext(), "N\u00e3o foi poss\u00edvel carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            }else{
                // Code 0 is success, 1 shows the generic error, 2 shows the server's own message,
                // and any other code is ignored with no feedback.
                switch (result.getCode()){
                    case 0:
                        loadRequestsDetailed(result.getResult());
                        // Storing the entity here is what makes the unlock button usable.
                        professionalRequestByIdEntity = result.getResult();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "N\u00e3o foi poss\u00edvel carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Keeps the value and professional id in fields so a retry can build a new task with the same
     * arguments, since an AsyncTask instance can run only once.
     */
    class AsyncRescueRequest extends AsyncTask<Void, Void, ResultStringEntity> {

        ProgressDialog pd;
        String value;
        String idProfessional;

        public AsyncRescueRequest(String value, String idProfessional) {
            this.value = value;
            this.idProfessional = idProfessional;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(DetailsRequestsActivity.this);
            // A non-cancelable progress dialog blocks the screen until the post finishes.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Resgatando solicita\u00e7\u00e3o...");
            pd.show();
        }

        @Override
        protected ResultStringEntity doInBackground(Void... params) {
            ResultStringEntity resultStringEntity = null;
            try {
                OkHttpClient client = new OkHttpClient();

                // The unlock is sent as form fields carrying the professional id and the redeem
                // value.
                FormBody formBody = new FormBody.Builder()
                        .add("idProfissional", idProfessional)
                        .add("valorResgate", value)
                        .build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.requestsProfessional) + idRequest + "/resgate")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();
                Response response = client.newCall(request).execute();
                if(response != null){
                    try {
                        InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        // The reply is parsed into the plain ResultStringEntity, so no TypeToken
                        // is needed here.
                        resultStringEntity = gson.fromJson(reader, ResultStringEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                // As in the fetch task, every exception gives a null result, which leads to the
                // retry Snackbar.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultStringEntity;
        }

        @Override
        protected void onPostExecute(ResultStringEntity result) {
            super.onPostExecute(result);
            // The progress dialog is closed before any result is reported.
            Utilities.dismissDialog(pd);
            if(result == null){
                // The Snackbar is attached to tvDescription; its retry action starts a fresh task
                // with the same value and id.
                Snackbar.make(tvDescription, "Ocorreu um erro ao resgatar a solicita\u00e7\u00e3o.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncRescueRequest(value, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            }else{
                switch (result.getCode()){
                    case 0:
                        // On success this screen finishes first, so the back key from the contact
                        // screen does not return here, and the value returned by the server goes
                        // to DetailsContactsActivity as the "contact" extra.
                        Toast.makeText(getApplicationContext(), "Solicita\u00e7\u00e3o resgatada com sucesso!", Toast.LENGTH_LONG).show();
                        backScreen();
                        Intent intent=new Intent(DetailsRequestsActivity.this, DetailsContactsActivity.class);
                        intent.putExtra("contact", result.getValue());
                        startActivity(intent);
                        break;
                    case 1:
                        // Code 1 offers the same retry as a null result.
                        Snackbar.make(tvDescription, "Ocorreu um erro ao resgatar a solicita\u00e7\u00e3o.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncRescueRequest(value, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                    case 2:
                        // Code 2 shows the server's message with no retry; other codes give no
                        // feedback at all.
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;

                }
            }
        }

    }
}
