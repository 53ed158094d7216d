/*
 * Shows the user's suggestions and complaints in a pull-to-refresh list, with a floating button
 * that logs an analytics event and opens the screen for writing a new one. onCreateView reads the
 * token, wires the views and adapter, creates the screen tracker and starts a load when the device
 * is connected. onResume starts another load and onStart sends a screen view, so two loads begin
 * on first display when connected. AsyncListSuggestions shows an overlay and fetches and parses
 * the list on a pool thread. Depending on the result code it then refills the shared list, shows
 * the empty panel or shows an error toast.
 */
package br.com.prilatix.fragment;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.NewSuggestionClaimActivity;
import br.com.prilatix.adapter.SuggestionClaimAdapter;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.Suggestion.SuggestionClaimEntity;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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

public class SuggestionClaimFragment extends Fragment {

    private LinearLayout llTransparence, llNotSuggestion;
    private FloatingActionButton fabSuggestion;

    private ListView lvSuggestionClaim;
    private SwipeRefreshLayout srlSuggestion;
    private SuggestionClaimAdapter adapter;
    /**
     * Shared by reference with the adapter, and each finished load rewrites it in place.
     */
    private List<SuggestionClaimEntity> suggestionClaimEntities;

    /**
     * Set in onCreateView and used by onStart and the button, which both run after it.
     */
    private Tracker tracker;

    private String token;
    private SharedPreferences preferences;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_suggestion_claim, null);

        //take token
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        srlSuggestion = (SwipeRefreshLayout) view.findViewById(R.id.srlSuggestion);
        lvSuggestionClaim = (ListView) view.findViewById(R.id.lvSuggestionClaim);
        fabSuggestion = (FloatingActionButton) view.findViewById(R.id.fabSuggestion);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        llNotSuggestion = (LinearLayout) view.findViewById(R.id.llNotSuggestion);

        suggestionClaimEntities = new ArrayList<>();
        adapter = new SuggestionClaimAdapter(getActivity(), suggestionClaimEntities);
        lvSuggestionClaim.setAdapter(adapter);
        // Links the floating button to the list so it can react to the list's scrolling.
        fabSuggestion.attachToListView(lvSuggestionClaim);

        //Google analytics
        tracker = Utilities.getTrackerGA(getActivity(), "SUGESTÕES E RECLAMAÇÕES");

        fabSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Google analytics
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA SUGESTÕES E RECLAMAÇÕES")
                        .setAction("ADICIONAR")
                        .setLabel("ADICIONAR NOVA SUGESTÃO")
                        .setValue(1)
                        .build());

                // Returning from the new-suggestion screen resumes this fragment, and onResume
                // reloads the list, so a newly sent entry can appear without a manual pull.
                Intent it = new Intent(getActivity(), NewSuggestionClaimActivity.class);
                startActivity(it);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        // A pull starts the task without the connectivity check used on first load. A failed
        // request returns null and shows the error toast.
        srlSuggestion.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //Executa a lista de sugestões
                new AsyncListSuggestions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Stops the spinner immediately, and llTransparence is the indicator while the
                // task runs.
                srlSuggestion.setRefreshing(false);
            }
        });

        //List suggestions
        if (Utilities.verifyConnection(getActivity())) {
            new AsyncListSuggestions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        return view;
    }

    @Override
    public void onResume() {
        // Reloads on every resume, including the first one right after onCreateView, and skips the
        // connectivity check.
        super.onResume();

        //Executa a lista de sugestões
        new AsyncListSuggestions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        // Each start sends one screen-view hit, and tracker is already set because onCreateView
        // runs first.
        super.onStart();

        //Google analytics
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    //AsyncListSuggestions
    class AsyncListSuggestions extends AsyncTask<Void, Void, ResultWithContentArrayEntity<SuggestionClaimEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the overlay changes here, and onPostExecute decides between the list and the
            // empty panel.
            llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<SuggestionClaimEntity> doInBackground(Void... temp) {
            ResultWithContentArrayEntity<SuggestionClaimEntity> aux = null;
            try {
                //Setting up information
                OkHttpClient okHttpClient = new OkHttpClient();
                // Default client, so OkHttp's default timeouts apply rather than the 300-second
                // ones in the garden lists. The resources come through getActivity() on the worker
                // thread.
                Request request = new Request.Builder()
                        .url(getActivity().getResources().getString(R.string.suggestion))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                // Blocks the pool thread until a response arrives or an IOException is thrown.
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    return null;
                } else {

                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        // The TypeToken keeps the generic type, so Gson builds
                        // SuggestionClaimEntity elements.
                        Type type = new TypeToken<ResultWithContentArrayEntity<SuggestionClaimEntity>>() {
                        }.getType();
                        Gson gson = new Gson();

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
                // Any other failure, including one raised while building the request, becomes a
                // null result.
                e.printStackTrace();
                return null;
            }
            return aux;
        }


        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<SuggestionClaimEntity> result) {
            super.onPostExecute(result);

            // The overlay is hidden before any branch runs, on every outcome.
            llTransparence.setVisibility(View.GONE);

            if (result == null) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar suas sugestões. Tente mais tarde!",
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Code 0 refills the list and makes it visible, and code 2 shows llNotSuggestion
                // in place of the refresh layout. Code 1 or any other code only shows a toast and
                // leaves the current rows.
                switch (result.getCode()) {
                    case 1:
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Ocorreu um erro ao listar as sugestões e reclamações. Tente novamente mais tarde!",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 0:
                        // Each finishing task clears and then adds on the main thread, so
                        // overlapping loads such as the onCreateView and onResume pair replace the
                        // rows rather than doubling them.
                        suggestionClaimEntities.clear();
                        // Undoes an earlier code-2 swap so the refilled list is visible again.
                        llNotSuggestion.setVisibility(View.GONE);
                        srlSuggestion.setVisibility(View.VISIBLE);
                        for (SuggestionClaimEntity suggestion :
                                result.getResult()) {
                            suggestionClaimEntities.add(suggestion);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 2:
                        llNotSuggestion.setVisibility(View.VISIBLE);
                        srlSuggestion.setVisibility(View.GONE);
                        break;
                    default:
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Ocorreu um erro ao listar as sugestões e reclamações. Tente novamente mais tarde!",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }

        }
    }

}
