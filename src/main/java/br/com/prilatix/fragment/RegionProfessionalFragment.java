/*
 * Lists professionals by region and lets the user narrow the list to one city through a filter
 * dialog. Every load goes through AsyncListRegionProfessional. It shows an overlay and requests
 * the list, adding an idCidade query parameter when given a city id. Then it parses the response
 * with Gson and either refills the list the adapter shows or shows the empty-state panel.
 * Pull-to-refresh and onResume always load the unfiltered list; only the dialog's confirm button
 * passes a city. The dialog relies on idCity: typing sets it to -1, picking a suggestion sets the
 * city's id, and validate accepts the text only when a suggestion was picked.
 */
package br.com.prilatix.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.RegionProfessionalAdapter;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalByRegionEntity;
import br.com.prilatix.entity.ResultCityEntity;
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

public class RegionProfessionalFragment extends Fragment {

    private SharedPreferences preferences;
    /**
     * Read once in onCreateView and sent in the header of every load.
     */
    private String token;

    private ListView lvProfessionals;
    /**
     * Handed to the adapter at creation; loads clear and refill this same list instead of
     * replacing it.
     */
    private List<ProfessionalByRegionEntity> professionalByRegionEntities;
    private RegionProfessionalAdapter adapter;
    /**
     * Empty-state panel, shown only when a successful load returns no items.
     */
    private LinearLayout llNotProfessional;
    private LinearLayout llTransparence;
    private SwipeRefreshLayout swRefresh;
    /**
     * Opens the filter dialog; hidden whenever a load fails or comes back empty, so filtering is
     * offered only over a shown list.
     */
    private TextView tvFilter;

