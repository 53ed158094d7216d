/*
 * Loads the list of species for the garden whose id is in GardenActivity.idGarden and offers a
 * button that opens the add-species screen. The fragment owns one list that SpecieAdapter
 * displays. AsyncListSpecies fetches the species on a pool thread with the user token from shared
 * preferences and parses the JSON with Gson. On the main thread it then refills that same list and
 * notifies the adapter. A load starts when the view is created while a connection exists, on every
 * resume, on a pull to refresh, and when the add or edit screen returns the back-to-list result
 * code.
 */
package br.com.prilatix.fragment.Garden;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.GardenActivity;
import br.com.prilatix.activity.NewSpecieActivity;
import br.com.prilatix.adapter.SpecieAdapter;
import br.com.prilatix.entity.SpecieVegetable.ResultSpecie;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SpecieFragment extends Fragment {

    private FloatingActionButton fabAddSpecie;
    private ListView lvSpecies;
    private SwipeRefreshLayout srlListSpecies;

    private SpecieAdapter adapter;
    /**
     * Backing list handed to the adapter in onCreateView; it is refilled in place with clear and
     * add, never replaced, so the adapter keeps showing this instance.
     */
    private List<ResultSpecie.SpecieEntity> specieEntities;

    /**
     * Analytics tracker for the species screen; it is set in onCreateView, which runs before
     * onStart, so the screen-view hit in onStart finds it.
     */
    private Tracker tracker;

    private SharedPreferences preferences;
    /**
     * Read once per view creation and handed to each task; it is null when the preference was
     * never stored.
     */
    private String token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_garden, null);

        // The same preferences file and key are read by the vegetable and gallery fragments, so
        // all three send the same stored token.
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        fabAddSpecie = (FloatingActionButton) view.findViewById(R.id.fabAddGarden);
        srlListSpecies = (SwipeRefreshLayout) view.findViewById(R.id.srlListGarden);
        lvSpecies = (ListView) view.findViewById(R.id.lvMyGarden);

        tracker = Utilities.getTrackerGA(getActivity(), "ESPECIE");

        // Ties the button to the list's scrolling.
        fabAddSpecie.attachToListView(lvSpecies);
        fabAddSpecie.setShadow(true);
        fabAddSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewSpecieActivity.class);
                // Started from the fragment, so the result arrives in this fragment's
                // onActivityResult under REQUEST_CODE_NEW_SPECIE.
                startActivityForResult(intent, Constants.REQUEST_CODE_NEW_SPECIE);
                // Called right after starting the activity, so that launch uses these enter and
                // exit animations.
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA ESPECIE")
                        .setAction("ABRIR")
                        .setLabel("ABRIR TELA ADICIONAR ESPECIE")
                        .setValue(1)
                        .build());
            }
        });

        // The list and adapter are built before the first task starts, so onPostExecute always
        // finds them set.
        specieEntities = new ArrayList<>();
        adapter = new SpecieAdapter(getActivity(), specieEntities, this);
        lvSpecies.setAdapter(adapter);

        // Only this first load and the pull to refresh check connectivity; the other loads start
        // without the check.
        if (Utilities.verifyConnection(getActivity()))
            new AsyncListSpecies(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        //Atualiza a lista ao puxar
        srlListSpecies.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utilities.verifyConnection(getActivity()))
                    new AsyncListSpecies(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

                // The spinner is stopped as soon as the task is queued, not when the data arrives.
                srlListSpecies.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreateView, so on first display this load runs alongside the one
        // started there.
        new AsyncListSpecies(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sends a screen view each time the fragment starts, including returns from the add
        // screen.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Recupera os dados do resultado de outra tela e atualiza a tela
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the add and edit screens reload the list only on RESULT_CODE_BACK_LIST; other
        // result codes and other request codes leave it as it is.
        switch (requestCode) {
            case Constants.REQUEST_CODE_NEW_SPECIE:
                if (resultCode == Constants.RESULT_CODE_BACK_LIST)
                    new AsyncListSpecies(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case Constants.REQUEST_CODE_EDIT_SPECIE:
                if (resultCode == Constants.RESULT_CODE_BACK_LIST)
                    new AsyncListSpecies(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Lista as espécies do jardim
     */
    class AsyncListSpecies extends AsyncTask<Void, Void, ResultSpecie> {

        /**
         * Copied at construction, so a task keeps the token it was created with.
         */
        String token;

        public AsyncListSpecies(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultSpecie doInBackground(Void... params) {
            ResultSpecie specie = null;

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.specieList) + GardenActivity.idGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                // execute() blocks until the response arrives, which is why it runs in
                // doInBackground.
                Response response = client.newCall(request).execute();

                if (response == null) {
                    specie = null;
                } else {
                    InputStreamReader in = new InputStreamReader(response.body().byteStream());
                    try {
                        specie = new Gson().fromJson(in, ResultSpecie.class);
                    } finally {
                        // The body is closed in finally, so it is released even when Gson throws
                        // on malformed JSON.
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                // Network and parse failures both give null, and onPostExecute then changes
                // nothing and shows nothing.
                e.printStackTrace();
                specie = null;
            } catch (Exception e) {
                e.printStackTrace();
                specie = null;
            }

            return specie;
        }

        @Override
        protected void onPostExecute(ResultSpecie result) {
            super.onPostExecute(result);

            // A null result is dropped silently, and codes other than 0 and 1 fall through the
            // switch with no effect.
            if (result != null) {
                switch (result.getCode()) {
                    case 0://OK
                        // Clearing first means the list shows exactly the server's latest set,
                        // with no duplicates from earlier loads.
                        specieEntities.clear();

                        for (ResultSpecie.SpecieEntity garden : result.getResult())
                            specieEntities.add(garden);

                        adapter.notifyDataSetChanged();
                        break;
                    case 1://ERROR SERVER
                        // Checked because the task can finish after the fragment has left its
                        // activity.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Não foi possível listar as espécies do seu jardim. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
