/*
 * Lists the user's kitchen gardens in a list that can be pulled to refresh, and opens the screen
 * for adding one. onCreateView reuses the fragment_my_garden layout and its view ids, reads the
 * stored user token, binds a shared ArrayList to MyKitchenGardenAdapter and starts an
 * AsyncListKitchenGarden fetch. Pull-to-refresh, or an add or detail screen that returns
 * RESULT_CODE_BACK_LIST, starts the same fetch again. Each fetch sends a GET to the kitchenGarden
 * endpoint with the token as the Authentication header and parses the JSON with Gson on a pool
 * thread. It then replaces the list contents on the main thread and notifies the adapter.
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
import br.com.prilatix.activity.NewKitchenGardenActivity;
import br.com.prilatix.adapter.MyKitchenGardenAdapter;
import br.com.prilatix.entity.Garden.SimpleGardenEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Constants;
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

/**
 * Has only the implicit no-argument constructor, so, unlike the garden list, it cannot be told to
 * open a given entry when it is created.
 */
public class MyKitchenGardenFragment extends Fragment {

    //==============================================================================================
    // VARIABLES
    //==============================================================================================

    private SwipeRefreshLayout srlListenKitchenGarden;

    /**
     * Read once in onCreateView from the "userToken" preference, and null when none is stored.
     * Each task copies it when constructed.
     */
    private String token;
    private SharedPreferences preferences;

    private ListView lvKitchenGarden;
    private LinearLayout llTransparence;
    /**
     * Static, so it refers to the button of the most recently created view and can be reached
     * without a reference to this fragment.
     */
    public static FloatingActionButton fabAddKitchenGarden;

    /**
     * The adapter holds this same list object, so results are written into it in place. Replacing
     * the reference would leave the adapter showing stale entries.
     */
    private List<SimpleGardenEntity> listKitchenGardenEntities;

    private MyKitchenGardenAdapter adapter;

    private Tracker tracker;

    //==============================================================================================
    // LIFE CYCLE
    //==============================================================================================

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // VIEW
        View view = inflater.inflate(R.layout.fragment_my_garden, null);

        // SHARED PREFERENCES
        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        //==========================================================================================
        // FIND VIEW BY ID
        //==========================================================================================

