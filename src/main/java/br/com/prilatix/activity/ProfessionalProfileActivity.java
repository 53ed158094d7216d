/*
 * Runs the professional profile screen: a three-tab pager, the account balance request and the
 * whole life cycle of the profile image. onCreate wires the views and, when online, starts
 * AsyncGetBalance and AsyncGetImageProfile in parallel. Adding or changing the image follows one
 * path: permission check, image picker, optional read-permission detour, cropper, size check,
 * AsyncLoadBitMapToBase64, then AsyncUploadImage. The popup's remove option runs AsyncRemoveImage
 * instead. The tasks share the token, the imageProfile field and the paired visibility of
 * llNewImage and ivMoreInfoImage, and back navigation passes through backScreen.
 */
package br.com.prilatix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.ViewPager.ViewPagerAdapterProfessionalProfile;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.ResultStringEntity;
import br.com.prilatix.helper.SlidingTabLayout;
import br.com.prilatix.helper.SlidingTabLayoutGarden;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfessionalProfileActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Obtained in onCreate under the screen's name and used once, to log the screen-opening event.
     */
    private Tracker tracker;
    /**
     * Read once in onCreate and sent as the Authentication header of every request below; it is
     * null when no "userToken" entry exists in the preferences.
     */
    private String token;
    private SharedPreferences preferences;

    // Components
    private ImageView ivProfile;
    private TextView tvValue;
    /**
     * The add-image area. Every image task that changes the UI shows this view and hides
     * ivMoreInfoImage, or hides it and shows ivMoreInfoImage, so the two views always change
     * together.
     */
    private LinearLayout llNewImage;
    /**
     * Each image task shows this in onPreExecute and hides it in onPostExecute, so it stays
     * visible only while a compression, upload or removal is running.
     */
    private ProgressBar pbLoadImage;

    // PageAdapter
    private ViewPagerAdapterProfessionalProfile adapter;
    /**
     * The order has to match the fragments the adapter builds. Index 1 is the tab onCreate opens
     * on, and index 0 is where backScreen goes before it finishes the screen.
     */
    private CharSequence Titles[] = {"Galeria", "Seus Dados", "Assinatura"};
    /**
     * Passed to the adapter together with Titles; the count equals the array's length.
     */
    int Numboftabs = 3;
    private SlidingTabLayoutGarden tabs;
    private ViewPager pager;
    private ImageView ivMoreInfoImage;
    private ImageLoader imageLoader;
    /**
     * A null or empty value means there is nothing to preview. It holds the server value after
     * AsyncGetImageProfile, the local cropped file URI after an upload, and null after a removal.
     */
    private String imageProfile;
    /**
     * Holds a picked image URI only while a READ_EXTERNAL_STORAGE request is pending;
     * onRequestPermissionsResult consumes it and then clears it.
     */
    private Uri mCropImageUri;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context lets Calligraphy apply fonts to the views inflated through it.
        // attachBaseContext runs before onCreate, so setContentView already inflates with the
        // wrapped context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_professional_profile);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just run. Taps on
        // the up arrow reach onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        tracker = Utilities.getTrackerGA(getApplicationContext(), "PERFIL PROFISSIONAL");

        // The token is read from this preferences file and key, so they must match wherever the
        // login flow saves it.
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        // Configura parametros de imagens
        Utilities.loadImageLoaderConfigs(this);
        // Universal Image Loader must be configured before displayImage is used, which is why the
        // configuration call comes first.
        imageLoader= ImageLoader.getInstance();

        // Conectando o adapter as abas
        adapter = new ViewPagerAdapterProfessionalProfile(getSupportFragmentManager(), Titles, Numboftabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        tabs = (SlidingTabLayoutGarden) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);

        // Setando Cor da Tab Layout
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Returns the same colour for every position, so all tab indicators look alike.
                return getResources().getColor(R.color.tab_color);
            }
        });

        tabs.setViewPager(pager);

        // Capturando componentes
        ivMoreInfoImage = (ImageView) findViewById(R.id.ivMoreInfoImage);
        llNewImage = (LinearLayout) findViewById(R.id.llNewImage);
        pbLoadImage = (ProgressBar) findViewById(R.id.pbLoadImage);
        ivProfile = (ImageView) findViewById(R.id.ivProfile);

        // Copia da toolbar
        Toolbar toolbarCopy = (Toolbar) findViewById(R.id.toolbar);


        // Enviando informaçoes de abertura da tela pro GA!
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("PERFIL PROFISSIONAL")
                .setAction("ABRIR")
                .setLabel("ABRIR TELA PERFIL PROFISSIONAL")
                .setValue(1)
                .build());


        // Adicionando imagem
        llNewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the storage permission is missing, the permissions are requested instead, and
                // the REQUEST_STORAGE_PERMISSION branch of onRequestPermissionsResult opens the
                // picker once access is granted.
                if(Utilities.isStoragePermissionGranted(getApplicationContext())) {
                    CropImage.startPickImageActivity(ProfessionalProfileActivity.this);
                } else {
                    ActivityCompat.requestPermissions(ProfessionalProfileActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            Constants.REQUEST_STORAGE_PERMISSION);
                }
            }
        });

        // Quando imagem é clicada, abre a visualização da imagem
        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview opens only when an image is known. The "IMAGEM" extra can be a
                // remote value or a local file URI, depending on whether the image was loaded from
                // the server or just uploaded.
                if(imageProfile != null && !imageProfile.isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), ShowAttachImageActivity.class);
                    intent.putExtra("IMAGEM", imageProfile);
                    startActivity(intent);
                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }
            }
        });

        // Abrir popUp contendo as opções da imagem
        ivMoreInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                // The view is inflated with a null root, so size attributes on the layout's root
                // are not applied; the popup sets its own wrap_content size below.
                View view = inflater.inflate(R.layout.dialog_more_info_specie, null);

                final PopupWindow popup = new PopupWindow(ivMoreInfoImage.getContext());

                popup.setContentView(view);
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                // Outside touches, together with the background drawable set two lines below, let
                // a tap outside the popup close it. Focusable lets the back key close it and keeps
                // input on the popup.
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // The vertical offset is in pixels. At -36 the popup sits 36 pixels higher than
                // the bottom edge of the icon, so it overlaps the icon.
                popup.showAsDropDown(ivMoreInfoImage, 0, -36);

                // Opções dentro do popUp
                LinearLayout llChangeImage = (LinearLayout) view.findViewById(R.id.llChangeImage);
                LinearLayout llDeleteImage = (LinearLayout) view.findViewById(R.id.llDeleteImage);

                // Alterar imagem
                llChangeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Utilities.isStoragePermissionGranted(getApplicationContext())) {
                            CropImage.startPickImageActivity(ProfessionalProfileActivity.this);
                        } else {
                            ActivityCompat.requestPermissions(ProfessionalProfileActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    Constants.REQUEST_STORAGE_PERMISSION);
                        }

                        // The popup is dismissed whether the picker opened or permissions were
                        // requested.
                        popup.dismiss();
                    }
                });

                // Remover imagem
                llDeleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The DELETE is sent only when a connection is available; otherwise a
                        // toast is shown. The popup closes in both cases.
                        if(Utilities.verifyConnection(getApplicationContext())) {
                            new AsyncRemoveImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                        }

                        popup.dismiss();
                    }
                });
            }
        });

        // Verificando se a internet está ativa e enviando a requisiçao
        if(Utilities.verifyConnection(getApplicationContext())) {
            // Uses the user id from MainActivity.resultLoginEntity, so the login result must
            // already be set when this screen opens. Both tasks run on the thread pool and can
            // finish in either order.
            new AsyncGetBalance(token, MainActivity.resultLoginEntity.getUsuario().getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Requisiçao com token, verificar se tenho imagem ou nao
            new AsyncGetImageProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // No retry is offered here. Offline, the image and balance are not loaded until the
            // screen is opened again.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        // Opens on the "Seus Dados" tab. From there the first back press goes to "Galeria" and the
        // second closes the screen.
        pager.setCurrentItem(1);

    }

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        // The cropper's result comes back to onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .start(this);
    }


    /**
     * On permission granted/rejected result, show a message or start the image picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes not listed here fall through the switch without any effect.
        switch (requestCode) {
            case CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(this);
                } else {
                    Toast.makeText(this, "Cancelando, precisamos de acesso à sua câmera para continuar", Toast.LENGTH_LONG).show();
                }
                break;
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // Resumes the crop that onActivityResult postponed while waiting for read access.
                // Without a stored URI, or when access is denied, nothing happens.
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(mCropImageUri);
                }
                // The URI is cleared on every outcome, so a later grant cannot crop an old image.
                mCropImageUri = null;
                break;
            case Constants.REQUEST_CAMERA_PERMISSION:
                // This code only gives feedback on denial. A grant starts nothing here.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "Precisamos de permissão da câmera para adicionar fotos.", Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQUEST_STORAGE_PERMISSION:
                // Only the first result, WRITE_EXTERNAL_STORAGE, is checked. For example, if write
                // is granted and read is denied, grantResults[0] is granted and the picker still
                // opens.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "Para definir uma foto de perfil, você precisa liberar o acesso à câmera", Toast.LENGTH_LONG).show();
                } else {
                    CropImage.startPickImageActivity(this);
                }
                break;
        }
    }


    /**
     * Select image clicked, check camera permission and start
     * image picker activity/chooser.
     */
    @SuppressLint("NewApi")
    public void onSelectImageClick(View view) {
        // Start picker to get image for cropping and then use the image in cropping activity.
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            // Request permissions and when it is granted the user can select image.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);

        } else {
            // No permissions required or already granted, can start the image picker.
            CropImage.startPickImageActivity(this);
        }
    }


    /**
     * After choosing an image we start cropping it. If an image was cropped, process and
     * upload it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Capturando resultado da selecao de imagem e trabalhando nela
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The library resolves the URI from the returned data, whether the image came from the
            // camera or from the gallery.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permission to read the image
                mCropImageUri = imageUri;
                // The picked URI was stored in mCropImageUri first, so the
                // PICK_IMAGE_PERMISSIONS_REQUEST_CODE branch can start the crop after the user
                // answers.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);

            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }

        // Captura o resultado do crop e executa processamento da imagem
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before resultCode is checked because both the success and
            // the error branches use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                final Uri resultUri = result.getUri();

                // The limit is checked against the size on disk of the cropped file, before any
                // compression. A file exactly at Constants.MAX_SIZE_IMAGE bytes passes.
                File file = new File(resultUri.getPath());
                // Capturando o tamanho da imagem e alertando caso seja grande demais
                if(file.length() > Constants.MAX_SIZE_IMAGE) {
                    final Dialog dialog = Utilities.getDialogMessage(this, "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");

                    dialog.show();

                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                    // The dialog's OK text only closes the dialog. The oversized image is dropped,
                    // and the user has to pick again.
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Starts the compress-then-upload chain. AsyncLoadBitMapToBase64 starts
                    // AsyncUploadImage itself when it finishes.
                    new AsyncLoadBitMapToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // Any cancelled crop, whose result code is neither OK nor the error code, ends
                // silently with no message.
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, is handled as a back press and reported as
        // consumed.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    /**
     * Sobrescrevendo o evento de clique no botao voltar
     */
    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * Método responsável por voltar para a primeira aba ou, se já estiver nela, retornar
     * para a activity anterior da pilha
     */
    private void backScreen(int result) {
        // The result code is set on every call, even when the call only switches tabs.
        setResult(result);

        int position = pager.getCurrentItem();

        // On any tab other than the first, back only switches to tab 0. Only a back press on tab 0
        // finishes the activity.
        if(position != 0) {
            pager.setCurrentItem(0);
        } else {
            finish();
            overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
        }
    }

    // ASYNCTASKS

    /**
     * Esta classe é responsável por pegar o saldo do usuário
     */
    class AsyncGetBalance extends AsyncTask<Void, Void, ResultStringEntity> {

        /**
         * The token and id are kept in the task so the retry actions below can start a new task
         * with the same values.
         */
        String token;
        String idProfessional;

        public AsyncGetBalance(String token, String idProfessional) {
            this.token = token;
            this.idProfessional = idProfessional;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultStringEntity doInBackground(Void... params) {
            ResultStringEntity resultLoginEntity = null;

            try{
                OkHttpClient client = new OkHttpClient();
                // The URL is the string resource with the professional id and "/saldo" appended.
                // For an id of "42" it ends in "42/saldo", so the resource has to end with a
                // separator.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.getBalance) + idProfessional + "/saldo")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                // execute blocks until the response arrives, which is acceptable here because
                // doInBackground runs off the main thread.
                Response response = client.newCall(request).execute();

                if (response == null) {
                    resultLoginEntity = null;
                } else {
                    // The finally block closes the reader and the body even when Gson throws,
                    // which releases the connection.
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        resultLoginEntity = new Gson().fromJson(reader, ResultStringEntity.class);
                    } finally {
                        reader.close();
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                // Both catch blocks only log. Any failure, including a null token rejected when
                // the header is built, leaves the result null, and onPostExecute then offers a
                // retry.
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            return resultLoginEntity;
        }

        @Override
        protected void onPostExecute(ResultStringEntity result) {
            super.onPostExecute(result);

            if(result == null) {
                Snackbar.make(toolbar, "Ocorreu um erro trazer seu saldo", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A new task is created for the retry because an AsyncTask
                                // instance can be executed only once.
                                new AsyncGetBalance(token, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();

            } else {
                // Only code 1 gets a message. Every other code, including success, leaves the
                // screen unchanged.
                switch (result.getCode()) {
                    case 1:
                        Snackbar.make(toolbar, "Ocorreu um erro ao trazer seu saldo.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncGetBalance(token, idProfessional).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;

                }

            }
        }
    }

    /**
     * Esta classe é responsável por carregar a imagem de profile
     */
    class AsyncGetImageProfile extends AsyncTask<Void, Void, ResultStringEntity> {

        public AsyncGetImageProfile() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultStringEntity doInBackground(Void... params) {
            ResultStringEntity resultLoginEntity = null;

            try{
                OkHttpClient client = new OkHttpClient();
                // The same endpoint resource serves GET here, DELETE in AsyncRemoveImage and PUT
                // in AsyncUploadImage.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalImage))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    resultLoginEntity = null;
                } else {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        resultLoginEntity = new Gson().fromJson(reader, ResultStringEntity.class);
                    } finally {
                        reader.close();
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            return resultLoginEntity;
        }

        @Override
        protected void onPostExecute(ResultStringEntity result) {
            super.onPostExecute(result);

            if(result == null) {
                Snackbar.make(toolbar, "Ocorreu um erro trazer a imagem de perfil", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncGetImageProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();

            } else {
                switch (result.getCode()) {
                    case 0:
                        // A success with a null value means there is no image yet, so the
                        // add-image state stays. A non-null value swaps the controls, loads the
                        // image from that value and stores it for the preview.
                        if(result.getValue() != null) {
                            llNewImage.setVisibility(View.GONE);
                            ivMoreInfoImage.setVisibility(View.VISIBLE);
                            imageLoader.displayImage(result.getValue(), ivProfile);

                            imageProfile = result.getValue();
                        }

                        break;
                    case 1:
                        // Codes other than 0 and 1 are ignored, and no message is shown for them.
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao chamar o serviço.", Toast.LENGTH_LONG).show();
                        break;
                }

            }
        }
    }

    /**
     * Esta classe é responsável por remover a imagem de perfil profissional
     */
    class AsyncRemoveImage extends AsyncTask<Void, Void, SimpleResultEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbLoadImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity resultLoginEntity = null;

            try{
                OkHttpClient client = new OkHttpClient();
                // Removal sends no body; the Authentication token alone identifies the account
                // whose image is deleted.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalImage))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    resultLoginEntity = null;
                } else {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        resultLoginEntity = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        reader.close();
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            return resultLoginEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // The progress bar is hidden before the result is examined, so it disappears on every
            // outcome, including null and unknown codes.
            pbLoadImage.setVisibility(View.GONE);

            if(result == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();

            } else {
                switch (result.getCode()) {
                    case 0:
                        // Success restores the placeholder and clears imageProfile, so tapping
                        // ivProfile no longer opens a preview.
                        llNewImage.setVisibility(View.VISIBLE);
                        ivMoreInfoImage.setVisibility(View.GONE);
                        ivProfile.setImageResource(R.drawable.man_garden);
                        imageProfile = null;

                        Toast.makeText(getApplicationContext(), "Imagem removida com sucesso!", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();

                        break;
                    case 2:
                        // Code 2 shows the message sent by the server, not a fixed text.
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Esta classe é responsável por enviar a imagem de perfil profissional
     */
    class AsyncUploadImage extends AsyncTask<Void, Void, SimpleResultEntity> {

        /**
         * The compressed image as Base64, without any data-URI prefix; the prefix is added when
         * the form is built.
         */
        String base64Image;
        /**
         * The cropped file's URI. It is used only to display the new image and to set imageProfile
         * after a successful upload, so the server's copy is not fetched again.
         */
        Uri uri;
        public AsyncUploadImage(String base64Image, Uri uri) {
            this.base64Image = base64Image;
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbLoadImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity resultLoginEntity = null;

            try{
                String url = getResources().getString(R.string.professionalImage);

                // The timeouts are longer than OkHttp's 10-second defaults because the request
                // body is a whole encoded image.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // The image goes in a single form field, "imagem", prefixed so that the server
                // receives a JPEG data URI.
                FormBody formBody = new FormBody.Builder()
                        .add("imagem", "data:image/jpeg;base64," + base64Image)
                        .build();

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    resultLoginEntity = null;
                } else {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        resultLoginEntity = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        reader.close();
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            return resultLoginEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // The progress bar is hidden first, so it goes away for every result code and for
            // failure.
            pbLoadImage.setVisibility(View.GONE);

            if(result == null) {
                Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();

            } else {
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Imagem definida com sucesso!", Toast.LENGTH_LONG).show();
                        llNewImage.setVisibility(View.GONE);
                        ivMoreInfoImage.setVisibility(View.VISIBLE);
                        // The new image is shown from the local cropped file. imageProfile
                        // therefore holds a local URI until the screen is opened again.
                        imageLoader.displayImage(String.valueOf(uri), ivProfile);
                        imageProfile = String.valueOf(uri);
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();

                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();

                        break;
                }
            }
        }
    }

    /**
     * Esta Asynctask é chamada para comprimir a imagem e convertê-la para base64 antes
     * do envio.
     */
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String> {

        /**
         * The cropped file's URI. It is read here and then passed on to AsyncUploadImage.
         */
        Uri uri;
        public AsyncLoadBitMapToBase64(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pbLoadImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            Bitmap resultBitmap;
            String imageBase64 = null;

            try {
                // The compressor limits the image to 1280 by 720 pixels at quality 80 before
                // encoding, which keeps the upload well under the raw crop's size.
                Compressor compressor = new Compressor.Builder(ProfessionalProfileActivity.this)
                        .setMaxWidth(1280)
                        .setMaxHeight(720)
                        .setQuality(80)
                        .build();
                // The file is opened through the URI's path, so this depends on the cropper
                // returning a file-backed URI.
                resultBitmap = compressor.compressToBitmap(new File(uri.getPath()));
                imageBase64 = ImageUtil.convert(resultBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stays null if compression or conversion threw, and onPostExecute reports that as a
            // processing error.
            return imageBase64;
        }

        @Override
        protected void onPostExecute(String resultAsync) {
            super.onPostExecute(resultAsync);

            // The bar is hidden here and shown again at once by AsyncUploadImage's onPreExecute
            // when the chain continues.
            pbLoadImage.setVisibility(View.GONE);

            // A null or empty string stops the chain with an error toast. Anything else is
            // uploaded together with the same URI.
            if(resultAsync != null && !resultAsync.isEmpty()) {
                new AsyncUploadImage(resultAsync, uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }

    }

}
