/*
 * Shows picked photos in a grid with a delete button on each. It is backed by two parallel lists:
 * bitmaps for display and their matching image entities. A delete removes the same index from both
 * lists, redraws the grid and lowers the image counter held statically on NewProfessionalActivity.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import br.com.prilatix.R;
import br.com.prilatix.activity.NewProfessionalActivity;
import br.com.prilatix.entity.ProfessionalProfile.ImageProfessionalEntity;

import java.util.List;

public class GridImageAdapter extends BaseAdapter{

    private Activity act;
    private List<Bitmap> imageBitmap;
    /**
     * Must stay the same length and order as imageBitmap, since one index addresses both lists.
     */
    private List<ImageProfessionalEntity> photosBase64;
    private ImageProfessionalEntity image;

    public GridImageAdapter(Activity act, List<Bitmap> imageBitmap, List<ImageProfessionalEntity> photosBase64, ImageProfessionalEntity image) {
        this.act = act;
        this.imageBitmap = imageBitmap;
        this.photosBase64 = photosBase64;
        this.image = image;
    }

    @Override
    public int getCount() {
        // The count comes from the bitmap list only, so the entity list is expected to match it.
        return imageBitmap.size();
    }

    @Override
    public Object getItem(int position) {
        return imageBitmap.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View itemView = act.getLayoutInflater().inflate(R.layout.layout_line_images_gallery, null);

        final ImageView ivPhoto = (ImageView) itemView.findViewById(R.id.ivPhoto);
        ImageView ivDeleteImage = (ImageView) itemView.findViewById(R.id.ivDeleteImage);

        ivPhoto.setImageBitmap(imageBitmap.get(position));
        ivDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the entity and the bitmap at this position, keeping the two
                // collections in step.
                photosBase64.remove(position);
                // The same index leaves both lists. For example, deleting position 1 of three
                // photos leaves two, and the former third photo becomes position 1 in both lists.
                imageBitmap.remove(position);
                ivPhoto.refreshDrawableState();
                // Rebuilds the grid so every row's position is taken from the shortened lists.
                notifyDataSetChanged();
                // Lowers the activity's static photo count by one for each deletion.
                NewProfessionalActivity.countImage--;
            }
        });
        return itemView;
    }
}
