/*
 * Lists recommended garden products with name, description, price and a picture loaded from a URL.
 * The constructor fetches the shared image loader and builds one options object that every row
 * reuses. getView fills a freshly inflated row and hands the picture URL to the loader. Tapping a
 * row opens the shopping screen with the product's link.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.ShoppingMyGardenActivity;
import br.com.prilatix.entity.Garden.IndicationGardenEntity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class IndicationGardenAdapter extends BaseAdapter{

    private List<IndicationGardenEntity> indicationGardenEntities;
    private Activity activity;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    /**
     * Takes the list before the activity, the reverse of the argument order used by the other
     * adapters.
     */
    public IndicationGardenAdapter(List<IndicationGardenEntity> indicationGardenEntities, Activity activity){
        this.indicationGardenEntities = indicationGardenEntities;
        this.activity = activity;

        // ImageLoader is a process-wide singleton and must be initialised with a configuration
        // before displayImage is called.
        imageLoader = ImageLoader.getInstance();

        // The same placeholder appears while loading, on failure and for an empty URI. Results are
        // cached in memory and on disk, so scrolling back to a row does not fetch the picture
        // again.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.nao_disponivel)
                .showImageOnFail(R.mipmap.nao_disponivel)
                .showImageForEmptyUri(R.mipmap.nao_disponivel)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        return indicationGardenEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return indicationGardenEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_line_indication, null);

        LinearLayout llContainerIndication = (LinearLayout) itemView.findViewById(R.id.llContainerIndication);

        ImageView ivProduct = (ImageView) itemView.findViewById(R.id.ivProduct);

        TextView tvNameProduct = (TextView) itemView.findViewById(R.id.tvNameProduct);
        TextView tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
        TextView tvPrice = (TextView) itemView.findViewById(R.id.tvPrice);

        // Whatever getPrice returns is appended unchanged after "R$ ", so the number format comes
        // from the entity.
        tvPrice.setText("R$ "+indicationGardenEntities.get(position).getPrice());
        tvDescription.setText(indicationGardenEntities.get(position).getDescription());
        tvNameProduct.setText(indicationGardenEntities.get(position).getName());

        // A null or empty image URL skips the loader, leaving whatever image the layout itself
        // defines.
        if (indicationGardenEntities.get(position).getImage() != null && !indicationGardenEntities.get(position).getImage().isEmpty()){
            imageLoader.displayImage(indicationGardenEntities.get(position).getImage(), ivProduct, displayImageOptions);
        }

        llContainerIndication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity, ShoppingMyGardenActivity.class);
                // Passes the product URL under the "link" key for the shopping screen to open.
                intent.putExtra("link",indicationGardenEntities.get(position).getUrl());
                activity.startActivity(intent);
                // Comes right after startActivity so it replaces that transition's default
                // animation.
                activity.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

            }
        });

        return itemView;
    }
}
