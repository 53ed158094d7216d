/*
 * Lets a signed-in user send a suggestion or complaint made of a type chosen from a server-loaded
 * spinner, a free-text description and an optional picture. onCreate reads the saved token, starts
 * loading the types in the background and wires the click handlers. A picture goes through pick,
 * an optional read-permission request, crop, a size check, and then background compression and
 * Base64 encoding; the result is kept in the image field as a data URI. The send button validates
 * the form and then posts the type id, description, image, OS release and device model as a form.
 * The image field, the token and the list that backs the spinner adapter are shared by the
 * handlers and the background tasks.
 */
package br.com.prilatix.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownAdapter;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.ResultDropdownEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewSuggestionClaimActivity extends AppCompatActivity {

    private ImageView ivPicture, ivMoreInfo, ivRefresh;
    private LinearLayout llImage;
    private Spinner spTypeSuggestion;
    private EditText etDescription;
    private TextView tvErrorDescription;
    private Button btSend;
    /**
     * Holds the data URI of the attached picture, or an empty string when there is none; the empty
     * string is still posted as the imagem field.
     */
    private String image = "";
    /**
     * Keeps the picked image across the read-permission request so onRequestPermissionsResult can
     * start the crop once access is granted.
     */
    private Uri cropImageUri;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate and sent as the Authentication header on both requests; it is null if
     * the preference key was never written.
     */
    private String token;
    private SpinnerDropdownAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so the dropdown task refills it in place
     * and notifies the adapter rather than assigning a new list.
     */
    private List<DropdownEntity> typeSuggestionEntitties;
    private Tracker tracker;
    /**
     * pbLoadImage shows while a picture is being compressed; pbLoad takes the place of the refresh
     * icon while the types load.
     */
    private ProgressBar pbLoadImage, pbLoad;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_suggestion_claim);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The preferences file and key must match the ones where the login flow stores the user
        // token.
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);
        ivPicture = (ImageView) findViewById(R.id.ivPicture);
        ivMoreInfo = (ImageView) findViewById(R.id.ivMoreInfo);
        llImage = (LinearLayout) findViewById(R.id.llImage);
        pbLoadImage = (ProgressBar) findViewById(R.id.pbLoadImage);
        spTypeSuggestion = (Spinner) findViewById(R.id.spTypeSuggestion);
        etDescription = (EditText) findViewById(R.id.etDescription);
        btSend = (Button) findViewById(R.id.btSend);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        pbLoad = (ProgressBar) findViewById(R.id.pbLoad);
        tvErrorDescription = (TextView) findViewById(R.id.tvErrorDescription);

        // The list starts empty, so the spinner shows nothing and validate fails until the first
        // successful load adds entries.
        typeSuggestionEntitties = new ArrayList<>();

        adapter = new SpinnerDropdownAdapter(this, typeSuggestionEntitties);
        spTypeSuggestion.setAdapter(adapter);

        // This tracker is reused for the screen view in onStart and for the send event below.
        this.tracker = Utilities.getTrackerGA(getApplicationContext(), "SUGESTÕES E RECLAMAÇÕES");

        // Only the first load checks connectivity; after the no-internet toast the refresh icon is
        // the way to try again.
        if (Utilities.verifyConnection(getApplicationContext())) {

            new AsyncDropdownTypeSuggestion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        }

        // When storage permission is missing, this branch requests write and read access but does
        // not open the picker.
        llImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utilities.isStoragePermissionGranted(getApplicationContext())) {
                    CropImage.startPickImageActivity(NewSuggestionClaimActivity.this);
                } else {
                    ActivityCompat.requestPermissions(NewSuggestionClaimActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            Constants.REQUEST_STORAGE_PERMISSION);
                }

            }
        });

        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // validate marks each invalid field and returns false, in which case nothing is
                // tracked or sent.
                if (validate()) {

                     tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("TELA ADIÇÃO DE SUGESTÕES")
                                .setAction("ADICIONAR")
                                .setLabel("CONFIRMAÇÃO DE NOVA SUGESTÃO")
                                .setValue(1)
                                .build());

                    String version = Build.VERSION.RELEASE;
                    String model = Build.MODEL;
                    // The chosen type is read from the adapter at the spinner's position; validate
                    // has already rejected the placeholder at position 0.
                    DropdownEntity d = (DropdownEntity)adapter.getItem(spTypeSuggestion.getSelectedItemPosition());

                    // The values are captured at click time, so later edits to the form do not
                    // change this request or its retries.
                    new AsyncSendSuggestions(
                            d.getId(),
                            etDescription.getText().toString(),
                            image,
                            version,
                            model
                            ).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }

            }
        });

        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A manual refresh reloads the types without the connectivity check that onCreate
                // does.
                new AsyncDropdownTypeSuggestion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        ivMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater layoutInflater = getLayoutInflater();
                // The popup layout offers two actions, replacing the picture or removing it.
                View view = layoutInflater.inflate(R.layout.dialog_more_info_specie, null);
                final PopupWindow popup = new PopupWindow(ivMoreInfo.getContext());
                popup.setContentView(view);
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);

                // Anchored below ivMoreInfo with a vertical offset of -36 pixels, so it overlaps
                // the icon slightly.
                popup.showAsDropDown(ivMoreInfo, 0, -36);

                LinearLayout llChangeImage = (LinearLayout) view.findViewById(R.id.llChangeImage);
                LinearLayout llDeleteImage = (LinearLayout) view.findViewById(R.id.llDeleteImage);

                llChangeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utilities.isStoragePermissionGranted(getApplicationContext())) {
                            CropImage.startPickImageActivity(NewSuggestionClaimActivity.this);
                        } else {
                            ActivityCompat.requestPermissions(NewSuggestionClaimActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    Constants.REQUEST_STORAGE_PERMISSION);
                        }
                        popup.dismiss();
                    }
                });

                llDeleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the field means the next send posts an empty imagem, and the
                        // placeholder view appears again so a new picture can be picked.
                        image = "";
                        ivPicture.setVisibility(View.GONE);
                        llImage.setVisibility(View.VISIBLE);
                        popup.dismiss();
                    }
                });

            }
        });

    }

    /**
     * Fetches the suggestion types; doInBackground returns null on any failure and onPostExecute
     * decides what the spinner shows.
     */
    class AsyncDropdownTypeSuggestion extends AsyncTask<Void, Void, ResultDropdownEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding the refresh icon while loading keeps a second load from starting over the
            // first.
            pbLoad.setVisibility(View.VISIBLE);
            ivRefresh.setVisibility(View.GONE);
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... params) {

            try {

                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownSuggestionType))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    return null;
                } else {
                    try {
                        // Gson parses the body as a stream; the finally block closes the response
                        // even when parsing throws.
                        return new Gson().fromJson(new InputStreamReader(response.body().byteStream()), ResultDropdownEntity.class);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                // Exceptions are only logged, and the null that follows is reported as a failure
                // in onPostExecute.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(ResultDropdownEntity resultEntity) {
            super.onPostExecute(resultEntity);

            pbLoad.setVisibility(View.GONE);
            ivRefresh.setVisibility(View.VISIBLE);

            // Only code 0 counts as success; a null result or any other code shows a toast and
            // leaves the current entries unchanged.
            if (resultEntity != null && resultEntity.getCode() == 0) {

                // Clearing first keeps repeated refreshes from stacking duplicate entries.
                typeSuggestionEntitties.clear();

                // The placeholder with id "0" is always at position 0; validate relies on that id
                // to tell that no type was chosen.
                DropdownEntity d = new DropdownEntity("0", "Selecione...");
                typeSuggestionEntitties.add(d);

                for (DropdownEntity dropdownEntity : resultEntity.getResult()) {
                    typeSuggestionEntitties.add(dropdownEntity);
                }

                adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(getApplicationContext(), "Não foi possível listar os tipos de sugestões/reclamações", Toast.LENGTH_LONG).show();

            }

        }
    }

    /**
     * Posts one suggestion; the values are stored in fields so that a retry can build a new task
     * with exactly the same data.
     */
    class AsyncSendSuggestions extends AsyncTask<Void, Void, SimpleResultEntity> {

        ProgressDialog pd;
        String idType, description, image, version, model;

        public AsyncSendSuggestions(String idType, String description, String image, String version, String model){
            super();
            this.idType = idType;
            this.description = description;
            // This field shadows the activity's image, so the task and its retries keep the
            // picture captured at click time.
            this.image = image;
            this.version = version;
            this.model = model;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by a touch or by back, which blocks input until
            // onPostExecute dismisses it.
            pd = new ProgressDialog(NewSuggestionClaimActivity.this);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            try {

                // Connect, write and read timeouts of 300 seconds each leave room for a long
                // Base64 image body.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(300L, TimeUnit.SECONDS)
                        .writeTimeout(300L, TimeUnit.SECONDS)
                        .readTimeout(300L, TimeUnit.SECONDS)
                        .build();

                // Form field names are the server's; android is always the string "true" and
                // versao carries Build.VERSION.RELEASE.
                RequestBody formBody = new FormBody.Builder()
                        .add("imagem",image)
                        .add("mensagem", description)
                        .add("sugestaoTipo", idType)
                        .add("android", String.valueOf(true))
                        .add("versao", String.valueOf(version))
                        .add("aparelho", model)
                        .build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.suggestion))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    return null;
                } else {
                    try {
                        return new Gson().fromJson(new InputStreamReader(response.body().byteStream()), SimpleResultEntity.class);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(SimpleResultEntity entity) {
            super.onPostExecute(entity);

            // The dialog is dismissed before either outcome is handled.
            Utilities.dismissDialog(pd);

            // A null entity means a network or parse failure; retry creates a new task because an
            // AsyncTask instance can run only once.
            if (entity == null) {

                Snackbar.make(btSend, "Ocorreu um erro ao cadastrar sua sugestão/reclamação.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncSendSuggestions(idType, description, image, version, model)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();

            } else {

                switch (entity.getCode()) {
                    // On success the user is told, and the screen closes with the same transition
                    // that backScreen uses.
                    case 0:
                        Toast.makeText(getApplicationContext(), "Sugestão cadastada com sucesso!", Toast.LENGTH_LONG).show();
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    // Any nonzero code gets the same retry Snackbar as a network failure.
                    default:
                        Snackbar.make(btSend, "Ocorreu um erro ao cadastrar sua sugestão/reclamação.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncSendSuggestions(idType, description, image, version, model)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                }

            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the Up arrow included, is handled as back and reports
        // RESULT_CODE_BACK_NOTHING.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    private void backScreen(int resultCode) {

        setResult(resultCode);
        finish();
        // The transition is set after finish so that it applies to this activity's closing
        // animation.
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // First stage: the chooser returned a picked image from the camera or gallery.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE
                && resultCode == RESULT_OK) {

            // Resolves the picked content to a Uri whether it came from the camera or the gallery.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // Only read permission is asked for, under request code 201. The crop is started
                // from onRequestPermissionsResult once it is granted.
                cropImageUri = imageUri;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }

        }

        // Second stage: the cropper returned, either with a cropped file or with an error.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();

                // The cropped output is checked on disk by its file size, before any decoding into
                // memory.
                File file = new File(resultUri.getPath());
                // An oversized image only shows a dialog, and any image attached before is kept.
                if (file.length() > Constants.MAX_SIZE_IMAGE) {

                    final Dialog dialog = Utilities.getDialogMessage(NewSuggestionClaimActivity.this, "Imagem Muito Grande",
                            "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();

                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                } else {
                    // Compression and encoding run off the main thread; the result reaches the
                    // image field in onPostExecute.
                    new AsyncLoadBitMapToBase64(resultUri)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // A crop error shows a generic toast; any other result code, such as a cancel, is
                // ignored.
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Launch crop on the image using Android Image Cropper.
     */
    private void startCropImageActivity(Uri imageUri) {
        // The cropper's result comes back to onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri).start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the read request from the pick flow resumes the crop, and only when a Uri was
        // stored and the first result is a grant; a denial does nothing.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE && cropImageUri != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(cropImageUri);
        }
    }

    /**
     * Compresses the cropped file and encodes it as Base64 text for the form; null is returned on
     * any failure.
     */
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String> {

        /**
         * Kept as a field so onPostExecute shows the same bitmap that was encoded.
         */
        Bitmap decoded;
        Uri uri;

        public AsyncLoadBitMapToBase64(Uri uri) {
            super();
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {

                // Compressor scales the image to fit within 1280 by 720 at quality 80, which keeps
                // the Base64 body far smaller than the raw file.
                decoded = new Compressor.Builder(NewSuggestionClaimActivity.this)
                        .setMaxWidth(1280).setMaxHeight(720).setQuality(80)
                        .build().compressToBitmap(new File(uri.getPath()));

                result = ImageUtil.convert(decoded);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String base64) {
            super.onPostExecute(base64);

            pbLoadImage.setVisibility(View.GONE);

            // A null or empty string means encoding failed; the toast appears and the previous
            // image stays attached.
            if (base64 != null && !base64.isEmpty()) {
                // The JPEG data URI prefix goes in front of the Base64 text, and the picture view
                // takes the place of the placeholder.
                NewSuggestionClaimActivity.this.image = "data:image/jpeg;base64," + base64;
                ivPicture.setImageBitmap(decoded);
                ivPicture.setVisibility(View.VISIBLE);
                llImage.setVisibility(View.GONE);
            } else {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A screen view is sent on every start, including when returning from the picker or the
        // cropper.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Checks every field instead of stopping at the first error, so all problems are marked at
     * once; the marks clear after three seconds.
     */
    private boolean validate() {

        boolean result = true;

        String description = etDescription.getText().toString();
        if (description.isEmpty()) {

            result = false;

            tvErrorDescription.setVisibility(View.VISIBLE);
            tvErrorDescription.setText("Campo obrigatório");
            etDescription.setBackgroundResource(R.drawable.shape_edit_text_error);

        }

        // An empty list, as after a failed type load, also fails validation.
        if (typeSuggestionEntitties.size() > 0) {

            DropdownEntity d = (DropdownEntity)adapter.getItem(spTypeSuggestion.getSelectedItemPosition());
            // Id "0" is the placeholder added in the dropdown task's onPostExecute.
            if (d.getId().equals("0")) {

                result = false;

                spTypeSuggestion.setBackgroundResource(R.drawable.layer_dropdown_error);

            }

        } else {

            result = false;

            spTypeSuggestion.setBackgroundResource(R.drawable.layer_dropdown_error);

        }

        // Runs on every call, valid or not, and resets both fields' styles after 3000 ms; it posts
        // to the main thread because validate runs from a click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                etDescription.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorDescription.setVisibility(View.INVISIBLE);
                tvErrorDescription.setText("");

                spTypeSuggestion.setBackgroundResource(R.drawable.layer_dropdown);

            }
        }, 3000);

        return result ? true : false;

    }

}
