/*
 * A read-only variant of the gallery adapter over a List<ImageProfessionalEntity>. Each row shows
 * its image through ImageLoader with the delete icon hidden. Tapping a photo that has a non-empty
 * image string opens ShowAttachImageActivity, passing the image under the "IMAGEM" extra, with
 * custom transition animations.
 */
package br.com.prilatix.adapter.Gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.prilatix.R;
import br.com.prilatix.activity.ShowAttachImageActivity;
import br.com.prilatix.entity.ProfessionalProfile.ImageProfessionalEntity;
import br.com.prilatix.util.Utilities;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ProfessionalGalleryWithContactAdapter extends BaseAdapter {

    private Activity act;
    private ImageLoader imageLoader;
    private SharedPreferences preferences;
    private String token;

    /** Lista de imagens em Base_64 vindas da API **/
    private List<ImageProfessionalEntity> photosBase64;

    /**
     * Stores the caller's list reference, which getCount and getItem read directly, so it must not
     * be null.
     */
    public ProfessionalGalleryWithContactAdapter(Activity act, List<ImageProfessionalEntity> photosBase64) {
        this.act = act;
        this.photosBase64 = photosBase64;
    }

    @Override
    public int getCount() {
        return photosBase64.size();
    }

    @Override
    public Object getItem(int position) {
        return photosBase64.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View itemView = act.getLayoutInflater().inflate(R.layout.layout_line_images_gallery, null);

        ImageView ivPhoto = (ImageView) itemView.findViewById(R.id.ivPhoto);
        ImageView ivDeleteImage = (ImageView) itemView.findViewById(R.id.ivDeleteImage);

        // This uses the same row layout as the editable gallery, so the delete icon is hidden.
        // GONE also frees its space.
        ivDeleteImage.setVisibility(View.GONE);

        Utilities.loadImageLoaderConfigs(act);
        imageLoader = ImageLoader.getInstance();

        preferences = act.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        // The image string is passed to ImageLoader as the source URI for ivPhoto.
        imageLoader.displayImage(photosBase64.get(position).getImage(), ivPhoto);

        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty image string leaves the tap ignored, so the viewer never opens
                // without data.
                if (photosBase64.get(position).getImage() != null && !photosBase64.get(position).getImage().isEmpty()){
                    Intent intent = new Intent(act, ShowAttachImageActivity.class);
                    intent.putExtra("IMAGEM", photosBase64.get(position).getImage());
                    act.startActivity(intent);

                    // Called right after startActivity so these animations replace the default
                    // transition for this launch.
                    act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }
            }
        });


        return itemView;
    }
}
