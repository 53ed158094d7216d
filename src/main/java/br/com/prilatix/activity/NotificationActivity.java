/*
 * Shows the signed-in user's notifications, loading them when the screen opens and again on each
 * swipe-to-refresh, in both cases only if a connection is available. Each load is an AsyncTask
 * that GETs the notification endpoint with the stored token on the thread pool and parses the
 * reply with Gson into a generic result wrapper. On success it replaces the contents of the list
 * shared with the adapter. onPreExecute and onPostExecute toggle between the list and an
 * empty-state layout. Back and the menu simply finish the screen with a transition.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.NotificationAdapter;
import br.com.prilatix.entity.NotificationEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NotificationActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    /**
     * Stored "userToken", or null when none is saved; it is sent as the Authentication header.
     */
    private String token;
    private SwipeRefreshLayout srlRefresh;
    private LinearLayout llNotSuggestion;
    private ListView lvNotification;
    private NotificationAdapter adapter;
    /**
     * Shared with the adapter and only cleared and refilled, never replaced, so the adapter keeps
     * seeing the current data.
     */
    private List<NotificationEntity> notificationEntities;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        lvNotification = (ListView) findViewById(R.id.lvNotification);
        llNotSuggestion = (LinearLayout) findViewById(R.id.llNotSuggestion);
        srlRefresh = (SwipeRefreshLayout) findViewById(R.id.srlRefresh);

        notificationEntities = new ArrayList<>();
        adapter = new NotificationAdapter(NotificationActivity.this, notificationEntities);
        lvNotification.setAdapter(adapter);

        srlRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utilities.verifyConnection(getApplicationContext())) {
                    new AsyncListNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
                // The spinner is stopped as soon as the task starts, not when it finishes.
                srlRefresh.setRefreshing(false);
            }
        });

        // First load on creation; offline, only a toast is shown and the list stays empty.
        if (Utilities.verifyConnection(getApplicationContext())) {
            new AsyncListNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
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

    /**
     * Finishes without setting a result, with the same enter/exit animations as the other screens.
     */
    private void backScreen() {
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Loads the whole notification list in one request; there is no paging.
     */
    class AsyncListNotification extends AsyncTask<Void, Void, ResultWithContentArrayEntity<NotificationEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets visibility before each load so an empty-state view left by an earlier run
            // does not stay over new results.
            lvNotification.setVisibility(View.VISIBLE);
            llNotSuggestion.setVisibility(View.GONE);
        }

        @Override
        protected ResultWithContentArrayEntity<NotificationEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<NotificationEntity> result = null;

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.notification))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    final Reader reader = new InputStreamReader(response.body().byteStream());

                    Gson gson = new Gson();
                    // TypeToken keeps the generic argument that erasure would drop, so Gson builds
                    // NotificationEntity elements rather than generic maps.
                    Type listType = new TypeToken<ResultWithContentArrayEntity<NotificationEntity>>() {
                    }.getType();
                    try {
                        result = gson.fromJson(reader, listType);
                    } finally {
                        // Closes the body even when parsing throws.
                        response.body().close();
                    }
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
        protected void onPostExecute(ResultWithContentArrayEntity<NotificationEntity> result) {
            super.onPostExecute(result);

            // Null means a network, parse or response failure; the snackbar offers a retry that
            // starts a fresh task.
            if (result == null) {
                Snackbar.make(lvNotification, "Ocorreu um erro ao listar as notificações.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncListNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // Code 0 is success and 1 a server error; any other code hides the list and shows
                // the empty state.
                switch (result.getCode()) {
                    case 0:
                        // Cleared first so a refresh replaces the list instead of appending
                        // duplicates.
                        notificationEntities.clear();

                        if (result.getResult() != null && !result.getResult().isEmpty()) {
                            for (NotificationEntity notification : result.getResult()) {
                                notificationEntities.add(notification);
                            }
                        } else {
                            // A null or empty result shows the empty-state layout while the
                            // now-empty list stays visible.
                            llNotSuggestion.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        Snackbar.make(lvNotification, "Ocorreu um erro ao listar as notificações.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncListNotification().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                    default:
                        lvNotification.setVisibility(View.GONE);
                        llNotSuggestion.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }
}
