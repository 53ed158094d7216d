package br.com.prilatix.fragment.KitchenGarden;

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
import br.com.prilatix.adapter.IndicationGardenAdapter;
import br.com.prilatix.entity.Garden.IndicationGardenEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The kitchen garden's "Indicações" tab: the products indicated for the user's kitchen gardens,
 * shown as the garden's indications are (same layout and adapter). Loads when the view is created
 * and on each swipe.
 */
public class IndicationKitchenGardenFragment extends Fragment {

    private SwipeRefreshLayout srlIndication;
    private ListView lvIndication;
    private LinearLayout llTransparence, llNotIndication;
    private List<IndicationGardenEntity> indicationGardenEntities;
    private IndicationGardenAdapter adapter;

    private SharedPreferences preferences;
    private String token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_indication, null);

        srlIndication = (SwipeRefreshLayout) view.findViewById(R.id.srlIndication);
        lvIndication = (ListView) view.findViewById(R.id.lvIndication);
        llNotIndication = (LinearLayout) view.findViewById(R.id.llNotIndication);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", 0);
        token = preferences.getString("userToken", null);

        indicationGardenEntities = new ArrayList<>();
        adapter = new IndicationGardenAdapter(indicationGardenEntities, getActivity());
        lvIndication.setAdapter(adapter);

        listIndication();

        srlIndication.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listIndication();
                srlIndication.setRefreshing(false);
            }
        });

        return view;
    }

    private void listIndication() {
        if (token != null) {
            if (Utilities.verifyConnection(getContext())) {
                new AsyncListIndicationKitchenGarden().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     * Lists the kitchen garden indications
     */
    class AsyncListIndicationKitchenGarden extends AsyncTask<Void, Void, ResultWithContentArrayEntity<IndicationGardenEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparence.setVisibility(View.VISIBLE);
            srlIndication.setVisibility(View.VISIBLE);
            llNotIndication.setVisibility(View.GONE);
        }

        @Override
        protected ResultWithContentArrayEntity<IndicationGardenEntity> doInBackground(Void... temp) {
            ResultWithContentArrayEntity<IndicationGardenEntity> aux;
            try {
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.indicationKitchenGarden))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    return null;
                } else {
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    Type type = new TypeToken<ResultWithContentArrayEntity<IndicationGardenEntity>>() {
                    }.getType();
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                    aux = gson.fromJson(isr, type);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return aux;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<IndicationGardenEntity> result) {
            super.onPostExecute(result);

            llTransparence.setVisibility(View.GONE);

            if (result == null) {
                Toast.makeText(getActivity(), "Não foi possível listar as indicações. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        indicationGardenEntities.clear();
                        for (IndicationGardenEntity indication : result.getResult()) {
                            indicationGardenEntities.add(indication);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        indicationGardenEntities.clear();
                        adapter.notifyDataSetChanged();
                        srlIndication.setVisibility(View.GONE);
                        llNotIndication.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }
}
