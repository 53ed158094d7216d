/*
 * Shows professionals the user has contact with as cards carrying name, phone and photo. Tapping a
 * card while online starts an AsyncTask that fetches the professional's full data by id using the
 * stored user token, parses the JSON reply with Gson, and back on the UI thread either opens
 * DetailsProfessionalWithContactsActivity with the result or shows an error toast. Preferences and
 * token are re-read in each getView and kept in fields that the click listeners read later.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsProfessionalWithContactsActivity;
import br.com.prilatix.entity.ProfessionalRequest.DataProfessionalWithContactEntity;
import br.com.prilatix.entity.ProfessionalRequest.ProfessionalWithContactEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProfessionalWithContactAdapter extends BaseAdapter {

    private List<ProfessionalWithContactEntity> professionalWithContactEntities;
    private Activity activity;
    private ImageLoader imageLoader;
    private SharedPreferences preferences;
    /**
     * Session token from preferences, or null if none is saved; refreshed by each getView call.
     */
    private String token;

    public ProfessionalWithContactAdapter(List<ProfessionalWithContactEntity> professionalWithContactEntities, Activity activity) {
        this.professionalWithContactEntities = professionalWithContactEntities;
        this.activity = activity;
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return this.professionalWithContactEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return this.professionalWithContactEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View itemView = activity.getLayoutInflater().inflate(R.layout.layout_line_professional, null);

        // The preferences file is read on every row build, so the token reflects the latest saved
        // value when a card is later tapped.
        preferences = activity.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        final CardView card_view = (CardView) itemView.findViewById(R.id.card_view);
        final CircleImageView cimProfile = (CircleImageView) itemView.findViewById(R.id.cimProfile);
        final TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
        final TextView tvPhoneNumber = (TextView) itemView.findViewById(R.id.tvPhoneNumber);

        tvName.setText(this.professionalWithContactEntities.get(position).getName());
        // Formats as "(DDD) phone", e.g. DDD 11 and phone 912345678 give "(11) 912345678".
        tvPhoneNumber.setText("(" + String.valueOf(this.professionalWithContactEntities.get(position).getDdd()) + ") " + String.valueOf(this.professionalWithContactEntities.get(position).getPhone()));

        if (this.professionalWithContactEntities.get(position).getImage() != null) {
            imageLoader.displayImage(this.professionalWithContactEntities.get(position).getImage(), cimProfile);
        }

        card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection no request is made and the noInternet string resource is
                // shown as a toast.
                if (Utilities.verifyConnection(activity)) {
                    // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queuing on
                    // AsyncTask's default serial executor; each tap starts a new task, so repeated
                    // taps send repeated requests.
                    new AsyncListProfessionalById(token, professionalWithContactEntities.get(position).getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });
        return itemView;
    }

    /**
     * Non-static inner task so it can use the adapter's activity for resources, toasts and
     * navigation; it keeps its own copies of the token and professional id given at construction.
     */
    class AsyncListProfessionalById extends AsyncTask<Void, Void, ResultWithContentEntity<DataProfessionalWithContactEntity>> {

        String token, idProfessional;

        public AsyncListProfessionalById(String token, String idProfessional) {
            this.token = token;
            this.idProfessional = idProfessional;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentEntity<DataProfessionalWithContactEntity> doInBackground(Void... params) {
            // Stays null on any exception or null response, and onPostExecute treats null as a
            // load failure.
            ResultWithContentEntity result = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // The URL is the professionalById string resource with the id appended directly,
                // and the token travels in an "Authentication" header.
                Request request = new Request.Builder()
                        .url(activity.getResources().getString(R.string.professionalById) + idProfessional)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                // execute() blocks this background thread until the reply arrives or an
                // IOException is thrown.
                Response response = client.newCall(request).execute();

                if (response == null) {
                    return result;
                } else {
                    try {
                        // The body is streamed into Gson instead of being read into a String
                        // first.
                        final InputStreamReader reader = new InputStreamReader(response.body().byteStream());

                        // The anonymous TypeToken subclass keeps the generic argument at run time,
                        // which Gson needs to build DataProfessionalWithContactEntity inside the
                        // wrapper rather than a raw map.
                        Type collectionType = new TypeToken<ResultWithContentEntity<DataProfessionalWithContactEntity>>() {
                        }.getType();
                        // JSON dates must match yyyy-MM-dd'T'HH:mm:ss; other forms make parsing
                        // throw, and the result stays null.
                        result = new GsonBuilder().setDateFormat("yyyy-MM-dd\'T\'HH:mm:ss").create().fromJson(reader, collectionType);
                    } finally {
                        // Closing in finally releases the connection even when parsing throws.
                        response.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<DataProfessionalWithContactEntity> result) {
            super.onPostExecute(result);

            if(result == null){
                Toast.makeText(activity, "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            }
            else{
                // Code 0 navigates to the details screen, 1 shows a fixed error, 2 shows the
                // server's own message, and any other code does nothing.
                switch (result.getCode()) {
                    case 0:
                        Intent intent = new Intent(activity, DetailsProfessionalWithContactsActivity.class);
                        // The parsed data object goes in under the key "professional".
                        intent.putExtra("professional", result.getResult());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 1:
                        Toast.makeText(activity, "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
