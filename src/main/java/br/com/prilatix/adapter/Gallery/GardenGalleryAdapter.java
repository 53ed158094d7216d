/*
 * Backs a ViewPager of garden photos. Each page loads one ImageEntity with Universal Image Loader
 * and shows a percentage readout while it loads. Tapping a page opens the full image, and a popup
 * menu lets the user make the photo the garden's cover, delete it, or share it. The cover and
 * delete actions run as AsyncTasks that call the same garden-image URL with PUT or DELETE,
 * authenticated by the token read from shared preferences. Their results return on the UI thread,
 * where a success flags GardenActivity or shrinks the list and then calls notifyDataSetChanged.
 * Because getItemPosition returns POSITION_NONE, that call re-creates every live page, so each
 * page's captured position again matches the list.
 */
package br.com.prilatix.adapter.Gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.GardenActivity;
import br.com.prilatix.activity.ShowAttachImageActivity;
import br.com.prilatix.entity.ImageEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GardenGalleryAdapter extends PagerAdapter {

    private Activity act;
    /**
     * Held by reference, not copied here; the delete task removes entries from this same list, so
     * getCount and the rebuilt pages follow those removals.
     */
    private List<ImageEntity> imageEntities;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private SharedPreferences preferences;
    /**
     * Sent as the Authentication header by both tasks.
     */
    private String token;
    /**
     * Fills the {IDJARDIM} placeholder of the request URL for every image action on this adapter.
     */
    private String idGarden;

    public GardenGalleryAdapter(Activity act, List<ImageEntity> imageEntities, String idGarden) {

        this.act = act;
        this.imageEntities = imageEntities;
        this.idGarden = idGarden;

        this.imageLoader = ImageLoader.getInstance();

        // Built once and shared by every page: the launcher icon shows while loading, and results
        // are cached in memory and on disk.
        this.displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        this.preferences = act.getSharedPreferences(
                "prilaTixPreferences", Activity.MODE_PRIVATE);

        // Read only here, so the adapter keeps the token it saw when it was built; a missing key
        // leaves it null.
        this.token = preferences.getString("userToken", null);
    }

    /**
     * Inflates one page, wires its tap, load-progress and menu listeners to this position, adds it
     * to the container, and returns the view itself as the page key that isViewFromObject compares
     * against.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // With a null root, the layout's own root params are ignored; addView below attaches the
        // view with the container's default params.
        final ViewGroup view = (ViewGroup) act.getLayoutInflater()
                .inflate(R.layout.layout_garden_gallery, null);

        final TextView tvProgressLoadImage = (TextView) view.findViewById(R.id.tvProgressLoadImage);

        final ImageView imgGardenPicture = (ImageView) view.findViewById(R.id.imgGardenPicture);
        final ImageView imgMoreInfo = (ImageView) view.findViewById(R.id.imgMoreInfo);

        imgGardenPicture.setBackgroundColor(Color.WHITE);
        imgGardenPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-null, non-empty URL opens the viewer, which receives that URL as the
                // IMAGEM extra.
                if (imageEntities.get(position).getImage() != null && !imageEntities.get(position).getImage().isEmpty()) {
                    Intent intent = new Intent(act, ShowAttachImageActivity.class);
                    intent.putExtra("IMAGEM", imageEntities.get(position).getImage());
                    act.startActivity(intent);
                    act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }
            }
        });

        // The start callback shows the percentage text, and each of the three end callbacks hides
        // it, so the text is visible only while a download is running.
        imageLoader.displayImage(imageEntities.get(position).getImage(), imgGardenPicture,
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
                // i bytes have loaded out of i2 in total, and integer division truncates the
                // result to a whole percent: 512 of 2048 gives 25, shown as "25%".
                int res = (i * 100) / i2;
                tvProgressLoadImage.setText(res + "%");
            }
        });

        imgMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap inflates a fresh layout and popup; nothing is kept between taps.
                final View view = act.getLayoutInflater().inflate(R.layout.dialog_more_info, null);
                final PopupWindow popup = new PopupWindow(imgMoreInfo.getContext());
                popup.setContentView(view);
                popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                // Outside-touchable and focusable, together with the background drawable set
                // below, let a tap elsewhere or Back close the popup.
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(act.getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // Drops the popup below the menu icon, shifted up by 36 pixels so it overlaps the
                // anchor.
                popup.showAsDropDown(imgMoreInfo, 0, -36);

                final LinearLayout llCapaImage = (LinearLayout) view.findViewById(R.id.llCapaImage);
                final LinearLayout llDeleteImage = (LinearLayout) view.findViewById(R.id.llDeleteImage);
                final LinearLayout llShareImage = (LinearLayout) view.findViewById(R.id.llShareImage);

                // Hides the cover option when this image is already marked as the cover.
                if (imageEntities.get(position).isCapa())
                    llCapaImage.setVisibility(View.GONE);

                llCapaImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks connectivity first; when offline, only a toast appears. The
                        // thread-pool executor keeps the task from queuing behind other AsyncTasks
                        // on the serial default executor. The popup closes in both cases.
                        if (Utilities.verifyConnection(act))
                            new AsyncCapaImage(token, idGarden, imageEntities.get(position).getId(), position)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            Toast.makeText(act, act.getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

                        popup.dismiss();
                    }
                });

                llDeleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Follows the same flow as the cover action, but this task deletes the
                        // image and, on success, removes this position from the list.
                        if (Utilities.verifyConnection(act))
                            new AsyncRemoveImage(token, idGarden, imageEntities.get(position).getId(), position)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            Toast.makeText(act, act.getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

                        popup.dismiss();
                    }
                });

                llShareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Shares the bitmap the page is currently showing, so the cast requires
                        // the ImageView to hold a BitmapDrawable at the time of the tap.
                        final Drawable imageDrawable = imgGardenPicture.getDrawable();
                        final Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();

                        // insertImage writes the bitmap into the media store and returns its
                        // content URI as a string; on null the popup closes and nothing is shared.
                        final String imgBitmapPath = MediaStore.Images.Media.insertImage(act.getContentResolver(), bitmap, null, null);
                        if (imgBitmapPath == null) {
                            popup.dismiss();
                            return;
                        }
                        final Uri imgBitmapUri = Uri.parse(imgBitmapPath);

                        // ACTION_SEND carries the image as EXTRA_STREAM, and the chooser asks the
                        // user to pick the target app each time.
                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imgBitmapUri);
                        act.startActivity(Intent.createChooser(shareIntent, "Compartilhar imagem..."));

                        popup.dismiss();
                    }
                });
            }
        });

        container.addView(view);

        return view;
    }

    /**
     * Removes the page view; the object is the view that instantiateItem returned.
     */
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

    /**
     * POSITION_NONE makes ViewPager destroy and re-create each live page on notifyDataSetChanged.
     * This re-binds listeners whose captured position would otherwise point at shifted entries
     * after a delete.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Marks image idImage as the cover of garden idGarden with a PUT while a blocking progress
     * dialog is shown. The dialog is created in the constructor, which runs on the UI thread from
     * the click handler.
     */
    class AsyncCapaImage extends AsyncTask<Void, Void, SimpleResultEntity> {

        ProgressDialog pd;
        String token;
        String idGarden;
        String idImage;
        int position;

        public AsyncCapaImage(String token, String idGarden, String idImage, int position) {
            this.token        = token;
            this.idGarden     = idGarden;
            this.idImage      = idImage;
            this.position     = position;
            this.pd           = new ProgressDialog(act);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Back and outside taps cannot close the dialog, so it stays until onPostExecute
            // dismisses it.
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {

            InputStreamReader reader;
            Response response;
            String url;
            FormBody formBody;
            OkHttpClient client;
            Request request;
            SimpleResultEntity result = null;

            try {
                // Replaces the {IDJARDIM} and {IDIMAGEM} placeholders in the resource URL template
                // with the garden and image ids; the remove task builds the same URL.
                url = act.getResources().getString(R.string.gardenImage);
                url = url.replace("{IDJARDIM}", idGarden);
                url = url.replace("{IDIMAGEM}", idImage);

                // OkHttp requires a request body for PUT, so an empty form body is sent.
                formBody = new FormBody
                        .Builder()
                        .build();

                client = new OkHttpClient();
                request = new Request
                        .Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                if ((response = client.newCall(request).execute()) == null)
                    return null;
                else {
                    try {
                        // Parses the body straight from its stream into a SimpleResultEntity; the
                        // finally block closes the body even when parsing throws, which releases
                        // the connection.
                        reader = new InputStreamReader(response.body().byteStream());
                        result = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                // A network or parse error is printed and leaves result null, which onPostExecute
                // reports as a failure toast.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            Utilities.dismissDialog(pd);
            if (result == null)
                Toast.makeText(act, "Não foi possível atualizar a imagem de capa. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            else {
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(act, "Imagem de capa definida com sucesso!", Toast.LENGTH_LONG).show();
                        // Raises the static GardenActivity.update flag, and notifyDataSetChanged
                        // then rebuilds the live pages.
                        GardenActivity.update = true;
                        notifyDataSetChanged();
                        break;
                    case 1:
                        Toast.makeText(act, "Não foi possível atualizar a imagem de capa. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Deletes image idImage of garden idGarden with a DELETE on the same URL as the cover task;
     * position is the list index removed on success.
     */
    class AsyncRemoveImage extends AsyncTask<Void, Void, SimpleResultEntity> {

        ProgressDialog pd;
        String token;
        String idGarden;
        String idImage;
        int position;

        public AsyncRemoveImage(String token, String idGarden, String idImage, int position) {
            this.token        = token;
            this.idGarden     = idGarden;
            this.idImage      = idImage;
            this.position     = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the cover task, creates the dialog here in onPreExecute, which also runs on
            // the UI thread.
            pd = new ProgressDialog(act);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Removendo imagem...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {

            Response response;
            String url;
            OkHttpClient client;
            Request request;
            SimpleResultEntity result = null;
            InputStreamReader reader;

            try {
                url = act.getResources().getString(R.string.gardenImage);
                url = url.replace("{IDJARDIM}", idGarden);
                url = url.replace("{IDIMAGEM}", idImage);

                client = new OkHttpClient();
                request = new Request
                        .Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();

                if ((response = client.newCall(request).execute()) == null)
                    return null;
                else {
                    try {
                        // Uses the same parse-then-close step as the cover task; a failure leaves
                        // result null.
                        reader = new InputStreamReader(response.body().byteStream());
                        result = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            Utilities.dismissDialog(pd);
            if (result == null)
                Toast.makeText(act, "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            else {
                switch (result.getCode()) {
                    case 0:
                        imageEntities.remove(position);
                        notifyDataSetChanged();
                        GardenActivity.update = true;
                        Toast.makeText(act, "Imagem removida com sucesso!", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(act, "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(act, result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