    /**
     * 0 means no city chosen. Editing the city text sets it to -1 until a suggestion is picked.
     */
    private int idCity;
    private ResultCityEntity resultCityEntity;
    /**
     * Built each time the dialog opens with cities loaded; the item click listener maps a
     * suggestion position back to a city through it.
     */
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapterCity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_region_professional, null);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        swRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swRefresh);
        lvProfessionals = (ListView) view.findViewById(R.id.lvProfessionals);
        llNotProfessional = (LinearLayout) view.findViewById(R.id.llNotProfessional);
        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);
        tvFilter = (TextView) view.findViewById(R.id.tvFilter);

        professionalByRegionEntities = new ArrayList<>();
        adapter = new RegionProfessionalAdapter(professionalByRegionEntities, getActivity());
        lvProfessionals.setAdapter(adapter);

        swRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh drops any city filter and reloads everything; the spinner is stopped at
                // once because the overlay shows progress.
                new AsyncListRegionProfessional(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                swRefresh.setRefreshing(false);
            }
        });

        tvFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialogFilter();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming reloads the unfiltered list, so a chosen city filter does not survive leaving
        // and coming back.
        if (Utilities.verifyConnection(getActivity())) {
            new AsyncListRegionProfessional(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

    }

    private void getDialogFilter(){
        // Back and outside taps cannot close the dialog; only Cancel or a Confirm that passes
        // validation dismiss it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_filter_professional);
        dialog.show();

        final AutoCompleteTextView etCity = (AutoCompleteTextView) dialog.findViewById(R.id.etCity);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

        etCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, typing or deleting, voids the earlier pick, so the text must be chosen
                // again from the suggestions to be accepted.
                idCity = -1;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is looked up in adapterCity, the same adapter that supplied the
                // suggestions.
                ResultCityEntity.CidadeEntity cidadeEntity = adapterCity.getItem(i);
                // setText fires onTextChanged, which sets idCity to -1, so the id has to be
                // assigned after it; with the two lines swapped, idCity would end at -1 and
                // validate would reject the pick.
                etCity.setText(cidadeEntity.getNome());
                idCity = cidadeEntity.getId();
            }
        });

        // If no cities are loaded, no adapter is set. No suggestions appear and no city can be
        // picked.
        resultCityEntity = Utilities.loadResultCities(getActivity());

        if(resultCityEntity != null){
            adapterCity = new ArrayAdapter<ResultCityEntity.CidadeEntity>(getActivity(), R.layout.layout_adapter_choosecity, resultCityEntity.getResult());
            etCity.setAdapter(adapterCity);
            // Suggestions show once at least three characters are typed.
            etCity.setThreshold(3);
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(validate(etCity)){

                    dialog.dismiss();

                    // idCity holds the suggestion picked for the current text; 0 loads the
                    // unfiltered list.
                    if(idCity != 0){
                        new AsyncListRegionProfessional(String.valueOf(idCity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else{
                        new AsyncListRegionProfessional(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }
            }
        });

    }

    /**
     * Returns false for empty text, or for text not picked from the suggestions (idCity == -1),
     * and marks the field red in both cases. For example, typing a full city name without tapping
     * a suggestion leaves idCity at -1, so it fails.
     */
    private boolean validate(final AutoCompleteTextView etCity){
        boolean result = true;

        String city = etCity.getText().toString();

        if(city.isEmpty()){
            result = false;
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
        }else{
            if(idCity == -1){
                result = false;
                etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
            }
        }

        // Restore the normal background after the error highlight
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etCity.setBackgroundResource(R.drawable.shape_edit_text);
            }
        }, 3000);

        return result;
    }

    /**
     * Loads the professional list, optionally for one city, and applies the outcome to the list,
     * the empty panel and the filter link.
     */
    class AsyncListRegionProfessional extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ProfessionalByRegionEntity>> {

        /**
         * null asks for the unfiltered list; otherwise the city id as text.
         */
        String idCity;

        public AsyncListRegionProfessional(String idCity) {
            this.idCity = idCity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparence.setVisibility(View.VISIBLE);
            // Each load starts from the normal state, with the empty panel hidden and the filter
            // shown; onPostExecute hides the filter again on failure or an empty result.
            llNotProfessional.setVisibility(View.GONE);
            tvFilter.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<ProfessionalByRegionEntity> doInBackground(Void... param) {

            try {

                OkHttpClient client = new OkHttpClient();

                String url;

                // For example, an idCity of "42" yields the resource address followed by
                // ?idCidade=42.
                if(idCity == null){
                    url = getResources().getString(R.string.professionalByRegion);
                }else{
                    url = getResources().getString(R.string.professionalByRegion) + "?idCidade=" + idCity;
                }

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response != null) {

                    try {
                        // Gson parses from the body stream, and the finally block closes the
                        // response even when parsing throws.
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        Type type = new TypeToken<ResultWithContentArrayEntity<ProfessionalByRegionEntity>>() {
                        }.getType();

                        return new Gson().fromJson(inputStreamReader, type);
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
        protected void onPostExecute(ResultWithContentArrayEntity<ProfessionalByRegionEntity> result) {
            super.onPostExecute(result);

            llTransparence.setVisibility(View.GONE);

            // On failure the previous list stays in place, with the filter hidden and a toast
            // shown if the fragment is still attached.
            if (result == null) {
              tvFilter.setVisibility(View.GONE);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível listar os profissionais. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
            } else {
                // Codes other than 0 and 1 change nothing beyond the overlay, panel and filter
                // states already set.
                switch (result.getCode()) {

                    case 0:
                        professionalByRegionEntities.clear();
                        for (ProfessionalByRegionEntity professionalByRegionEntity : result.getResult()) {
                            professionalByRegionEntities.add(professionalByRegionEntity);
                        }
                        adapter.notifyDataSetChanged();

                        // A successful load with no items swaps the filter link for the
                        // empty-state panel.
                        if(professionalByRegionEntities.size() == 0){
                            tvFilter.setVisibility(View.GONE);
                            llNotProfessional.setVisibility(View.VISIBLE);
                        }
                        break;

                    case 1:
                        tvFilter.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Não foi possível listar os profissionais. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        }
                        break;

                }
            }
        }

    }

}
