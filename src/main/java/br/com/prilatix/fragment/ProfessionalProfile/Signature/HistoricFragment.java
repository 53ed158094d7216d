/*
 * Shows the user's transaction history loaded from a web service into a list with pull-to-refresh.
 * onCreateView reads the stored token, binds an adapter to a fragment-owned list and starts the
 * first load when a connection exists. The swipe listener starts the same load again. The inner
 * AsyncTask shows an overlay, makes an authenticated GET off the UI thread and parses the JSON
 * reply with Gson. It then refills the list, shows a toast, or switches to an empty-state layout
 * according to the result code.
 */
package br.com.prilatix.fragment.ProfessionalProfile.Signature;

import android.content.Context;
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
import br.com.prilatix.adapter.HistoricTransactionAdapter;
import br.com.prilatix.entity.Payment.HistoricTransationEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HistoricFragment extends Fragment {
    private SharedPreferences preferences;
    private String token;

    private LinearLayout llTransparence;

    private LinearLayout llNotHistoric;

    private SwipeRefreshLayout srlHistoric;

    private HistoricTransactionAdapter adapter;

    private List<HistoricTransationEntity> transationEntityList;

    private ListView lvHistoric;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_historic, null);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // The token is captured once here and reused by every load started from this view.
        token = preferences.getString("userToken", null);

        srlHistoric = (SwipeRefreshLayout) v.findViewById(R.id.srlHistoric);

        lvHistoric = (ListView) v.findViewById(R.id.lvHistoric);

        llTransparence = (LinearLayout) v.findViewById(R.id.llTransparence);

        llNotHistoric = (LinearLayout) v.findViewById(R.id.llNotHistoric);

        // The adapter receives this list once; later loads clear and refill the same object and
        // then notify the adapter.
        transationEntityList = new ArrayList<>();
        adapter = new HistoricTransactionAdapter(getActivity(), transationEntityList);
        lvHistoric.setAdapter(adapter);

        // The first load starts before the refresh listener is attached; without a connection a
        // toast is shown and the list stays empty.
        if(Utilities.verifyConnection(getActivity()))
            new AsyncListHistoricTransaction().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        srlHistoric.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A fresh task is needed for each refresh, since one AsyncTask instance cannot be
                // executed twice.
                if(Utilities.verifyConnection(getActivity()))
                    new AsyncListHistoricTransaction().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

                // The swipe spinner is stopped immediately, leaving the overlay as the progress
                // indicator while the request runs.
                srlHistoric.setRefreshing(false);
            }
        });

        return v;
    }

    /**
     * Work in doInBackground runs on the pool executor, while the pre and post callbacks run on
     * the UI thread where views are changed.
     */
    class AsyncListHistoricTransaction extends AsyncTask<Void, Void, ResultWithContentArrayEntity<HistoricTransationEntity>>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<HistoricTransationEntity> doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                // The URL comes from a string resource and the token is sent as the
                // "Authentication" header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.historicTransaction))
                        .addHeader("Content-Type","application/json")
                        .addHeader("Authentication", token)
                        .build();

                // execute() blocks until the server replies or throws.
                Response _r = client.newCall(request).execute();
                if(_r == null)
                    return null;

                else{
                    try {
                        // The body stream is read directly by Gson, with the TypeToken supplying
                        // the generic entry type.
                        InputStreamReader _isr = new InputStreamReader(_r.body().byteStream());

                        Type type = new TypeToken<ResultWithContentArrayEntity<HistoricTransationEntity>>(){}
                                .getType();

                        ResultWithContentArrayEntity<HistoricTransationEntity> result =
                                new Gson().fromJson(_isr, type);

                        return result;
                    } finally {
                        // The response is closed on both the return path and the exception path.
                        _r.close();
                    }
                }

            } catch (IOException e) {
                // Failures are logged and end in a null result, which onPostExecute turns into the
                // failure toast.
                e.printStackTrace();
            } catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<HistoricTransationEntity> result) {
            super.onPostExecute(result);

            // The overlay is hidden first, so it disappears in every branch below.
            llTransparence.setVisibility(View.GONE);

            if(result == null) {
                // getActivity() may be null if the fragment was detached before the request
                // finished.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Não foi possível listar seu histórico de transações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            }
            else
                switch (result.getCode()){
                    case 0:{
                        // The list is cleared before adding, so a refresh shows only the newest
                        // reply. For example, five old entries followed by a reply with four leave
                        // four rows.
                        transationEntityList.clear();

                        for (HistoricTransationEntity historicTransationEntity : result.getResult()){
                            transationEntityList.add(historicTransationEntity);
                        }

                        adapter.notifyDataSetChanged();
                    }break;

                    case 1:{
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Não foi possível listar seu histórico de transações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    }break;

                    // Hiding the refresh layout also removes pull-to-refresh until the view is
                    // created again.
                    case 2:{
                        llNotHistoric.setVisibility(View.VISIBLE);
                        srlHistoric.setVisibility(View.GONE);
                    }break;

                    // Any code other than 0, 1 or 2 gets the same failure toast as code 1.
                    default:{
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Não foi possível listar seu histórico de transações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    }break;
                }
        }
    }
}
