/*
 * Lists the logged-in professional's open requests in a swipe-to-refresh list, fetched from a URL
 * made of a string resource, the user's id and "/solicitacao". onCreateView reads the stored
 * token, binds the views, wires the list to RequestsAdapter and starts a load. onResume and a pull
 * on the list also start one. Each load is an AsyncListRequests task: it shows an overlay, fetches
 * and parses JSON on a background thread, then hides the overlay. By result code it then refills
 * the shared list, reports failure or empties the list and may show the no-city panel.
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
import br.com.prilatix.adapter.RequestsAdapter;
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

public class RequestsProfessionalFragment extends Fragment{
    private SwipeRefreshLayout srlListRequests;
    private ListView lvRequests;
    private LinearLayout llTransparence;
    private RequestsAdapter adapter;
    private FloatingActionButton fabProfessionalProfile;

    private SharedPreferences preferences;
    private String token;

    /**
     * Only ever cleared and refilled in place by onPostExecute, then followed by
     * notifyDataSetChanged; this is the object given to the adapter, so reassigning it would leave
     * the adapter showing another list.
     */
    private List<RequestsEntity> requestsEntities;

    private ScrollView svNotCity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requests_professional, null);

        // Read before the views are bound; doInBackground sends this value as the header, and an
        // absent key leaves it null.
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", getActivity().MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        srlListRequests = (SwipeRefreshLayout) view.findViewById(R.id.srlListRequests);
        lvRequests = (ListView) view.findViewById(R.id.lvRequests);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        fabProfessionalProfile = (FloatingActionButton) view.findViewById(R.id.fabProfessionalProfile);
        svNotCity = (ScrollView) view.findViewById(R.id.svNotCity);

        // Attaching to the list lets the button react to scrolling; its click, set below, opens
        // ProfessionalProfileActivity.
        fabProfessionalProfile.attachToListView(lvRequests);
        fabProfessionalProfile.setShadow(true);

        requestsEntities = new ArrayList<>();

        // Created before the first load is started, since onPostExecute calls notifyDataSetChanged
        // on it.
        adapter = new RequestsAdapter(getActivity(), requestsEntities);
        lvRequests.setAdapter(adapter);

        fabProfessionalProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfessionalProfileActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        // Starting the load before the refresh listener is set has no effect on the result,
        // because onPostExecute runs later on the main thread, after onCreateView has returned and
        // every field is assigned.
        if (Utilities.verifyConnection(getActivity()))
            new AsyncListRequests().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        srlListRequests.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utilities.verifyConnection(getActivity()))
                    new AsyncListRequests().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                // Stops the swipe spinner immediately; the overlay from onPreExecute is the
                // indicator that stays up until the task ends.
                srlListRequests.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume follows onCreateView, so the first display starts two loads; each successful
        // one clears the list first, so the one finishing last decides the rows.
        if (Utilities.verifyConnection(getActivity()))
            new AsyncListRequests().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
    }

    /**
     * Executed on the thread pool executor, so overlapping instances are possible; only
     * onPreExecute and onPostExecute touch views, on the main thread.
     */
    class AsyncListRequests extends AsyncTask<Void, Void, ResultWithContentArrayEntity<RequestsEntity>> {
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
                // The path ends with the user id and "/solicitacao"; a user id of 7 gives a URL
                // ending "7/solicitacao". The token goes in an "Authentication" header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.requestsProfessional) + MainActivity.resultLoginEntity.getUsuario().getId() + "/solicitacao")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        // Gson parses directly from the body stream; an empty body gives null,
                        // handled in onPostExecute as failure. Closing the response in finally
                        // releases the stream even if parsing throws.
                        InputStreamReader ir = new InputStreamReader(response.body().byteStream());

                        Type jsonType = new TypeToken<ResultWithContentArrayEntity<RequestsEntity>>() {
                        }.getType();

                        result = new Gson().fromJson(ir, jsonType);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception, for example a parse error or a missing login entity,
                // becomes null too, so onPostExecute sees null for every failure.
                result = null;
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<RequestsEntity> resultRequestsProfessionals) {
            super.onPostExecute(resultRequestsProfessionals);

            // Done before any check so the overlay disappears on every outcome.
            llTransparence.setVisibility(View.GONE);

            // A null result falls to the else branch at the end, which only shows the failure
            // toast.
            if (resultRequestsProfessionals != null) {
                // Code 0 replaces the rows, code 1 keeps them and toasts, and code 2 empties them;
                // other codes change nothing.
                switch (resultRequestsProfessionals.getCode()) {
                    case 0: {
                        requestsEntities.clear();
                        svNotCity.setVisibility(View.GONE);

                        // getResult() is iterated directly, so a code 0 answer must include a
                        // result array.
                        for (RequestsEntity requestsEntity : resultRequestsProfessionals.getResult())
                            requestsEntities.add(requestsEntity);

                        adapter.notifyDataSetChanged();

                        break;
                    }

                    case 1: {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Não foi possível listar suas solicitações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

                    case 2: {
                        // An answer of code 2 leaves no rows, even if an earlier load had filled
                        // the list.
                        requestsEntities.clear();
                        adapter.notifyDataSetChanged();
                        // The panel is shown only while IamProfessionalFragment.isCity is false
                        // and is hidden again when code 0 loads the list.
                        if(!IamProfessionalFragment.isCity)
                            svNotCity.setVisibility(View.VISIBLE);
                        break;
                    }

                    default:
                        break;
                }
            } else {
                // Skipped when the fragment is no longer attached, since getActivity() then
                // returns null.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar suas solicitações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
