/*
 * Shows professional contact requests as cards with the service, the contact's name and place, and
 * a phone number, and opens the details screen for a card when it is tapped. Each row is inflated
 * fresh and filled from the entity at its position.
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
import br.com.prilatix.activity.DetailsContactsActivity;
import br.com.prilatix.entity.ProfessionalRequest.RequestsEntity;

import java.util.List;

public class ContactsAdapter extends BaseAdapter {

    private Activity act;
    private List<RequestsEntity> contactsEntities;

    public ContactsAdapter(Activity act, List<RequestsEntity> contactsEntities) {
        this.act = act;
        this.contactsEntities = contactsEntities;
    }

    @Override
    public int getCount() {
        return contactsEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return contactsEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = act.getLayoutInflater().inflate(R.layout.layout_line_requests_professional, null);

        ImageView ivVisibility = (ImageView) v.findViewById(R.id.ivVisibility);
        TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
        TextView tvCity = (TextView) v.findViewById(R.id.tvCity);
        TextView tvTypeProfessional = (TextView) v.findViewById(R.id.tvTypeProfessional);
        CardView card_view = (CardView) v.findViewById(R.id.card_view);

        // Passes the contact id under the "contact" extra to the details screen.
        card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act, DetailsContactsActivity.class);
                intent.putExtra("contact",contactsEntities.get(position).getIdContacts());
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        // Every row gets the same green visibility icon.
        ivVisibility.setImageResource(R.drawable.ic_visibility_green);
        // With a profession the line reads "profession - service"; when the profession is null,
        // only the service is shown.
        if(contactsEntities.get(position).getProfission()!=null){
            tvTypeProfessional.setText(contactsEntities.get(position).getProfission() +" - "+contactsEntities.get(position).getService());
        }else{
            tvTypeProfessional.setText(contactsEntities.get(position).getService());
        }
        // Builds "name (city/uf)" here and "(ddd) number" on the next line by string
        // concatenation.
        tvCity.setText(contactsEntities.get(position).getName()+ " (" +contactsEntities.get(position).getCity()+"/"+contactsEntities.get(position).getUf()+")");
        tvValue.setText("(" +contactsEntities.get(position).getDdd()+") "+contactsEntities.get(position).getNumber());

        return v;
    }
}
