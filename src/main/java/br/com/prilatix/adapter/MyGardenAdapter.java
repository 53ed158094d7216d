/*
 * Lists the user's gardens as cards showing an image, a name and a city. A tap on a card opens
 * GardenActivity for that garden through the hosting fragment, so the result returns to the
 * fragment's onActivityResult under REQUEST_CODE_VIEW_GARDEN, and the tap also sends an analytics
 * event. Rows themselves are disabled, leaving the card's own listener as the only tap target.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.GardenActivity;
import br.com.prilatix.entity.Garden.SimpleGardenEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyGardenAdapter extends BaseAdapter {

    private Activity act;
    private List<SimpleGardenEntity> listSimpleGarden;
    private ImageLoader imageLoader;
    private Fragment fragment;
    private Tracker tracker;

    public MyGardenAdapter(Activity act, List<SimpleGardenEntity> listSimpleGarden, Fragment fragment) {

        this.act = act;
        this.listSimpleGarden = listSimpleGarden;
        imageLoader = ImageLoader.getInstance();
        this.fragment = fragment;

    }

    @Override
    public int getCount() {
        return listSimpleGarden.size();
    }

    @Override
    public Object getItem(int position) {
        return listSimpleGarden.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        //infla view
        LayoutInflater layoutInflater = act.getLayoutInflater();
        // Inflated fresh on every call without reusing convertView, so each row gets new views and
        // a new click listener bound to its own position.
        View view = layoutInflater.inflate(R.layout.layout_adapter_my_garden, null);

        //inicializa componentes
        final CardView cvGarden = (CardView) view.findViewById(R.id.cvGarden);
        final ImageView ivGarden = (ImageView) view.findViewById(R.id.ivGarden);
        TextView tvGardenName = (TextView) view.findViewById(R.id.tvGardenName);
        TextView tvCityName = (TextView) view.findViewById(R.id.tvCityName);


        // The tracker field is reassigned on every getView call; since the listeners read the
        // field, every card sends through the tracker fetched last.
        tracker = Utilities.getTrackerGA(act, "JARDIM");

        //trata imagem do jardim
        if (listSimpleGarden.get(position).getImage() != null) {
            // The image is loaded only for a non-null, non-empty URL; otherwise ivGarden keeps
            // whatever the layout defines.
            if (!listSimpleGarden.get(position).getImage().isEmpty())
                imageLoader.displayImage(listSimpleGarden.get(position).getImage(), ivGarden);
        }

        //trata nome do jardim
        tvGardenName.setText(listSimpleGarden.get(position).getName());

        //trata nome da cidade
        tvCityName.setText(listSimpleGarden.get(position).getCity().toString());

        //clica no cardview
        cvGarden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //abre activity garden
                Intent intent = new Intent(act, GardenActivity.class);
                // Only the garden id is passed, under the JARDIM key, unlike the kitchen garden
                // list, which passes the whole entity.
                intent.putExtra("JARDIM", listSimpleGarden.get(position).getId());
                fragment.startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_GARDEN);
                // Called right after starting the activity so the custom enter and exit animations
                // replace the default transition.
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                // Analytics GA
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA JARDIM")
                        .setAction("ABRIR")
                        .setLabel("DETALHES DO JARDIM")
                        .setValue(1)
                        .build());

            }
        });

        return view;

    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position stops the list from handling row clicks itself.
        return false;
    }
}
