/*
 * Shows one row per vegetable, with its popular names joined by commas, its scientific name and
 * its picture. Each row has an edit icon and a details icon. The edit screen is started through
 * the hosting fragment so that its result comes back there, while the details screen is started
 * from the activity. Rows themselves are disabled, so only the two icons react to taps.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsSpecieActivity;
import br.com.prilatix.activity.EditVegetableActivity;
import br.com.prilatix.entity.SpecieVegetable.PopularNameEntity;
import br.com.prilatix.entity.SpecieVegetable.ResultVegetable;
import br.com.prilatix.util.Constants;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.Serializable;
import java.util.List;

public class VegetableAdapter extends BaseAdapter {

    private Activity act;
    private List<ResultVegetable.VegetableEntity> vegetableEntities;
    private ImageLoader imageLoader;
    /**
     * Used only to start the edit screen, so the fragment's onActivityResult receives the result
     * with the edit request code.
     */
    private Fragment fragment;

    public VegetableAdapter(Activity act, List<ResultVegetable.VegetableEntity> vegetableEntities, Fragment fragment)
    {
        this.act = act;
        this.vegetableEntities = vegetableEntities;
        this.fragment = fragment;
        // The loader singleton is fetched once here and reused by every row.
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return this.vegetableEntities.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.vegetableEntities.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes rows unselectable, so taps go only to the
        // icons' own listeners.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; convertView is not reused.
        View child = this.act.getLayoutInflater().inflate(R.layout.layout_adapter_specie, null);
        CircleImageView cimSpecie            = (CircleImageView) child.findViewById(R.id.cimSpecie);
        TextView tvPopularName               = (TextView) child.findViewById(R.id.tvPopularName);
        TextView tvScientificName            = (TextView) child.findViewById(R.id.tvScientificName);
        ImageView ivEdit                     = (ImageView) child.findViewById(R.id.ivEdit);
        ImageView ivVisibility               = (ImageView) child.findViewById(R.id.ivVisibility);

        String popularName = "";

        // Each name is prefixed with a comma and space: names Alface and Rúcula give ", Alface,
        // Rúcula".
        for (PopularNameEntity popularNameEntity: vegetableEntities.get(position).getPopularName()) {
            popularName += ", " + popularNameEntity.getName();
        }

        // Strips only the leading separator, turning ", Alface, Rúcula" into "Alface, Rúcula"; an
        // empty name list leaves an empty string.
        popularName = popularName.replaceFirst(", ", "");

        tvPopularName.setText(popularName);
        tvScientificName.setText(vegetableEntities.get(position).getScientificName());

        // Both null and empty URLs skip loading and keep the layout's default picture.
        if(vegetableEntities.get(position).getImage() != null && !vegetableEntities.get(position).getImage().isEmpty())
        {
            this.imageLoader.displayImage(vegetableEntities.get(position).getImage(), cimSpecie);
        }

        ivEdit.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                String name;

                // The first popular name is sent as the display name; with no names the
                // placeholder "not_name" is sent instead.
                if (vegetableEntities.get(position).getPopularName().size() != 0)
                {
                    name = vegetableEntities.get(position).getPopularName().get(0).getName();
                }
                else
                {
                    name = "not_name";
                }

                Intent intent = new Intent(act, EditVegetableActivity.class);
                intent.putExtra("IDHORTALICA", vegetableEntities.get(position).getIdVegetableKitchenGarden());
                intent.putExtra("NOMEHORTALICA", name);
                // Started from the fragment, but the transition is applied on the activity that
                // hosts it.
                fragment.startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_VEGATABLE);
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

            }
        });

        ivVisibility.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(act, DetailsSpecieActivity.class);
                intent.putExtra("CODIGO", vegetableEntities.get(position).getIdVegetable());
                // The cast requires the entity's name list to be a Serializable implementation;
                // otherwise it throws ClassCastException on tap.
                intent.putExtra("POPULARNAME", (Serializable) vegetableEntities.get(position).getPopularName());
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

            }
        });

        return child;

    }
}
