/*
 * Shows the signed-in user's gardens in a list that can be pulled to refresh, and opens screens to
 * add a garden or, when built with an id, to view that garden at once. onCreateView reads the
 * stored user token, binds a shared ArrayList to MyGardenAdapter and starts an AsyncListGarden
 * fetch. A pull-to-refresh, or a child screen that returns RESULT_CODE_BACK_LIST, starts the same
 * fetch again. Each fetch sends a GET with the token as the Authentication header and parses the
 * JSON with Gson on a pool thread. Back on the main thread it replaces the list contents in place
 * and notifies the adapter.
 */
package br.com.prilatix.fragment;

import android.annotation.SuppressLint;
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
import br.com.prilatix.activity.GardenActivity;
import br.com.prilatix.activity.NewGardenActivity;
import br.com.prilatix.adapter.MyGardenAdapter;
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
 * A simple {@link Fragment} subclass.
 */
@SuppressLint("ValidFragment")
public class MyGardenFragment extends Fragment {

    //==============================================================================================
    // VARIABLES
    //==============================================================================================

    private LinearLayout llTransparence;
    private SwipeRefreshLayout srlListGarden;

    /**
     * Read once in onCreateView from the "userToken" preference, and null when none is stored.
     * Each AsyncListGarden takes its own copy, so a token stored later is not used until the view
     * is created again.
     */
    private String token;
    private SharedPreferences preferences;

    private ListView lvMyGarden;
    /**
     * Static, so it holds the button of the most recently created view, and any class can reach it
     * without a reference to this fragment.
     */
    public static FloatingActionButton fabAddGarden;

    /**
     * The adapter is given this same list object, so fetch results must be written into it in
     * place (clear, then add). Assigning a new list would leave the adapter showing the old one.
     */
    private List<SimpleGardenEntity> listGardens;

    private MyGardenAdapter adapter;

    private Tracker tracker;
    /**
     * Set only by the one-argument constructor. When it is non-null, onCreateView opens that
     * garden's detail screen. It is a plain field, not a fragment argument, so when the system
     * re-creates the fragment through the empty constructor it stays null.
     */
    private String idGarden;

    //==============================================================================================
    // CONSTRUCTOR
    //==============================================================================================

    public MyGardenFragment() {
    }

    /**
     * Takes the id of a garden to open as soon as the view is built. Passing null behaves like the
     * empty constructor.
     */
    public MyGardenFragment(String idGarden) {
        this.idGarden = idGarden;
    }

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

        fabAddGarden = (com.melnykov.fab.FloatingActionButton) view.findViewById(R.id.fabAddGarden);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        srlListGarden = (SwipeRefreshLayout) view.findViewById(R.id.srlListGarden);
        lvMyGarden = (ListView) view.findViewById(R.id.lvMyGarden);

        // TRACKER GA
        tracker = Utilities.getTrackerGA(getActivity(), "MEUS JARDINS");

        //==========================================================================================
        // FLOAT BUTTON
        //==========================================================================================

        // INSTANCE FLOAT BUTTON
        fabAddGarden.attachToListView(lvMyGarden);
        // attachToListView ties the button's show and hide behaviour to the scrolling of
        // lvMyGarden, so the list must already be found.
        fabAddGarden.setShadow(true);

