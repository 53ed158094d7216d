/*
 * Lets the user attach an optional cropped photo and a required description, then posts both as a
 * form to one of two server endpoints. The intent extra "VALUE" selects the endpoint, the screen
 * reached on success and the screen reached on back. A tap on the image area (or "change" in the
 * popup) opens the picker, or asks for storage permission first. onActivityResult passes the
 * picked image to the cropper, rejects crops over 3 MB and hands the rest to
 * AsyncLoadBitMapToBase64, which stores a string form in discoverByEmailEntity. The send button
 * validates the text and starts one of the two send tasks, which read that same entity and the
 * stored token.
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
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.DiscoverByEmailEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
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

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EmailToDiscoverActivity extends AppCompatActivity {

    /**
     * Read once in onCreate from the "userToken" preference and sent as the Authentication header;
     * null if the preference was never written.
     */
    private String token;
    /**
     * Holds a picked image URI only while read permission is pending, so
     * onRequestPermissionsResult can start cropping it once granted.
     */
    private Uri cropImageUri;
    private SharedPreferences preferences;
    private LinearLayout llImageSpecie;
    private ImageView ivSpeciePicture;
    private ImageView ivMoreInfo;
    private EditText etDescription;
    /**
     * State shared by the image task (sets the image), the popup's delete option (clears it), the
     * send handler (sets the description) and both send tasks (read both fields).
     */
    private DiscoverByEmailEntity discoverByEmailEntity;
    private Button btSendDiscoverSpecie;
    private ProgressBar pbLoadImage;
    private TextView tvTitle;
    private Tracker tracker;
    /**
     * Must be present in the intent: it is dereferenced in onCreate, in the send handler and in
     * backScreen without a null check.
     */
    private String value;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_to_discover);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        llImageSpecie = (LinearLayout) findViewById(R.id.llImageSpecie);
        ivSpeciePicture = (ImageView) findViewById(R.id.ivSpeciePicture);
        pbLoadImage = (ProgressBar) findViewById(R.id.pbLoadImage);
        etDescription = (EditText) findViewById(R.id.etDescription);
        btSendDiscoverSpecie = (Button) findViewById(R.id.btSendDiscoverSpecie);
        ivMoreInfo = (ImageView) findViewById(R.id.ivMoreInfo);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        value = getIntent().getStringExtra("VALUE");

        // Only "hortalica" gets the vegetable title, while the send handler and backScreen take
        // the species path only for "especie". Any other value therefore shows the species title
        // but uses vegetable requests and navigation.
        if(value.equals("hortalica")){
            tvTitle.setText("Descobrir Hortaliça");
        }else{
            tvTitle.setText("Descobrir Espécie");
        }

        // A fresh entity per creation, so the image starts null and the form sends "" for it until
        // a picture is processed.
        discoverByEmailEntity = new DiscoverByEmailEntity();
        tracker = Utilities.getTrackerGA(getApplicationContext(),"ESPECIE");

        llImageSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If storage permission is already granted, the picker opens at once; otherwise
                // both storage permissions are requested and the picker is not opened on this tap.
                if(Utilities.isStoragePermissionGranted(getApplicationContext()))
                    CropImage.startPickImageActivity(EmailToDiscoverActivity.this);
                else
                    ActivityCompat.requestPermissions(EmailToDiscoverActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
            }
        });

        ivMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inflated with no parent because the PopupWindow, not a view group, hosts it.
                View view = getLayoutInflater().inflate(R.layout.dialog_more_info_specie, null);

                final PopupWindow popup = new PopupWindow(ivMoreInfo.getContext());

                popup.setContentView(view);
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Outside-touchable plus focusable lets a tap outside or the back key dismiss the
                // popup. The background drawable is set because older platforms only dismiss on
                // outside touch when one is present.
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // The -36 pixel vertical offset pulls the dropdown up so it overlaps the info icon
                // instead of hanging below it.
                popup.showAsDropDown(ivMoreInfo, 0, -36);


                LinearLayout llChangeImage = (LinearLayout) view.findViewById(R.id.llChangeImage);
                LinearLayout llDeleteImage = (LinearLayout) view.findViewById(R.id.llDeleteImage);

                llChangeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Utilities.isStoragePermissionGranted(getApplicationContext()))
                            CropImage.startPickImageActivity(EmailToDiscoverActivity.this);
                        else
                            ActivityCompat.requestPermissions(EmailToDiscoverActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);

                        // Dismissed after the picker or permission request is launched, so the
                        // popup is gone when the user returns.
                        popup.dismiss();
                    }
                });

                llDeleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Clearing the image makes both send tasks post an empty "imagem" field,
                        // and the image area is shown again so a new one can be picked.
                        discoverByEmailEntity.setImage(null);
                        ivSpeciePicture.setVisibility(View.GONE);
                        llImageSpecie.setVisibility(View.VISIBLE);

                        popup.dismiss();
                    }
                });
            }
        });

        btSendDiscoverSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The analytics event is sent on every tap, before validation, so rejected or
                // offline attempts are counted too.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA ESPECIE")
                        .setAction("ENVIAR EMAIL")
                        .setLabel("EMAIL PARA PESQUISAR DE ESPECIE")
                        .setValue(1)
                        .build());

                String description = etDescription.getText().toString();

                // Only a zero-length string is rejected; a description of spaces passes and is
                // sent as typed.
                if(description.isEmpty() && description.equals(""))
                    Snackbar.make(llImageSpecie, "Faça uma pequena descrição de sua planta para que possamos te ajudar!", Snackbar.LENGTH_LONG).show();
                else {
                    // Stored before the connectivity check, so a retry from the error snackbar
                    // posts this text even if the field is later edited.
                    discoverByEmailEntity.setDescription(description);
                    if(Utilities.verifyConnection(getApplicationContext())){

                        // Each tap creates a new task because an AsyncTask instance can execute
                        // only once; the thread pool lets it run alongside an image task.
                        if(value.equals("especie")){
                            new AsyncSendDiscoverEmail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }else{
                            new AsyncSendEmailVegetable().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }else
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.noInternet),Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Every menu item, not just home/up, is treated as back navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is reported each time the activity becomes visible, including returns from
        // the picker and cropper.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Rather than just finishing, this starts the matching discover screen explicitly and then
     * finishes. The transition override comes after both so it applies to this switch.
     */
    private void backScreen(){

        Intent intent;

        if(value.equals("especie")){
            intent = new Intent(this, DiscoverSpecieActivity.class);
        }else{
            intent = new Intent(this, DiscoverVegetableActivity.class);
        }

        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // First stage: the picker result is turned into a URI and sent to the cropper, whose own
        // result arrives below under a different request code.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                // Some picked URIs need read-storage permission to open. In that case the request
                // is made here, and cropping starts once it is granted.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    cropImageUri = imageUri;
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                } else {
                    startCropImageActivity(imageUri);
                }
            }
        }

        // Second stage: the cropper's result, which holds either an output URI or an error.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                Uri resultUri = result.getUri();

                // The cropped output is read as a local file path taken from the result URI, both
                // for the size check here and for compression later.
                File file = new File(resultUri.getPath());

                // The limit is 3 × 1024 × 1024 = 3,145,728 bytes. For example, a 3,200,000-byte
                // crop shows the dialog and is dropped, while a 3,000,000-byte crop goes on to
                // compression.
                if(file.length() > 1024*1024*3){
                    final Dialog dialog = Utilities.getDialogMessage(this, "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();

                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }else{
                    // The file is compressed and converted off the main thread; the preview and
                    // entity update only when it finishes.
                    new AsyncLoadBitMapToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getApplicationContext(),"Ocorreu um erro ao processar a imagem, tente novamente!",Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri).start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on the cropper's permission request with a stored URI, and only when the first
        // permission was granted. An empty grant array, as on a cancelled request, is ignored.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE && cropImageUri != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(cropImageUri);
        }
    }

    /**
     * Posts the entity to the vegetable endpoint. On success (code 0) it opens
     * NewVegetableActivity and finishes; on failure it offers a retry that reposts the same
     * entity.
     */
    class AsyncSendEmailVegetable extends AsyncTask<Void, Void, SimpleResultEntity> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(EmailToDiscoverActivity.this);
            pd.setCanceledOnTouchOutside(false);
            // Not cancelable either way, so the user cannot leave or resend while the request is
            // in flight.
            pd.setCancelable(false);
            pd.setMessage("Enviando...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            // Stays null on any failure (network error, bad body, parse error), and onPostExecute
            // treats null as a failed send.
            SimpleResultEntity result = null;

            try {

                OkHttpClient okHttpClient = new OkHttpClient();
                // A null image is sent as an empty string. The description is always set
                // beforehand because only the send handler starts this task, right after storing
                // it.
                FormBody formBody = new FormBody.Builder()
                        .add("imagem", discoverByEmailEntity.getImage() == null? "" : discoverByEmailEntity.getImage())
                        .add("descricao", discoverByEmailEntity.getDescription())
                        .build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.sendDiscoverEmailVegetable))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                // A blocking call, which is acceptable here because doInBackground runs off the
                // main thread.
                Response response = okHttpClient.newCall(request).execute();

                if (response != null){

                    try {
                        // The body is parsed whatever the HTTP status, so an error page that is
                        // not valid JSON throws and falls into the catch, leaving result null.
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());

                        Gson gson = new Gson();
                        // Gson returns null for an empty body, which takes the same error path as
                        // a failed request.
                        result = gson.fromJson(streamReader, SimpleResultEntity.class);
                    } finally {
                        // Closing in finally releases the connection even when parsing throws.
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // The progress dialog goes away before any message is shown, on both outcomes.
            Utilities.dismissDialog(pd);

            if (result == null) {
                Snackbar.make(btSendDiscoverSpecie, "Ocorreu um erro ao enviar os dados da sua hortaliça.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries rebuild the task and resend whatever the entity holds now,
                        // including any image changed since.
                        new AsyncSendEmailVegetable().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {

                // Only code 0 counts as success; every other code gets the same retry snackbar as
                // a missing result.
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Solicitação de ajuda enviada com sucesso!",Toast.LENGTH_LONG).show();

                        // On success the activity finishes, so back from the next screen does not
                        // return to this form.
                        Intent intent = new Intent(EmailToDiscoverActivity.this, NewVegetableActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    default:

                        Snackbar.make(btSendDiscoverSpecie, "Ocorreu um erro ao enviar os dados da sua hortaliça.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncSendEmailVegetable().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();

                        break;
                }
            }
        }
    }


    /**
     * Same request and result handling as the vegetable task, but it posts to the species URL,
     * uses species wording and opens NewSpecieActivity on code 0.
     */
    class AsyncSendDiscoverEmail extends AsyncTask<Void, Void, SimpleResultEntity> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(EmailToDiscoverActivity.this);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage("Enviando...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            SimpleResultEntity result = null;

            try {

                OkHttpClient okHttpClient = new OkHttpClient();
                // Same fields as the vegetable form: an empty image when none is set, plus the
                // description saved by the send handler.
                FormBody formBody = new FormBody.Builder()
                        .add("imagem", discoverByEmailEntity.getImage() == null? "" : discoverByEmailEntity.getImage())
                        .add("descricao", discoverByEmailEntity.getDescription())
                        .build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.sendDiscoverEmail))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = okHttpClient.newCall(request).execute();

                if (response != null){

                    try {
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());

                        Gson gson = new Gson();
                        result = gson.fromJson(streamReader, SimpleResultEntity.class);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            Utilities.dismissDialog(pd);

            if (result == null) {
                Snackbar.make(btSendDiscoverSpecie, "Ocorreu um erro ao enviar os dados da sua espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncSendDiscoverEmail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {

                // As in the vegetable task, only code 0 counts as success and any other code
                // offers a retry.
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Solicitação de ajuda enviada com sucesso!",Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(EmailToDiscoverActivity.this, NewSpecieActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    default:

                        Snackbar.make(btSendDiscoverSpecie, "Ocorreu um erro ao enviar os dados da sua espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncSendDiscoverEmail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();

                        break;
                }
            }
        }
    }

    /**
     * Compresses the cropped file into a bitmap and converts it with ImageUtil.convert in the
     * background, then shows the bitmap and stores the string on the main thread.
     */
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String> {

        Uri uri;
        /**
         * Written in doInBackground and read in onPostExecute for the preview. AsyncTask runs
         * these in order, so the value is visible when read.
         */
        Bitmap decoded;

        public AsyncLoadBitMapToBase64(Uri uri){
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shows during compression; the image area stays visible until a result
            // arrives.
            pbLoadImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            String resultLoadImage = null;

            try{
                // Scales the image down to fit within 1280×720 and re-encodes it at quality 80.
                // This bounds what the send tasks post, even for crops just under the 3 MB limit.
                decoded = new Compressor.Builder(EmailToDiscoverActivity.this)
                        .setMaxWidth(1280)
                        .setMaxHeight(720)
                        .setQuality(80)
                        .build()
                        .compressToBitmap(new File(uri.getPath()));
                resultLoadImage = ImageUtil.convert(decoded);

            }catch (Exception e){
                e.printStackTrace();
            }

            return resultLoadImage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pbLoadImage.setVisibility(View.GONE);

            // An exception leaves the result null; null and empty are both reported as a
            // processing error, and the previous image, if any, stays set.
            if (result == null || result.isEmpty()) {
                Toast.makeText(getApplicationContext(),"Ocorreu um erro ao processar a imagem, tente novamente!",Toast.LENGTH_LONG).show();
            } else {
                // Replaces any earlier image, so only the most recent successful pick is sent.
                discoverByEmailEntity.setImage(result);
                ivSpeciePicture.setImageBitmap(decoded);
                ivSpeciePicture.setVisibility(View.VISIBLE);
                llImageSpecie.setVisibility(View.GONE);
            }
        }
    }
}
