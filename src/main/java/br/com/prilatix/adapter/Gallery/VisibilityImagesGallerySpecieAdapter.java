/*
 * Pages through image URLs for full-screen viewing. instantiateItem builds a new zoomable view for
 * each page and lets Universal Image Loader fill it in the background. The adapter returns the
 * view itself as the page key, so isViewFromObject compares by identity and destroyItem removes
 * that same view. A null list gives zero pages.
 */
package br.com.prilatix.adapter.Gallery;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import br.com.prilatix.R;
import br.com.prilatix.entity.SpecieVegetable.ImageListEntity;
import br.com.prilatix.widget.TouchImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Full-screen pager over a species' images: each page is a zoomable TouchImageView on black.
 */
public class VisibilityImagesGallerySpecieAdapter extends PagerAdapter {

    private Activity act;
    private List<ImageListEntity> imageEntities;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    public VisibilityImagesGallerySpecieAdapter(Activity act, List<ImageListEntity> imageEntities) {
        this.act = act;
        this.imageEntities = imageEntities;
        this.imageLoader = ImageLoader.getInstance();
        // One set of options serves every page: the launcher icon shows until the image arrives,
        // and caching in memory and on disk spares a new download when the user swipes back to a
        // page. ImageLoader must already be initialised before the first page is shown.
        this.displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TouchImageView ivSpecie = new TouchImageView(act);
        ivSpecie.setBackgroundColor(Color.BLACK);
        imageLoader.displayImage(imageEntities.get(position).getUrl(), ivSpecie, displayImageOptions);
        // The image fills the pager in both directions, which gives the zoomable view the whole
        // screen to work in.
        container.addView(ivSpecie, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The view itself is the key the pager keeps for this position.
        return ivSpecie;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imageEntities == null ? 0 : imageEntities.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
