/*
 * Fills a grid with leaf icons that the user toggles on and off; each tap flips the selected flag
 * stored on the LeafEntity and swaps the icon's background between a plain round shape and one
 * with a blue stroke. Because the flag lives on the entity, the caller reads the choices from its
 * own list and rebuilt cells show the saved state.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.prilatix.R;
import br.com.prilatix.entity.SpecieVegetable.LeafEntity;

import java.util.List;

public class LeafAdapter extends BaseAdapter {

    private Activity act;
    private List<LeafEntity> leafEntities;

    public LeafAdapter(Activity act, List<LeafEntity> leafEntities){

        this.act = act;
        this.leafEntities = leafEntities;

    }

    @Override
    public int getCount() {
        return leafEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return leafEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        //infla view
        LayoutInflater layoutInflater = act.getLayoutInflater();
        // A new view is inflated on every call and convertView is ignored, so the background is
        // always redrawn from the entity's flag.
        View view = layoutInflater.inflate(R.layout.layout_leaf_grid, null);

        //inicializa componentes
        final ImageView imgLeaf = (ImageView) view.findViewById(R.id.imgLeaf);
        imgLeaf.setImageResource(leafEntities.get(position).getIconResource());
        if(leafEntities.get(position).isSelected())
            imgLeaf.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);

        imgLeaf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The new state is decided by the tapped entity's flag, not by the icon's current
                // background.
                if(leafEntities.get(position).isSelected()) {
                    imgLeaf.setBackgroundResource(R.drawable.shape_round_white);
                    leafEntities.get(position).setSelected(false);
                }else {
                    imgLeaf.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                    leafEntities.get(position).setSelected(true);
                }

            }
        });

        return view;

    }

}
