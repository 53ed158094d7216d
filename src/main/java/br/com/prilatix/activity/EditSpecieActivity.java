/*
 * Lets a user view, change or delete one species in their garden, and add, replace or remove its
 * photo. onCreate reads the species id and name from the Intent, wires the views and starts
 * AsyncSpecieByGarden, which fills the form and stores the loaded entity in especieGardenEntity.
 * Saving, deleting and the image calls all need that loaded entity and the token. A new photo goes
 * through several steps in order: pick, optional storage permission, crop, size check, compress to
 * Base64 text, upload, then reload. The static update flag and setResult tell the calling screen
 * whether to refresh its list.
 */
package br.com.prilatix.activity;

import android.Manifest;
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
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.SpecieVegetable.SpecieGardenEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditSpecieActivity extends AppCompatActivity {

    private EditText etSizeSpecie, etQuantitySpecie;
    private TextView tvSpecieTitle;
    private ImageView ivDeleteSpecie, ivSpeciePicture, ivMoreInfo;
    private SharedPreferences preferences;
    /**
     * token is read once from preferences and may be null when no user token is stored.
     * idSpecieGarden comes from the IDESPECIE extra and is appended to or substituted into every
     * service URL here. selectedLocalePlantation holds the spinner's current text.
     */
    private String token, selectedLocalePlantation, idSpecieGarden, nameSpecieGarden;
    private Button btSend;
    private TextView tvCancel, tvProgressLoadImage, tvErrorQuantity, tvMeasureUnit;
    private LinearLayout llWithoutGardenImage;
    private Spinner spLocalePlantation;
    /**
     * filterType and adFilterType are rebuilt on each successful load, holding exactly two entries
     * with the current planting place first.
     */
    private List<String> filterType;
    private ArrayAdapter<String> adFilterType;
    /**
     * Null until AsyncSpecieByGarden succeeds with code 0. The update and upload paths read its
     * ids, and the photo viewer reads its image, so they depend on that load.
     */
    private SpecieGardenEntity especieGardenEntity;
    /**
     * Copied from the checkbox on each Send tap and passed by value into AsyncUpdateSpecie, so a
     * later retry reuses the value captured at that tap.
     */
    private boolean hasFlower = false;
    private CheckBox ckHasFlower;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private LinearLayout llTransparenceLoad;
    private ProgressBar pbLoadImage;
    /**
     * Static, so it outlives this instance. It is set true only after an image is uploaded or
     * removed, and backScreen reads it to report 3001 even when the user leaves by back or cancel.
     * onCreate sets it back to false when the screen is first opened.
     */
    public static boolean update = false;
    /**
     * Holds the picked image only while READ_EXTERNAL_STORAGE is being requested.
     * onRequestPermissionsResult reads it under PICK_IMAGE_PERMISSIONS_REQUEST_CODE to resume
     * cropping.
     */
    private Uri cropImageUri;
    /**
     * Busy flag: 1 while AsyncRemoveImage or AsyncUploadImage runs, and back to 0 in their
     * onPostExecute. Send refuses to start an update while it is 1.
     */
    private int aux = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its font settings to the
        // views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_specie);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // An absent userToken yields null. The delete confirmation checks for that, while other
        // calls pass the token on as is.
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);
        idSpecieGarden = getIntent().getStringExtra("IDESPECIE");
        // Clears the flag only on a fresh start. On recreation with saved state, an earlier upload
        // or removal still counts toward the result code.
        if (savedInstanceState == null) {
            update = false;
        }
        nameSpecieGarden = getIntent().getStringExtra("NOMEESPECIE");

        imageLoader = ImageLoader.getInstance();
        // The species photo is cached in memory and on disk, so reloads after an image change may
        // reuse a cached copy of the same URL.
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        tvSpecieTitle = (TextView) findViewById(R.id.tvSpecieTitle);
        ivDeleteSpecie = (ImageView) findViewById(R.id.ivDeleteSpecie);
        ivSpeciePicture = (ImageView) findViewById(R.id.ivSpeciePicture);
        ivMoreInfo = (ImageView) findViewById(R.id.ivMoreInfo);
        tvProgressLoadImage = (TextView) findViewById(R.id.tvProgressLoadImage);
        llWithoutGardenImage = (LinearLayout) findViewById(R.id.llWithoutGardenImage);
        spLocalePlantation = (Spinner) findViewById(R.id.spLocalePlantation);
        etSizeSpecie = (EditText) findViewById(R.id.etSizeSpecie);
        etQuantitySpecie = (EditText) findViewById(R.id.etQuantitySpecie);
        tvErrorQuantity = (TextView) findViewById(R.id.tvErrorQuantity);
        ckHasFlower = (CheckBox) findViewById(R.id.ckHasFlower);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        btSend = (Button) findViewById(R.id.btConfirm);
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);
        tvMeasureUnit = (TextView) findViewById(R.id.tvMeasureUnit);
        pbLoadImage = (ProgressBar) findViewById(R.id.pbLoadImage);

        // not_name marks the case where the caller had no name to show; the layout's own title
        // text is kept then.
        if (!nameSpecieGarden.equals("not_name"))
            tvSpecieTitle.setText(nameSpecieGarden);

        // Initial load of the species. With no connection only a toast is shown,
        // especieGardenEntity stays null, and save and upload cannot proceed.
        if (Utilities.verifyConnection(getApplicationContext())) {
            new AsyncSpecieByGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        // The spinner has no adapter until the load succeeds, so this fires only with the loaded
        // options. Position 0 is the current planting place.
        spLocalePlantation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedLocalePlantation = adFilterType.getItem(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The placeholder shown when the species has no photo starts the image chooser. Without
        // storage permission it asks first, and the REQUEST_STORAGE_PERMISSION branch of
        // onRequestPermissionsResult opens the chooser once access is granted.
        llWithoutGardenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.isStoragePermissionGranted(getApplicationContext())) {
                    CropImage.startPickImageActivity(EditSpecieActivity.this);
                } else {
                    ActivityCompat.requestPermissions(EditSpecieActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
                }
            }
        });

        // Opens the full-size viewer only when a photo URL is loaded; otherwise the tap does
        // nothing.
        ivSpeciePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (especieGardenEntity != null && especieGardenEntity.getImage() != null) {
                    Intent intent = new Intent(EditSpecieActivity.this, ShowAttachImageActivity.class);
                    intent.putExtra("IMAGEM", especieGardenEntity.getImage());
                    startActivity(intent);
                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }
            }
        });

        spLocalePlantation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedLocalePlantation = adFilterType.getItem(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Asks for confirmation before deleting. Connectivity is checked both before the dialog
        // and again on OK, since it can change while the dialog is open.
        ivDeleteSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.verifyConnection(getApplicationContext())) {
                    final Dialog d = Utilities.getDialogMessageDecision(EditSpecieActivity.this, "Excluir Espécie",
                            "Tem certeza que deseja excluir a espécie do jardim?");
                    d.show();
                    TextView tvCancel = (TextView) d.findViewById(R.id.tvCancel);
                    TextView tvOk = (TextView) d.findViewById(R.id.tvOk);
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no token nothing is sent, but the dialog still closes.
                            if (token != null) {
                                if (Utilities.verifyConnection(getApplicationContext())) {
                                    new AsyncRemoveSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                                }
                            }
                            d.dismiss();
                        }
                    });
                }
            }
        });

        // Shows a small dropdown menu under the info icon with two actions: change the photo or
        // delete it.
        ivMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater
                        = (LayoutInflater) getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.dialog_more_info_specie, null);

                final PopupWindow popup = new PopupWindow(ivMoreInfo.getContext());
                popup.setContentView(view);
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setOutsideTouchable(true);
                // Focusable plus an outside-touchable setting with a background drawable lets a
                // tap outside the popup close it.
                popup.setFocusable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // Anchored below the info icon with a vertical offset of -36 pixels, which pulls
                // it up over the icon's lower edge.
                popup.showAsDropDown(ivMoreInfo, 0, -36);

                LinearLayout llChangeImage = (LinearLayout) view.findViewById(R.id.llChangeImage);
                LinearLayout llDeleteImage = (LinearLayout) view.findViewById(R.id.llDeleteImage);

                llChangeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utilities.isStoragePermissionGranted(getApplicationContext())) {
                            // Same pick flow as the placeholder tap. The popup is dismissed in
                            // both branches, so a permission prompt does not leave it open.
                            CropImage.startPickImageActivity(EditSpecieActivity.this);
                        } else {
                            ActivityCompat.requestPermissions(EditSpecieActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
                        }
                        popup.dismiss();
                    }
                });
                llDeleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utilities.verifyConnection(getApplicationContext())) {
                            // AsyncRemoveImage sets the busy flag while it runs and reloads the
                            // species on success.
                            new AsyncRemoveImage(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                        }
                        popup.dismiss();
                    }
                });
            }
        });

        // Validates and sends the edited values. Only quantity is required, and size is sent
        // exactly as typed, including empty.
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String quantity = etQuantitySpecie.getText().toString();
                final String size = etSizeSpecie.getText().toString();

                if (ckHasFlower.isChecked())
                    hasFlower = true;
                else
                    hasFlower = false;

                // Maps spinner text to the service's place id. Chão gives 1; Vaso, or a null
                // selection before the spinner is filled, gives 2.
                String localPlantation = "2";

                if ("Chão".equals(selectedLocalePlantation))
                    localPlantation = "1";
                else
                    localPlantation = "2";

                // Only an exactly empty string fails here. A value of spaces passes and goes to
                // the server.
                if (quantity.equals("")) {
                    tvErrorQuantity.setVisibility(View.VISIBLE);
                    tvErrorQuantity.setText("Quantidade é obrigatório.");
                    etQuantitySpecie.setBackgroundResource(R.drawable.shape_edit_text_error);
                    // Runs on the main thread after 3000 ms and restores the normal background and
                    // hidden message. A second tap within that time schedules another reset.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            etQuantitySpecie.setBackgroundResource(R.drawable.shape_edit_text);
                            tvErrorQuantity.setVisibility(View.INVISIBLE);
                            tvErrorQuantity.setText("");
                        }
                    }, 3000);
                } else {
                    if (Utilities.verifyConnection(getApplicationContext())) {
                        // Blocked only while the image remove or upload task holds the flag. The
                        // local compression step does not set it.
                        if (aux != 1)
                            new AsyncUpdateSpecie(token, size, quantity, localPlantation, hasFlower).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            Toast.makeText(getApplicationContext(), "Outro processo está em andamento. Aguarde até finalizá-lo", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel, back and the toolbar item all pass BACK_NOTHING, and backScreen
                // overrides it when update is set.
                backScreen(Constants.RESULT_CODE_BACK_NOTHING);
            }
        });

    }

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        // The crop screen reports back to onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch reads only grantResults[0], so for multi-permission requests only the first
        // listed permission decides the outcome.
        switch (requestCode) {
            // Camera-capture permission granted reopens the chooser; refusal only shows a message.
            case CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(this);
                } else {
                    Toast.makeText(this, "Cancelando, precisamos de acesso à sua câmera para continuar", Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Here only a refusal is reported; a grant does not start anything.
            case Constants.REQUEST_CAMERA_PERMISSION:
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "Precisamos de permissão da câmera para adicionar fotos.", Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQUEST_STORAGE_PERMISSION:
                // An empty result array counts as denied, which happens when the request is
                // interrupted.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "Para adicionar fotos da sua espécie, você precisa liberar o acesso à câmera", Toast.LENGTH_LONG).show();
                } else {
                    CropImage.startPickImageActivity(this);
                }
                break;
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // Resumes cropping the image remembered before the prompt. On refusal the picked
                // image is dropped without a message.
                if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(cropImageUri);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // First stage of the photo flow: the chooser returned an image. A cancelled chooser gives
        // another result code and is ignored.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // reading the picked image may need the storage permission first
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                cropImageUri = imageUri;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                startCropImageActivity(imageUri);
            }
        }
        // Second stage: the cropped file is checked and, if small enough, handed to
        // AsyncLoadBitMapToBase64. That task uploads the result only if the species has been
        // loaded.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();

                // The size check uses the cropped file on disk, before compression. A missing file
                // reports length 0 and passes.
                File _file = new File(resultUri.getPath());
                long tam = _file.length();

                // images above 3 MB are rejected
                if (tam > Constants.MAX_SIZE_IMAGE) {
                    // The dialog has one OK button, and its listener only closes it; nothing is
                    // uploaded.
                    final Dialog dialog = Utilities.getDialogMessage(EditSpecieActivity.this, "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();
                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    new AsyncLoadBitMapToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Any crop error shows the same retry toast; the exception object is not shown to
                // the user.
                result.getError();
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not just the toolbar home arrow, leaves the screen.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * Retrocede entre telas
     */
    private void backScreen(int result) {
        // Reports the list-refresh code when an image was uploaded or removed, even though the
        // form was not saved. For example, after a successful upload followed by back, the caller
        // gets RESULT_CODE_BACK_LIST rather than BACK_NOTHING.
        setResult( (update) ? Constants.RESULT_CODE_BACK_LIST : result );
        EditSpecieActivity.this.finish();
        // Must follow finish so the exit uses the same transition pair as the rest of the app's
        // screens.
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Sends the edited form as a PUT to the species-in-garden URL plus idSpecieGarden. On code 0
     * it closes the screen with the list-refresh result; on failure it offers a retry with the
     * same captured values.
     */
    class AsyncUpdateSpecie extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token, size, quantity, localPlantation;
        boolean hasFlower;
        ProgressDialog pd;

        public AsyncUpdateSpecie(String token, String size, String quantity, String localPlantation, boolean hasFlower) {
            this.token = token;
            this.size = size;
            this.quantity = quantity;
            this.localPlantation = localPlantation;
            this.hasFlower = hasFlower;
            // The dialog is built in the constructor, so each retry from the Snackbar creates and
            // shows a fresh one.
            pd = new ProgressDialog(EditSpecieActivity.this);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Atualizando Espécie...");
            // Not cancelable, so the user cannot leave the dialog while the request runs.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result;
            try {

                OkHttpClient okHttpClient = new OkHttpClient();
                // idEspecie and idJardim come from the loaded entity. If it is still null the
                // NullPointerException is caught below, the task returns null, and the retry
                // Snackbar appears. flor is sent as the text true or false.
                RequestBody formBody = new FormBody.Builder()
                        .add("idEspecie", especieGardenEntity.getIdEspecie())
                        .add("idJardim", especieGardenEntity.getIdJardim())
                        .add("idLocalPlantio", localPlantation)
                        .add("quantidade", quantity)
                        .add("tamanho", size)
                        .add("flor", String.valueOf(hasFlower))
                        .build();
                // The token goes in a custom Authentication header on this request and on every
                // other request here.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.specieGarden) + idSpecieGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    result = null;
                } else {
                    // The body is parsed as a SimpleResultEntity, whose code field decides the
                    // outcome. A body that Gson cannot map throws, and the generic catch turns
                    // that into null.
                    Reader json = new InputStreamReader(response.body().byteStream());
                    try {
                        result = new Gson().fromJson(json, SimpleResultEntity.class);
                    } finally {
                        // Closing the response in finally frees the connection even when parsing
                        // throws.
                        response.close();
                    }
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity aVoid) {
            super.onPostExecute(aVoid);
            // Hides the dialog before any branch, so it closes on success, error and unknown codes
            // alike.
            Utilities.dismissDialog(pd);
            if (aVoid == null) {
                Snackbar.make(ivDeleteSpecie, "Ocorreu um erro ao atualizar os dados da espécie.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncUpdateSpecie(token, size, quantity, localPlantation, hasFlower).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // 0 means saved and 1 means failed with a retry offered. Any other code only
                // closes the dialog and leaves the form as it is.
                switch (aVoid.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Espécie atualizada com sucesso", Toast.LENGTH_LONG).show();
                        // Sets the list-refresh result directly instead of going through
                        // backScreen, since the species itself changed.
                        setResult(Constants.RESULT_CODE_BACK_LIST);
                        EditSpecieActivity.this.finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 1:
                        Snackbar.make(ivDeleteSpecie, "Ocorreu um erro ao atualizar os dados da espécie.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncUpdateSpecie(token, size, quantity, localPlantation, hasFlower).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                }
            }
        }
    }

    /**
     * Deletes the species photo with a DELETE to the image URL, where {IDIMAGEM} is replaced by
     * the species id. On code 0 it marks update and reloads the species so the placeholder
     * returns.
     */
    class AsyncRemoveImage extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token;
        ProgressDialog pd;

        public AsyncRemoveImage(String token) {
            this.token = token;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(EditSpecieActivity.this);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Removendo imagem...");
            pd.show();
            // Marks the screen busy so Send is refused until onPostExecute resets it, whatever the
            // outcome.
            aux = 1;
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result;
            try {
                String urlService = getResources().getString(R.string.specieImage);
                // The image service takes the species-in-garden id in place of {IDIMAGEM}; the
                // same substitution is used for the upload.
                urlService = urlService.replace("{IDIMAGEM}", idSpecieGarden);

                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(urlService)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    result = null;
                } else {
                    Reader json = new InputStreamReader(response.body().byteStream());
                    try {
                        result = new Gson().fromJson(json, SimpleResultEntity.class);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity aVoid) {
            super.onPostExecute(aVoid);
            Utilities.dismissDialog(pd);
            // Resets the busy flag before looking at the outcome, so even a failed request frees
            // Send.
            aux = 0;
            if (aVoid == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            } else {
                switch (aVoid.getCode()) {
                    case 0:
                        // Reloading refreshes especieGardenEntity, so its image becomes null and
                        // the placeholder is shown again.
                        new AsyncSpecieByGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        Toast.makeText(getApplicationContext(), "Imagem removida com sucesso!", Toast.LENGTH_LONG).show();
                        // Lets backScreen report a list refresh, because the list may show the old
                        // thumbnail.
                        update = true;
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), "Não foi possível remover sua imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Uploads the compressed photo as a PUT form field to the same image URL used for deletion.
     * The progress bar over the photo stays visible while it runs.
     */
    class AsyncUploadImage extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token, base64Image;

        public AsyncUploadImage(String token, String base64Image) {
            this.token = token;
            this.base64Image = base64Image;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadImage.setVisibility(View.VISIBLE);
            // Busy flag for the upload, shared with AsyncRemoveImage and cleared in onPostExecute.
            aux = 1;
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result;
            try {
                String urlService = getResources().getString(R.string.specieImage);
                urlService = urlService.replace("{IDIMAGEM}", idSpecieGarden);
                // Longer connect and write timeouts than the other calls, since this body carries
                // the whole encoded image.
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // The server receives a data URI: the JPEG Base64 prefix followed by the encoded
                // text from AsyncLoadBitMapToBase64.
                RequestBody formBody = new FormBody.Builder()
                        .add("imagem", "data:image/jpeg;base64," + base64Image)
                        .build();
                Request request = new Request.Builder()
                        .url(urlService)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();
                Response response = okHttpClient.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    Reader json = new InputStreamReader(response.body().byteStream());
                    try {
                        result = new Gson().fromJson(json, SimpleResultEntity.class);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity aVoid) {
            super.onPostExecute(aVoid);
            // Hides the progress bar that AsyncLoadBitMapToBase64 first showed; it has stayed
            // visible through both tasks.
            pbLoadImage.setVisibility(View.GONE);
            aux = 0;
            if (aVoid == null) {
                Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                switch (aVoid.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Imagem cadastrada com sucesso!", Toast.LENGTH_LONG).show();
                        // Set before the reload, so the caller is told to refresh even if the
                        // reload then fails.
                        update = true;
                        // Reloads only when the species was loaded and a token exists; otherwise
                        // the new photo appears only after the screen is reopened.
                        if (especieGardenEntity != null) {
                            if (token != null)
                                new AsyncSpecieByGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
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
     * Shrinks the cropped image and turns it into the text sent by AsyncUploadImage, off the main
     * thread. It never touches the busy flag; it only starts the upload.
     */
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String> {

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
            String result = "";
            try {
                // Compressor scales the image down to fit within 1280 by 720 and re-encodes it at
                // quality 80. This keeps the upload small even for a crop just under the size
                // limit.
                Bitmap _bitmap = new Compressor.Builder(EditSpecieActivity.this)
                        .setMaxWidth(1280)
                        .setMaxHeight(720)
                        .setQuality(80)
                        .build()
                        .compressToBitmap(new File(uri.getPath()));
                // The returned text is sent after the data URI prefix in AsyncUploadImage, so it
                // must be plain Base64 with no prefix of its own.
                result = ImageUtil.convert(_bitmap);
            } catch (Exception e) {
                // A failure gives null. onPostExecute treats null and empty alike as a processing
                // error.
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pbLoadImage.setVisibility(View.GONE);
            if (s == null || s.isEmpty())
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            else {
                // The upload is only started once the species has loaded, matching the reload
                // check in AsyncUploadImage.
                if (especieGardenEntity != null) {
                    new AsyncUploadImage(token, s).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Deletes the whole species from the garden with a DELETE to the remove-species URL plus the
     * id. On code 0 it closes the screen with the list-refresh result.
     */
    class AsyncRemoveSpecie extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token;
        ProgressDialog pd;

        public AsyncRemoveSpecie(String token) {
            this.token = token;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(EditSpecieActivity.this);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Excluindo Espécie...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result;
            try {

                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.removeSpecie) + idSpecieGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    result = null;
                } else {
                    Reader json = new InputStreamReader(response.body().byteStream());
                    try {
                        result = new Gson().fromJson(json, SimpleResultEntity.class);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is created in onPreExecute, so each retry from the Snackbar gets a new
            // one.
            Utilities.dismissDialog(pd);
            if (aVoid == null) {
                Snackbar.make(llWithoutGardenImage, "Ocorreu um erro ao excluir a espécie.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncRemoveSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // Unlike the update task, every nonzero code here falls to default and offers a
                // retry.
                switch (aVoid.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Espécie excluída com sucesso!", Toast.LENGTH_LONG).show();
                        setResult(Constants.RESULT_CODE_BACK_LIST);
                        EditSpecieActivity.this.finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    default:
                        Snackbar.make(llWithoutGardenImage, "Ocorreu um erro ao excluir a espécie.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncRemoveSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                }
            }
        }
    }

    /**
     * Fetches one species-in-garden record and fills the whole form from it. It runs at start,
     * after an image change and on retry, and replaces especieGardenEntity each time it succeeds.
     */
    class AsyncSpecieByGarden extends AsyncTask<Void, Void, ResultWithContentEntity<SpecieGardenEntity>> {

        String token;

        public AsyncSpecieByGarden(String token) {
            this.token = token;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A transparent overlay covers the form while loading, which blocks taps on the
            // controls until onPostExecute hides it.
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentEntity<SpecieGardenEntity> doInBackground(Void... params) {
            ResultWithContentEntity<SpecieGardenEntity> result;
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.specieListByGardenId) + idSpecieGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    result = null;
                } else {
                    Reader json = new InputStreamReader(response.body().byteStream());
                    // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
                    // the nested SpecieGardenEntity rather than a plain map.
                    Type collectionType = new TypeToken<ResultWithContentEntity<SpecieGardenEntity>>() {
                    }.getType();
                    try {
                        result = new Gson().fromJson(json, collectionType);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<SpecieGardenEntity> aVoid) {
            super.onPostExecute(aVoid);
            llTransparenceLoad.setVisibility(View.GONE);
            if (aVoid == null) {
                Snackbar.make(llWithoutGardenImage, "Ocorreu um erro carregar as informações da espécie.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncSpecieByGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                switch (aVoid.getCode()) {
                    case 0:
                        // Read by save, upload and the photo viewer. A code 0 response without a
                        // result would make getImage throw on the main thread.
                        especieGardenEntity = aVoid.getResult();
                        if (especieGardenEntity.getImage() == null) {
                            llWithoutGardenImage.setVisibility(View.VISIBLE);
                        } else {
                            llWithoutGardenImage.setVisibility(View.GONE);
                            // Loads the photo URL into the view through the cached image loader.
                            // The text view shows a percentage while it downloads and is hidden on
                            // completion, failure or cancel.
                            imageLoader.displayImage(especieGardenEntity.getImage(), ivSpeciePicture, displayImageOptions, new ImageLoadingListener() {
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
                                    // Integer percent of bytes received, e.g. current 512 of total
                                    // 2048 gives 512 * 100 / 2048 = 25, shown as 25%.
                                    int res = current * 100 / total;
                                    tvProgressLoadImage.setText( res + "%");
                                }
                            });
                        }
                        etSizeSpecie.setText(String.valueOf(especieGardenEntity.getTamanho()));
                        // The unit label is shown only when the server sends one; otherwise it
                        // keeps its layout visibility.
                        if (especieGardenEntity.getMeasureUnit() != null) {
                            tvMeasureUnit.setVisibility(View.VISIBLE);
                            tvMeasureUnit.setText(especieGardenEntity.getMeasureUnit());
                        }
                        etQuantitySpecie.setText(String.valueOf(especieGardenEntity.getQuantity()));

                        // The box is only ever checked here, never cleared, so on a reload an
                        // earlier check stays even if the server now says no flower.
                        if (especieGardenEntity.isHasFlower())
                            ckHasFlower.setChecked(true);

                        // current planting place first, the other option second
                        filterType = new ArrayList<>();
                        filterType.add(especieGardenEntity.getPlantingLocal());

                        // Exactly two options: the stored place and the other one. Any stored
                        // value other than Chão gets Chão as the alternative, so the first item is
                        // always the one selected by default.
                        if (especieGardenEntity.getPlantingLocal().equals("Chão"))
                            filterType.add("Vaso");
                        else
                            filterType.add("Chão");

                        // A new adapter on each load resets the selection to position 0. The
                        // item-selected listener then sets selectedLocalePlantation to the stored
                        // place.
                        adFilterType = new ArrayAdapter<String>(EditSpecieActivity.this, android.R.layout.simple_dropdown_item_1line, filterType);
                        spLocalePlantation.setAdapter(adFilterType);
                        break;
                    // Code 1 offers a retry. Other codes only hide the overlay, leaving the
                    // previous data or an empty form.
                    case 1:
                        Snackbar.make(llWithoutGardenImage, "Ocorreu um erro carregar as informações da espécie.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncSpecieByGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                }
            }
        }

    }


}
