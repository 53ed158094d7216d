/*
 * Lets the user view and edit one vegetable in their kitchen garden. On creation it reads the
 * stored user token and the vegetable id and name from the launching intent, then fetches the
 * vegetable and fills the picture, quantity, area, date and locale spinner. Each server call is an
 * inner AsyncTask on the thread pool that sends a blocking OkHttp request with the token in an
 * Authentication header, parses a result code with Gson, and reacts to it in onPostExecute on the
 * UI thread. Changing the picture chains several steps: pick, crop, size check, compression to
 * Base64, upload, then a reload. Saving sends a PUT and deleting sends a DELETE; both finish with
 * a list-refresh result, which backScreen also returns once the static update flag has been set by
 * an image change.
 */
package br.com.prilatix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.KitchenGarden.VegetableKitchenGardenEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen state is split between the view fields and a few values filled in by the loading task;
 * the save, upload and image viewer handlers all depend on that first load having succeeded.
 */
public class EditVegetableActivity extends AppCompatActivity {

    //Preferences
    private SharedPreferences preferences;

    //Params
    private String token;
    /**
     * Taken from the intent; the value "not_name" means no title was passed, so the layout's own
     * title text is kept.
     */
    private String nameVegetable;
    /**
     * Holds a picked image while read permission is requested, so onRequestPermissionsResult can
     * start the cropper with it once the permission is granted.
     */
    private Uri cropImageUri;
    /**
     * Appended to the vegetable endpoint for the GET, PUT and DELETE calls, or substituted for the
     * {ID} placeholder in the image endpoint.
     */
    private String idVegetableKitchenGarden;
    /**
     * Null until the first successful load; the image viewer click and the Base64 step both check
     * it before they act.
     */
    private VegetableKitchenGardenEntity vegetableKitchenGardenEntity;

    //Adapters
    private ArrayAdapter<String> adFilterType;

    //ImageLoad
    private ImageLoader imageLoader;
    /**
     * Memory and disk caching, so reloading the same image URL after an update can be served
     * without downloading it again.
     */
    private DisplayImageOptions displayImageOptions;

    //Components
    private TextView tvVegetableTitle, tvProgressLoadImage, tvErrorQuantity, tvErrorPlantingArea, tvCancel, tvDatePlantation;
    private ImageView ivDeleteVegetable, ivVegetablePicture, ivMoreInfo;
    private LinearLayout llWithoutGardenImage, llTransparenceLoad;
    private Spinner spLocalePlantation;
    private EditText etQuantity, etPlantationArea;
    private Button btConfirm;
    private ProgressBar pbLoadImage;

    //Date
    private Calendar calendar;

    //Spinner
    private List<String> filterType;
    /**
     * Text of the chosen spinner item, null until the spinner gets its adapter after the load; the
     * confirm button maps it to a locale id.
     */
    private String selectedLocalePlantation;

    /**
     * Set to 1 while an image removal or upload is running and back to 0 when it ends; only the
     * confirm button reads it, and it refuses to start an update while the value is 1.
     */
    private int aux = 0;
    /**
     * Set to true after an image has been removed or uploaded; from then on backScreen reports
     * RESULT_CODE_BACK_LIST whatever code it is given. Being static, it is shared by every
     * instance in the process.
     */
    public static boolean update = false;

