/*
 * Backs a ViewPager of species photos. Each page loads one ImageListEntity URL into an ImageView
 * with a percentage readout, and tapping it opens the species image screen for idSpecie. It
 * follows the garden gallery's page flow without the popup menu or network tasks. Because
 * getItemPosition returns POSITION_NONE, every data change rebuilds the live pages.
 */
package br.com.prilatix.adapter.Gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.activity.VisibilityImagesSpeciesActivity;
import br.com.prilatix.entity.SpecieVegetable.ImageListEntity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.List;

public class GardenGallerySpecieAdapter extends PagerAdapter {

    private Activity act;
    private List<ImageListEntity> imageEntities;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    /**
     * Passed to the opened screen on any tap; it is never read per image.
     */
    private String idSpecie;

    public GardenGallerySpecieAdapter(Activity act, List<ImageListEntity> imageEntities, String idSpecie) {

        this.act = act;
        this.imageEntities = imageEntities;
        this.imageLoader = ImageLoader.getInstance();
        this.idSpecie = idSpecie;

        // Built once and shared by every page: the launcher icon shows while loading, and results
        // are cached in memory and on disk.
        this.displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Inflated without a parent, then attached by addView with default params and returned as
        // the page key.
        final ViewGroup view = (ViewGroup) act.getLayoutInflater()
                .inflate(R.layout.layout_specie_gallery, null);

        final TextView tvProgressLoadImage = (TextView) view.findViewById(R.id.tvProgressLoadImage);
        final ImageView ivSpecie = (ImageView) view.findViewById(R.id.ivSpecie);

        ivSpecie.setBackgroundColor(Color.WHITE);
        ivSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-null, non-empty URL makes the tap open the screen. The intent carries
                // idSpecie alone, not this image's URL or position.
                if (imageEntities.get(position).getUrl() != null && !imageEntities.get(position).getUrl().isEmpty()) {
                    Intent intent = new Intent(act, VisibilityImagesSpeciesActivity.class);
                    intent.putExtra("idSpecie", idSpecie);
                    act.startActivity(intent);
                    act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }
            }
        });

        // The percentage text appears when loading starts and is hidden on failure, completion or
        // cancel.
        imageLoader.displayImage(imageEntities.get(position).getUrl(), ivSpecie,
                displayImageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        tvProgressLoadImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        tvProgressLoadImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        tvProgressLoadImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        tvProgressLoadImage.setVisibility(View.GONE);
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String s, View view, int i, int i2) {
                        // Computes the whole percent of bytes loaded, truncated: 300 of 1200 gives
                        // 25, shown as "25%".
                        int res = (i * 100) / i2;
                        tvProgressLoadImage.setText(res + "%");
                    }
                });

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned for this page.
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

    /**
     * POSITION_NONE tells ViewPager that no page keeps its place, so after notifyDataSetChanged
     * each live page is destroyed and re-created from the current list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
