/*
 * Shows a grid of flower icons and lets the user toggle each one by tapping. The selection state
 * lives in each FlowerEntity. getView picks the background from isSelected, and the click handler
 * flips both the flag and the background in place. The caller can therefore read the chosen
 * flowers back from the same list object it passed in.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.prilatix.R;
import br.com.prilatix.entity.SpecieVegetable.FlowerEntity;

import java.util.List;

public class FlowerAdapter extends BaseAdapter{

    private Activity act;
    private List<FlowerEntity> flowerEntities;

    public FlowerAdapter(Activity act, List<FlowerEntity> flowerEntities){
        this.act = act;
        this.flowerEntities = flowerEntities;
    }

    @Override
    public int getCount() {
        return flowerEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return flowerEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A new cell is inflated on every call, so the background always comes from the entity's
        // flag rather than from a recycled view.
        View itemView = act.getLayoutInflater().inflate(R.layout.layout_flower_grid, null);

        final ImageView imgFlower = (ImageView) itemView.findViewById(R.id.imgFlower);

        imgFlower.setImageResource(flowerEntities.get(position).getIconResource());

        if (flowerEntities.get(position).isSelected()){
            imgFlower.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
        }else{
            imgFlower.setBackgroundResource(R.drawable.shape_round_white);
        }

        imgFlower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view and the flag change together without notifyDataSetChanged. A later
                // getView for this position redraws the same look from the flag.
                if (flowerEntities.get(position).isSelected()){
                    imgFlower.setBackgroundResource(R.drawable.shape_round_white);
                    flowerEntities.get(position).setSelected(false);
                }else{
                    imgFlower.setBackgroundResource(R.drawable.shape_round_white_blue_stroke);
                    flowerEntities.get(position).setSelected(true);
                }

            }
        });

        return itemView;
    }
}
