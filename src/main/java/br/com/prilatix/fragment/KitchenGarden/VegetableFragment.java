/*
 * Fetches the vegetables of the current kitchen garden into a list that VegetableAdapter shows.
 * The fetch runs on a pool thread with the token from shared preferences. On the main thread the
 * task refills the shared list when the code is 0, and it shows a toast on a null result or code
 * 1. No connectivity check or analytics call is made before any load. The results of the add and
 * edit screens are handled by one shared branch.
 */
package br.com.prilatix.fragment.KitchenGarden;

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
import br.com.prilatix.activity.KitchenGardenActivity;
import br.com.prilatix.activity.NewVegetableActivity;
import br.com.prilatix.adapter.VegetableAdapter;
import br.com.prilatix.entity.SpecieVegetable.ResultVegetable;
import br.com.prilatix.util.Constants;

import com.google.gson.Gson;

import com.melnykov.fab.FloatingActionButton;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows the vegetables of the kitchen garden KitchenGardenActivity.idKitchenGarden with an add
 * button, loaded as the garden's species are (on resume, on pull and on a 3001 result).
 */
public class VegetableFragment extends Fragment {

    private SwipeRefreshLayout srlListVegetable;
    private ListView lvVegetables;
    private FloatingActionButton fabAddVegetable;

    private VegetableAdapter adapter;

    /**
     * Shared with the adapter and refilled in place, so notifyDataSetChanged is enough to redraw.
     */
    private List<ResultVegetable.VegetableEntity> vegetableEntities;

    private SharedPreferences preferences;
    /**
     * Read once when the view is created; null if the preference is absent, in which case the
     * request cannot be built and the load ends in the failure toast.
     */
    private String token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vegetable, null);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        srlListVegetable = (SwipeRefreshLayout) view.findViewById(R.id.srlListVegetable);
        lvVegetables = (ListView) view.findViewById(R.id.lvVegetables);
        fabAddVegetable = (FloatingActionButton) view.findViewById(R.id.fabAddVegetable);

        // Links the button to the list's scrolling.
        fabAddVegetable.attachToListView(lvVegetables);
        fabAddVegetable.setShadow(true);
        fabAddVegetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewVegetableActivity.class);
                // Opens the add screen with request code 2010; a 3001 result reloads the list.
                startActivityForResult(intent, 2010);
                getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        vegetableEntities = new ArrayList<>();
        // The adapter also receives the fragment itself.
        adapter = new VegetableAdapter(getActivity(), vegetableEntities, this);
        lvVegetables.setAdapter(adapter);

        srlListVegetable.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncListVegetables(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Stops the spinner right after queuing the load, so it does not track how long
                // the request takes.
                srlListVegetable.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also the first load, as onResume follows onCreateView.
        new AsyncListVegetables(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The two cases share one branch: a return from either the add screen or the edit
            // screen with RESULT_CODE_BACK_LIST reloads the list.
            case 2010:
            case Constants.REQUEST_CODE_EDIT_VEGATABLE:
                if (resultCode == Constants.RESULT_CODE_BACK_LIST)
                    new AsyncListVegetables(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Each instance carries its own token copy and runs once; every reload creates a new task.
     */
    class AsyncListVegetables extends AsyncTask<Void, Void, ResultVegetable> {

        String token;

        public AsyncListVegetables(String token) {
            this.token = token;
        }

        @Override
        protected ResultVegetable doInBackground(Void... params) {
            try {
                // The URL is the string resource with KitchenGardenActivity.idKitchenGarden
                // appended directly, so the id must be set before this runs.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.vegetableList) + KitchenGardenActivity.idKitchenGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = new OkHttpClient().newCall(request).execute();
                try {
                    // Returning from inside the try still runs the finally, so the response is
                    // closed after Gson has read the stream.
                    return new Gson().fromJson(new InputStreamReader(response.body().byteStream()), ResultVegetable.class);
                } finally {
                    response.close();
                }
            } catch (Exception e) {
                // Any exception, from building the request, the network or parsing, becomes null
                // and leads to the failure toast.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ResultVegetable result) {
            super.onPostExecute(result);
            // Once the fragment is detached, the result is dropped: no toast and no list change.
            if (getActivity() == null)
                return;
            if (result == null) {
                Toast.makeText(getActivity(), "Não foi possível listar as hortaliças da sua horta. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                return;
            }
            // Codes other than 0 and 1 leave the list unchanged and show nothing.
            switch (result.getCode()) {
                case 0:
                    // Clear then addAll replaces the contents without creating a new list, which
                    // the adapter keeps pointing at.
                    vegetableEntities.clear();
                    vegetableEntities.addAll(result.getResult());
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    Toast.makeText(getActivity(), "Não foi possível listar as hortaliças da sua horta. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