        // SET CLICK FLOAT BUTTON
        fabAddGarden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewGardenActivity.class);
                // The request code lets onActivityResult tell this screen from the detail screen.
                // Only a RESULT_CODE_BACK_LIST result from it reloads the list.
                startActivityForResult(intent, Constants.REQUEST_CODE_NEW_GARDEN);
                // Called right after the launch so the two custom animations replace the default
                // transition for it.
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                // GOGGLE ANALYTICS
                tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("TELA JARDIM")
                    .setAction("ABRIR")
                    .setLabel("CADASTRO DE NOVO JARDIM")
                    .setValue(1)
                    .build());
            }
        });

        //==========================================================================================
        // LIST GARDEN
        //==========================================================================================

        // INSTANCE
        listGardens = new ArrayList<>();

        // INSTACE ADAPTER
        adapter = new MyGardenAdapter(getActivity(), listGardens, this);

        // TAKE ADAPTER
        lvMyGarden.setAdapter(adapter);

        // VERIFY CONNECTIOM
        if(Utilities.verifyConnection(getActivity())){
            // Runs on the thread pool executor so the fetch does not queue behind other AsyncTasks
            // on the default serial executor. Only this first load checks connectivity; offline,
            // the list stays empty and the toast says why.
            new AsyncListGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        // REFRESH LIST
        srlListGarden.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Unlike the first load, this skips the connectivity check. Offline, the request
                // throws, the result is null and onPostExecute shows its failure toast.
                new AsyncListGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The spinner is cleared at once, before the fetch returns; the llTransparence
                // overlay covers the wait instead.
                srlListGarden.setRefreshing(false);
            }
        });

        // ABRIR JARDIM
        if(idGarden != null){
            // Runs after the first fetch has started, so the list loads in the background while
            // the detail screen is open.
            Intent intent = new Intent(getActivity(), GardenActivity.class);

            // The id travels under the "JARDIM" extra key, and the receiving screen has to read
            // that same key.
            intent.putExtra("JARDIM", idGarden);
            // Started from the fragment, so the 2002 result reloads this list as a card tap's does.
            startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_GARDEN);
            getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
        }

        return view;

    }

    /**
     * Sends a screen view each time the fragment starts, including returns from the add and detail
     * screens. tracker is set in onCreateView, which runs before onStart.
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

        // Both request codes reload only on RESULT_CODE_BACK_LIST. Any other result code leaves
        // the list as it is, and unknown request codes are ignored.
        switch (requestCode){

            case Constants.REQUEST_CODE_NEW_GARDEN:
                if (resultCode == Constants.RESULT_CODE_BACK_LIST) {
                    new AsyncListGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            break;

            case Constants.REQUEST_CODE_VIEW_GARDEN:
                if (resultCode == Constants.RESULT_CODE_BACK_LIST) {
                    new AsyncListGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            break;

        }

    }

    //==============================================================================================
    // ASYNC LIST GARDEN
    //==============================================================================================

    class AsyncListGarden extends AsyncTask<Void, Void, ResultWithContentArrayEntity<SimpleGardenEntity>> {

        /**
         * Shadows the fragment's token field, so each task uses the value it was constructed with.
         */
        String token = null;

        public AsyncListGarden(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the overlay before the request starts. onPostExecute hides it on every
            // outcome, including a null result.
            llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<SimpleGardenEntity> doInBackground(Void... params) {

            // VARIABLES
            ResultWithContentArrayEntity<SimpleGardenEntity> result = null;
            // Declared outside the try so the finally block can close the body whether parsing
            // succeeded or threw.
            Response response = null;

            try{

                // OK HTTP 3
                OkHttpClient client = new OkHttpClient();

                // The endpoint is the "garden" string resource, sent with no query parameters;
                // only the Authentication header identifies the user.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.garden))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                // RESPONSE
                response = client.newCall(request).execute();

                if(response == null){
                    return null;
                }

                // READER
                InputStreamReader isr = new InputStreamReader(response.body().byteStream());

                // TYPE
                Type collectionType = new TypeToken<ResultWithContentArrayEntity<SimpleGardenEntity>>(){}.getType();
                // The anonymous TypeToken keeps the generic SimpleGardenEntity element type, which
                // a class literal would lose to erasure, so Gson builds real SimpleGardenEntity
                // objects. Gson reads straight from the stream, so the body has to stay open until
                // this call returns.
                result = new Gson().fromJson(isr, collectionType);

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }catch (Exception e){
                // Catches everything, Gson parse errors on a malformed body included, so any
                // failure reaches onPostExecute as null.
                e.printStackTrace();
                result = null;
            } finally {
                // Closing the body hands the connection back to OkHttp. It runs after parsing has
                // finished reading the stream.
                if (response != null && response.body() != null) {
                    response.body().close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<SimpleGardenEntity> resultWithContentArrayEntities) {
            super.onPostExecute(resultWithContentArrayEntities);

            llTransparence.setVisibility(View.GONE);

            // VERIFY RESULT
            if(resultWithContentArrayEntities == null) {
                // The fragment may have been detached while the request ran. getActivity is then
                // null and the toast is skipped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar seus jardins. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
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
                        listGardens.clear();

                        // FILL LIST
                        for(SimpleGardenEntity garden : resultWithContentArrayEntities.getResult()){
                            // For example, if a refresh returns 3 gardens where 5 were shown, the
                            // earlier clear leaves exactly 3. The flag is set inside the loop, so
                            // it becomes true only when at least one garden arrives. An empty
                            // result leaves it as it was, and nothing here sets it back to false.
                            listGardens.add(garden);
                            SearchSpecieFragment.isGarden = true;
                        }

                        // NOTIFY
                        adapter.notifyDataSetChanged();
                    break;

                    // ERROR
                    case 1:
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Não foi possível listar seus jardins. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        }
                    break;

                }

            }
        }
    }

}
