/*
 * Shows a professional profile for editing in three swipeable tabs and fetches the professional's
 * balance for the text at the top. onCreate hands the profile from the intent to the pager adapter
 * and links the pager to the sliding tabs. It then starts AsyncGetBalance with the stored token
 * and the user id from MainActivity's login result. Back and the toolbar both go through
 * backScreen, which returns to the first tab before it closes the screen.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.ViewPager.ViewPagerAdapterEditProfessionalProfile;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalProfileByIdEntity;
import br.com.prilatix.entity.ResultStringEntity;
import br.com.prilatix.helper.SlidingTabLayout;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditProfessionalProfileActivity extends AppCompatActivity {

    /**
     * Titles and Numboftabs are both handed to the adapter; the count of 3 matches the three
     * titles.
     */
    private CharSequence Titles[] ={"Dados Básicos", "Serviços", "Pagamento"};
    int Numboftabs =3;

    private SlidingTabLayout tabs;
    private ViewPagerAdapterEditProfessionalProfile adapter;
    private ViewPager pager;

    private TextView tvValue;

    private ProfessionalProfileByIdEntity profileByIdEntity;

    private SharedPreferences preferences;
    private String token;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_professional_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        // Passed as is to the adapter; this activity does not read it otherwise.
        profileByIdEntity = (ProfessionalProfileByIdEntity) getIntent().getSerializableExtra("professionalProfile");

        // Creating The ViewPagerAdapterEditProfessionalProfile and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
        adapter =  new ViewPagerAdapterEditProfessionalProfile(getSupportFragmentManager(), Titles, Numboftabs, profileByIdEntity);

        // Assigning ViewPagerAdapterEditProfessionalProfile and ViewPager and setting it to the tabs
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Assiging the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same color is returned for every tab position.
                return getResources().getColor(R.color.tab_color);
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);

        tvValue = (TextView) findViewById(R.id.tvValue);

        // The user id comes from the static login result in MainActivity, so that result must
        // already be set when this screen opens. Without a connection only a toast is shown and
        // the balance is not requested again.
        if(Utilities.verifyConnection(getApplicationContext()))
            new AsyncGetBalance(token, MainActivity.resultLoginEntity.getUsuario().getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        backScreen(Constants.RESULT_CODE_BACK_NOTHING);

        return true;
    }

    @Override
    public void onBackPressed() {

        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * The result code is set before the tab check, so it is in place whenever the activity later
     * finishes. Example: on the third tab (position 2), back moves to position 0 and keeps the
     * screen open; a second back finishes it.
     */
    private void backScreen(int result){

        setResult(result);

        int position = pager.getCurrentItem();

        if(position != 0){
            pager.setCurrentItem(0);
        }
        else {
            finish();
            overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
        }
    }

    /**
     * Fetches the balance with a GET to the getBalance base plus the id and "/saldo". A null
     * result and code 1 both show a snackbar whose action starts a fresh task with the same token
     * and id. Code 0 writes the value after "R$ ", and other codes change nothing.
     */
    class AsyncGetBalance extends AsyncTask<Void, Void, ResultStringEntity> {

        String token;
        String idProfessional;

        public AsyncGetBalance(String token, String idProfessional){

            this.token = token;
            this.idProfessional = idProfessional;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultStringEntity doInBackground(Void... params) {

            Request request;
            ResultStringEntity resultStringEntity;

            try {

                OkHttpClient client = new OkHttpClient();

                request = new Request.Builder()
                        .url(getResources().getString(R.string.getBalance) + idProfessional + "/saldo")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) { resultStringEntity = null; }
                else {

                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());

                        Gson gson = new Gson();
                        resultStringEntity = gson.fromJson(inputStreamReader, ResultStringEntity.class);
                    } finally {
                        // Only the body is closed, in finally, so it is released even when parsing
                        // throws into the catch blocks below, which turn any exception into a null
                        // result.
                        response.body().close();
                    }
                }

            } catch (IOException e) {

                e.printStackTrace();
                resultStringEntity = null;

            } catch (Exception e) {

                e.printStackTrace();
                resultStringEntity = null;
            }

            return resultStringEntity;
        }

        @Override
        protected void onPostExecute(ResultStringEntity result) {
            super.onPostExecute(result);

            if(result == null)
            {
                Snackbar.make(tvValue, "Ocorreu um erro trazer seu saldo", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) { new AsyncGetBalance(token, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
                        }).show();
            }
            else{

                switch (result.getCode()){

                    case 0:
                        // The value is shown as the server sent it, after "R$ "; no number
                        // formatting is applied here.
                        tvValue.setText("R$ " + result.getValue());
                        break;
                    case 1:
                        Snackbar.make(tvValue, "Ocorreu um erro ao trazer seu saldo.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) { new AsyncGetBalance(token, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
                                }).show();
                        break;
                }
            }
        }
    }
}