    /**
     * Wraps the base context before anything is inflated, so the Calligraphy library can apply its
     * fonts to this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Builds the screen, starts the first load, and wires every click handler; none of the
     * handlers that send data can succeed until that load has filled the calendar, spinner and
     * entity.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_vegetable);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The Up arrow enabled here is handled by onOptionsItemSelected, which treats any menu
        // item as going back.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Preferences
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // Null when no token was stored; the delete confirmation and the reload after an upload
        // check for that case, while the other requests are sent with whatever value this holds.
        token = preferences.getString("userToken", null);
        // Both extras come from the launching screen; the name is compared right away, so it must
        // be present in the intent.
        idVegetableKitchenGarden = getIntent().getStringExtra("IDHORTALICA");
        nameVegetable = getIntent().getStringExtra("NOMEHORTALICA");

        //Initialize ImageLoader
        imageLoader = ImageLoader.getInstance();

        //DisplayImageOptions
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        //Components
        tvVegetableTitle = (TextView) findViewById(R.id.tvVegetableTitle);
        ivDeleteVegetable = (ImageView) findViewById(R.id.ivDeleteVegetable);
        ivVegetablePicture = (ImageView) findViewById(R.id.ivVegetablePicture);
        ivMoreInfo = (ImageView) findViewById(R.id.ivMoreInfo);
        tvProgressLoadImage = (TextView) findViewById(R.id.tvProgressLoadImage);
        llWithoutGardenImage = (LinearLayout) findViewById(R.id.llWithoutGardenImage);
        spLocalePlantation = (Spinner) findViewById(R.id.spLocalePlantation);
        etQuantity = (EditText) findViewById(R.id.etQuantity);
        tvErrorQuantity = (TextView) findViewById(R.id.tvErrorQuantity);
        tvErrorPlantingArea = (TextView) findViewById(R.id.tvErrorPlantingArea);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        btConfirm = (Button) findViewById(R.id.btConfirm);
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);
        pbLoadImage = (ProgressBar) findViewById(R.id.pbLoadImage);
        etPlantationArea = (EditText) findViewById(R.id.etPlantationArea);
        tvDatePlantation = (TextView) findViewById(R.id.tvDatePlantation);

        // The sentinel comparison keeps the layout's default title when the caller had no name to
        // pass.
        if (!nameVegetable.equals("not_name"))
            tvVegetableTitle.setText(nameVegetable);

        // Without a connection only a toast is shown and no retry is offered, so the form stays
        // empty and the confirm button keeps failing its null check.
        if (Utilities.verifyConnection(getApplicationContext()))
            new AsyncVegetableByKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        // Spinner reports its initial selection as well, so once the adapter is set this field
        // receives the first item, the vegetable's current locale, without any tap.
        spLocalePlantation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedLocalePlantation = adFilterType.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvDatePlantation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new calendar set to now, so the picker opens on today rather than on the
                // loaded plantation date. It replaces calendar only when a date is set, so a
                // cancelled picker keeps the shown date. Only the date fields are then
                // overwritten; the time of day stays at the moment of the click and is dropped by
                // the yyyy-MM-dd output.
                final Calendar today = Calendar.getInstance();
                int year = today.get(Calendar.YEAR);
                int month = today.get(Calendar.MONTH);
                int day = today.get(Calendar.DAY_OF_MONTH);

                // Calendar months are zero-based and DatePickerDialog uses the same numbering, so
                // the values pass through unchanged in both directions.
                DatePickerDialog datePickerDialog = new DatePickerDialog(EditVegetableActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The click-time instance becomes the shared calendar that the confirm
                        // button later formats as yyyy-MM-dd.
                        calendar = today;
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The shown text uses day/month/year, while the value sent to the server
                        // is rebuilt from calendar in year-month-day form, so this label is never
                        // parsed back.
                        tvDatePlantation.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date(calendar.getTimeInMillis())));
                    }
                }, year, month, day);

                datePickerDialog.show();
            }
        });

        // The placeholder shown when there is no picture starts the same pick flow as the popup's
        // change option. A denied or missing storage permission is requested first, and a grant
        // under REQUEST_STORAGE_PERMISSION opens the picker from onRequestPermissionsResult.
        llWithoutGardenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.isStoragePermissionGranted(getApplicationContext()))
                    CropImage.startPickImageActivity(EditVegetableActivity.this);
                else
                    ActivityCompat.requestPermissions(EditVegetableActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
            }
        });

        // Opens the full-screen viewer only when a loaded vegetable has an image URL; a tap before
        // loading, or on a vegetable without an image, does nothing.
        ivVegetablePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vegetableKitchenGardenEntity != null && vegetableKitchenGardenEntity.getImage() != null) {
                    Intent intent = new Intent(EditVegetableActivity.this, ShowAttachImageActivity.class);
                    intent.putExtra("IMAGEM", vegetableKitchenGardenEntity.getImage());
                    startActivity(intent);
                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }
            }
        });

        // Connection is checked once before showing the confirmation and again on OK, because the
        // user may sit on the dialog while the network changes.
        ivDeleteVegetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.verifyConnection(getApplicationContext())) {
                    final Dialog dialog = Utilities.getDialogMessageDecision(EditVegetableActivity.this, "Excluir Hortaliça", "Tem certeza que deseja excluir a hortaliça da sua horta?");
                    dialog.show();

                    // These views belong to the dialog's layout, so they are looked up on the
                    // dialog after show rather than on the activity.
                    TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                    TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);

                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With a null token no request is made and the dialog simply closes.
                            if (token != null) {
                                if (Utilities.verifyConnection(getApplicationContext()))
                                    new AsyncRemoveVegetable(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                else
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                            }

                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        // Builds a small menu with change and delete image options each time the icon is tapped; a
        // fresh PopupWindow is created for every tap.
        ivMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.dialog_more_info_specie, null);

                final PopupWindow popup = new PopupWindow(ivMoreInfo.getContext());
                popup.setContentView(view);
                popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                // Outside-touchable plus focusable lets a tap elsewhere or the back key close the
                // popup instead of reaching the screen behind it.
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // The vertical offset of -36 is in raw pixels and pulls the popup up over the
                // bottom of the anchor icon.
                popup.showAsDropDown(ivMoreInfo, 0, -36);

                LinearLayout llChangeImage = (LinearLayout) view.findViewById(R.id.llChangeImage);
                LinearLayout llDeleteImage = (LinearLayout) view.findViewById(R.id.llDeleteImage);

                // Same permission-then-picker path as the placeholder; the popup is dismissed
                // whichever branch runs.
                llChangeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utilities.isStoragePermissionGranted(getApplicationContext()))
                            CropImage.startPickImageActivity(EditVegetableActivity.this);
                        else
                            ActivityCompat.requestPermissions(EditVegetableActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);

                        popup.dismiss();
                    }
                });

                // Removal starts without checking aux, so it can overlap an upload; the removal
                // task itself sets aux to block a save while it runs.
                llDeleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utilities.verifyConnection(getApplicationContext()))
                            new AsyncRemoveImageVegetable(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

                        popup.dismiss();
                    }
                });
            }
        });

        // Collects the form values, maps the locale text to an id, validates, then starts the
        // update. The final gate is aux, which stops a save while an image request is still
        // running.
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the vegetable has loaded there is no locale, and maybe no date, to send.
                if (calendar == null || selectedLocalePlantation == null) {
                    Toast.makeText(getApplicationContext(), "Ocorreu um erro carregar as informações da hortaliça.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Quantity and area are sent as typed; validateFields only checks that they are
                // not empty.
                String quantity = etQuantity.getText().toString();
                String plantingArea = etPlantationArea.getText().toString();
                String datePlanting = new SimpleDateFormat("yyyy-MM-dd").format(new Date(calendar.getTimeInMillis()));
                // Only the exact text "Chão" maps to "1"; any other item, including a server name
                // that is neither option, maps to "2".
                String plantationLocale = selectedLocalePlantation.equals("Chão") ? "1" : "2";

                // Validation runs before the connection check, so empty fields are flagged even
                // when offline.
                if (validateFields()) {
                    if (Utilities.verifyConnection(getApplicationContext())) {
                        if (aux != 1)
                            new AsyncUpdateVegetable(token, quantity, plantationLocale, datePlanting, plantingArea).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            Toast.makeText(getApplicationContext(), "Outro processo está em andamento. Aguarde até finalizá-lo", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancel goes through backScreen, so an image change already made still makes the caller
        // refresh its list.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScreen(Constants.RESULT_CODE_BACK_NOTHING);
            }
        });
    }

    /**
     * Handles two steps of the image flow in turn: the picker's result leads to the cropper, and
     * the cropper's result leads to the size check and upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Some picked URIs need read permission before the cropper can open them; the URI is
        // stashed and the crop resumes under PICK_IMAGE_PERMISSIONS_REQUEST_CODE once the
        // permission is granted.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                cropImageUri = imageUri;
                ActivityCompat.requestPermissions(EditVegetableActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else
                startCropImageActivity(imageUri);
        }

        // A cancelled crop has neither result code below, so it is ignored without any message.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The cropper returns a file URI, so its path can be measured directly with
                // File.length.
                File file = new File(resultUri.getPath());

                // Files over Constants.MAX_SIZE_IMAGE bytes only get an explanatory dialog;
                // nothing is compressed or uploaded, and the user must pick again.
                if (file.length() > Constants.MAX_SIZE_IMAGE) {
                    final Dialog dialog = Utilities.getDialogMessage(EditVegetableActivity.this, "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();

                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else
                    new AsyncLoadBitMapToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                // A crop error is reported with a generic toast; the current picture is left as it
                // was.
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every menu item, the Up arrow included, leaves the screen through backScreen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    /**
     * Back also goes through backScreen, so the caller learns about image changes made before
     * leaving.
     */
    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * Starts the cropper UI; its result arrives in onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri).start(this);
    }

    /**
     * Each permission request made by this screen comes back here with its own code, and only the
     * first grant result is checked in each case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case Constants.REQUEST_CAMERA_PERMISSION:
                // A camera denial only shows a toast; no pick is started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    Toast.makeText(getApplicationContext(), "Precisamos de permissão da câmera para adicionar fotos.", Toast.LENGTH_LONG).show();
                break;
            // Reached from onSelectImageClick; a grant opens the picker, while a denial or an
            // empty result cancels with a toast.
            case CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    CropImage.startPickImageActivity(EditVegetableActivity.this);
                else
                    Toast.makeText(EditVegetableActivity.this, "Cancelando, precisamos de acesso à sua câmera para continuar", Toast.LENGTH_LONG).show();
                break;
            case Constants.REQUEST_STORAGE_PERMISSION:
                // An empty result array, as from an interrupted request, is treated as a denial,
                // so the picker opens only on an explicit grant of the first permission.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)
                    Toast.makeText(getApplicationContext(), "Para adicionar fotos da sua hortaliça, você precisa liberar o acesso à câmera", Toast.LENGTH_LONG).show();
                else
                    CropImage.startPickImageActivity(EditVegetableActivity.this);
                break;
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // Resumes the crop stashed in onActivityResult; a denial leaves the pick abandoned
                // without a message.
                if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCropImageActivity(cropImageUri);
                break;
        }
    }

    /**
     * Asks for camera permission only when the cropper library reports that an explicit grant is
     * needed; otherwise the picker opens at once. The NewApi lint check is suppressed for the
     * Activity.requestPermissions call.
     */
    @SuppressLint("NewApi")
    public void onSelectImageClick(View view) {

        if (CropImage.isExplicitCameraPermissionRequired(this))
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        else
            CropImage.startPickImageActivity(this);
    }
    //////////////////////////////////ASYNC\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    //AsyncTask to get VegetablekitchenGarden
    class AsyncVegetableByKitchenGarden extends AsyncTask<Void, Void, ResultWithContentEntity<VegetableKitchenGardenEntity>> {

        /**
         * Captured at construction so the retry action in the snackbar resends with the same
         * token.
         */
        String token;

        public AsyncVegetableByKitchenGarden(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The overlay covers the form while the request runs and is hidden again in
            // onPostExecute on every outcome.
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        /**
         * Sends a GET for this vegetable and turns the JSON body into a result wrapper. Any
         * exception, including one thrown while parsing, yields null, which onPostExecute turns
         * into a retry snackbar.
         */
        @Override
        protected ResultWithContentEntity<VegetableKitchenGardenEntity> doInBackground(Void... params) {
            ResultWithContentEntity<VegetableKitchenGardenEntity> result = null;

            try {

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.vegetableKitchenGarden) + idVegetableKitchenGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                // execute blocks until the response arrives, which is why this call runs in
                // doInBackground and not on the UI thread.
                Response response = client.newCall(request).execute();

                if (response == null)
                    return null;

                try {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    // The anonymous TypeToken subclass keeps the generic argument, so Gson can
                    // build the VegetableKitchenGardenEntity inside the wrapper rather than a
                    // plain map.
                    Type collectionType = new TypeToken<ResultWithContentEntity<VegetableKitchenGardenEntity>>() {
                    }.getType();
                    // The quoted 'Z' is matched as a literal letter, so the timestamp is read in
                    // the device's default time zone with millisecond precision.
                    result = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().fromJson(reader, collectionType);
                } finally {
                    // Closing in finally releases the connection whether or not parsing succeeds.
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<VegetableKitchenGardenEntity> result) {
            super.onPostExecute(result);

            llTransparenceLoad.setVisibility(View.GONE);

            // A failed or unparsed call shows a snackbar whose action starts a fresh task, since
            // an AsyncTask instance can run only once.
            if (result == null)
                Snackbar.make(llWithoutGardenImage, "Ocorreu um erro carregar as informações da hortaliça.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncVegetableByKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            else {
                // Code 0 fills the form and code 1 offers a retry; any other code leaves the
                // overlay hidden and the form untouched.
                switch (result.getCode()) {
                    case 0: {
                        vegetableKitchenGardenEntity = result.getResult();

                        // A null image URL brings the placeholder back, which is how a successful
                        // image removal becomes visible after its reload.
                        if (vegetableKitchenGardenEntity.getImage() == null)
                            llWithoutGardenImage.setVisibility(View.VISIBLE);
                        else {
                            llWithoutGardenImage.setVisibility(View.GONE);
                            imageLoader.displayImage(vegetableKitchenGardenEntity.getImage(), ivVegetablePicture, displayImageOptions, new ImageLoadingListener() {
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

                                    // Multiplying before dividing keeps the integer percentage:
                                    // 512 of 2048 bytes gives 51200 / 2048 = 25, whereas 512 /
                                    // 2048 * 100 would give 0.
                                    int res = (current * 100) / total;
                                    tvProgressLoadImage.setText(res + "%");
                                }
                            });
                        }

                        //Load Data
                        etQuantity.setText(String.valueOf(vegetableKitchenGardenEntity.getQuantity()));
                        etPlantationArea.setText(String.valueOf(vegetableKitchenGardenEntity.getPlantingArea()));

                        // Setting calendar here is what lets the confirm button pass its null
                        // check; a date picked later replaces this instance.
                        calendar = Calendar.getInstance();
                        calendar.setTime(vegetableKitchenGardenEntity.getPlantationDate());

                        tvDatePlantation.setText(new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime()));

                        //Load Spinner
                        filterType = new ArrayList<>();
                        filterType.add(vegetableKitchenGardenEntity.getNamePlantationLocale());

                        if (vegetableKitchenGardenEntity.getNamePlantationLocale().equals("Chão"))
                            filterType.add("Vaso");
                        else
                            filterType.add("Chão");

                        // A new adapter on each load resets the selection to the first item, the
                        // locale just loaded.
                        adFilterType = new ArrayAdapter<>(EditVegetableActivity.this, android.R.layout.simple_dropdown_item_1line, filterType);
                        spLocalePlantation.setAdapter(adFilterType);
                    }
                    break;

                    case 1: {
                        Snackbar.make(llWithoutGardenImage, "Ocorreu um erro carregar as informações da hortaliça.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncVegetableByKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                    }
                    break;
                }
            }
        }
    }

    //AsyncTask to Remove VegetablekitchenGarden
    class AsyncRemoveVegetable extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token;
        /**
         * Non-cancelable modal dialog that blocks the screen until onPostExecute dismisses it.
         */
        ProgressDialog pd;

        public AsyncRemoveVegetable(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(EditVegetableActivity.this);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Excluindo Hortaliça...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result = null;

            try {

                OkHttpClient client = new OkHttpClient();
                // DELETE on the same URL the vegetable was loaded from; the parsed body carries
                // only a result code.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.vegetableKitchenGarden) + idVegetableKitchenGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null)
                    return null;

                try {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    result = new Gson().fromJson(reader, SimpleResultEntity.class);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is checked, so it closes on every outcome.
            Utilities.dismissDialog(pd);

            if (result == null)
                Snackbar.make(llWithoutGardenImage, "Ocorreu um erro ao excluir a hortaliça.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncRemoveVegetable(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            else {
                // Code 0 closes the screen with the list-refresh code; every other code offers a
                // retry.
                switch (result.getCode()) {
                    case 0: {
                        Toast.makeText(getApplicationContext(), "Hortaliça excluída com sucesso!", Toast.LENGTH_LONG).show();

                        setResult(Constants.RESULT_CODE_BACK_LIST);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                    }
                    break;

                    default: {
                        Snackbar.make(llWithoutGardenImage, "Ocorreu um erro ao excluir a hortaliça.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncRemoveVegetable(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                    }
                    break;
                }
            }
        }
    }

    //////////////////////////////////ASYNCLOADBITMAPTOBASE64\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String> {

        /**
         * Path of the cropped file written by the cropper, read again here for compression.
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
            String base64 = null;

            try {
                // Scales the image to fit within 1280 by 720 at quality 80, then converts the
                // bitmap to the text that the upload sends as Base64. Any failure gives null.
                Bitmap imageBitmap = new Compressor.Builder(EditVegetableActivity.this).setMaxWidth(1280).setMaxHeight(720).setQuality(80).build().compressToBitmap(new File(uri.getPath()));
                base64 = ImageUtil.convert(imageBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                base64 = null;
            }

            return base64;
        }

        @Override
        protected void onPostExecute(final String base64) {
            super.onPostExecute(base64);

            pbLoadImage.setVisibility(View.GONE);

            // Null or empty text, or no loaded vegetable, ends with the same error toast and no
            // upload.
            if (base64 != null && !base64.isEmpty()) {
                if (vegetableKitchenGardenEntity != null)
                    new AsyncUploadImage(token, base64).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
        }
    }

    //////////////////////////////////ASYNCGARDENUPDATE\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

    class AsyncUpdateVegetable extends AsyncTask<Void, Void, SimpleResultEntity> {

        /**
         * Kept so the retry actions resend exactly the values captured when confirm was pressed.
         */
        String token, quantity, plantingArea, datePlanting, plantationLocale;
        ProgressDialog pd;

        /**
         * Parameter order is token, quantity, locale, date, area, which differs from the field
         * declaration order; callers must pass arguments in this order.
         */
        public AsyncUpdateVegetable(String token, String quantity, String plantationLocale, String datePlanting, String plantingArea) {
            this.token = token;
            this.quantity = quantity;
            this.plantationLocale = plantationLocale;
            this.datePlanting = datePlanting;
            this.plantingArea = plantingArea;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Modal, non-cancelable progress dialog shown for the whole request.
            pd = new ProgressDialog(EditVegetableActivity.this);
            pd.setMessage("Atualizando Hortaliça...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result = null;

            try {
                OkHttpClient client = new OkHttpClient();
                // Form-encoded fields: the locale id "1" or "2", the quantity and area as typed,
                // and the date as yyyy-MM-dd.
                RequestBody requestBody = new FormBody.Builder()
                        .add("idLocalPlantio", plantationLocale)
                        .add("quantidade", quantity)
                        .add("data", datePlanting)
                        .add("area", plantingArea)
                        .build();

                // PUT to the same vegetable URL used by the GET and DELETE calls.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.vegetableKitchenGarden) + idVegetableKitchenGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(requestBody)
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null)
                    return null;

                try {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    result = new Gson().fromJson(reader, SimpleResultEntity.class);
                } finally {
                    response.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // Dismissed before the result is checked, so it closes on success, on failure and on
            // an unparsed response.
            Utilities.dismissDialog(pd);

            // A null result offers a retry that sends the same captured values again.
            if (result == null)
                Snackbar.make(llTransparenceLoad, "Ocorreu um erro ao atualizar os dados da hortaliça.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncUpdateVegetable(token, quantity, plantationLocale, datePlanting, plantingArea).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            else {
                // Code 0 closes the screen with the list-refresh code and code 1 offers a retry;
                // any other code only dismisses the dialog.
                switch (result.getCode()) {
                    case 0: {
                        Toast.makeText(getApplicationContext(), "Hortaliça atualizada com sucesso", Toast.LENGTH_LONG).show();

                        setResult(Constants.RESULT_CODE_BACK_LIST);
                        finish();
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                    }
                    break;

                    case 1: {
                        Snackbar.make(llTransparenceLoad, "Ocorreu um erro ao atualizar os dados da hortaliça.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncUpdateVegetable(token, quantity, plantationLocale, datePlanting, plantingArea).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                    }
                    break;
                }
            }
        }
    }

    //AsyncTask to Remove the Vegetable image
    class AsyncRemoveImageVegetable extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token;
        ProgressDialog pd;

        public AsyncRemoveImageVegetable(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(EditVegetableActivity.this);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Removendo imagem...");
            pd.show();

            // Blocks the confirm button from starting an update until onPostExecute resets the
            // flag.
            aux = 1;
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result = null;

            try {
                // The image endpoint is a template, and the vegetable id replaces its {ID}
                // placeholder.
                String url = getResources().getString(R.string.vegetableImage);
                url = url.replace("{ID}", idVegetableKitchenGarden);

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null)
                    return null;

                try {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    result = new Gson().fromJson(reader, SimpleResultEntity.class);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            Utilities.dismissDialog(pd);
            // Reset before the result is checked, so a failed or unparsed call also unblocks
            // saving.
            aux = 0;

            if (result == null)
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            else {
                switch (result.getCode()) {
                    case 0: {
                        // Reloading fetches the vegetable without an image, which brings the
                        // placeholder back; the update flag then makes the caller refresh when
                        // this screen closes.
                        new AsyncVegetableByKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        Toast.makeText(getApplicationContext(), "Imagem removida com sucesso!", Toast.LENGTH_LONG).show();

                        update = true;
                    }
                    break;

                    // Codes 1 and 2 only show different toasts; the picture and the flag stay as
                    // they were.
                    case 1: {
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar remover a imagem, tente novamente!", Toast.LENGTH_LONG).show();
                    }
                    break;

                    case 2: {
                        Toast.makeText(getApplicationContext(), "Não foi possível remover sua imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }

    //////////////////////////////////ASYNCUPLOADIMAGE\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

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
            // Blocks saving for the length of the upload, like the removal task does.
            aux = 1;
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result = null;

            try {
                String url = getResources().getString(R.string.vegetableImage);
                url = url.replace("{ID}", idVegetableKitchenGarden);

                // Longer connect and write timeouts than OkHttp's defaults give time to send a
                // large Base64 image body.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
                RequestBody requestBody = new FormBody.Builder()
                        .add("imagem", "data:image/jpeg;base64," + base64Image)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(requestBody)
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null)
                    return null;

                try {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    result = new Gson().fromJson(reader, SimpleResultEntity.class);
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            pbLoadImage.setVisibility(View.GONE);
            // Reset before checking the result, so saving is unblocked on every outcome.
            aux = 0;

            if (result == null)
                Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            else {
                switch (result.getCode()) {
                    case 0: {
                        Toast.makeText(getApplicationContext(), "Imagem cadastrada com sucesso!", Toast.LENGTH_LONG).show();

                        // Marks the change so backScreen reports a list refresh even if the user
                        // then leaves with cancel or back.
                        update = true;

                        // The reload shows the new picture; it is skipped when there is no loaded
                        // vegetable or no token.
                        if (vegetableKitchenGardenEntity != null) {
                            if (token != null)
                                new AsyncVegetableByKitchenGarden(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    break;

                    case 1: {
                        Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    }
                    break;

                    case 2: {
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao adicionar a imagem. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * An earlier image change overrides the given code, so callers pass RESULT_CODE_BACK_NOTHING
     * and still get RESULT_CODE_BACK_LIST once update is true.
     */
    private void backScreen(int result) {
        setResult(update ? Constants.RESULT_CODE_BACK_LIST : result);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Checks both fields before returning, so both errors can show at once. Only an empty string
     * fails: spaces or "0" pass, and any further checks are left to the server.
     */
    public boolean validateFields() {

        String quantity = etQuantity.getText().toString();
        String plantingArea = etPlantationArea.getText().toString();
        boolean validate = true;

        if (quantity.equals("")) {
            tvErrorQuantity.setVisibility(View.VISIBLE);
            tvErrorQuantity.setText("Quantidade é obrigatório.");
            etQuantity.setBackgroundResource(R.drawable.shape_edit_text_error);
            validate = false;
        }

        if (plantingArea.equals("")) {
            tvErrorPlantingArea.setVisibility(View.VISIBLE);
            tvErrorPlantingArea.setText("Área de plantio é obrigatório.");
            etPlantationArea.setBackgroundResource(R.drawable.shape_edit_text_error);
            validate = false;
        }

        // Runs 3500 ms later on every call, valid or not, and clears both error states, so each
        // message stays visible for at most about three and a half seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvErrorPlantingArea.setVisibility(View.INVISIBLE);
                tvErrorPlantingArea.setText("");
                etPlantationArea.setBackgroundResource(R.drawable.shape_edit_text);

                tvErrorQuantity.setVisibility(View.INVISIBLE);
                tvErrorQuantity.setText("");
                etQuantity.setBackgroundResource(R.drawable.shape_edit_text);
            }
        }, 3500);

        // Returns the same value as validate: true only when neither field was empty.
        if (validate)
            return true;

        return false;
    }
}