        fabAddKitchenGarden = (com.melnykov.fab.FloatingActionButton) view.findViewById(R.id.fabAddGarden);
        // These ids belong to fragment_my_garden, which the garden list inflates as well, so
        // renaming them there affects both fragments.
        srlListenKitchenGarden = (SwipeRefreshLayout) view.findViewById(R.id.srlListGarden);
        lvKitchenGarden = (ListView) view.findViewById(R.id.lvMyGarden);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);

        // TRACKER GA
        tracker = Utilities.getTrackerGA(getActivity(), "MINHAS HORTAS");

        //==========================================================================================
        // FLOAT BUTTON
        //==========================================================================================

        // INSTANCE FLOAT BUTTON
        fabAddKitchenGarden.attachToListView(lvKitchenGarden);
        // attachToListView ties the button to the list's scrolling, so the list must be found
        // before this call.
        fabAddKitchenGarden.setShadow(true);

        // SET CLICK FLOAT BUTTON
        fabAddKitchenGarden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewKitchenGardenActivity.class);
                // The request code lets onActivityResult tell this add screen from the detail
                // screen. Both reload only on RESULT_CODE_BACK_LIST.
                startActivityForResult(intent, Constants.REQUEST_CODE_NEW_KITCHEN_GARDEN);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                // GOGGLE ANALYTICS
                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("TELA HORTA")
                    .setAction("ABRIR")
                    .setLabel("CADASTRO DE NOVA HORTA")
                    .setValue(1)
                    .build());
            }
        });

        //==========================================================================================
        // LIST GARDEN
        //==========================================================================================

        // INSTANCE
        listKitchenGardenEntities = new ArrayList<>();

        // INSTACE ADAPTER
        adapter = new MyKitchenGardenAdapter(getActivity(), listKitchenGardenEntities, this);

        // TAKE ADAPTER
        lvKitchenGarden.setAdapter(adapter);

        // VERIFY CONNECTIOM
        if(Utilities.verifyConnection(getActivity())) {
            // Runs on the thread pool executor so the fetch does not wait behind other AsyncTasks
            // on the default serial executor. Only this first load checks connectivity; offline,
            // the list stays empty and a toast says why.
            new AsyncListKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        // REFRESH LIST
        srlListenKitchenGarden.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Skips the connectivity check. Offline, the request throws, the task returns null
                // and onPostExecute shows the failure toast.
                new AsyncListKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Cleared immediately, before the fetch returns; the llTransparence overlay shows
                // progress instead.
                srlListenKitchenGarden.setRefreshing(false);
            }
        });

        return view;
    }

    /**
     * Sends a screen view on every start, returns from the add screen included. tracker is set in
     * onCreateView, which runs first.
     */
    @Override
    public void onStart() {
        super.onStart();

        // GOOGLE ANALYTICS
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, or an unknown request code, leaves the list unchanged.
        switch (requestCode){

            case Constants.REQUEST_CODE_NEW_KITCHEN_GARDEN:
                if (resultCode == Constants.RESULT_CODE_BACK_LIST) {
                    new AsyncListKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            break;

            case Constants.REQUEST_CODE_VIEW_KITCHEN_GARDEN:
                if (resultCode == Constants.RESULT_CODE_BACK_LIST) {
                    new AsyncListKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            break;

        }

    }

    //==============================================================================================
    // ASYNC LIST GARDEN
    //==============================================================================================

    class AsyncListKitchenGarden extends AsyncTask<Void, Void, ResultWithContentArrayEntity<SimpleGardenEntity>> {

        /**
         * Shadows the fragment's token field, so the task keeps the value it was given even if the
         * field changes later.
         */
        String token = null;

        public AsyncListKitchenGarden(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown before the request starts and hidden in onPostExecute on every outcome, a null
            // result included.
            llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<SimpleGardenEntity> doInBackground(Void... params) {

            // VARIABLES
            ResultWithContentArrayEntity<SimpleGardenEntity> result = null;

            try{

                // OK HTTP 3
                OkHttpClient client = new OkHttpClient();

                // The endpoint is the "kitchenGarden" string resource, sent with no query
                // parameters; only the Authentication header identifies the user.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.kitchenGarden))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                // RESPONSE
                Response response = client.newCall(request).execute();

                if(response == null){
                    return null;
                }

                // The inner try ties closing to the body's lifetime. The body closes even when
                // Gson throws, and the exception still reaches the outer catches.
                try {
                    // READER
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());

                    // TYPE
                    Type collectionType = new TypeToken<ResultWithContentArrayEntity<SimpleGardenEntity>>(){}.getType();
                    // The anonymous TypeToken keeps the generic element type that erasure would
                    // drop, so Gson creates SimpleGardenEntity objects. It reads straight from the
                    // open stream.
                    result = new Gson().fromJson(isr, collectionType);
                } finally {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }catch (Exception e){
                // Catches everything, malformed JSON included, so every failure reaches
                // onPostExecute as null.
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<SimpleGardenEntity> resultWithContentArrayEntities) {
            super.onPostExecute(resultWithContentArrayEntities);

            llTransparence.setVisibility(View.GONE);

            // VERIFY RESULT
            if(resultWithContentArrayEntities == null) {
                // getActivity is null if the fragment was detached during the request, and the
                // toast is then skipped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar suas hortas. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
                return;
            }

            else{

                // Code 0 replaces the list and code 1 shows the failure toast. Any other code
                // changes nothing and shows nothing.
                switch (resultWithContentArrayEntities.getCode()){

                    // SUCCESS
                    case 0:

                        // CLEAR LIST
                        listKitchenGardenEntities.clear();

                        // FILL LIST
                        for(SimpleGardenEntity garden : resultWithContentArrayEntities.getResult()){
                            // Clear, then add, so 2 returned kitchen gardens leave exactly 2 rows
                            // whatever was shown before. Unlike the garden list, this loop does
                            // not touch SearchSpecieFragment.isGarden.
                            listKitchenGardenEntities.add(garden);
                        }

                        // NOTIFY
                        adapter.notifyDataSetChanged();
                        break;

                    // ERROR
                    case 1:
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Não foi possível listar suas hortas. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        }
                        break;

                }

            }
        }
    }

}
