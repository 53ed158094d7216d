/*
 * Shows one kitchen garden: the garden passed in the launching intent gives the id, and a
 * background GET with the stored user token fetches the full record, which fills the title and the
 * photo gallery above three tabs. A popup menu and the empty-gallery placeholder lead to three
 * flows, each run by an inner AsyncTask whose onPostExecute updates this activity's views. Adding
 * a photo goes through pick, crop, size check, compression to base64, a POST upload, then a fresh
 * fetch. Editing opens another screen for a result and refetches on return, and deleting asks for
 * confirmation, sends a DELETE and then closes the screen. The static update flag and backScreen
 * decide which result code the caller gets, and Back first returns to the first tab before
 * finishing.
 */
package br.com.prilatix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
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
import br.com.prilatix.adapter.KitchenGardenGalleryAdapter;
import br.com.prilatix.adapter.ViewPager.ViewPagerAdapterKitchenGarden;
import br.com.prilatix.entity.Garden.SimpleGardenEntity;
import br.com.prilatix.entity.KitchenGarden.KitchenGardenEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.helper.SlidingTabLayout;
import br.com.prilatix.helper.SlidingTabLayoutGarden;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class KitchenGardenActivity extends AppCompatActivity {

    /**
     * Set in onCreate from the intent extra "HORTA". Because it is static it is shared by every
     * instance and keeps its value after this activity finishes; each onCreate overwrites it.
     */
    public static SimpleGardenEntity kitchenGarden;
    /**
     * Copied from kitchenGarden in onCreate. AsyncKitchenGardenById reads this static field
     * directly when building its URL, and the delete flow passes it to AsyncRemoveKitchenGarden.
     */
    public static String idKitchenGarden;
    /**
     * Only this class's edit-result path sets this to true, and onCreate resets it when the screen
     * is first opened.
     * Because it is static, the value outlives this activity instance.
     */
    public static boolean update;
    private ViewPagerAdapterKitchenGarden adapter;
    /**
     * Tab titles passed to the pager adapter; Numboftabs must equal this array's length, three
     * here.
     */
    private CharSequence Titles[]={"Hortaliças","Notificações","Indicações"};
    private int Numboftabs =3;
    /**
     * Read from preferences under "userToken" and sent as the Authentication header; null when the
     * key was never stored.
     */
    private String token;
    private SharedPreferences preferences;
    private ViewPager pager;
    private SlidingTabLayoutGarden tabs;
    private LinearLayout llTransparenceLoad;
    /**
     * Null until the first fetch that returns code 0; the edit, upload and post-upload reload
     * paths all read it.
     */
    private KitchenGardenEntity kitchenGardenEntity;
    private TextView tvGardenTitle;
    private ViewPager vpGardenGallery;
    private LinearLayout llWithoutGardenImage;
    private ImageView ivMenuGarden;
    private TextView tvWithoutGardenImage;
    private ProgressBar pbLoadImage;
    private Tracker tracker;
    private KitchenGardenGalleryAdapter adapterImage;
    /**
     * Holds the picked image only while the read-storage permission request is pending, so
     * onRequestPermissionsResult can start cropping with it once access is granted.
     */
    private Uri cropImageUri;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that library's font handling applies to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_garden);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);
        tracker = Utilities.getTrackerGA(getApplicationContext(),"HORTA");
        // The launching intent must carry a SimpleGardenEntity under "HORTA"; the next line
        // dereferences it without a null check.
        kitchenGarden = (SimpleGardenEntity) getIntent().getSerializableExtra("HORTA");
        idKitchenGarden = kitchenGarden.getId();
        // A null bundle means a fresh open rather than a recreation, so only then is the
        // list-changed flag cleared; a recreated activity keeps a pending true value.
        if (savedInstanceState == null) {
            update = false;
        }
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);
        tvGardenTitle = (TextView) findViewById(R.id.tvGardenTitle);
        vpGardenGallery = (ViewPager) findViewById(R.id.vpGardenGallery);
        llWithoutGardenImage = (LinearLayout) findViewById(R.id.llWithoutGardenImage);
        ivMenuGarden = (ImageView) findViewById(R.id.ivMenuGarden);
        tvWithoutGardenImage = (TextView) findViewById(R.id.tvWithoutGardenImage);
        tvWithoutGardenImage.setText("Adicione fotos da sua Horta");
        pbLoadImage = (ProgressBar) findViewById(R.id.pbLoadImage);
        adapter = new ViewPagerAdapterKitchenGarden(getSupportFragmentManager(),Titles,Numboftabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        tabs = (SlidingTabLayoutGarden) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        // The colorizer returns the same colour for every position, so all three tab indicators
        // look alike.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_color);
            }
        });
        tabs.setViewPager(pager);

        // The first fetch runs only with a non-empty token and a working connection; otherwise the
        // title and gallery stay as the layout defines them and the menu actions have no entity to
        // work with.
        if (token != null && !token.isEmpty()){
            if (Utilities.verifyConnection(getApplicationContext())) {
                new AsyncKitchenGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
            }
        }

        ivMenuGarden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is inflated and wired on every tap of the menu icon, so no popup
                // state carries over between taps.
                View popupView = getLayoutInflater().inflate(R.layout.dialog_more_info_garden, null);

                final PopupWindow popup = new PopupWindow(ivMenuGarden.getContext());
                popup.setContentView(popupView);
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // Shown under the icon and moved 36 pixels up by the negative y offset.
                popup.showAsDropDown(ivMenuGarden, 0, -36);

                LinearLayout llAddPhoto = (LinearLayout) popupView.findViewById(R.id.llAddPhoto);
                LinearLayout llEditKitchenGarden = (LinearLayout) popupView.findViewById(R.id.llEditGarden);
                LinearLayout llDeleteKitchenGarden = (LinearLayout) popupView.findViewById(R.id.llDeleteGarden);
                TextView tvEdit = (TextView) popupView.findViewById(R.id.tvEdit);
                TextView tvDelete = (TextView) popupView.findViewById(R.id.tvDelete);

                tvEdit.setText("Editar Horta");
                tvDelete.setText("Excluir Horta");

                llAddPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // With storage access the image picker opens at once; otherwise the
                        // request goes out with REQUEST_STORAGE_PERMISSION, and
                        // onRequestPermissionsResult opens the picker if it is granted.
                        if (Utilities.isStoragePermissionGranted(getApplicationContext())) {
                            CropImage.startPickImageActivity(KitchenGardenActivity.this);
                        }else{
                            ActivityCompat.requestPermissions(KitchenGardenActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                    Constants.REQUEST_STORAGE_PERMISSION);
                        }

                        popup.dismiss();
                    }
                });

                llEditKitchenGarden.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent editKitchenGarden = new Intent(KitchenGardenActivity.this, EditKitchenGardenActivity.class);
                        // Passes the entity from the last successful fetch; before any fetch
                        // succeeds this extra is null.
                        editKitchenGarden.putExtra("HORTABYID", kitchenGardenEntity);
                        // The editor's answer comes back to onActivityResult under
                        // REQUEST_CODE_EDIT_KITCHEN_GARDEN, where RESULT_CODE_BACK_LIST triggers a
                        // refetch.
                        startActivityForResult(editKitchenGarden, Constants.REQUEST_CODE_EDIT_KITCHEN_GARDEN);
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("TELA HORTA")
                                .setAction("ABRIR")
                                .setLabel("EDITAR HORTA")
                                .setValue(1)
                                .build());
                        popup.dismiss();
                        popup.dismiss();
                    }
                });

                llDeleteKitchenGarden.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // The helper dialog's layout has to contain tvCancel and tvOk, which are
                        // looked up right after it is shown.
                        final Dialog d = Utilities.getDialogMessageDecision(KitchenGardenActivity.this,"Excluir Horta","Tem certeza que deseja excluir sua horta?");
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


                                // The analytics event is sent on confirmation, before the
                                // connection check, so it is recorded even when the delete never
                                // starts.
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("TELA HORTA")
                                        .setAction("EXCLUIR")
                                        .setLabel("EXCLUIR HORTA")
                                        .setValue(1)
                                        .build());

                                if (token != null) {

                                    if (Utilities.verifyConnection(getApplicationContext())) {

                                        // Runs with the static id; on success the task itself sets
                                        // the result and finishes the activity.
                                        new AsyncRemoveKitchenGarden(token,idKitchenGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    } else {

                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                                    }
                                }




                                // The confirm dialog closes right away; progress and outcome are
                                // then shown by the delete task's own dialog and messages.
                                d.dismiss();
                            }
                        });


                        // The popup is dismissed as soon as the confirm dialog appears, whatever
                        // the user then chooses.
                        popup.dismiss();
                    }
                });

            }
        });

        // When the gallery is empty, the placeholder starts the same pick-or-request-permission
        // flow as the popup's add-photo entry.
        llWithoutGardenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.isStoragePermissionGranted(getApplicationContext())) {
                    CropImage.startPickImageActivity(KitchenGardenActivity.this);
                }else{
                    ActivityCompat.requestPermissions(KitchenGardenActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            Constants.REQUEST_STORAGE_PERMISSION);
                }
            }
        });

        if (!Utilities.isStoragePermissionGranted(getApplicationContext())) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMERA_PERMISSION);
        }
    }




    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        // Cropping returns to onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE, where the
        // size check and upload chain begin.
        CropImage.activity(imageUri)
                .start(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every onStart, including returns from the picker, cropper and editor, so one
        // visit can log several screen views.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each case matches one permission request made in this activity; any other request code
        // is ignored.
        switch (requestCode) {
            case CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE:
                // Only the first grant result is checked, and an empty array counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // required permissions granted, start crop image activity
                    CropImage.startPickImageActivity(this);
                } else {
                    Toast.makeText(this, "Cancelando, precisamos de acesso à sua câmera para continuar", Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQUEST_CAMERA_PERMISSION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
                    Toast.makeText(getApplicationContext(),"Precisamos de permissão da câmera para adicionar fotos.",Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQUEST_STORAGE_PERMISSION:
                // Two permissions were requested but only the first result (write access) decides;
                // an empty array, as from an interrupted request, is treated as a denial.
                if(grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
                    Toast.makeText(getApplicationContext(),"Para adicionar fotos da sua horta, você precisa liberar o acesso à câmera",Toast.LENGTH_LONG).show();
                }else{
                    CropImage.startPickImageActivity(this);
                }
                break;
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // Cropping resumes only if onActivityResult stored a picked image before asking;
                // without one, a grant here does nothing.
                if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(cropImageUri);
                }
                break;

        }
    }

    /**
     * On load image button click, start pick image chooser activity.
     */
    @SuppressLint("NewApi")
    public void onSelectImageClick(View view) {
        // Asks the crop library whether camera access must be requested first; that request's
        // answer lands in the CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE case, which then opens the
        // picker. The lint suppression covers the activity requestPermissions call, which exists
        // from API 23.
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            // request permissions and handle the result in onRequestPermissionsResult()
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case Constants.REQUEST_CODE_EDIT_KITCHEN_GARDEN:
                // Only RESULT_CODE_BACK_LIST from the editor refreshes this screen; setting update
                // makes backScreen later report the change to the caller even if the user leaves
                // with a plain back press.
                if (resultCode == Constants.RESULT_CODE_BACK_LIST) {

                    // Unlike onCreate, this path does not check the token before fetching.
                    new AsyncKitchenGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    update =true;
                }
                break;
        }


        // The picked Uri is resolved by the library from the chooser's result, whether it came
        // from the camera or the gallery.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                cropImageUri = imageUri;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Extracted before resultCode is checked; a cancelled crop matches neither branch
            // below and is silently ignored.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                File file = new File(resultUri.getPath());
                // Compares the cropped file's size in bytes against Constants.MAX_SIZE_IMAGE; a
                // larger file stops here with a dialog and is never compressed or uploaded.
                if (file.length()>Constants.MAX_SIZE_IMAGE){
                    final Dialog d = Utilities.getDialogMessage(this, "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    d.show();
                    TextView tvOK = (TextView) d.findViewById(R.id.tvOk);
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }
                    });
                } else {
                    // Under the limit, the file goes to compression and base64 conversion, which
                    // chains into the upload on success.
                    new AsyncLoadBitMapToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar Up arrow, is handled as a back action and
        // consumed.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * The update flag overrides whatever code was passed, so after a successful edit the caller
     * always gets RESULT_CODE_BACK_LIST. The result is set before the tab check, so it is already
     * recorded when a press only switches tabs. Example: on the third tab, the first Back moves to
     * tab 0 and the second Back finishes with the slide transition.
     */
    private void backScreen(int result) {
        if (update) {
            result = Constants.RESULT_CODE_BACK_LIST;
        }

        setResult(result);

        int position = pager.getCurrentItem();

        if (position != 0) {
            pager.setCurrentItem(0);
        }else{
            finish();
            overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
        }
    }

    /**
     * Deletes the garden with an HTTP DELETE and blocks the screen with a progress dialog until
     * the server answers; success closes the activity, any other outcome offers a retry.
     */
    class AsyncRemoveKitchenGarden extends AsyncTask<Void,Void,SimpleResultEntity>{
        String token;
        String idKitchenGarden;
        /**
         * Created in onPreExecute and dismissed in onPostExecute; a retry task creates its own
         * dialog.
         */
        ProgressDialog pd;

        public AsyncRemoveKitchenGarden(String token, String idKitchenGarden) {
            this.token = token;
            this.idKitchenGarden = idKitchenGarden;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(KitchenGardenActivity.this);
            // Not cancellable by Back or outside taps, so the user cannot act on the garden while
            // the delete is in flight.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Excluindo Horta...");
            pd.show();

        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity simpleResult = null;
            try {
                final OkHttpClient client = new OkHttpClient();
                // URL is the kitchenGarden string resource followed directly by the id, and the
                // token goes in a custom Authentication header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.kitchenGarden) + idKitchenGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();
                Response response = client.newCall(request).execute();
                // The body is parsed as a SimpleResultEntity whatever the HTTP status; network or
                // parse exceptions are caught below and leave the result null.
                if (response != null) {
                    try {
                        InputStreamReader is = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        simpleResult =  gson.fromJson(is, SimpleResultEntity.class);
                    } finally {
                        // Closing the body in finally releases the connection even when Gson
                        // throws while parsing.
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return simpleResult;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            Utilities.dismissDialog(pd);

            if (result == null) {
                // A null result means no usable response; the retry action builds a new task
                // because an AsyncTask instance can run only once.
                Snackbar.make(vpGardenGallery, "Ocorreu um erro ao excluir sua horta.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncRemoveKitchenGarden(token, idKitchenGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        })
                        .show();
            }else{
                // Code 0 is success; 1 and any other code share the default branch and its retry
                // snackbar.
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(),"Horta excluída com sucesso!",Toast.LENGTH_LONG).show();
                        // Sets RESULT_CODE_BACK_LIST and finishes directly, bypassing backScreen
                        // and its return-to-first-tab step.
                        setResult(Constants.RESULT_CODE_BACK_LIST);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 1:
                    default:
                        Snackbar.make(vpGardenGallery, "Ocorreu um erro ao excluir sua horta.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncRemoveKitchenGarden(token, idKitchenGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
                    break;
                }
            }
        }
    }

    /**
     * Uploads one base64 image to the garden by POSTing it as a form field, showing only the small
     * progress bar rather than the full-screen overlay.
     */
    class AsyncUploadImage extends AsyncTask<Void,Void,SimpleResultEntity>{
        String token;
        String base64Image;
        String idKitchenGarden;

        public AsyncUploadImage(String token, String idKitchenGarden, String base64Image) {
            this.token = token;
            this.idKitchenGarden = idKitchenGarden;
            this.base64Image = base64Image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity simpleResult = null;

            try {

                // Longer connect and write timeouts (60 s) than the default client, since the
                // request body carries a whole encoded image; reads wait up to 30 s.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                // The server receives the image as a data URI: the JPEG base64 prefix followed by
                // the encoded bytes, under the field name "imagem".
                FormBody formBody = new FormBody.Builder()
                        .add("imagem","data:image/jpeg;base64,"+base64Image)
                        .build();

                okhttp3.Request request = null;
                // URL is the kitchenGarden resource, the garden id, then "/adicionarImagem".
                request = new Request.Builder()
                        .url(getResources().getString(R.string.kitchenGarden)+idKitchenGarden+"/adicionarImagem")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();


                final Response response = client.newCall(request).execute();
                if (response != null) {
                    try {
                        InputStreamReader is = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        simpleResult =  gson.fromJson(is, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return simpleResult;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // Hidden before the outcome is examined, so the bar disappears on success, failure and
            // unknown codes alike.
            pbLoadImage.setVisibility(View.GONE);

            if (result == null) {
                Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem à horta. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            }else{
                // Code 0 refreshes the garden, 1 shows a generic error, 2 shows the server's own
                // message; any other code leaves the user with no message.
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Imagem da horta cadastrada com sucesso!", Toast.LENGTH_LONG).show();
                        // The refetch rebuilds the gallery adapter so the new photo appears; it is
                        // skipped when no entity or token is present.
                        if (kitchenGardenEntity != null) {
                            if (token != null) {
                                new AsyncKitchenGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem a horta. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Turns the cropped file into a base64 string off the main thread, covering the screen with
     * the transparent overlay meanwhile, and on success starts the upload.
     */
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void,Void ,String>{
        Uri uri;

        public AsyncLoadBitMapToBase64(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            Bitmap bitmap;
            String base64 = null;
            try {
                // The library scales the image to at most 1280 by 720 at quality 80 before
                // conversion, keeping the upload body small.
                bitmap = new Compressor.Builder(KitchenGardenActivity.this)
                        .setMaxWidth(1280)
                        .setMaxHeight(720)
                        .setQuality(80)
                        .build()
                        .compressToBitmap(new File(uri.getPath()));
                // Any exception while compressing or converting is caught below and leaves base64
                // null, which onPostExecute reports as a processing error.
                base64 = ImageUtil.convert(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return base64;
        }

        @Override
        protected void onPostExecute(String base64) {
            super.onPostExecute(base64);

            llTransparenceLoad.setVisibility(View.GONE);

            // Both null and empty strings count as failure, so nothing is uploaded for them.
            if (base64 == null || base64.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            } else {
                if (kitchenGardenEntity != null) {
                    // Uses the id from the fetched entity rather than the static idKitchenGarden,
                    // so an upload needs a garden that has already loaded.
                    new AsyncUploadImage(token, kitchenGardenEntity.getId(),base64).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {
                    Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Fetches the full garden by id with an authenticated GET and refreshes the title and gallery;
     * it is rerun after edits, uploads and any gallery data change.
     */
    class AsyncKitchenGardenById extends AsyncTask<Void,Void,ResultWithContentEntity<KitchenGardenEntity>>{
        String token;

        public AsyncKitchenGardenById(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentEntity<KitchenGardenEntity> doInBackground(Void... params) {
            ResultWithContentEntity<KitchenGardenEntity> resultKitchenGarden = null;
            try {
                final OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.kitchenGarden)+ idKitchenGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = client.newCall(request).execute();
                if (response != null) {
                    try {
                        InputStreamReader is = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        // A TypeToken is needed because ResultWithContentEntity.class would lose
                        // its KitchenGardenEntity type argument to erasure, leaving Gson unable to
                        // build the nested result.
                        Type collectionType = new TypeToken<ResultWithContentEntity<KitchenGardenEntity>>(){}.getType();
                        resultKitchenGarden =  gson.fromJson(is, collectionType);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultKitchenGarden;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<KitchenGardenEntity> result) {
            super.onPostExecute(result);
            // The overlay is hidden before the result is checked, so it goes away even when the
            // code matches no case.
            llTransparenceLoad.setVisibility(View.GONE);

            if (result == null) {
                Snackbar.make(vpGardenGallery, "Ocorreu um erro ao carregar as informações do jardim.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncKitchenGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .show();
            }else{
                // Code 0 updates the screen and code 1 offers a retry; any other code changes
                // nothing and shows no message.
                switch (result.getCode()) {
                    case 0:
                        // Replacing the entity here means later edits and uploads use the latest
                        // server data.
                        kitchenGardenEntity = result.getResult();
                        tvGardenTitle.setText(kitchenGardenEntity.getName());
                        // An empty image list shows the tappable placeholder instead of the pager;
                        // getImages is expected to be non-null.
                        if (result.getResult().getImages().isEmpty()) {
                            llWithoutGardenImage.setVisibility(View.VISIBLE);
                            vpGardenGallery.setVisibility(View.GONE);
                        } else {
                            llWithoutGardenImage.setVisibility(View.GONE);
                            vpGardenGallery.setVisibility(View.VISIBLE);
                            // A fresh adapter is built on every load and replaces the previous one
                            // on the pager.
                            adapterImage = new KitchenGardenGalleryAdapter(KitchenGardenActivity.this, result.getResult().getImages(),result.getResult().getId());
                            vpGardenGallery.setAdapter(adapterImage);
                            // Whenever the gallery adapter reports a data change, the garden is
                            // fetched again, which installs yet another adapter with its own
                            // observer.
                            adapterImage.registerDataSetObserver(new DataSetObserver() {
                                @Override
                                public void onChanged() {
                                    super.onChanged();
                                    new AsyncKitchenGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                        break;
                    case 1:
                        Snackbar.make(vpGardenGallery, "Ocorreu um erro ao carregar as informações do jardim.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncKitchenGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .show();
                        break;
                }
            }
        }
    }
}
