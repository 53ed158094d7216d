/*
 * Shows the list of available plans fetched by an authenticated GET request. The request runs once
 * on creation and again on each swipe-to-refresh, and only when Utilities reports a connection. A
 * full-screen overlay marks loading. A successful result replaces the list contents shown through
 * PlansCreditAdapter. Leaving by the toolbar or back button always returns
 * RESULT_CODE_BACK_NOTHING.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.PlansCreditAdapter;
import br.com.prilatix.entity.Payment.PlansEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PlanListActivity extends AppCompatActivity {

    private SwipeRefreshLayout srlListPlans;
    private LinearLayout llTransparenceLoad;
    private ListView lvPlans;

    private SharedPreferences preferences;
    private String token;
    /**
     * List handed to the adapter in onCreate; results are copied into this same instance rather
     * than assigning a new list.
     */
    private List<PlansEntity> plansEntities;
    private PlansCreditAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_plans);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        srlListPlans = (SwipeRefreshLayout) findViewById(R.id.srlListPlans);
        lvPlans = (ListView) findViewById(R.id.lvPlans);
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);

        plansEntities = new ArrayList<>();
        adapter = new PlansCreditAdapter(this, plansEntities);

        lvPlans.setAdapter(adapter);

        // A refresh without connectivity only shows a toast, and the current list stays on screen.
        srlListPlans.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(Utilities.verifyConnection(getApplicationContext())) {
                    new AsyncListPlans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                // The swipe spinner is stopped at once, even while the request is still running,
                // because the overlay shown in onPreExecute signals loading instead.
                srlListPlans.setRefreshing(false);
            }
        });

        // Initial load, guarded by the same connectivity check as a refresh.
        if(Utilities.verifyConnection(getApplicationContext())) {
            new AsyncListPlans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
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
     * Sets the result before finish so the caller receives it, then applies the shared transition
     * animation.
     */
    private void backScreen(int result) {
        setResult(result);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Fetches plans and updates the list. A refresh started while another load is running starts a
     * second task, and each one updates the list when it finishes.
     */
    class AsyncListPlans extends AsyncTask<Void, Void, ResultWithContentArrayEntity<PlansEntity>> {

        @Override
        protected void onPreExecute() {
            llTransparenceLoad.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<PlansEntity> doInBackground(Void... voids) {

            ResultWithContentArrayEntity<PlansEntity> result = null;

            try {
                OkHttpClient client = new OkHttpClient();
                // Plain GET, using the stored token as the "Authentication" header.
                Request request = new Request.Builder().url(getResources().getString(R.string.plansProfessional))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token).build();

                Response response = client.newCall(request).execute();

                if(response == null)
                    return result;

                try {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    // A TypeToken keeps the generic PlansEntity type, which a plain class literal
                    // would lose to erasure, so Gson can build the content items as PlansEntity.
                    Type type = new TypeToken<ResultWithContentArrayEntity<PlansEntity>>() {}.getType();
                    result = new Gson().fromJson(reader, type);
                } finally {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<PlansEntity> resultWithContentArrayEntity) {
            super.onPostExecute(resultWithContentArrayEntity);
            llTransparenceLoad.setVisibility(View.GONE);

            if(resultWithContentArrayEntity == null)
                Toast.makeText(getApplicationContext(), "Não foi possível listar os planos disponíveis. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            else {
                switch (resultWithContentArrayEntity.getCode()) {
                    case 0:
                        // Clears the list before adding, so a refresh replaces the plans instead
                        // of appending duplicates, then notifies the adapter so the ListView
                        // redraws.
                        plansEntities.clear();
                        for(PlansEntity plansEntity : resultWithContentArrayEntity.getResult())
                            plansEntities.add(plansEntity);
                        adapter.notifyDataSetChanged();
                        break;

                    // Code 1 shows the same generic message as a failed request.
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível listar os planos disponíveis. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;

                    // Code 2 shows the server's own message text; any other code changes nothing
                    // but hiding the overlay.
                    case 2:
                        Toast.makeText(getApplicationContext(), resultWithContentArrayEntity.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

}
