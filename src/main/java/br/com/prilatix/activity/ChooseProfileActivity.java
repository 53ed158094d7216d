/*
 * Lets the user pick one or more profiles from a list loaded from the server, then either returns
 * them with a chosen city to the calling screen or registers the user with them. onCreate wires
 * the list, the city autocomplete overlay and the buttons, and starts AsyncListProfile, which
 * fetches profiles off the main thread and refills the shared profileEntityList that the adapter
 * reads. The start button branches on the requestId extra. For the choose-profiles request it
 * opens the city overlay, and btConfirm returns the profile ids as JSON plus idCity through
 * setResult. Otherwise it puts the profiles on the UserEntity and posts it through AsyncNewUser.
 */
package br.com.prilatix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.ChooseProfileAdapter;
import br.com.prilatix.entity.ProfileEntity;
import br.com.prilatix.entity.ResultCityEntity;
import br.com.prilatix.entity.ResultLoginEntity;
import br.com.prilatix.entity.ResultProfileEntity;
import br.com.prilatix.entity.UserEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChooseProfileActivity extends AppCompatActivity {

    private Button btStart;
    /**
     * Read from the launching intent and used only in the registration branch, where its profile
     * list is replaced before it is posted.
     */
    private UserEntity userEntity;
    /**
     * Falls back to 0 when the extra is absent, and is compared with
     * Constants.REQUEST_CODE_CHOOSE_PROFILES to choose between returning a result and registering.
     */
    private int requestId;
    private ListView lvProfileList;
    private SwipeRefreshLayout srlList;
    /**
     * The adapter holds this same instance, so AsyncListProfile clears and refills it in place;
     * assigning a new list here would leave the adapter showing the old one.
     */
    private List<ResultProfileEntity.ProfileEntity> profileEntityList;
    private ChooseProfileAdapter adapter;
    /**
     * Dimming overlay shown while profiles load and behind the city frame; the cancel text hides
     * both again.
     */
    private LinearLayout llTransparence;
    private FrameLayout frameCity;
    private AutoCompleteTextView etCity;
    private TextView tvErrorCity;
    private TextView tvCancel;
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapterCity;
    private Button btConfirm;
    private ResultCityEntity resultCityEntity;
    // -1 while no city has been picked from the suggestions
    private int idCity = -1;
    /**
     * Name of the last suggestion picked; validate compares the typed text against it, so editing
     * the text after picking makes validation fail.
     */
    private String nameCity;

    /**
     * Set at the end of onCreate; onDestroy clears it only when it still points to this instance,
     * so an older instance being destroyed never wipes a newer one's reference.
     */
    public static ChooseProfileActivity chooseProfileActivity;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the font library can apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_profile);

        userEntity = (UserEntity) getIntent().getSerializableExtra("userEntity");
        requestId = getIntent().getIntExtra("requestId", 0);

        btStart = (Button) findViewById(R.id.btStart);
        lvProfileList = (ListView) findViewById(R.id.lvProfileList);
        srlList = (SwipeRefreshLayout) findViewById(R.id.srlList);
        llTransparence = (LinearLayout) findViewById(R.id.llTransparence);
        etCity = (AutoCompleteTextView) findViewById(R.id.etCityDialog);
        tvErrorCity = (TextView) findViewById(R.id.tvErrorCity);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        btConfirm = (Button) findViewById(R.id.btConfirm);
        frameCity = (FrameLayout) findViewById(R.id.frameCity);

        profileEntityList = new ArrayList<ResultProfileEntity.ProfileEntity>();
        adapter = new ChooseProfileAdapter(ChooseProfileActivity.this, profileEntityList);
        lvProfileList.setAdapter(adapter);

        // Without connectivity only a toast is shown and the list stays empty until a swipe
        // refresh or retry succeeds.
        if(Utilities.verifyConnection(getApplicationContext())){
            new AsyncListProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llTransparence.setVisibility(View.GONE);
                frameCity.setVisibility(View.GONE);
            }
        });

        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the item's own name for both the field text and nameCity, so the two match
                // exactly, which validate requires.
                ResultCityEntity.CidadeEntity cidadeEntity = adapterCity.getItem(position);
                etCity.setText(cidadeEntity.getNome());
                idCity = cidadeEntity.getId();
                nameCity = cidadeEntity.getNome();
            }
        });

        // May be null; then no adapter is attached, no suggestion can be clicked, idCity stays -1,
        // and validate rejects any typed city.
        resultCityEntity = Utilities.loadResultCities(getApplicationContext());

        if(resultCityEntity != null){
            adapterCity = new ArrayAdapter<ResultCityEntity.CidadeEntity>(ChooseProfileActivity.this, R.layout.layout_adapter_choosecity, resultCityEntity.getResult());
            etCity.setAdapter(adapterCity);
            // Suggestions appear only after three characters are typed.
            etCity.setThreshold(3);
        }

        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection skips both flows and ends in the toast below.
                final List<ResultProfileEntity.ProfileEntity> listProfile = adapter.getSelectedProfile();

                if(!listProfile.isEmpty()){
                    // Only the ids are carried over; selecting profiles with ids 3 and 7 yields
                    // two ProfileEntity objects holding 3 and 7.
                    final List<ProfileEntity> listProfileJson = new ArrayList<ProfileEntity>();
                    for (ResultProfileEntity.ProfileEntity profileEntity : listProfile){
                        listProfileJson.add(new ProfileEntity(profileEntity.getIdProfile()));
                    }

                    if( requestId == Constants.REQUEST_CODE_CHOOSE_PROFILES ){

                        frameCity.setVisibility(View.VISIBLE);
                        llTransparence.setVisibility(View.VISIBLE);

                        // Set inside this click so the listener captures the listProfileJson built
                        // here; each press of start replaces it with the current selection.
                        btConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(validate(etCity, tvErrorCity)){
                                    Gson gson = new Gson();
                                    // Serialized as a JSON array; the caller reads it from
                                    // "profileList" alongside the "idCity" extra.
                                    String jsonProfile = gson.toJson(listProfileJson);

                                    Intent intent = new Intent();
                                    intent.putExtra("profileList", jsonProfile);
                                    intent.putExtra("idCity", idCity);
                                    setResult(Constants.RESULT_CODE_CHOOSE_PROFILES,intent);

                                    finish();
                                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                                }
                            }
                        });
                    }else {
                        // Overwrites whatever profiles the user carried in with the current
                        // selection before it is serialized and posted.
                        userEntity.setProfile(listProfileJson);

                        if(Utilities.verifyConnection(getApplicationContext())){
                            new AsyncNewUser(userEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else{
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                        }
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Informe pelo menos um perfil para concluir o cadastro!", Toast.LENGTH_LONG).show();
                }
            }
        });

        srlList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a connection the swipe does nothing except stop the indicator.
                if(Utilities.verifyConnection(getApplicationContext())){
                    new AsyncListProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                // Stopped at once because the load shows its own dimming overlay rather than the
                // swipe spinner.
                srlList.setRefreshing(false);
            }
        });

        chooseProfileActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (chooseProfileActivity == this) {
            chooseProfileActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Fails when the text is empty, or when no suggestion was picked (idCity is -1) or the text
     * differs from the picked name; picking "Lima" and then typing "Limas" fails. Either way, a
     * Handler created on the main thread restores the normal background and hides the error after
     * 3000 ms, even after a successful check.
     */
    private boolean validate(final AutoCompleteTextView etCity, final TextView tvErrorCity) {
        boolean result = true;
        String city = etCity.getText().toString();

        if(city.isEmpty()){
            result = false;
            tvErrorCity.setVisibility(View.VISIBLE);
            tvErrorCity.setText("Campo obrigatório.");
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
        }else if(idCity == -1 || !city.equals(nameCity)){
            result = false;
            tvErrorCity.setVisibility(View.VISIBLE);
            tvErrorCity.setText("Selecione uma cidade para concluir.");
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etCity.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorCity.setVisibility(View.INVISIBLE);
                tvErrorCity.setText("");
            }
        },3000);

        return result ? true : false;
    }

    @Override
    public void onBackPressed() {
        // Back always opens WelcomeActivity and finishes this screen instead of returning to
        // whatever launched it, so no result is set on this path.
        Intent i = new Intent(ChooseProfileActivity.this, WelcomeActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Fetches the profile list with a blocking GET on a pool thread and yields null on any
     * failure, which onPostExecute turns into a retry prompt.
     */
    class AsyncListProfile extends AsyncTask<Void, Void , ResultProfileEntity> {
        @Override
        protected void onPreExecute() {
            llTransparence.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected ResultProfileEntity doInBackground(Void... params) {
            ResultProfileEntity resultEntity;
            // The client allows up to 150 seconds each for connecting, writing and reading before
            // the call throws.
            try{
                /*
                    Realiza chamada aguardando resposta.
                    Retorna um objeto ResultProfileEntity preenchido.
                */
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(150, TimeUnit.SECONDS)
                        .writeTimeout(150, TimeUnit.SECONDS)
                        .readTimeout(150, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.profileList))
                        .get()
                        .build();
                Response response = client.newCall(request).execute();
                if (response != null){
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        // Gson reads straight from the body stream; the finally block closes the
                        // response whether parsing succeeds or throws.
                        resultEntity = gson.fromJson(isr, ResultProfileEntity.class);
                    } finally {
                        response.close();
                    }
                }else{
                    resultEntity = null;
                }
            }catch (IOException e){
                e.printStackTrace();
                resultEntity = null;
            }catch (Exception e){
                e.printStackTrace();
                resultEntity = null;
            }
            return resultEntity;
        }

        @Override
        protected void onPostExecute(ResultProfileEntity resultProfileEntity) {
            super.onPostExecute(resultProfileEntity);
            llTransparence.setVisibility(View.GONE);
            // The retry action starts a new task instance because an AsyncTask can be executed
            // only once.
            if(resultProfileEntity == null){
                Snackbar.make(lvProfileList, "Ocorreu um erro ao buscar lista de perfis.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncListProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
                return;
            }

            // Code 0 replaces the list contents, code 2 shows the server's message, and code 1 or
            // any other code shows a generic failure message while keeping the current list.
            switch (resultProfileEntity.getCode()){
                case 0:
                    // Cleared first so a refresh replaces the entries rather than appending
                    // duplicates.
                    profileEntityList.clear();
                    for(ResultProfileEntity.ProfileEntity profile : resultProfileEntity.getResult()){
                        profileEntityList.add(profile);
                    }
                    adapter.notifyDataSetChanged();

                    break;
                case 1:
                    Toast.makeText(getApplicationContext(), "Não foi possível listar os perfis. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), resultProfileEntity.getMessage(), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), "Não foi possível listar os perfis. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Registers the user by posting it as JSON and routes to the next screen according to the
     * server's result code.
     */
    class AsyncNewUser extends AsyncTask<Void,Void,ResultLoginEntity>{

        ProgressDialog pd;
        UserEntity userEntity;

        public AsyncNewUser(UserEntity userEntity){
            this.userEntity = userEntity;
            // Built in the constructor, which runs on the main thread when the start button
            // creates the task, so the dialog is ready when onPreExecute shows it.
            pd = new ProgressDialog(ChooseProfileActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected ResultLoginEntity doInBackground(Void... params) {
            ResultLoginEntity resultEntity;
            try{
                /*
                    Realiza chamada passando parametros e aguardando resposta.
                    Retorna um objeto ResultLoginEntity preenchido.
                */
                OkHttpClient client = new OkHttpClient();
                // Serializes the whole user, including the profile list assigned just before this
                // task was started.
                RequestBody formBody = RequestBody.create(Constants.JSON, new Gson().toJson(userEntity));
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.newUser))
                        .post(formBody)
                        .build();
                Response response = client.newCall(request).execute();
                if (response != null){
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        resultEntity = gson.fromJson(isr, ResultLoginEntity.class);
                    } finally {
                        response.close();
                    }
                }else{
                    resultEntity = null;
                }
            }catch (IOException e){
                e.printStackTrace();
                resultEntity = null;
            }catch (Exception e){
                e.printStackTrace();
                resultEntity = null;
            }
            return resultEntity;
        }

        @Override
        protected void onPostExecute(ResultLoginEntity resultNewUserEntity) {
            super.onPostExecute(resultNewUserEntity);
            // Dismissed before any branch so the dialog never outlives the request, even when the
            // screen finishes below.
            Utilities.dismissDialog(pd);
            if (resultNewUserEntity == null){
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar se cadastrar. Tente novamente!", Toast.LENGTH_LONG).show();
            }else{
                // Code 0 opens MainActivity with the parsed result as an extra; codes 1 and 2 show
                // the server's message and return to WelcomeActivity; any other code stays here.
                switch (resultNewUserEntity.getCode()){
                    case 0:
                        Toast.makeText(getApplicationContext(), "Cadastro realizado com sucesso. Verifique sua caixa de entrada para a confirmação do mesmo!", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ChooseProfileActivity.this, MainActivity.class);
                        intent.putExtra("resultLoginEntity", resultNewUserEntity);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), resultNewUserEntity.getMessage(), Toast.LENGTH_LONG).show();
                        intent = new Intent(ChooseProfileActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), resultNewUserEntity.getMessage(), Toast.LENGTH_LONG).show();
                        intent = new Intent(ChooseProfileActivity.this, WelcomeActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    // Leaves this screen open, so the selection stays intact and the user can
                    // press start again.
                    default:
                        Toast.makeText(getApplicationContext(), "Serviço indisponível no momento. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
