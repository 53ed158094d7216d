/*
 * Builds one card per finished service request for a list, showing whether the service was carried
 * out, the star feedback given and the profession with the service name. Each call to getView
 * reads the entity at the row's position. Tapping a card opens the details screen for that request
 * and plays a custom transition.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsFinalizedServiceActivity;
import br.com.prilatix.entity.ProfessionalRequest.RequestsEntity;

import java.util.List;

public class FinalizedServiceAdapter extends BaseAdapter{

    private Activity act;
    private List<RequestsEntity> finalizedEntities;

    public FinalizedServiceAdapter(Activity act, List<RequestsEntity> finalizedEntities){
        this.act = act;
        this.finalizedEntities = finalizedEntities;
    }

    @Override
    public int getCount() {
        return finalizedEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return finalizedEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are just the row index, so they follow list order rather than identifying the
        // entity.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // The recycled view argument is ignored and a new row is inflated on every call, so no
        // text or listener from an earlier row carries over.
        View itemview = act.getLayoutInflater().inflate(R.layout.layout_line_requests_professional, null);

        ImageView ivVisibility = (ImageView) itemview.findViewById(R.id.ivVisibility);
        ivVisibility.setImageResource(R.drawable.ic_visibility_green);

        TextView tvValue = (TextView) itemview.findViewById(R.id.tvValue);
        TextView tvCity = (TextView) itemview.findViewById(R.id.tvCity);
        TextView tvTypeProfessional = (TextView) itemview.findViewById(R.id.tvTypeProfessional);

        CardView card_view = (CardView) itemview.findViewById(R.id.card_view);

        if (finalizedEntities.get(position).isRealized()){
            tvValue.setText("Você realizou o serviço");
        }else{
            tvValue.setText("Você não realizou o serviço");
        }

        // Values of 1 or less take the singular word. Feedback 1 gives "Seu feedback: 1 estrela."
        // and 4 gives "Seu feedback: 4 estrelas."; 0 also gets the singular form.
        if (finalizedEntities.get(position).getFeedback() <=1){
            tvCity.setText("Seu feedback: "+String.valueOf(finalizedEntities.get(position).getFeedback())+" estrela.");
        }else{
            tvCity.setText("Seu feedback: "+String.valueOf(finalizedEntities.get(position).getFeedback())+" estrelas.");
        }

        tvTypeProfessional.setText(finalizedEntities.get(position).getProfission()+" - "+finalizedEntities.get(position).getService());

        // position is final so the listener can use it, and it reads whatever entity sits at that
        // index when the card is tapped.
        card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, DetailsFinalizedServiceActivity.class);
                // The details screen receives only the request's contact id under the "finalized"
                // key, not the whole entity.
                intent.putExtra("finalized", finalizedEntities.get(position).getIdContacts());
                act.startActivity(intent);
                // Called right after startActivity so the custom enter and exit animations replace
                // that transition's default one.
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        return itemview;
    }
}
