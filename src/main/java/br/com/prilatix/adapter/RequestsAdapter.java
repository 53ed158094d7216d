/*
 * Backs a list of professional service requests. Each row shows the price, city and state, and
 * either the request date, the profession with the service, or the service alone. Tapping the
 * row's visibility icon opens a confirmation dialog, and confirming starts AsyncRequest, which
 * POSTs a professional id to that request's redeem endpoint. On a success code it chains
 * AsyncListRequests, which refetches the list and replaces this adapter's contents in place.
 * Tapping the card opens the details screen for that request id. Both tasks run on AsyncTask's
 * thread pool, send the token read in getView, and change the list and views only in
 * onPostExecute, which runs on the UI thread.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsRequestsActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.entity.ProfessionalRequest.RequestsEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.ResultStringEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class RequestsAdapter extends BaseAdapter {

    private Activity act;
    /**
     * The caller owns this list, and AsyncListRequests clears and refills this same instance, so
     * any other holder of the reference sees the refreshed rows.
     */
    private List<RequestsEntity> requestsEntities;
    private SharedPreferences preferences;
    /**
     * Rewritten by every getView call. AsyncListRequests reads this field, so it holds the token
     * read most recently, or null if no token is stored.
     */
    private String token;

    public RequestsAdapter(Activity act, List<RequestsEntity> requestsEntities) {
        this.act = act;
        this.requestsEntities = requestsEntities;
    }

    @Override
    public int getCount() {
        return requestsEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return requestsEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay tied to a request when the list is
        // refilled.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never used, so each row gets
        // fresh listeners bound to its own position.
        View rowView=act.getLayoutInflater().inflate(R.layout.layout_line_requests_professional, null);

        // The token is re-read for each row, so the value captured when confirming comes from the
        // current preferences.
        preferences = act.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        TextView tvValue = rowView.findViewById(R.id.tvValue);
        TextView tvCity = rowView.findViewById(R.id.tvCity);
        TextView tvTypeProfessional = rowView.findViewById(R.id.tvTypeProfessional);
        CardView card_view = rowView.findViewById(R.id.card_view);
        final ImageView ivVisibility = rowView.findViewById(R.id.ivVisibility);

        ivVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both cancel flags off, back presses and outside taps are ignored. Only the
                // cancel text or the confirm button closes the dialog.
                final Dialog dialog = new Dialog(act);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_dialog_release_contact);
                // Removes the default dialog window background, so only what the layout draws is
                // visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

                // These tvValue and tvCity shadow the row's views of the same name and fill the
                // dialog instead.
                TextView tvCancel = dialog.findViewById(R.id.tvCancel);
                Button btConfirm = dialog.findViewById(R.id.btConfirm);
                TextView tvValue = dialog.findViewById(R.id.tvValue);
                TextView tvCity = dialog.findViewById(R.id.tvCity);
                TextView tvTypeService = dialog.findViewById(R.id.tvTypeService);

                tvValue.setText("R$ " + requestsEntities.get(position).getPrice());
                tvTypeService.setText(requestsEntities.get(position).getService());
                // The dialog joins city and state with " - ", while the row uses "/".
                tvCity.setText(requestsEntities.get(position).getCity() + " - " +
                        requestsEntities.get(position).getUf());

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Price, professional id and request id are read from the clicked position
                        // when confirming. MainActivity.resultLoginEntity must be non-null here.
                        // The dialog closes at once, and the task shows its own progress dialog.
                        new AsyncRequest(requestsEntities.get(position).getPrice(),
                                MainActivity.resultLoginEntity.getUsuario().getId(),
                                requestsEntities.get(position).getIdRequest(), token)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        dialog.dismiss();
                    }
                });
            }
        });

        tvValue.setText("Liberar contato: R$ " + requestsEntities.get(position).getPrice());
        tvCity.setText(requestsEntities.get(position).getCity() + "/" + requestsEntities.get(position).getUf());

        // Label priority: a non-null request date wins and is shown as dd/MM/yyyy, then profession
        // plus service, then the service alone.
        if (requestsEntities.get(position).getDateSolicited() != null) {
            tvTypeProfessional.setText("Data da solicitação: " +
                    new SimpleDateFormat("dd/MM/yyyy").format(requestsEntities.get(position).getDateSolicited()));
        }else if (requestsEntities.get(position).getProfission() != null) {
            tvTypeProfessional.setText(requestsEntities.get(position).getProfission() + " - " +
                    requestsEntities.get(position).getService());
        }else {
            tvTypeProfessional.setText(requestsEntities.get(position).getService());
        }

        card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, DetailsRequestsActivity.class);
                // Only the request id is passed, under the extra key request.
                intent.putExtra("request", requestsEntities.get(position).getIdRequest());
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });


        return rowView;
    }

    /**
     * A one-shot task that redeems a single request. The constructor copies its inputs, so later
     * changes to the list do not affect a call already in flight.
     */
    class AsyncRequest extends AsyncTask<Void, Void, ResultStringEntity> {

        ProgressDialog pd;
        String value;
        String idProfessional;
        String idRequest;
        String token;

        public AsyncRequest(String value, String idProfessional, String idRequest, String token) {
            this.value = value;
            this.idProfessional = idProfessional;
            this.idRequest = idRequest;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A blocking progress dialog is shown on the UI thread before the network call and is
            // dismissed in onPostExecute.
            pd = new ProgressDialog(act);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Resgatando solicitação...");
            pd.show();
        }

        @Override
        protected ResultStringEntity doInBackground(Void... voids) {
            ResultStringEntity result = null;

            try {
                OkHttpClient client = new OkHttpClient();
                // The body is form-encoded with the single field idProfissional.
                RequestBody formBody = new FormBody.Builder()
                        .add("idProfissional", idProfessional)
                        .build();

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(act.getResources().getString(R.string.requestsProfessional) + idRequest + "/resgate")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                // execute() blocks this background thread until the response arrives. Network
                // failures surface as IOException.
                okhttp3.Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        // Gson parses the body straight from the stream whatever the HTTP status.
                        // The finally closes the response even if parsing throws.
                        InputStreamReader in = new InputStreamReader(response.body().byteStream());

                        result = new Gson().fromJson(in, ResultStringEntity.class);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultStringEntity result) {
            super.onPostExecute(result);

            Utilities.dismissDialog(pd);

            // Only codes 0 and 2 are handled: 0 shows a success toast and refetches the list, and
            // 2 shows the server's message. Any other code only closes the progress dialog. A null
            // result, from any network or parse failure, gets the generic retry toast.
            if (result != null) {
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(act, "Solicitação resgatada com sucesso!", Toast.LENGTH_LONG).show();
                        new AsyncListRequests().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 2:
                        Toast.makeText(act, result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            } else {
                Toast.makeText(act, "Não foi possível resgatar a solicitação. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refetches the requests for the id in MainActivity.resultLoginEntity and replaces the
     * adapter's contents. Here it is started only after a successful redeem, and it shows no
     * progress dialog.
     */
    class AsyncListRequests extends AsyncTask<Void, Void, ResultWithContentArrayEntity<RequestsEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<RequestsEntity> doInBackground(Void... voids) {
            ResultWithContentArrayEntity<RequestsEntity> result = null;
            try {
                okhttp3.OkHttpClient client = new OkHttpClient();

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(act.getResources().getString(R.string.requestsProfessional) +
                                MainActivity.resultLoginEntity.getUsuario().getId() + "/solicitacao")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication",token)
                        .get()
                        .build();

                okhttp3.Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        InputStreamReader in =  new InputStreamReader(response.body().byteStream());

                        // The anonymous TypeToken subclass keeps the generic argument at runtime,
                        // so Gson builds RequestsEntity items instead of untyped maps.
                        Type collectionType = new TypeToken<ResultWithContentArrayEntity<RequestsEntity>>() {}.getType();
                        result = new Gson().fromJson(in, collectionType);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<RequestsEntity> result) {
            super.onPostExecute(result);
            if (result != null) {
                switch (result.getCode()) {
                    case 0:
                        // Code 0 clears and refills the existing list rather than swapping it,
                        // then notifyDataSetChanged redraws the rows. An empty result array leaves
                        // the list empty.
                        requestsEntities.clear();

                        for (RequestsEntity requestsEntity : result.getResult()) {
                            requestsEntities.add(requestsEntity);
                        }

                        notifyDataSetChanged();
                        break;
                    case 1:
                        Toast.makeText(act, "Não foi possível listar suas solicitações. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        // Code 2 empties the list without a message. A null result or any other
                        // code leaves the list unchanged.
                        requestsEntities.clear();
                        notifyDataSetChanged();
                        break;
                }
            }
        }
    }
}
