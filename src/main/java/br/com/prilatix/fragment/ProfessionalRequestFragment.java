/*
 * Shows the signed-in user's professional requests in a list and lets them open a form to create a
 * new one. The token saved under "userToken" is read once in onCreateView and reused by every
 * load. Each load runs AsyncListProfessionalRequest on the thread pool: it shows a translucent
 * overlay, fetches and parses the JSON off the main thread, then refills the list the adapter is
 * bound to. Loads start when the view is created, on each resume, on pull-to-refresh and when the
 * form returns RESULT_CODE_BACK_LIST. On first display both onCreateView and onResume start a
 * load, and each one clears and refills the list, so the last to finish decides what is shown.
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
import br.com.prilatix.activity.NewProfessionalRequestActivity;
import br.com.prilatix.adapter.ProfessionalRequestAdapter;
import br.com.prilatix.entity.ProfessionalRequest.ProfessionalRequestEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.GsonBuilder;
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

public class ProfessionalRequestFragment extends Fragment {

    private ListView lvProfessionalRequest;
    private SharedPreferences preferences;
    private String token;

    /**
     * Handed to the adapter at creation; loads clear and refill this same list and then notify the
     * adapter, and never assign a new list to the field.
     */
    private List<ProfessionalRequestEntity> professionalRequestEntities;
    private ProfessionalRequestAdapter adapter;

    private FloatingActionButton fabAddRequestProfessional;
    /**
     * Overlay raised by each load in onPreExecute and hidden in onPostExecute, whatever the
     * outcome.
     */
    private LinearLayout llTransparence;
    private SwipeRefreshLayout srlListProfessionalRequest;

    /**
     * Analytics tracker for this screen, used for the screen view in onStart and the open-form
     * event.
     */
    private Tracker tracker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_professional_request, null);

        // A missing token leaves this null, which skips the load in onCreateView, on resume and
        // on pull-to-refresh.
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        fabAddRequestProfessional = (FloatingActionButton) view.findViewById(R.id.fabAddRequestProfessional);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        lvProfessionalRequest = (ListView) view.findViewById(R.id.lvProfessionalRequest);
        srlListProfessionalRequest = (SwipeRefreshLayout) view.findViewById(R.id.srlListProfessionalRequest);

        professionalRequestEntities = new ArrayList<ProfessionalRequestEntity>();
        adapter = new ProfessionalRequestAdapter(getActivity(), professionalRequestEntities);

        tracker = Utilities.getTrackerGA(getActivity(), "SOLICITAR PROFISSIONAL");

        fabAddRequestProfessional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NewProfessionalRequestActivity.class);
                // Called on the fragment, not the activity, so the result comes back to this
                // fragment's onActivityResult with this request code.
                startActivityForResult(intent, Constants.REQUEST_CODE_SUCCESS_REQUEST_PROFESSIONAL);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA SOLICITACAO DE PROFISSIONAL")
                        .setAction("ABRIR")
                        .setLabel("ABRIR TELA SOLICITACAO DE PROFISSIONAL")
                        .setValue(1)
                        .build());
            }
        });

        lvProfessionalRequest.setAdapter(adapter);
        // Links the button to the list's scrolling.
        fabAddRequestProfessional.attachToListView(lvProfessionalRequest);

        // No load without a token; with a token but no connection, only the no-internet toast is
        // shown.
        if (token != null) {
            if (Utilities.verifyConnection(getContext())) {
                new AsyncListProfessionalRequest(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
            }
        }

        srlListProfessionalRequest.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (token != null) {
                    if (Utilities.verifyConnection(getContext())) {
                        new AsyncListProfessionalRequest(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }
                // The spinner is stopped at once; progress is shown by the overlay the task raises
                // instead.
                srlListProfessionalRequest.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen view each time the fragment starts, not only the first time.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the new-request form also resumes the fragment, so this reload can run
        // alongside the one started in onActivityResult.
        if (token == null) {
            return;
        }
        if (Utilities.verifyConnection(getActivity())) {
            new AsyncListProfessionalRequest(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case Constants.REQUEST_CODE_SUCCESS_REQUEST_PROFESSIONAL:

                switch (resultCode) {
                    case Constants.RESULT_CODE_BACK_LIST:
                        // Only RESULT_CODE_BACK_LIST from the new-request form triggers a reload;
                        // other result codes and request codes do nothing here.
                        new AsyncListProfessionalRequest(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
                break;
        }
    }

    /**
     * One instance per load, since an AsyncTask can run only once; it reads and writes the
     * fragment's list, adapter and overlay.
     */
    class AsyncListProfessionalRequest extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ProfessionalRequestEntity>> {

        String token;

        public AsyncListProfessionalRequest(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<ProfessionalRequestEntity> doInBackground(Void... param) {

            try {

                OkHttpClient client = new OkHttpClient();

                // The token travels in a custom Authentication header; the address is taken from a
                // string resource.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.resendMessage))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response != null) {

                    try {
                        // Gson reads straight from the body stream, and the finally block closes
                        // the response whether parsing returns or throws.
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        Type type = new TypeToken<ResultWithContentArrayEntity<ProfessionalRequestEntity>>() {
                        }.getType();

                        // Date fields are read with the pattern yyyy-MM-dd'T'HH:mm:ss, which has
                        // no time zone and no fractional seconds.
                        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(inputStreamReader, type);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<ProfessionalRequestEntity> result) {
            super.onPostExecute(result);

            llTransparence.setVisibility(View.GONE);

            // getActivity() is null once the fragment is detached, so the toast is skipped then
            // while the overlay is still hidden.
            if (result == null) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar suas solicitações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
            } else {
                // Code 0 replaces the list with the returned items, 1 shows the failure toast, 2
                // empties the list; any other code leaves the list as it was.
                switch (result.getCode()) {

                    case 0:
                        professionalRequestEntities.clear();
                        for (ProfessionalRequestEntity professionalRequestEntity : result.getResult()) {
                            professionalRequestEntities.add(professionalRequestEntity);
                        }
                        adapter.notifyDataSetChanged();
                        break;

                    case 1:
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Não foi possível listar suas solicitações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        }
                        break;

                    case 2:
                        // Code 2 never reads the result: it only clears the list and refreshes the
                        // view.
                        professionalRequestEntities.clear();
                        adapter.notifyDataSetChanged();
                        break;

                }
            }
        }

    }

}
