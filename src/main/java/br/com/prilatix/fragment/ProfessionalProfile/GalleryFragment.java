/*
 * Shows a professional's image gallery in a grid and lets the user add an image. Adding goes
 * through several steps: a storage-permission check, Android-Image-Cropper's picker and crop
 * screen, a size check on the cropped file, compression, Base64 encoding, and finally a form
 * upload. Each step's result comes back through onRequestPermissionsResult or onActivityResult,
 * which start the next step. The last steps run as chained tasks: AsyncLoadToBase64 starts
 * AsyncUploadImage, and a successful upload starts AsyncListGallery to refresh the grid. All
 * requests send the token read from shared preferences in onCreateView. AsyncListGallery refills
 * the list that the adapter shares.
 */
package br.com.prilatix.fragment.ProfessionalProfile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.Gallery.ProfessionalGalleryAdapter;
import br.com.prilatix.entity.ImageEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GalleryFragment extends Fragment {

    /**
     * Overlay shown only while AsyncLoadToBase64 compresses and encodes.
     */
    private LinearLayout llTransparenceLoad;

    private GridView gvImages;
    private FloatingActionButton fabSend;

    private ProfessionalGalleryAdapter adapter;
    /**
     * Shared with the grid's adapter; AsyncListGallery clears and refills it rather than replacing
     * it.
     */
    private List<ImageEntity> imageProfessionalEntityList;

    private SharedPreferences preferences;
    private String token;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_professional_profile, null);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        fabSend = (FloatingActionButton) view.findViewById(R.id.fabSend);
        gvImages = (GridView) view.findViewById(R.id.gvImages);
        llTransparenceLoad = (LinearLayout) view.findViewById(R.id.llTransparenceLoad);

        imageProfessionalEntityList = new ArrayList<>();
        adapter = new ProfessionalGalleryAdapter(getActivity(), imageProfessionalEntityList);
        gvImages.setAdapter(adapter);

        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without storage access, both storage permissions are requested through the
                // fragment; on grant, the REQUEST_STORAGE_PERMISSION case opens the picker.
                if (!Utilities.isStoragePermissionGranted(getActivity()))
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
                else
                    CropImage.startPickImageActivity(getContext(), GalleryFragment.this);
            }
        });

        // The gallery is loaded once here, and only while connected; after that only a successful
        // upload reloads it.
        if (Utilities.verifyConnection(getActivity()))
            new AsyncListGallery().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        return view;
    }

    private void startCropImageActivity(Uri imageUri) {
        // The fragment is passed as target, so the crop result comes back here with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .start(getActivity(), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Answer to the camera request made in onSelectImageClick: on grant the picker opens;
            // otherwise a toast explains why nothing happens.
            case CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE:
                // The length check covers an interrupted request, where Android delivers empty
                // arrays.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(getContext(), this);
                } else {
                    Toast.makeText(getActivity(), "Cancelando, precisamos de acesso à sua câmera para continuar", Toast.LENGTH_LONG).show();
                }
                break;
            // For this code only a denial shows a toast; a grant starts nothing further.
            case Constants.REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getContext(), "Precisamos de permissão da câmera para adicionar fotos.", Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQUEST_STORAGE_PERMISSION:
                // Only the first entry, the write permission as ordered in the fab request,
                // decides; an empty array counts as denied.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)
                    Toast.makeText(getContext(), "Para definir uma foto de perfil, você precisa liberar o acesso à câmera", Toast.LENGTH_LONG).show();
                else
                    CropImage.startPickImageActivity(getContext(), this);
                break;
        }
    }

    /**
     * Inicia a seleção de imagem, pedindo permissão da câmera quando necessário.
     */
    @SuppressLint("NewApi")
    public void onSelectImageClick(View view) {
        // Only when the library reports that camera permission must be asked explicitly is it
        // requested; the answer arrives under CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE and then
        // opens the picker.
        if (CropImage.isExplicitCameraPermissionRequired(getContext())) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            // Unlike the fab path, this passes the activity rather than the fragment.
            CropImage.startPickImageActivity(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick gives a result other than RESULT_OK and is ignored.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(getContext(), data);

            // When reading the URI needs storage access, the permission is requested on the host
            // activity with PICK_IMAGE_PERMISSIONS_REQUEST_CODE; only the other branch starts the
            // crop from here.
            if (CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri))
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            else
                startCropImageActivity(imageUri);

        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Read before the result code is checked, so the same object serves both the success
            // and the error branch.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();

                // The cropped image is treated as a local file at the URI's path, so its length
                // can be measured in bytes.
                File file = new File(resultUri.getPath());

                // Files above Constants.MAX_SIZE_IMAGE bytes are never encoded or uploaded; only
                // the dialog appears.
                if (file.length() > Constants.MAX_SIZE_IMAGE) {
                    final Dialog dialog = Utilities.getDialogMessage(getActivity(), "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();

                    // The dialog's layout supplies the tvOk view, and tapping it only closes the
                    // dialog.
                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else
                    new AsyncLoadToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                Toast.makeText(getActivity(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Faz upload da imagem convertida para Base64
     */
    class AsyncUploadImage extends AsyncTask<Void, Void, SimpleResultEntity> {

        /**
         * Modal dialog that blocks input during the upload; it is created in onPreExecute and
         * dismissed first thing in onPostExecute.
         */
        ProgressDialog pd;

        String base64Image;

        public AsyncUploadImage(String base64Image) {
            this.base64Image = base64Image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity resultEntity = null;

            try {
                // Longer timeouts than the default client because the form body carries a whole
                // encoded image: 60 s to connect and to write, 30 s to read.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // The server receives the field "imagem" as a JPEG data URI: the prefix followed
                // by the Base64 payload.
                FormBody body = new FormBody.Builder()
                        .add("imagem", "data:image/jpeg;base64," + base64Image)
                        .build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalGallery))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null) {
                    resultEntity = null;
                } else {
                    try {
                        InputStreamReader in = new InputStreamReader(response.body().byteStream());
                        resultEntity = new Gson().fromJson(in, SimpleResultEntity.class);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                resultEntity = null;
            } catch (Exception e) {
                e.printStackTrace();
                resultEntity = null;
            }

            return resultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the attachment check, so it cannot outlive a detached
            // fragment.
            Utilities.dismissDialog(pd);
            if (getActivity() == null) {
                return;
            }

            if (result == null) {
                Toast.makeText(getActivity(), "Não foi possível adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                switch (result.getCode()) {
                    // Code 0 reports success and reloads the grid when a token exists; codes 1 and
                    // 2 show different failure messages, and any other code shows nothing.
                    case 0:
                        Toast.makeText(getActivity(), "Imagem inserida com sucesso!", Toast.LENGTH_LONG).show();

                        if(token != null)
                            new AsyncListGallery().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 1:
                        Toast.makeText(getActivity(), "Não foi possível adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getActivity(), "Ocorreu um erro ao adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Serviço para listar imagens
     */
    class AsyncListGallery extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ImageEntity>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<ImageEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<ImageEntity> resultEntity = null;

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalGallery))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    resultEntity = null;
                } else {
                    try {
                        InputStreamReader in = new InputStreamReader(response.body().byteStream());
                        // The TypeToken keeps the full generic type, ResultWithContentArrayEntity
                        // of ImageEntity; with only the raw class, Gson would build the list
                        // elements as maps instead of ImageEntity objects.
                        Type collectionType = new TypeToken<ResultWithContentArrayEntity<ImageEntity>>() {
                        }.getType();
                        resultEntity = new Gson().fromJson(in, collectionType);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                resultEntity = null;
            } catch (Exception e) {
                e.printStackTrace();
                resultEntity = null;
            }

            return resultEntity;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<ImageEntity> result) {
            super.onPostExecute(result);

            // Failures show a toast only while attached; a successful result updates the list
            // whether or not an activity is present.
            if (result == null) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Não foi possível mostrar sua galeria. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                }
            } else {
                switch (result.getCode()) {
                    case 0:
                        imageProfessionalEntityList.clear();

                        // The server's entries are copied in order after the clear, so the grid
                        // shows exactly the latest set.
                        for (ImageEntity imageEntity : result.getResult())
                            imageProfessionalEntityList.add(imageEntity);

                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Não foi possível mostrar sua galeria. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Comprime a imagem e a converte para Base64 antes do envio
     */
    class AsyncLoadToBase64 extends AsyncTask<Void, Void, String> {

        /**
         * Cropped image location, read as a file path in doInBackground.
         */
        Uri uri = null;

        public AsyncLoadToBase64(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The overlay becomes visible on the main thread before the background work begins,
            // and onPostExecute hides it again.
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String base64 = null;

            try {
                // Compressor rescales the cropped file to fit within 1280 by 720 at quality 80.
                // ImageUtil.convert then turns the bitmap into the string that AsyncUploadImage
                // sends after the JPEG data-URI prefix.
                Bitmap bitmap = new Compressor.Builder(getActivity())
                        .setMaxWidth(1280)
                        .setMaxHeight(720)
                        .setQuality(80)
                        .build()
                        .compressToBitmap(new File(uri.getPath()));
                base64 = ImageUtil.convert(bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
                base64 = null;
            }

            return base64;
        }

        @Override
        protected void onPostExecute(String base64) {
            super.onPostExecute(base64);

            // Hidden before the attachment check, so the overlay is cleared even when the result
            // is then dropped.
            llTransparenceLoad.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }

            // Only a non-empty string starts the upload, so an empty conversion never reaches the
            // server.
            if (base64 == null || base64.isEmpty()) {
                Toast.makeText(getActivity(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            } else
                new AsyncUploadImage(base64).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
