/*
 * Shows the professionals linked to one request and lets the user change how many contacts that
 * request allows. onCreate reads the saved user token and the request id from the intent, then
 * binds an adapter to a list. AsyncListProfessionalContacts fills that list when the screen opens
 * and on swipe-to-refresh. The floating button opens a dialog where a count is stepped from 1 to
 * 10 and sent by AsyncUpdateContactsNumber as a PUT; on success the screen closes. Both tasks read
 * token and idRequest from fields set in onCreate, parse the response with Gson and act on its
 * code field on the UI thread.
 */
package br.com.prilatix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.ProfessionalWithContactAdapter;
import br.com.prilatix.entity.ProfessionalRequest.ProfessionalWithContactEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfessionalWithContactActivity extends AppCompatActivity {

    /**
     * The adapter is built on professionalWithContactEntities itself, so the list task changes
     * that same list in place and then notifies the adapter; giving the field a new list would
     * leave the adapter showing the old one.
     */
    ProfessionalWithContactAdapter adapter;
    private List<ProfessionalWithContactEntity> professionalWithContactEntities;

    private ListView lvProfessionals;
    private Dialog dialogContacts;
    private SharedPreferences preferences;
    /**
     * Null when no "userToken" has been saved; it is sent as the Authentication header of both
     * requests.
     */
    private String token;
    private String idRequest;

    /**
     * Count shown in the dialog, kept between 1 and 10 by the plus and minus buttons. It carries
     * over between dialog openings until Cancel or Confirm sets it back to 1.
     */
    private int count = 1;

    private LinearLayout llIsProfessional;
    /**
     * Loading panel inside the contacts dialog; it is only assigned in numberContacts, so
     * AsyncUpdateContactsNumber depends on the dialog having been opened first.
     */
    private LinearLayout llLoadingDialog;
    private SwipeRefreshLayout srlListProfessionals;

    private FloatingActionButton fabAddProfessional;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply custom fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_visibility_professional);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Recuperando dados do SharedPreferences
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        idRequest = getIntent().getStringExtra("idRequest");

        fabAddProfessional = (FloatingActionButton) findViewById(R.id.fabAddProfessional);
        lvProfessionals = (ListView) findViewById(R.id.lvProfessionals);
        srlListProfessionals = (SwipeRefreshLayout) findViewById(R.id.srlListProfessionals);
        llIsProfessional = (LinearLayout) findViewById(R.id.llIsProfessional);

        professionalWithContactEntities = new ArrayList<>();

        adapter = new ProfessionalWithContactAdapter(professionalWithContactEntities, this);
        lvProfessionals.setAdapter(adapter);
        // Links the button's show and hide to the list's scrolling.
        fabAddProfessional.attachToListView(lvProfessionals);
        fabAddProfessional.setShadow(true);

        fabAddProfessional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numberContacts();
            }
        });

        //Atualização da lista
        srlListProfessionals.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Unlike the first load, a refresh does not check connectivity; a failed request
                // reaches onPostExecute as null and shows the error toast.
                new AsyncListProfessionalContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The spinner is turned off as soon as the task starts, not when it ends, so it
                // does not show how long the request takes.
                srlListProfessionals.setRefreshing(false);
            }
        });

        //Listagem de contatos
        if(Utilities.verifyConnection(getApplicationContext())) {
            new AsyncListProfessionalContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new dialog on every click. It cannot be closed by back or an outside touch, so it
     * closes only through Cancel or when the update task finishes.
     */
    public void numberContacts(){
        dialogContacts = new Dialog(this);
        dialogContacts.setCancelable(false);
        dialogContacts.setCanceledOnTouchOutside(false);
        dialogContacts.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogContacts.setContentView(R.layout.layout_dialog_add_contacts);
        dialogContacts.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogContacts.show();

        TextView tvCancel = (TextView) dialogContacts.findViewById(R.id.tvCancel);
        Button btConfirm = (Button) dialogContacts.findViewById(R.id.btConfirm);
        final ImageView ivRemove = (ImageView) dialogContacts.findViewById(R.id.ivRemove);
        final ImageView ivAdd = (ImageView) dialogContacts.findViewById(R.id.ivAdd);
        final EditText etQtd = (EditText) dialogContacts.findViewById(R.id.etQtd);
        llLoadingDialog = (LinearLayout) dialogContacts.findViewById(R.id.llLoadingDialog);

        // Starts from the retained count, so a value picked earlier and then dismissed without
        // Cancel or Confirm shows up again.
        etQtd.setText(String.valueOf(count));

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper bound: at 10 the plus button does nothing, e.g. 9 becomes 10, then stays
                // at 10.
                if(count != 10) {
                    count = count + 1;
                    etQtd.setText(String.valueOf(count));
                }
            }
        });

        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower bound: at 1 the minus button does nothing.
                if(count != 1) {
                    count = count - 1;
                    etQtd.setText(String.valueOf(count));
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogContacts.dismiss();
                // Reset so the next opening starts again at 1.
                count = 1;
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utilities.verifyConnection(getApplicationContext())) {
                    // count is reset before the request, but the quantity sent is parsed from the
                    // field's text, not taken from count, so a number typed into the field is sent
                    // as typed.
                    count = 1;
                    new AsyncUpdateContactsNumber(Integer.parseInt(etQtd.getText().toString())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //botão do menu (volta para tela anterior)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, leaves the screen; returning true
        // marks the item as handled.
        backScreen();
        return true;
    }

    //botão para a volta da tela (seta do celular)
    @Override
    public void onBackPressed(){
        backScreen();
    }

    private void backScreen(){
        // The same result code is set on plain back navigation and after a successful update,
        // because the update path also ends here.
        setResult(Constants.RESULT_CODE_BACK_NOTHING);
        finish();
        // Called after finish so the custom exit animation replaces the default one.
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    @SuppressWarnings("ALL")
    class AsyncListProfessionalContacts extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ProfessionalWithContactEntity>>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected ResultWithContentArrayEntity<ProfessionalWithContactEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<ProfessionalWithContactEntity> resultWithContentArrayEntity = null;
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalWithContact) + idRequest)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null){
                    return null;
                }else {
                    try {
                        InputStreamReader inputStream = new InputStreamReader(response.body().byteStream());
                        // The TypeToken keeps the generic element type, so Gson builds
                        // ProfessionalWithContactEntity items instead of generic maps.
                        Type type = new TypeToken<ResultWithContentArrayEntity<ProfessionalWithContactEntity>>() {}.getType();
                        resultWithContentArrayEntity = new Gson().fromJson(inputStream, type);
                    } finally {
                        // Closing the body in finally releases the connection even when parsing
                        // throws.
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            return resultWithContentArrayEntity;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<ProfessionalWithContactEntity> professionalWithContactEntityResultWithContentArrayEntity) {
            super.onPostExecute(professionalWithContactEntityResultWithContentArrayEntity);

            if(professionalWithContactEntityResultWithContentArrayEntity == null){
                Toast.makeText(getApplicationContext(), "Não foi possível listar os contatos. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            }else{

                switch (professionalWithContactEntityResultWithContentArrayEntity.getCode()){
                    case 0:
                        // Clearing first makes a refresh replace the rows instead of adding the
                        // same professionals again.
                        professionalWithContactEntities.clear();
                        for (ProfessionalWithContactEntity professional : professionalWithContactEntityResultWithContentArrayEntity.getResult()) {
                            professionalWithContactEntities.add(professional);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível listar os contatos. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        // Nothing in this class reverses this swap, and with the swipe layout gone
                        // there is no refresh gesture left on screen.
                        llIsProfessional.setVisibility(View.VISIBLE);
                        srlListProfessionals.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @SuppressWarnings("ALL")
    class AsyncUpdateContactsNumber extends AsyncTask<Void, Void, SimpleResultEntity>{

        /**
         * Quantity taken when the task is built, so later changes to the dialog do not affect a
         * request already started.
         */
        int qtd;

        public AsyncUpdateContactsNumber(int qtd){
            this.qtd = qtd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading panel inside the open dialog while the PUT runs.
            llLoadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {
            SimpleResultEntity simpleResultEntity = null;

            try{
                OkHttpClient httpClient = new OkHttpClient();
                // The count is sent as the form field numContatos in the body of a PUT to the
                // addContacts URL plus idRequest.
                FormBody formBody = new FormBody.Builder()
                        .add("numContatos", String.valueOf(qtd))
                        .build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.addContacts) + idRequest)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                Response response = httpClient.newCall(request).execute();
                if(response == null){
                    return null;
                }else{
                    try {
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        simpleResultEntity = new Gson().fromJson(streamReader, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            }catch (IOException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

            return simpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity simpleResultEntity) {
            super.onPostExecute(simpleResultEntity);

            llLoadingDialog.setVisibility(View.GONE);
            // The dialog is closed whatever the outcome, so after an error the user must open it
            // again to retry, now starting from 1.
            dialogContacts.dismiss();
            if(simpleResultEntity == null){
                Toast.makeText(getApplicationContext(), "Não foi possível confirmar a operação. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
            }else{

                switch (simpleResultEntity.getCode()){
                    case 0:
                        Toast.makeText(getApplicationContext(), "Número de contatos atualizado com sucesso!", Toast.LENGTH_LONG).show();
                        // On success the screen closes through the same path as the back button.
                        backScreen();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível confirmar a operação. Tente novamente mais tarde.", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        // Code 2 shows the message the server sent instead of a fixed text.
                        Toast.makeText(getApplicationContext(), simpleResultEntity.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
