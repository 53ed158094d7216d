/*
 * Shows each ImageEntity full-screen in a ViewPager as a zoomable TouchImageView on black, filling
 * the pager and loaded with the image loader's default options. Pages are keyed by the view
 * itself. Without a getItemPosition override, ViewPager keeps existing pages when the data
 * changes.
 */
package br.com.prilatix.adapter.Gallery;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import br.com.prilatix.entity.ImageEntity;
import br.com.prilatix.widget.TouchImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GardenGalleryFullAdapter extends PagerAdapter {

    private Activity act;
    private List<ImageEntity> imageEntities;
    private ImageLoader imageLoader;
    private double density;

    public GardenGalleryFullAdapter(Activity act, List<ImageEntity> imageEntities) {
        this.act = act;
        this.imageEntities = imageEntities;
        this.imageLoader = ImageLoader.getInstance();
        this.density = act.getResources().getDisplayMetrics().density;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Built in code, one view per page, rather than inflated from a layout.
        final TouchImageView imgGardenPicture = new TouchImageView(container.getContext());
        imgGardenPicture.setBackgroundColor(Color.BLACK);
        // No DisplayImageOptions are passed, so the loader's configured defaults decide
        // placeholder and caching.
        imageLoader.displayImage(imageEntities.get(position).getImage(), imgGardenPicture);
        container.addView(imgGardenPicture, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return imgGardenPicture;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.imageEntities.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
