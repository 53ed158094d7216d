/*
 * Lists the logged-in professional's finalized requests in a swipe-to-refresh list, fetched from a
 * URL made of a string resource, the user's id and "/finalizado". onCreateView binds the views,
 * reads the stored token, wires the list to its adapter and starts a load. onResume and a pull on
 * the list also start one. Each load is an AsyncListFinalized: onPreExecute shows an overlay,
 * doInBackground fetches and parses JSON off the main thread, and onPostExecute hides the overlay
 * and then, by result code, refills the shared list, reports failure or shows the no-city panel.
 */
package br.com.prilatix.fragment.ProfessionalProfile.IamProfessionalMenu;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.ProfessionalProfileActivity;
import br.com.prilatix.adapter.FinalizedServiceAdapter;
import br.com.prilatix.entity.ProfessionalRequest.RequestsEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.fragment.IamProfessionalFragment;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FinalizedProfessionalFragment extends Fragment {
    private SwipeRefreshLayout srlListFinalized;
    private ListView lvFinalized;
    private LinearLayout llTransparence;
    private FinalizedServiceAdapter adapter;
    private FloatingActionButton fabProfessionalProfile;

    private SharedPreferences preferences;
    private String token;

    /**
     * Changed only in place by onPostExecute (clear, then add) and followed each time by
     * notifyDataSetChanged; this is the list object handed to the adapter, so it is created once
     * per view and never reassigned.
     */
    private List<RequestsEntity> finalizedEntities;

    /**
     * Made visible when a load answers code 2 while IamProfessionalFragment.isCity is false, and
     * hidden again by a code 0 answer.
     */
    private ScrollView svNotCity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finalized_professional, null);

        srlListFinalized = (SwipeRefreshLayout) view.findViewById(R.id.srlListFinalized);
        lvFinalized = (ListView) view.findViewById(R.id.lvFinalized);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        fabProfessionalProfile = (FloatingActionButton) view.findViewById(R.id.fabProfessionalProfile);
        svNotCity = (ScrollView) view.findViewById(R.id.svNotCity);

        // The token is read once per view creation; an absent key gives null, and a token saved
        // later is only used once the view is created again.
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", getActivity().MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        // Tying the button to the list lets it react to scrolling; a tap opens
        // ProfessionalProfileActivity with a custom transition.
        fabProfessionalProfile.attachToListView(lvFinalized);
        fabProfessionalProfile.setShadow(true);
        fabProfessionalProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfessionalProfileActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        finalizedEntities = new ArrayList<>();

        // The adapter has to exist before any load starts, because onPostExecute calls
        // notifyDataSetChanged on it.
        adapter = new FinalizedServiceAdapter(getActivity(), finalizedEntities);
        lvFinalized.setAdapter(adapter);

        srlListFinalized.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utilities.verifyConnection(getActivity()))
                    new AsyncListFinalized().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                // The swipe spinner is stopped at once, before the task ends; the overlay shown in
                // onPreExecute is what stays up while loading.
                srlListFinalized.setRefreshing(false);
            }
        });

        // onResume runs after onCreateView, so two loads start when the fragment first appears;
        // each successful one clears the list before refilling it, so the last to finish decides
        // what is shown.
        if (Utilities.verifyConnection(getActivity()))
            new AsyncListFinalized().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads every time the fragment resumes, for example when the activity opened by the
        // button is closed.
        if (Utilities.verifyConnection(getActivity()))
            new AsyncListFinalized().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the thread pool executor, so several instances may run at once; views are touched
     * only in onPreExecute and onPostExecute, which run on the main thread.
     */
    class AsyncListFinalized extends AsyncTask<Void, Void, ResultWithContentArrayEntity<RequestsEntity>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<RequestsEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<RequestsEntity> result;

            try {
                OkHttpClient client = new OkHttpClient();
                // The path ends with the user id and "/finalizado", so a user id of 42 gives a URL
                // ending "42/finalizado"; the token is sent in an "Authentication" header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.requestsProfessional) + MainActivity.resultLoginEntity.getUsuario().getId() + "/finalizado")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        // Gson reads straight from the body stream, and an empty body yields null,
                        // which onPostExecute treats as failure. The finally block closes the
                        // response, releasing the stream whether or not parsing succeeds.
                        InputStreamReader ir = new InputStreamReader(response.body().byteStream());

                        Type jsonType = new TypeToken<ResultWithContentArrayEntity<RequestsEntity>>(){}.getType();

                        result = new Gson().fromJson(ir, jsonType);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception, such as a parse error or a missing login entity, also
                // becomes null, so every failure reaches onPostExecute as null instead of crashing
                // the task.
                result = null;
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<RequestsEntity> resultRequestsProfessionals) {
            super.onPostExecute(resultRequestsProfessionals);

            // Hidden before any branch so the overlay goes away on every outcome, including null
            // and unknown codes.
            llTransparence.setVisibility(View.GONE);

            if (resultRequestsProfessionals == null) {
                // getActivity() is null if the fragment was detached before the task finished, and
                // the toast is skipped then.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar suas solicitações finalizadas. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
            } else {
                // Code 0 replaces the list, code 1 only reports failure and keeps the current
                // rows, and code 2 empties the list; any other code changes nothing.
                switch (resultRequestsProfessionals.getCode()) {
                    case 0: {
                        finalizedEntities.clear();

                        // getResult() is iterated directly, so a code 0 answer must carry a result
                        // array.
                        for(RequestsEntity requestsEntity : resultRequestsProfessionals.getResult())
                            finalizedEntities.add(requestsEntity);

                        adapter.notifyDataSetChanged();
                        svNotCity.setVisibility(View.GONE);

                        break;
                    }

                    case 1: {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Não foi possível listar as solicitações finalizadas. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

                    case 2: {
                        finalizedEntities.clear();
                        adapter.notifyDataSetChanged();
                        // When isCity is true the panel is not made visible here and keeps
                        // whatever visibility it had, so only the empty list shows.
                        if(!IamProfessionalFragment.isCity)
                            svNotCity.setVisibility(View.VISIBLE);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }
}
