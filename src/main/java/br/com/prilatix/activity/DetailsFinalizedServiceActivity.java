/*
 * Shows the details of one finished service request to the professional. onCreate reads the saved
 * user token and the request id from the "finalized" intent extra, binds the views and sends an
 * analytics event. If a connection exists, it starts AsyncFinalizedById. That task shows a loading
 * overlay, fetches the request as JSON on a pool thread and parses it with Gson. Back on the UI
 * thread it hides the overlay and either shows a toast or passes the entity to
 * loadFinalizedDetailed, which fills in text, icon, reason and star rating. Toolbar and back
 * navigation both end in backScreen.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfessionalRequest.ProfessionalRequestByIdEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.fragment.IamProfessionalFragment;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DetailsFinalizedServiceActivity extends AppCompatActivity {

    private TextView tvTypeProfessional, tvTypeService, tvDescription, tvDate, tvOkNot, tvJustified, tvNoNote;
    private LinearLayout llDescription, llNote, llTransparenceLoad;
    private ImageView ivEmotion;
    /**
     * Only stars two to five are kept, because loadFinalizedDetailed shows a rating by hiding the
     * stars above the note inside llNote.
     */
    private ImageView starTwo, starThree, starFour, starFive;

    private Tracker tracker;
    /**
     * Read from preferences and sent as the Authentication header; it is null when no "userToken"
     * was ever saved.
     */
    private String token;
    /**
     * Appended to the request URL; a missing extra makes it null, and string concatenation then
     * appends the text "null".
     */
    private String idServiceFinalized;
    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_finalized_service);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The file name and key must match the ones used where the token is stored, or the lookup
        // falls back to null.
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);
        idServiceFinalized = getIntent().getStringExtra("finalized");
        // Created before the first tracker.send below, which would otherwise hit a null field.
        tracker = Utilities.getTrackerGA(getApplicationContext(), "PERFIL PROFISSIONAL");

        //Setando componentes
        tvTypeProfessional = (TextView) findViewById(R.id.tvTypeProfessional);
        tvTypeService = (TextView) findViewById(R.id.tvTypeService);

        starTwo = (ImageView) findViewById(R.id.starTwo);
        starThree = (ImageView) findViewById(R.id.starThree);
        starFour = (ImageView) findViewById(R.id.starFour);
        starFive = (ImageView) findViewById(R.id.starFive);

        llDescription = (LinearLayout) findViewById(R.id.llDescription);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvDate = (TextView) findViewById(R.id.tvDate);

        ivEmotion = (ImageView) findViewById(R.id.ivEmotion);
        tvOkNot = (TextView) findViewById(R.id.tvOkNot);
        tvJustified = (TextView) findViewById(R.id.tvJustified);

        llNote = (LinearLayout) findViewById(R.id.llNote);
        tvNoNote = (TextView) findViewById(R.id.tvNoNote);

        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);


        //Enviar para o GoogleAnalytics
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("PERFIL PROFISSIONAL - FINALIZADOS")
                .setAction("ABRIR")
                .setLabel("TELA SERVIÇOS FINALIZADOS")
                .setValue(1)
                .build());

        //Verificar se tem conexão com a internet
        if (Utilities.verifyConnection(getApplicationContext())) {
            // THREAD_POOL_EXECUTOR lets this request run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor.
            new AsyncFinalizedById().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Nothing is retried, so without a connection the screen keeps its layout defaults.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends a screen view each time the activity becomes visible, separate from the single
        // "ABRIR" event sent in onCreate.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Non-static inner class, so it reads the activity's views, token and id directly; it must
     * finish while those views still exist.
     */
    class AsyncFinalizedById extends AsyncTask<Void, Void, ResultWithContentEntity<ProfessionalRequestByIdEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Mostrar barra de carregamento
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentEntity<ProfessionalRequestByIdEntity> doInBackground(Void... params) {
            // Stays null on every failure path, which onPostExecute treats as a load error.
            ResultWithContentEntity<ProfessionalRequestByIdEntity> result = null;

            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.finalizedProfessional) + idServiceFinalized)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                // Blocking call, which is acceptable here because doInBackground runs off the UI
                // thread; an HTTP error status does not throw, so its body is still parsed.
                Response response = client.newCall(request).execute();
                if (response == null) {
                    return null;
                } else {
                    try {
                        InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                        // The anonymous TypeToken subclass keeps the generic parameter, which Gson
                        // needs to build the nested ProfessionalRequestByIdEntity.
                        Type type = new TypeToken<ResultWithContentEntity<ProfessionalRequestByIdEntity>>() {
                        }.getType();
                        // The date pattern must match the server's timestamps; a mismatch throws a
                        // Gson exception, which the generic catch turns into null.
                        result = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, type);
                    } finally {
                        // Closing the body in finally releases the connection even when parsing
                        // throws.
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<ProfessionalRequestByIdEntity> result) {
            super.onPostExecute(result);
            //Retirar barra de carregamento
            llTransparenceLoad.setVisibility(View.GONE);
            //Verificar resposta
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                // Code 0 is success, 1 a generic failure and 2 a failure whose server message is
                // shown; any other code shows nothing.
                switch (result.getCode()) {
                    case 0:
                        loadFinalizedDetailed(result.getResult());
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Expects the views bound in onCreate and a non-null entity with a non-null request date.
     */
    public void loadFinalizedDetailed(ProfessionalRequestByIdEntity finalized) {
        //Dados do serviço
        tvTypeProfessional.setText(finalized.getTypeProfessional());
        tvTypeService.setText(finalized.getTypeService());
        // The parsed Date is shown as day/month/four-digit year.
        tvDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(finalized.getDateRequest()));

        //Recusado ou realizado
        if (!finalized.isRealized()) {
            // A request that was not realized gets the dissatisfied icon and a regret message; a
            // realized one gets the other icon and congratulations.
            ivEmotion.setImageResource(R.drawable.ic_emotion_dissatisfied_green);
            tvOkNot.setText("Sinto muito! Você não realizou este serviço.");
        } else {
            ivEmotion.setImageResource(R.drawable.ic_emotion_dark_green);
            tvOkNot.setText("Parabéns! Você realizou este serviço.");
        }

        //Possui motivo
        if ((finalized.getFeedbackProfessional() != null) && (!finalized.getFeedbackProfessional().isEmpty())) {
            llDescription.setVisibility(View.VISIBLE);
            // Only the label for refusals is changed; a realized service keeps the label text set
            // in the layout.
            if (!finalized.isRealized()) {
                tvJustified.setText("Motivo por não realizar o serviço:");
            }
            tvDescription.setText(finalized.getFeedbackProfessional());
        }

        //Qualificação
        //Se possui ou não foi qualificado
        if (finalized.getNote() == 0) {
            tvNoNote.setVisibility(View.VISIBLE);
        } else if (finalized.getNote() == 1) {
            llNote.setVisibility(View.VISIBLE);
            starTwo.setVisibility(View.GONE);
            starThree.setVisibility(View.GONE);
            starFour.setVisibility(View.GONE);
            starFive.setVisibility(View.GONE);
        } else if (finalized.getNote() == 2) {
            llNote.setVisibility(View.VISIBLE);
            starThree.setVisibility(View.GONE);
            starFour.setVisibility(View.GONE);
            starFive.setVisibility(View.GONE);
        } else if (finalized.getNote() == 3) {
            llNote.setVisibility(View.VISIBLE);
            starFour.setVisibility(View.GONE);
            starFive.setVisibility(View.GONE);
        } else if (finalized.getNote() == 4) {
            llNote.setVisibility(View.VISIBLE);
            starFive.setVisibility(View.GONE);
        } else if (finalized.getNote() == 5) {
            llNote.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's home/up arrow, leads back.
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    /**
     * Shared by toolbar and hardware back so both close with the same transition.
     */
    private void backScreen() {
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
        // Called on the fragment class itself, not on an instance, after this activity has been
        // asked to finish.
        IamProfessionalFragment.isFinalized();
    }
}
