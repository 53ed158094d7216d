/*
 * Shows a list of plans fetched from a web service, with a floating button that opens the plan
 * list screen. onCreateView reads the stored user token, binds an adapter to a list owned by the
 * fragment, and starts a background load when a connection is available. Pull-to-refresh starts
 * the same load. The inner AsyncTask shows a loading overlay, makes an authenticated GET on a
 * worker thread and parses the JSON with Gson. Back on the UI thread it refills the shared list,
 * shows a toast, or swaps to an empty-state layout, depending on the returned code.
 */
package br.com.prilatix.fragment.ProfessionalProfile.Signature;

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
import br.com.prilatix.activity.PlanListActivity;
import br.com.prilatix.adapter.PlansCreditAdapter;
import br.com.prilatix.entity.Payment.PlansEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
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

public class EditSignatureFragment extends Fragment {
    private SharedPreferences preferences;
    private String token;

    private FloatingActionButton fabEditSignature;
    private LinearLayout llTransparenceLoad;
    private SwipeRefreshLayout srlListSignature;

    private ListView lvSignature;

    private PlansCreditAdapter adapter;

    private List<PlansEntity> plansEntities;

    private LinearLayout llNotPlan;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_visibility_signature, null);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // The token is read once per view creation and every later load, including refreshes,
        // sends this same value.
        token = preferences.getString("userToken", null);

        srlListSignature = (SwipeRefreshLayout) v.findViewById(R.id.srlListSignature);
        lvSignature = (ListView) v.findViewById(R.id.lvSignature);

        fabEditSignature = (FloatingActionButton) v.findViewById(R.id.fabEditSignature);
        llTransparenceLoad = (LinearLayout) v.findViewById(R.id.llTransparenceLoad);
        llNotPlan = (LinearLayout) v.findViewById(R.id.llNotPlan);

        fabEditSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PlanListActivity.class);
                startActivity(intent);
                // Called right after startActivity so the given enter and exit animations apply to
                // this transition.
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        // The list is handed to the adapter once here; onPostExecute later changes it in place and
        // then calls notifyDataSetChanged instead of creating a new list.
        plansEntities = new ArrayList<>();
        adapter = new PlansCreditAdapter(getActivity(), plansEntities);
        lvSignature.setAdapter(adapter);

        // Links the button to the list's scrolling so it reacts as the user scrolls the plans.
        fabEditSignature.attachToListView(lvSignature);
        fabEditSignature.setShadow(true);

        srlListSignature.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each refresh creates a new task, because an AsyncTask instance can only be
                // executed once.
                if (Utilities.verifyConnection(getActivity()))
                    new AsyncListPlans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                // Runs as soon as the task is started, so the swipe spinner stops at once and the
                // overlay shown in onPreExecute is the visible progress indicator.
                srlListSignature.setRefreshing(false);
            }
        });

        // Initial load when the view is created; without a connection only a toast is shown and
        // the list stays empty.
        if (Utilities.verifyConnection(getActivity()))
            new AsyncListPlans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        return v;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on the pool executor,
     * so only the first and last may touch views.
     */
    class AsyncListPlans extends AsyncTask<Void, Void, ResultWithContentArrayEntity<PlansEntity>>{

        @Override
        protected void onPreExecute() {
            llTransparenceLoad.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<PlansEntity> doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                // The endpoint comes from a string resource, and the token travels in an
                // "Authentication" header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.planById))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                // execute() blocks this worker thread until the server answers or an IOException
                // is thrown.
                Response _r = client.newCall(request).execute();
                if(_r == null)
                    return null;

                else{
                    try {
                        // The reader streams the body straight into Gson; the TypeToken keeps the
                        // generic PlansEntity type for deserialisation.
                        InputStreamReader _isr = new InputStreamReader(_r.body().byteStream());

                        Type type = new TypeToken<ResultWithContentArrayEntity<PlansEntity>>(){}.getType();
                        ResultWithContentArrayEntity<PlansEntity> result =
                                new Gson().fromJson(_isr, type);

                        return result;
                    } finally {
                        // The response is closed whether parsing returns normally or throws.
                        _r.close();
                    }
                }

            } catch (IOException e) {
                // Every exception is only logged and falls through to return null, which
                // onPostExecute reports with the failure toast.
                e.printStackTrace();
            } catch (Exception ex){
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<PlansEntity> result) {
            super.onPostExecute(result);
            // The overlay is hidden before branching, so it clears for every outcome, including
            // codes no case matches.
            llTransparenceLoad.setVisibility(View.GONE);

            if(result == null){
                // The fragment may have been detached while the request ran, so the activity is
                // checked before building a toast.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Não foi possível listar os planos disponíveis. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            }else
                switch (result.getCode()){
                    // Clearing first replaces the old data rather than appending. For example,
                    // three plans from an earlier load followed by a reply with two leave exactly
                    // two rows.
                    case 0:{
                        plansEntities.clear();
                        for (PlansEntity plansEntity : result.getResult()){
                            plansEntities.add(plansEntity);
                        }

                        adapter.notifyDataSetChanged();
                    }break;

                    case 1:{
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Não foi possível listar os planos disponíveis. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    }break;

                    // The refresh layout is hidden, so no further refresh is possible from this
                    // view until it is created again.
                    case 2:{
                        llNotPlan.setVisibility(View.VISIBLE);
                        srlListSignature.setVisibility(View.GONE);
                    }break;
                }
        }
    }
}
