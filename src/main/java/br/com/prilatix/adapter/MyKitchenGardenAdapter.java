/*
 * Lists the user's kitchen gardens as cards with an image, a name and a city, and opens
 * KitchenGardenActivity for a tapped card. The whole SimpleGardenEntity is handed to that activity
 * as a Serializable extra, and the activity is started through the hosting fragment so its result
 * comes back there under REQUEST_CODE_VIEW_KITCHEN_GARDEN. Each tap also sends an analytics event.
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
import br.com.prilatix.activity.KitchenGardenActivity;
import br.com.prilatix.entity.Garden.SimpleGardenEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;

public class MyKitchenGardenAdapter extends BaseAdapter {

    private Activity act;
    private List<SimpleGardenEntity> listKitchenGarden;
    private ImageLoader imageLoader;
    private Fragment fragment;
    private Tracker tracker;

    public MyKitchenGardenAdapter(Activity act, List<SimpleGardenEntity> listKitchenGarden, Fragment fragment) {

        this.act = act;
        this.listKitchenGarden = listKitchenGarden;
        this.fragment = fragment;
        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public int getCount() {
        return listKitchenGarden.size();
    }

    @Override
    public Object getItem(int position) {
        return listKitchenGarden.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        //infla view
        LayoutInflater layoutInflater = act.getLayoutInflater();
        // Inflated fresh on each call with convertView ignored, so each row's listener captures
        // its own position and entity.
        View view = layoutInflater.inflate(R.layout.layout_adapter_my_kitchen_garden, null);

        // Fetched before the views are looked up and reassigned on every call; since the listeners
        // read the field, every card sends through the most recently fetched tracker.
        tracker = Utilities.getTrackerGA(act, "HORTA");

        //inicializa componentes
        final CardView cvKitchenGarden = (CardView) view.findViewById(R.id.cvKitchenGarden);
        final ImageView ivKitchenGarden = (ImageView) view.findViewById(R.id.ivKitchenGarden);
        TextView tvKitchenGardenName = (TextView) view.findViewById(R.id.tvKitchenGardenName);
        TextView tvCityName = (TextView) view.findViewById(R.id.tvCityName);

        //trata imagem da horta
        if (listKitchenGarden.get(position).getImage() != null) {
            // Skips loading for a null or empty image URL, leaving the layout's default image in
            // place.
            if (!listKitchenGarden.get(position).getImage().isEmpty())
                imageLoader.displayImage(listKitchenGarden.get(position).getImage(), ivKitchenGarden);
        }

        //trata nome da horta
        tvKitchenGardenName.setText(listKitchenGarden.get(position).getName());

        //trata nome da cidade
        tvCityName.setText(listKitchenGarden.get(position).getCity().toString());

        //clica no cardview
        cvKitchenGarden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //abre activity kitchen garden
                Intent intent = new Intent(act, KitchenGardenActivity.class);
                // The entire entity is passed under HORTA; the cast requires SimpleGardenEntity to
                // implement Serializable, otherwise a ClassCastException is thrown on the tap.
                intent.putExtra("HORTA", (Serializable) listKitchenGarden.get(position));
                fragment.startActivityForResult(intent,Constants.REQUEST_CODE_VIEW_KITCHEN_GARDEN);
                // Applied right after starting the activity so the custom enter and exit
                // animations replace the default transition.
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                // Analytics GA
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA HORTA")
                        .setAction("ABRIR")
                        .setLabel("DETALHES DA HORTA")
                        .setValue(1)
                        .build());

            }
        });

        return view;

    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are disabled so the list does not treat them as clickable items; only the card's
        // listener reacts to taps.
        return false;
    }
}
