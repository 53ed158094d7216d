/*
 * Shows a swipeable gallery of one kitchen garden's images and lets the user open, share, delete
 * or mark an image as the cover. The constructor reads the saved user token once and sets up
 * cached image loading. instantiateItem builds one page per list entry, loads its picture with a
 * percent readout and wires a drop-down menu. The menu's cover and delete actions run
 * AsyncCapaImage or AsyncRemoveImage, which call the same image URL with PUT or DELETE; on a
 * success code they set KitchenGardenActivity.update and call notifyDataSetChanged, and because
 * getItemPosition returns POSITION_NONE the pager then rebuilds every page from the current list.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.KitchenGardenActivity;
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
import java.io.Reader;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class KitchenGardenGalleryAdapter extends PagerAdapter {

    private Activity act;
    /**
     * Backing list shared with the caller; AsyncRemoveImage removes entries from it in place, so
     * getCount and each page's position-based lookups follow that change.
     */
    private List<ImageEntity> imageEntities;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private SharedPreferences preferences;
    /**
     * token is read from preferences once at construction and stays null if no userToken was
     * saved; idKitchenGarden is fixed for this adapter and fills the {IDHORTA} placeholder of
     * every request.
     */
    private String token, idKitchenGarden;

    public KitchenGardenGalleryAdapter(Activity act, List<ImageEntity> imageEntities, String idKitchenGarden){

        this.act = act;
        this.imageEntities = imageEntities;
        this.idKitchenGarden = idKitchenGarden;


        imageLoader = ImageLoader.getInstance();

        // Shows the launcher icon as a placeholder while an image loads and caches each image in
        // memory and on disk, so pages rebuilt after notifyDataSetChanged can be served from
        // cache.
        displayImageOptions =
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.ic_launcher)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();

        //recupera o token salvo nas preferencias
        preferences = act.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        //infla view
        LayoutInflater layoutInflater = act.getLayoutInflater();
        // Inflated without a parent so the layout is not attached twice; the page is added to the
        // container explicitly at the end, and that same view is returned as the page key.
        final ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.layout_garden_gallery, null);

        //inicializa componentes
        final TextView tvProgressLoadImage = (TextView) view.findViewById(R.id.tvProgressLoadImage);
        final ImageView imgGardenPicture = (ImageView) view.findViewById(R.id.imgGardenPicture);
        final ImageView imgMoreInfo = (ImageView) view.findViewById(R.id.imgMoreInfo);

        imgGardenPicture.setBackgroundColor(Color.WHITE);
        imgGardenPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the full-screen viewer only when the entry has a non-null, non-empty image
                // URL; otherwise the tap does nothing.
                if (imageEntities.get(position).getImage() != null) {
                    if (!imageEntities.get(position).getImage().isEmpty()) {
                        Intent intent = new Intent(act, ShowAttachImageActivity.class);
                        intent.putExtra("IMAGEM", imageEntities.get(position).getImage());
                        act.startActivity(intent);
                        act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                    }
                }

            }
        });

        //carrega imagem do server imgGardenPicture
        imageLoader.displayImage(imageEntities.get(position).getImage(), imgGardenPicture, displayImageOptions, new ImageLoadingListener() {
            // tvProgressLoadImage is shown when loading starts and hidden on failure, completion
            // or cancellation, so the percent text is visible only while bytes are arriving.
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
            public void onProgressUpdate(String imageUri, View view, int current, int total) {

                // Integer percentage of bytes received, e.g. current 512 of total 2048 gives 512 *
                // 100 / 2048 = 25, shown as 25%; multiplying before dividing keeps partial
                // progress from truncating to 0.
                int res = current * 100 / total;
                tvProgressLoadImage.setText(res + "%");

            }
        });

        imgMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = act.getLayoutInflater();
                // A fresh menu view and PopupWindow are built on every tap, so each handler below
                // closes over this popup and this page's position.
                View view1 = inflater.inflate(R.layout.dialog_more_info, null);

                final PopupWindow popup = new PopupWindow(imgMoreInfo.getContext());
                popup.setContentView(view1);
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                // A background drawable is set together with outside-touchable and focusable so
                // that a tap outside the menu dismisses it.
                popup.setBackgroundDrawable(act.getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // Drops the menu below the icon, shifted 36 pixels up so it overlaps the icon.
                popup.showAsDropDown(imgMoreInfo, 0, -36);

                LinearLayout llCapaImage = (LinearLayout) view1.findViewById(R.id.llCapaImage);
                LinearLayout llDeleteImage = (LinearLayout) view1.findViewById(R.id.llDeleteImage);
                LinearLayout llShareImage = (LinearLayout) view1.findViewById(R.id.llShareImage);

                // The set-as-cover option is hidden when this image is already the cover.
                if (imageEntities.get(position).isCapa())
                    llCapaImage.setVisibility(View.GONE);

                llCapaImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a connection no task starts and a no-internet toast is shown;
                        // the popup is dismissed in both cases.
                        if (Utilities.verifyConnection(act)) {
                            AsyncCapaImage asyncCapaImage = new AsyncCapaImage(token, idKitchenGarden, imageEntities.get(position).getId(), position);
                            // The thread-pool executor lets this request run alongside other
                            // AsyncTasks instead of queueing on the default serial executor.
                            asyncCapaImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else{
                            Toast.makeText(act,act.getResources().getString(R.string.noInternet),Toast.LENGTH_LONG).show();
                        }

                        popup.dismiss();
                    }
                });

                llDeleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utilities.verifyConnection(act)) {
                            // The position passed here is the one this page was built with; on
                            // success AsyncRemoveImage uses it to remove the entry from
                            // imageEntities.
                            AsyncRemoveImage asyncRemoveImage = new AsyncRemoveImage(token, idKitchenGarden, imageEntities.get(position).getId(), position);
                            asyncRemoveImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else{
                            Toast.makeText(act,act.getResources().getString(R.string.noInternet),Toast.LENGTH_LONG).show();
                        }

                        popup.dismiss();
                    }
                });

                llShareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares whatever bitmap the page currently shows, which can still be the
                        // placeholder if loading has not finished; the cast requires the drawable
                        // to be a BitmapDrawable.
                        Bitmap mBitmap = ((BitmapDrawable) imgGardenPicture.getDrawable()).getBitmap();
                        // insertImage writes the bitmap into the device's image store and returns
                        // its content URI as a string, or null when the insert fails, in which
                        // case the menu closes and nothing is shared.
                        String imgBitmapPath = MediaStore.Images.Media.insertImage(act.getContentResolver(), mBitmap, null, null);
                        if (imgBitmapPath == null) {
                            popup.dismiss();
                            return;
                        }
                        Uri imgBitmapUri = Uri.parse(imgBitmapPath);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imgBitmapUri);
                        act.startActivity(Intent.createChooser(shareIntent, "Compartilhar imagem..."));
                    }
                });
            }
        });

        container.addView(view);
        return view;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added; object is that same view.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imageEntities.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as gone on each notifyDataSetChanged, forcing ViewPager to destroy
        // and re-instantiate all pages; this keeps each page's captured position in step with
        // imageEntities after a removal shifts later entries down by one.
        return POSITION_NONE;
    }

    /**
     * Asks the server to make one image the cover of the kitchen garden, blocking the screen with
     * a progress dialog until the reply arrives.
     */
    class AsyncCapaImage extends AsyncTask<Void,Void,SimpleResultEntity>{

        String token,idKitchenGarden,idImage;
        int position;
        ProgressDialog pd;

        public AsyncCapaImage(String token, String idKitchenGarden, String idImage, int position) {
            this.token = token;
            this.idKitchenGarden = idKitchenGarden;
            this.idImage = idImage;
            this.position = position;
            // The dialog is created in the constructor, which runs on the UI thread inside the
            // click handler, and is shown in onPreExecute.
            pd = new ProgressDialog(act);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            // Not cancelable, so the user cannot touch the gallery until onPostExecute dismisses
            // it.
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            SimpleResultEntity resultEntity = null;

            try{
                // The resource string is a URL template whose two placeholders are replaced, e.g.
                // garden 7 and image 42 turn {IDHORTA} into 7 and {IDIMAGEM} into 42;
                // AsyncRemoveImage uses the same template, so only the HTTP method tells the
                // server which action is wanted.
                String url = act.getResources().getString(R.string.kitchenGardenImage);
                url = url.replace("{IDHORTA}", idKitchenGarden);
                url = url.replace("{IDIMAGEM}", idImage);

                // An empty form body, because OkHttp's put requires a body; the ids travel only in
                // the URL.
                RequestBody body = new FormBody.Builder()
                        .build();

                OkHttpClient client = new OkHttpClient();
                // The saved token goes in an Authentication header; if no token was saved it is
                // null, OkHttp's addHeader throws, and the catch below turns that into the failure
                // toast.
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(body)
                        .build();

                Response response = client.newCall(request).execute();

                if(response == null){
                    resultEntity = null;
                }else{
                    // The body is parsed as JSON into SimpleResultEntity whatever the HTTP status
                    // code; the reader is closed in finally even when Gson throws.
                    Reader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        resultEntity = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        reader.close();
                    }
                }

            }catch (IOException e){
                // Any network or parse failure yields null, which onPostExecute reports with the
                // failure toast.
                e.printStackTrace();
                resultEntity = null;
            }catch (Exception e){
                e.printStackTrace();
                resultEntity = null;
            }

            return  resultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity resultEntity) {
            super.onPostExecute(resultEntity);
            // The dialog is dismissed before the result is examined, so it closes on success,
            // failure and unknown codes alike.
            Utilities.dismissDialog(pd);

            if(resultEntity == null){
                Toast.makeText(act,"Não foi possível atualizar a imagem de capa. Tente novamente mais tarde!",Toast.LENGTH_LONG).show();
            }else{
                // Code 0 means success and code 1 a server error; any other code only closes the
                // dialog, with no message.
                switch (resultEntity.getCode()) {

                    //imagem atualizada
                    case 0:
                        Toast.makeText(act,"Imagem de capa definida com sucesso!",Toast.LENGTH_LONG).show();
                        // Static flag marking that the garden's data changed; notifyDataSetChanged
                        // then rebuilds the pages.
                        KitchenGardenActivity.update = true;
                        notifyDataSetChanged();
                        break;

                    //erro no servidor
                    case 1:
                        Toast.makeText(act,"Não foi possível atualizar a imagem de capa. Tente novamente mais tarde!",Toast.LENGTH_LONG).show();
                        break;

                }
            }

        }

    }

    /**
     * Deletes one image on the server with DELETE on the same URL template as AsyncCapaImage and,
     * on success, drops it from the local list.
     */
    class AsyncRemoveImage extends AsyncTask<Void,Void,SimpleResultEntity>{

        String token,idKitchenGarden,idImage;
        int position;
        ProgressDialog pd;

        public AsyncRemoveImage(String token, String idKitchenGarden, String idImage, int position) {
            this.token = token;
            this.idKitchenGarden = idKitchenGarden;
            this.idImage = idImage;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike AsyncCapaImage, the dialog is created here in onPreExecute, which also runs
            // on the UI thread.
            pd = new ProgressDialog(act);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Removendo imagem...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            SimpleResultEntity resultEntity = null;

            try{
                String url = act.getResources().getString(R.string.kitchenGardenImage);
                url = url.replace("{IDHORTA}", idKitchenGarden);
                url = url.replace("{IDIMAGEM}", idImage);

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();

                Response response = client.newCall(request).execute();

                if(response == null){
                    resultEntity = null;
                }else{
                    // Parsed the same way as in AsyncCapaImage: the JSON body is read whatever the
                    // status, and the reader is always closed.
                    Reader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        resultEntity = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        reader.close();
                    }
                }

            }catch (IOException e){
                e.printStackTrace();
                resultEntity = null;
            }catch (Exception e){
                e.printStackTrace();
                resultEntity = null;
            }

            return  resultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity resultEntity) {
            super.onPostExecute(resultEntity);
            Utilities.dismissDialog(pd);

            if(resultEntity == null){
                Toast.makeText(act,"Ocorreu um erro ao tentar remover a imagem, tente novamente!",Toast.LENGTH_LONG).show();
            }else{
                // Code 0 removes the entry, 1 is a generic server error and 2 shows the server's
                // own message; any other code shows nothing.
                switch (resultEntity.getCode()) {

                    //imagem removida
                    case 0:
                        // Removes by the index captured when the page was built, e.g. deleting
                        // position 2 of 5 shifts entries 3 and 4 down to 2 and 3, and
                        // POSITION_NONE makes the pager rebuild every page so their handlers
                        // capture the new indexes.
                        imageEntities.remove(position);
                        notifyDataSetChanged();
                        KitchenGardenActivity.update = true;
                        Toast.makeText(act,"Imagem removida com sucesso!",Toast.LENGTH_LONG).show();
                        break;

                    //erro no servidor
                    case 1:
                        Toast.makeText(act,"Ocorreu um erro ao tentar remover a imagem, tente novamente!",Toast.LENGTH_LONG).show();
                        break;

                    //mensagem retornada pelo servidor
                    case 2:
                        Toast.makeText(act,resultEntity.getMessage(),Toast.LENGTH_LONG).show();
                        break;

                }
            }

        }

    }

}
