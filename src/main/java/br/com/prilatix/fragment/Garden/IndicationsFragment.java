/*
 * Shows a pull-to-refresh list of garden indications fetched from the server with the saved user
 * token. onCreateView wires the views, reads the token from shared preferences and binds an
 * adapter to a list the fragment owns. It starts AsyncListIndication only when a token exists and
 * the device is connected, and the swipe listener repeats that same check before starting it. The
 * task shows a loading overlay, makes a blocking GET on a pool thread and parses the JSON into a
 * result envelope. Back on the main thread it either refills the shared list in place or swaps the
 * list for the empty-state panel.
 */
package br.com.prilatix.fragment.Garden;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.IndicationGardenAdapter;
import br.com.prilatix.entity.Garden.IndicationGardenEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IndicationsFragment extends Fragment{

    private SwipeRefreshLayout srlIndication;
    private ListView lvIndication;
    private LinearLayout llTransparence, llNotIndication;
    /**
     * The adapter receives this list by reference and the task changes it in place before
     * notifying, so the field must never be replaced by a new list.
     */
    private List<IndicationGardenEntity> indicationGardenEntities;
    private IndicationGardenAdapter adapter;

    //shared preferences (save token)
    private SharedPreferences preferences;
    /**
     * Null when nothing was saved under the key, and then every load is skipped and the list stays
     * empty.
     */
    private String token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated without attaching to the container, because the fragment manager adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_indication, null);

        srlIndication = (SwipeRefreshLayout) view.findViewById(R.id.srlIndication);
        lvIndication = (ListView) view.findViewById(R.id.lvIndication);
        llNotIndication = (LinearLayout) view.findViewById(R.id.llNotIndication);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);

        //take token
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        // Created before any task can start, so onPostExecute always finds a list and an adapter
        // to update.
        indicationGardenEntities = new ArrayList<>();
        adapter = new IndicationGardenAdapter(indicationGardenEntities, getActivity());
        lvIndication.setAdapter(adapter);

        if(token != null) {
            //Executa a lista de indicações
            if (Utilities.verifyConnection(getContext())) {
                // Runs on the thread-pool executor, so this load can overlap other AsyncTasks
                // instead of queuing behind them on the default serial executor.
                new AsyncListIndication().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
            }
        }

        /*
         * ListView is filled when refreshing
         */
        srlIndication.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(token != null) {
                    //Executa a lista de indicações
                    if (Utilities.verifyConnection(getContext())) {
                        new AsyncListIndication().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }
                // The spinner stops as soon as the task is started rather than when it finishes,
                // and llTransparence shows progress while the request runs.
                srlIndication.setRefreshing(false);
            }
        });

        return view;
    }

    /** The address of the list; the kitchen garden's tab asks for its own. */
    protected String indicationUrl() {
        return getResources().getString(R.string.indication);
    }

    /*
     * Lists the garden indications
     */
    class AsyncListIndication extends AsyncTask<Void, Void, ResultWithContentArrayEntity<IndicationGardenEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the overlay and puts the list back on screen, undoing any empty-panel swap
            // that a previous load with a non-zero code made.
            llTransparence.setVisibility(View.VISIBLE);
            srlIndication.setVisibility(View.VISIBLE);
            llNotIndication.setVisibility(View.GONE);
        }

        @Override
        protected ResultWithContentArrayEntity<IndicationGardenEntity> doInBackground(Void... temp) {
            ResultWithContentArrayEntity<IndicationGardenEntity> aux = null;
            try {
                //Setting up information
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();

                // Each run builds a fresh client with 300-second connect, write and read timeouts,
                // so a stalled server can hold the worker for up to five minutes per phase. The
                // token travels in a custom Authentication header.
                Request request = new Request.Builder()
                        .url(indicationUrl())
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                // execute() blocks this pool thread until a response arrives or a timeout throws
                // IOException, which the catch below turns into null.
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    return null;
                } else {
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        // The TypeToken keeps the generic element type, so Gson builds
                        // IndicationGardenEntity objects rather than maps.
                        Type type = new TypeToken<ResultWithContentArrayEntity<IndicationGardenEntity>>() {
                        }.getType();
                        // Date fields must be a date, a literal T, then hours, minutes and seconds
                        // with no zone. Any other form makes fromJson throw, the catch returns
                        // null and the error toast appears.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                        aux = gson.fromJson(isr, type);
                    } finally {
                        // Closing in finally releases the connection even when parsing throws.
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
            return aux;
        }


        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<IndicationGardenEntity> result) {
            super.onPostExecute(result);

            // The overlay is hidden on every outcome before the result is inspected.
            llTransparence.setVisibility(View.GONE);

            //Verify result
            if (result == null) {
                // Skips the toast when the fragment has been detached while the request ran.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar seus jardins. Tente novamente mais tarde!",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Code 0 replaces the list contents. Any other code clears the list and shows
                // llNotIndication in place of the refresh layout.
                switch (result.getCode()) {
                    case 0:
                        // Clearing first makes a refresh replace the rows rather than append to
                        // them, so repeated pulls never duplicate entries.
                        indicationGardenEntities.clear();
                        for (IndicationGardenEntity indication : result.getResult()) {
                            indicationGardenEntities.add(indication);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        indicationGardenEntities.clear();
                        adapter.notifyDataSetChanged();

                        srlIndication.setVisibility(View.GONE);
                        llNotIndication.setVisibility(View.VISIBLE);
                        break;
                }//end switch
            }

        }
    }

}
