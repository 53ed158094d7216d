/*
 * Backs a gallery list over a List<ImageEntity> and lets the user delete images from it. Each row
 * shows one image through the shared ImageLoader, plus a delete icon that opens a confirmation
 * dialog. Confirming while connected starts AsyncRemoveImage on the thread pool, which sends an
 * HTTP DELETE for that image's id with the stored user token. A result code of 0 removes the entry
 * from the list the adapter reads and refreshes the view. Every other outcome only shows a toast.
 */
package br.com.prilatix.adapter.Gallery;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ImageEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProfessionalGalleryAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read preferences and resources, and build the dialogs and toasts, so
     * it must be an Activity that is still alive while a removal runs.
     */
    private Activity act;
    private ImageLoader imageLoader;
    private SharedPreferences preferences;
    /**
     * Refreshed on every getView call. The confirm listener reads this field when it is clicked,
     * so it sends the value from the latest getView, not from when that row was built.
     */
    private String token;

    /**
     * Lista de imagens em Base_64 vindas da API
     **/
    private List<ImageEntity> photosBase64;

    /**
     * Keeps the caller's list reference without copying it, so removals in AsyncRemoveImage also
     * change the caller's list. The list must not be null, because getCount reads it directly.
     */
    public ProfessionalGalleryAdapter(Activity act, List<ImageEntity> photosBase64) {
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
        // The id is just the position, so after a removal every later row's id drops by one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row from the gallery line layout, which must contain ivPhoto
        // and ivDeleteImage.
        View itemView = act.getLayoutInflater().inflate(R.layout.layout_line_images_gallery, null);

        ImageView ivPhoto = (ImageView) itemView.findViewById(R.id.ivPhoto);
        ImageView ivDeleteImage = (ImageView) itemView.findViewById(R.id.ivDeleteImage);

        // Configures the ImageLoader before the singleton is fetched and used on the next lines.
        Utilities.loadImageLoaderConfigs(act);
        imageLoader = ImageLoader.getInstance();

        preferences = act.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // Null when no token has been saved under this key.
        token = preferences.getString("userToken", null);

        // The image string is handed to displayImage as its URI, and the loader fills ivPhoto
        // asynchronously.
        imageLoader.displayImage(photosBase64.get(position).getImage(), ivPhoto);

        ivDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog built here must contain views with ids tvOk and tvCancel, or the
                // listener setup below fails.
                final Dialog dialog = Utilities.getDialogMessageDecision(act, "Remover imagem", "Tem certeza que deseja remover esta imagem da galeria?");
                dialog.show();

                TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);

                tvOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The request starts only when a connection is available; otherwise a
                        // toast appears. In both cases the dialog is dismissed afterwards.
                        // THREAD_POOL_EXECUTOR lets several removals run at once instead of
                        // queuing serially.
                        if (Utilities.verifyConnection(act))
                            new AsyncRemoveImage(token, photosBase64.get(position).getId(), position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            Toast.makeText(act, act.getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

                        dialog.dismiss();
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return itemView;
    }

    /**
     * A non-static inner class, so it can reach act, photosBase64 and notifyDataSetChanged of the
     * enclosing adapter.
     */
    class AsyncRemoveImage extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token;
        String idImage;
        int position;
        ProgressDialog pd;

        public AsyncRemoveImage(String token, String idImage, int position) {
            this.token = token;
            this.idImage = idImage;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled by back or outside touch, so it blocks the screen
            // until onPostExecute dismisses it.
            pd = new ProgressDialog(act);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Removendo imagem...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {
            SimpleResultEntity simpleResultEntity = null;

            try {
                OkHttpClient client = new OkHttpClient();

                // The URL is the gallery resource string with the id appended directly. For
                // example, a resource ending in "/gallery/" and id "7" gives "/gallery/7". The
                // token goes in the Authentication header.
                Request request = new Request.Builder()
                        .url(act.getResources().getString(R.string.professionalGallery) + idImage)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();

                // A blocking call, allowed here because doInBackground runs off the main thread.
                Response response = client.newCall(request).execute();

                if (response == null) simpleResultEntity = null;
                else {
                    try {
                        // The body is parsed as a SimpleResultEntity whatever the HTTP status. The
                        // finally block closes the body even if Gson throws.
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        simpleResultEntity = new Gson().fromJson(isr, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                simpleResultEntity = null;
            } catch (Exception e) {
                e.printStackTrace();
                simpleResultEntity = null;
            }

            return simpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity simpleResultEntity) {
            super.onPostExecute(simpleResultEntity);

            // Runs first so the progress dialog closes in every branch below.
            Utilities.dismissDialog(pd);

            if (simpleResultEntity == null)
                Toast.makeText(act, "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            else {

                // Code 0 removes the entry and refreshes. Code 1 shows a fixed error. Code 2 shows
                // the server's own message. Any other code shows nothing.
                switch (simpleResultEntity.getCode()) {
                    case 0:
                        // Removes by the position saved when the row was built, and later entries
                        // shift down one.
                        photosBase64.remove(position);
                        notifyDataSetChanged();

                        Toast.makeText(act, "Imagem removida com sucesso!", Toast.LENGTH_LONG).show();
                        break;

                    case 1:  //Falha na resposta
                        Toast.makeText(act, "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();
                        break;

                    case 2:   //Ocorreu um erro no servidor
                        Toast.makeText(act, simpleResultEntity.getMessage(), Toast.LENGTH_LONG).show();
                        break;

                }
            }

        }
    }
}
