/*
 * Lists the user's professional requests, one card per request showing the request date, city,
 * state and contact phone, and the professional type when one is set. Tapping a card opens
 * DetailsRequestProfessionalActivity with the request's id and logs an analytics event. Rows
 * themselves are disabled, so only the card's own click listener responds.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsRequestProfessionalActivity;
import br.com.prilatix.entity.ProfessionalRequest.ProfessionalRequestEntity;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.List;

public class ProfessionalRequestAdapter extends BaseAdapter {

    private Activity activity;
    private List<ProfessionalRequestEntity> professionalRequestEntities;
    private Tracker tracker;

    public ProfessionalRequestAdapter(Activity activity, List<ProfessionalRequestEntity> professionalRequestEntities) {
        this.activity = activity;
        this.professionalRequestEntities = professionalRequestEntities;
    }

    @Override
    public int getCount() {
        return this.professionalRequestEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return this.professionalRequestEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling rows stops ListView item clicks; the card listener set in getView still fires
        // because it sits on a child view.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row with no parent and ignores convertView.
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_professional_request, null);

        // Fetched again for every row into a single field that the card listeners read at click
        // time.
        tracker = Utilities.getTrackerGA(activity, "SOLICITAR PROFISSIONAL");

        CardView cvProfessionalRequest = (CardView) itemView.findViewById(R.id.cvProfessionalRequest);
        TextView tvRequestDate = (TextView) itemView.findViewById(R.id.tvRequestDate);
        TextView tvCityName = (TextView) itemView.findViewById(R.id.tvCityName);
        TextView tvProfessionalType = (TextView) itemView.findViewById(R.id.tvProfessionalType);

        // The area code is wrapped as "(DD) " with a trailing space so it sits between the state
        // and the number.
        String ddd = "(" + professionalRequestEntities.get(position).getDdd() + ") ";
        String phoneNumber = String.valueOf(professionalRequestEntities.get(position).getPhoneNumber());

        // A new SimpleDateFormat with pattern dd/MM/yyyy is built per row, giving day, month and
        // four-digit year.
        tvRequestDate.setText("Data solicitação: " + new SimpleDateFormat("dd/MM/yyyy").format(professionalRequestEntities.get(position).getRequestDate()));
        // Joins the city, " - ", the state (UF), then the phone, e.g. "Campinas - SP (19)
        // 912345678".
        tvCityName.setText(professionalRequestEntities.get(position).getCityName() + " - " + professionalRequestEntities.get(position).getUf() + " " + ddd + phoneNumber);

        // Only null hides the label with GONE; an empty string would still show as a blank label.
        if (professionalRequestEntities.get(position).getProfessionalType() == null) {
            tvProfessionalType.setVisibility(View.GONE);
        } else {
            tvProfessionalType.setText(professionalRequestEntities.get(position).getProfessionalType());
        }

        cvProfessionalRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, DetailsRequestProfessionalActivity.class);
                // Only the request's id goes into the intent, under the key "request", not the
                // whole entity.
                i.putExtra("request", professionalRequestEntities.get(position).getId());
                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                // The event is sent after startActivity, so opening the screen does not wait on
                // it.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA SOLICITACAO DE PROFISSIONAL")
                        .setAction("ABRIR")
                        .setLabel("ABRIR TELA DETALHES DA SOLICITACAO")
                        .setValue(1)
                        .build());
            }
        });
        return itemView;
    }
}
