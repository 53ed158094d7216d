/*
 * Lists the logged-in professional's contacts in a swipe-to-refresh list, fetched from a URL made
 * of a string resource, the user's id and "/contato". It inflates the same layout and view ids as
 * RequestsProfessionalFragment and fills them through ContactsAdapter. onCreateView, onResume and
 * a pull on the list each start an AsyncListContacts task. The task shows an overlay, fetches and
 * parses JSON in the background, then hides the overlay. By result code it then refills the shared
 * list, reports failure or empties the list and may show the no-city panel.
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
import br.com.prilatix.adapter.ContactsAdapter;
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

public class YourContactsProfessionalFragment extends Fragment {
    private SwipeRefreshLayout srlListContacts;
    private ListView lvContacts;
    private LinearLayout llTransparence;
    private ContactsAdapter adapter;
    private FloatingActionButton fabProfessionalProfile;

    private SharedPreferences preferences;
    private String token;

    /**
     * Mutated only in place (clear, then add) by onPostExecute and followed by
     * notifyDataSetChanged; it is the object passed to the adapter, so it is created once per view
     * and never replaced.
     */
    private List<RequestsEntity> contactsEntities;

    private ScrollView svNotCity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the open-requests layout, which is why the lookups below use the srlListRequests
        // and lvRequests ids.
        View view = inflater.inflate(R.layout.fragment_requests_professional, null);

        srlListContacts = (SwipeRefreshLayout) view.findViewById(R.id.srlListRequests);
        lvContacts = (ListView) view.findViewById(R.id.lvRequests);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        fabProfessionalProfile = (FloatingActionButton) view.findViewById(R.id.fabProfessionalProfile);
        svNotCity = (ScrollView) view.findViewById(R.id.svNotCity);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", getActivity().MODE_PRIVATE);
        // Read once per view creation; an absent key gives null, and a token stored later is only
        // used after the view is recreated.
        token = preferences.getString("userToken", null);

        // Attaching lets the button react to list scrolling; a tap opens
        // ProfessionalProfileActivity with a custom transition.
        fabProfessionalProfile.attachToListView(lvContacts);
        fabProfessionalProfile.setShadow(true);
        fabProfessionalProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfessionalProfileActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        contactsEntities = new ArrayList<>();

        // Must exist before a load can finish, because onPostExecute calls notifyDataSetChanged on
        // it.
        adapter = new ContactsAdapter(getActivity(), contactsEntities);
        lvContacts.setAdapter(adapter);

        srlListContacts.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utilities.verifyConnection(getActivity()))
                    new AsyncListContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                // The spinner is stopped straight away; the overlay from onPreExecute shows
                // progress until the task ends.
                srlListContacts.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also the first load: onCreateView starts none here, so the list is first filled when the
        // fragment resumes, and again on each later resume.
        if (Utilities.verifyConnection(getActivity()))
            new AsyncListContacts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the thread pool executor, so overlapping loads can happen; each successful one
     * clears the list first, so the last to finish decides the rows.
     */
    class AsyncListContacts extends AsyncTask<Void, Void, ResultWithContentArrayEntity<RequestsEntity>> {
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
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.requestsProfessional) + MainActivity.resultLoginEntity.getUsuario().getId() + "/contato")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        // An empty body makes Gson return null, handled later as failure; finally
                        // closes the response and its stream even when parsing throws.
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
                // Any other exception, such as a parse error or a missing login entity, is turned
                // into null too, so onPostExecute receives null for every failure.
                result = null;
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<RequestsEntity> resultRequestsProfessionals) {
            super.onPostExecute(resultRequestsProfessionals);

            // Done before the checks so the overlay goes away on every outcome.
            llTransparence.setVisibility(View.GONE);

            if (resultRequestsProfessionals == null) {
                // getActivity() is null once the fragment is detached, and the toast is skipped
                // then.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar seus contatos. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
            } else {
                // Code 0 replaces the rows and hides the panel, code 1 keeps the rows and toasts,
                // and code 2 empties them; other codes change nothing.
                switch (resultRequestsProfessionals.getCode()) {
                    case 0: {
                        contactsEntities.clear();

                        for(RequestsEntity requestsEntity : resultRequestsProfessionals.getResult())
                            contactsEntities.add(requestsEntity);

                        adapter.notifyDataSetChanged();
                        svNotCity.setVisibility(View.GONE);

                        break;
                    }

                    case 1: {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Não foi possível listar seus contatos. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

                    case 2: {
                        contactsEntities.clear();
                        adapter.notifyDataSetChanged();
                        // With isCity true the panel is not shown here and keeps its earlier
                        // visibility.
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
