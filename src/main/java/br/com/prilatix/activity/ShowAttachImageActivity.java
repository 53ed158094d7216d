/*
 * Shows one image, given as a URI string in the "IMAGEM" extra, in a zoomable TouchImageView, with
 * an optional "TITLE" extra as the toolbar title. The shared Universal Image Loader instance loads
 * it with memory and disk caching and shows the launcher icon as a placeholder. Its listeners show
 * a percentage text while loading and hide it when loading completes, fails or is cancelled. Back
 * and every menu item close the screen with a transition animation.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.widget.TouchImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShowAttachImageActivity extends AppCompatActivity {

    private TouchImageView ivAttach;
    private TextView tvProgressLoadImage;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    private String imagem;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showattachimage);

        imagem = getIntent().getStringExtra("IMAGEM");
        String nameFile = getIntent().getStringExtra("TITLE");

        // Caching in memory and on disk lets the same URI open again without a new download; the
        // launcher icon fills the view until then.
        displayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.ic_launcher).cacheInMemory(true).cacheOnDisk(true).build();

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Without a title extra, tvTitle keeps the text from its layout.
        if(nameFile != null && !nameFile.isEmpty()){
            tvTitle.setText(nameFile);
        }

        // The global loader must already be set up with a configuration before displayImage is
        // called here.
        imageLoader = ImageLoader.getInstance();

        ivAttach = (TouchImageView) findViewById(R.id.ivAttach);
        tvProgressLoadImage = (TextView) findViewById(R.id.tvProgressLoadImage);

        // With no image URI nothing is loaded, and the progress text stays as the layout defines
        // it.
        if (imagem != null && !imagem.isEmpty()) {
            imageLoader.displayImage(imagem, ivAttach, displayImageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    tvProgressLoadImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    tvProgressLoadImage.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    tvProgressLoadImage.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    tvProgressLoadImage.setVisibility(View.GONE);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current,int total) {
                    // Multiplying before dividing keeps integer division from losing the value:
                    // current 300 of total 1200 gives 30000 / 1200 = 25, so "25%", while 300 /
                    // 1200 * 100 would give 0.
                    int i = (current * 100) / total;
                    tvProgressLoadImage.setText(i + "%");
                }
            });
        }
    }

    //botão do menu (volta para tela anterior)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen();
        return true;
    }

    //botão para a volta da tela (seta do celular)
    @Override
    public void onBackPressed(){
        backScreen();
    }


    /**
     * Closes without setting a result code and plays the same custom exit animation as the other
     * screen.
     */
    private void backScreen(){
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }
}
