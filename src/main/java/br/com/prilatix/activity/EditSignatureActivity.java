/*
 * Shows a two-tab pager screen and, in the background, fetches the logged-in professional's
 * balance to display in a text view. onCreate sets up the toolbar, reads the stored token from
 * private shared preferences and wires the adapter, pager and tab strip. If a connection is
 * available, it then starts AsyncGetBalance. That task makes a blocking GET on a pool thread and
 * parses the JSON with Gson. onPostExecute, back on the UI thread, either shows the value or
 * offers a retry Snackbar. Both the back button and the toolbar item go through backScreen, which
 * returns to the first tab before finishing.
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
import br.com.prilatix.adapter.ViewPager.ViewPagerAdapterSignature;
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

public class EditSignatureActivity extends AppCompatActivity {

    private ViewPagerAdapterSignature adapter;
    private SharedPreferences preferences;
    private String token;
    private SlidingTabLayout tabs;
    private CharSequence Titles[] = {"Assinatura", "Histórico"};
    int Numboftabs = 2;
    private ViewPager pager;
    private TextView tvTitle, tvValue;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts when views inflate, so this
        // has to happen here, before onCreate inflates the layout.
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

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // The token is null when no "userToken" was stored, and it is passed unchanged into the
        // request header.
        token = preferences.getString("userToken", null);

        // The adapter receives both the titles and the tab count, so the two must agree: two
        // titles, count 2.
        adapter = new ViewPagerAdapterSignature(getSupportFragmentManager(), Titles, Numboftabs);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width


        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_color);
            }

        });

        tabs.setViewPager(pager);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Assinatura");

        tvValue = (TextView) findViewById(R.id.tvValue);

        if (Utilities.verifyConnection(getApplicationContext())) {
            // The user id comes from a static login result held by MainActivity.
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
            // AsyncTasks on the default serial executor.
            new AsyncGetBalance(token, MainActivity.resultLoginEntity.getUsuario().getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item is treated as back, not only home, and returning true marks the event as
        // handled.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * The result is set on every call, even when only the tab changes. For example, from tab 1 the
     * first back moves to tab 0 and the second back finishes with that result.
     */
    private void backScreen(int result) {
        setResult(result);

        int position = pager.getCurrentItem();

        if (position != 0) {
            pager.setCurrentItem(0);
        } else {
            finish();
            // Called right after finish, this replaces the default exit animation with the two
            // custom ones.
            overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
        }

    }


    /**
     * The task keeps its own token and id so each retry can build a fresh instance, since an
     * AsyncTask instance can run only once.
     */
    class AsyncGetBalance extends AsyncTask<Void, Void, ResultStringEntity> {

        String token, idProfessional;

        public AsyncGetBalance(String token, String idProfessional) {
            this.token = token;
            this.idProfessional = idProfessional;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultStringEntity doInBackground(Void... voids) {
            // A null result tells onPostExecute that the request or parsing failed in some way.
            ResultStringEntity entity = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // The URL is the string resource followed by the id and "/saldo". For example, id
                // "42" gives the resource value plus "42/saldo".
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.getBalance) + idProfessional + "/saldo")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                // execute blocks until the response arrives, which is allowed because
                // doInBackground runs off the main thread.
                Response response = client.newCall(request).execute();
                if (response == null) {
                    entity = null;
                } else {
                    try {
                        // The finally block closes the body whether or not Gson succeeds. A parse
                        // error then reaches the generic catch below.
                        InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        entity = gson.fromJson(reader, ResultStringEntity.class);
                    } finally {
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
        protected void onPostExecute(ResultStringEntity result) {
            super.onPostExecute(result);

            if (result == null) {
                // tvValue serves as the anchor view for the Snackbar. The retry action starts a
                // new task with the same token and id.
                Snackbar.make(tvValue, "Ocorreu um erro trazer seu saldo", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncGetBalance(token, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {
                // Code 0 shows the balance and code 1 offers a retry. Any other code leaves
                // tvValue unchanged and shows no message.
                switch (result.getCode()) {
                    case 0:
                        // The value is appended after "R$ " exactly as the server sent it, with no
                        // number formatting.
                        tvValue.setText("R$ " + result.getValue());
                        break;
                    case 1:
                        Snackbar.make(tvValue, "Ocorreu um erro ao trazer seu saldo.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncGetBalance(token, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                }
            }

        }
    }

}
