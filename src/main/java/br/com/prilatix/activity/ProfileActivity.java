/*
 * Shows and edits the signed-in user's profile: name, city, photo and password. On create it reads
 * a saved token, then AsyncProfileById fetches the profile over HTTP and loadInformationProfile
 * fills the fields. Save runs validate and then AsyncUpdateProfile. The password dialog runs
 * validatePassword and then AsyncUpdatePassword. A new photo is picked and cropped, shrunk and
 * Base64-encoded by AsyncLoadBitMapToBase64, and sent by AsyncUploadImage, which reloads the
 * profile on success. The tasks share the token, the current profile object and idCity, the id of
 * the chosen city; each reports its outcome on the main thread through toasts or retry snackbars.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfileByIdEntity;
import br.com.prilatix.entity.ResultCityEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity {
    private FloatingActionButton fabAddPhoto;
    private ImageView ivProfile;
    private EditText etEmail;
    private TextView tvProgressLoadImage;
    private EditText etName;
    private TextView tvErrorName;
    private AutoCompleteTextView etCity;
    private TextView tvErrorCity;
    private TextView tvForgotPassword;
    private Button btSave;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate and sent as the Authentication header of every request; it is null
     * when the preference key has never been written.
     */
    private String token;
    private LinearLayout llTransparenceLoad;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    /**
     * Starts as an empty object so the photo click handler can call getPhoto before the first load
     * finishes; it is replaced by the server's object when the profile loads with code 0.
     */
    private ProfileByIdEntity profileByIdEntity;
    private Tracker tracker;
    /**
     * City list from Utilities; when it is null, no adapter is set, so no suggestions appear and
     * the item click listener never fires.
     */
    private ResultCityEntity resultCityEntity;
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapter;
    /**
     * Id of the city chosen from the suggestion list, or 0 when no choice stands; validate rejects
     * 0, so only a picked or loaded city can be saved.
     */
    private int idCity;
    /**
     * Holds the picked image while the read-storage permission is requested, so the crop can start
     * from the permission callback.
     */
    private Uri cropImageUri;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its custom fonts to every
        // view this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Private preferences file shared with the rest of the app; the user token is expected to
        // have been stored under "userToken" elsewhere.
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);
        // Analytics tracker for this screen; it is used for the screen view in onStart and for the
        // events on photo, save and password.
        tracker = Utilities.getTrackerGA(getApplicationContext(), "PerfilUsuario");

        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        final CollapsingToolbarLayout collapsing = (CollapsingToolbarLayout) findViewById(R.id.lllteste);
        // The collapsing layout's own title is off, so only the toolbar title set by setTitle
        // below is shown.
        collapsing.setTitleEnabled(false);
        fabAddPhoto = (FloatingActionButton) findViewById(R.id.fabAddPhoto);
        fabAddPhoto.setImageResource(R.drawable.ic_camera_white);
        setTitle("Meu Perfil");

        // Solid toolbar only while the app bar is fully collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The offset runs from 0 down to minus the scroll range, which is the collapsing
                // height minus the toolbar height; with a 560 px layout and a 140 px toolbar, full
                // collapse is at -420 and every other offset gives a transparent toolbar.
                if ((verticalOffset == -(collapsing).getHeight() + toolbar.getHeight())) {
                    toolbar.setBackgroundColor(Color.parseColor("#392a17"));

                } else {
                    toolbar.setBackgroundResource(android.R.color.transparent);
                }
            }
        });

        // Placeholder until the server answers; it has no photo, so tapping the image early shows
        // the "add a photo" toast.
        profileByIdEntity = new ProfileByIdEntity();

        ivProfile = (ImageView) findViewById(R.id.ivProfile);
        etEmail = (EditText) findViewById(R.id.etEmail);
        tvProgressLoadImage = (TextView) findViewById(R.id.tvProgressLoadImage);
        etName = (EditText) findViewById(R.id.etName);
        tvErrorName = (TextView) findViewById(R.id.tvErrorName);
        etCity = (AutoCompleteTextView) findViewById(R.id.etCity);
        tvErrorCity = (TextView) findViewById(R.id.tvErrorCity);
        tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
        btSave = (Button) findViewById(R.id.btSave);
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);

        fabAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("PERFIL DE USUARIO").setAction("IMAGEM").setLabel("ALTERAR IMAGEM PERFIL DE USUARIO").setValue(1).build());
                // With storage access the picker opens at once; otherwise both storage permissions
                // are requested and the REQUEST_STORAGE_PERMISSION branch of
                // onRequestPermissionsResult opens the picker when the user grants them.
                if (Utilities.isStoragePermissionGranted(getApplicationContext())) {
                    CropImage.startPickImageActivity(ProfileActivity.this);
                } else {
                    ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
                }
            }
        });


        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter at the clicked position, which is only set when
                // the city list loaded.
                ResultCityEntity.CidadeEntity cidadeEntity = adapter.getItem(position);
                // setText fires the TextWatcher below, which zeroes idCity, so the id must be
                // assigned after this line or the choice would be lost at once.
                etCity.setText(cidadeEntity.getNome());
                idCity = cidadeEntity.getId();
            }
        });

        etCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typing drops the previous choice, so a city name typed by hand but not
                // picked from the list fails validation as invalid.
                idCity = 0;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        resultCityEntity = Utilities.loadResultCities(getApplicationContext());

        if (resultCityEntity != null) {
            adapter = new ArrayAdapter<ResultCityEntity.CidadeEntity>(getApplicationContext(), R.layout.layout_adapter_choosecity, resultCityEntity.getResult());
            etCity.setAdapter(adapter);
            // Suggestions appear only after three characters have been typed.
            etCity.setThreshold(3);
        }

        etCity.setDropDownAnchor(etCity.getId());

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("PERFIL DE USUARIO").setAction("EDITAR").setLabel("EDITAR INFORMACOES PERFIL DE USUARIO").setValue(1).build());
                if (validate()) {
                    // idCity is captured as a string now, so later edits to the fields do not
                    // change this request; validate has already ensured it is not 0.
                    new AsyncUpdateProfile(String.valueOf(idCity), etName.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Without a connection the profile is never requested and no retry is offered, only a
        // toast; the fields stay empty.
        if (Utilities.verifyConnection(getApplicationContext())) {
            new AsyncProfileById().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        // The camera permission is requested as soon as the screen opens; its callback only warns
        // on denial and does not start anything.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMERA_PERMISSION);
        }

        imageLoader = ImageLoader.getInstance();
        // Shared display options for the profile photo, cached in memory and on disk so reloading
        // after an upload can reuse cached images for the same URL.
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-screen viewer with the photo URL only when the profile has one.
                if (profileByIdEntity.getPhoto() != null) {
                    Intent intent = new Intent(ProfileActivity.this, ShowAttachImageActivity.class);
                    intent.putExtra("IMAGEM", profileByIdEntity.getPhoto());
                    startActivity(intent);
                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                } else {
                    Toast.makeText(getApplicationContext(), "Adicione uma foto sua para o perfil Meu Jardim!", Toast.LENGTH_LONG).show();
                }
            }
        });

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("PERFIL DE USUARIO").setAction("SENHA").setLabel("ALTERAR SENHA DE ACESSO PERFIL DE USUARIO").setValue(1).build());
                // The returned dialog is ignored; it is already shown and wired inside the method.
                getDialogResetPassword();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends one screen view to analytics each time the activity becomes visible.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Checks every field instead of stopping at the first error, so all errors show together; it
     * returns true only when the name is non-empty and the city text is non-empty with a non-zero
     * idCity.
     */
    private boolean validate() {
        boolean validate = true;

        if (etName.getText().toString().isEmpty()) {
            validate = false;
            tvErrorName.setText("Campo obrigatório.");
            tvErrorName.setVisibility(View.VISIBLE);
            etName.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (etCity.getText().toString().isEmpty()) {
            validate = false;
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
            tvErrorCity.setText("Campo obrigatório.");
            tvErrorCity.setVisibility(View.VISIBLE);
        } else if (idCity == 0) {
            validate = false;
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
            tvErrorCity.setText("Cidade inválida.");
            tvErrorCity.setVisibility(View.VISIBLE);
        }

        // This Handler is created on the main thread, so the reset runs there; it is scheduled on
        // every call, passing or not, and clears the error marks after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etName.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorName.setText("");
                tvErrorName.setVisibility(View.INVISIBLE);

                etCity.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorCity.setText("");
                tvErrorCity.setVisibility(View.INVISIBLE);

            }
        }, 3000);

        return validate ? true : false;
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch, so only the cancel text or a
     * confirm that passes validation closes it.
     */
    private Dialog getDialogResetPassword() {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_reset_password);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Views are looked up after show so the dialog's content view is already set; the final
        // locals are captured by the click listeners.
        final EditText etActualPassword = (EditText) dialog.findViewById(R.id.etActualPassword);
        final TextView tvErrorActual = (TextView) dialog.findViewById(R.id.tvErrorActual);
        final EditText etNewPassword = (EditText) dialog.findViewById(R.id.etNewPassword);
        final TextView tvErrorNew = (TextView) dialog.findViewById(R.id.tvErrorNew);
        final EditText etConfirmNew = (EditText) dialog.findViewById(R.id.etConfirmNew);
        final TextView tvErrorConfirmNew = (TextView) dialog.findViewById(R.id.tvErrorConfirmNew);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The task is started before the dialog is dismissed; when validation fails the
                // dialog stays open with the error marks.
                if (validatePassword(etActualPassword, tvErrorActual, etNewPassword, tvErrorNew, etConfirmNew, tvErrorConfirmNew)) {
                    new AsyncUpdatePassword(etActualPassword.getText().toString(), etNewPassword.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    dialog.dismiss();
                }

            }
        });

        return dialog;
    }

    /**
     * Marks every empty field; the confirmation is compared with the new password only when it is
     * non-empty, and a mismatch marks both the new and the confirmation field.
     */
    private boolean validatePassword(final EditText etActual, final TextView tvErrorActual, final EditText etNew, final TextView tvErrorNew, final EditText etConfirmNew, final TextView tvErrorConfirmNew) {
        boolean validate = true;

        if (etActual.getText().toString().isEmpty()) {
            tvErrorActual.setVisibility(View.VISIBLE);
            tvErrorActual.setText("Campo obrigatório.");
            validate = false;
            etActual.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (etNew.getText().toString().isEmpty()) {
            tvErrorNew.setVisibility(View.VISIBLE);
            tvErrorNew.setText("Campo obrigatório.");
            validate = false;
            etNew.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (etConfirmNew.getText().toString().isEmpty()) {
            tvErrorConfirmNew.setVisibility(View.VISIBLE);
            tvErrorConfirmNew.setText("Campo obrigatório.");
            validate = false;
            etConfirmNew.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else {
            // Exact, case-sensitive comparison: "Abc1" and "abc1" do not match.
            if (!etConfirmNew.getText().toString().equals(etNew.getText().toString())) {
                tvErrorConfirmNew.setVisibility(View.VISIBLE);
                tvErrorConfirmNew.setText("Informações não conferem.");
                validate = false;
                etConfirmNew.setBackgroundResource(R.drawable.shape_edit_text_error);
                etNew.setBackgroundResource(R.drawable.shape_edit_text_error);
            }
        }

        // Same 3000 ms reset as in validate, run whether or not validation passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etActual.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorActual.setText("");
                tvErrorActual.setVisibility(View.INVISIBLE);

                etNew.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorNew.setText("");
                tvErrorNew.setVisibility(View.INVISIBLE);

                etConfirmNew.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorConfirmNew.setText("");
                tvErrorConfirmNew.setVisibility(View.INVISIBLE);
            }
        }, 3000);

        return validate;

    }

    private void startCropImageActivity(Uri imageUri) {
        // The cropper reports back through onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri).start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Four request codes arrive here: two belong to the cropper library and two come from
        // Constants.
        switch (requestCode) {
            // Answer to the camera request made in onSelectImageClick; a grant opens the picker.
            case CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    CropImage.startPickImageActivity(this);
                else
                    Toast.makeText(this, "Cancelando, precisamos de acesso à sua câmera para continuar", Toast.LENGTH_LONG).show();
                break;
            // Answer to the up-front camera request in onCreate; it only warns and starts nothing.
            case Constants.REQUEST_CAMERA_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "Precisamos de permissão da câmera para adicionar fotos.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case Constants.REQUEST_STORAGE_PERMISSION: {
                // An empty result array, which the platform gives when the request is interrupted,
                // is treated as a denial.
                if(grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
                    Toast.makeText(getApplicationContext(), "Para adicionar fotos do seu jardim, você precisa liberar o acesso à câmera", Toast.LENGTH_LONG).show();
                }else{
                    CropImage.startPickImageActivity(this);
                }
                break;
            }
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE: {
                // cropImageUri is set in onActivityResult just before this request, so a grant
                // resumes the crop of that same image.
                if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(cropImageUri);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked image goes to the cropper directly, or first through a read-permission request
        // when the cropper library says its URI needs one.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // The read permission is requested under the cropper's own request code; the crop
                // starts from onRequestPermissionsResult once it is granted.
                cropImageUri = imageUri;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                startCropImageActivity(imageUri);
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropper's result is read before the result code is checked, because the error
            // branch also uses it.
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();

                // The cropped output is a local file, so its path gives its size directly.
                File file = new File(resultUri.getPath());

                // 3 MB
                if (file.length() > Constants.MAX_SIZE_IMAGE) {
                    final Dialog dialog = Utilities.getDialogMessage(this, "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();
                    // The OK view is looked up after show, in the layout set up by
                    // Utilities.getDialogMessage; tapping it only closes the dialog.
                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }

                // Compression and Base64 encoding run off the main thread, and that task then
                // chains to AsyncUploadImage.
                new AsyncLoadBitMapToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Has the single-View signature that layout onClick attributes call; the annotation hides the
     * API-level warning for the framework requestPermissions, which exists from API 23.
     */
    @SuppressLint("NewApi")
    public void onSelectImageClick(View view) {
        if (CropImage.isExplicitCameraPermissionRequired(this)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    /**
     * Copies the loaded profile into the form; setting the city text fires the TextWatcher, which
     * zeroes idCity, so the loaded id is assigned afterwards.
     */
    private void loadInformationProfile() {
        etEmail.setText(profileByIdEntity.getEmail());
        etName.setText(profileByIdEntity.getName());
        etCity.setText(profileByIdEntity.getCity());
        idCity = profileByIdEntity.getIdCity();

        if (profileByIdEntity.getPhoto() != null) {
            // The progress text is shown when loading starts and hidden on failure, completion or
            // cancellation, so it never stays visible after a load ends.
            imageLoader.displayImage(profileByIdEntity.getPhoto(), ivProfile, displayImageOptions, new ImageLoadingListener() {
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
                    // Integer percentage of bytes received; 512 of 2048 gives 51200 / 2048 = 25,
                    // shown as "25%".
                    int res = (current * 100) / total;
                    tvProgressLoadImage.setText(res + "%");
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow, leaves the screen the same way as back.
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    private void backScreen() {
        // Returns RESULT_CODE_BACK_LIST to the calling screen whether or not anything was saved.
        this.setResult(Constants.RESULT_CODE_BACK_LIST);
        this.finish();
        this.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Sends the encoded photo to the profile-image endpoint and shows the outcome; on code 0 it
     * reloads the whole profile so the new photo URL is fetched and displayed.
     */
    class AsyncUploadImage extends AsyncTask<Void, Void, SimpleResultEntity> {
        ProgressDialog pd;
        String base64Image;

        public AsyncUploadImage(String base64Image) {
            this.base64Image = base64Image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocking, non-cancellable progress dialog, so the user cannot start a second upload
            // while this one runs.
            pd = new ProgressDialog(ProfileActivity.this);
            pd.setMessage("Salvando imagem...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity simpleResultEntity = null;

            try {
                // Timeouts of 300 seconds for connect, write and read give a large Base64 body
                // time to go through.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();

                // Sent as a data URI: a Base64 string "AAAA" becomes "data:image/jpeg;base64,AAAA"
                // in the form field "imagem".
                FormBody body = new FormBody.Builder().add("imagem", "data:image/jpeg;base64," + base64Image).build();
                // A PUT carrying the token in the Authentication header; the URL comes from a
                // string resource.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.imageProfile))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(body)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    simpleResultEntity = null;
                } else {
                    // The reader is closed in the finally block even when Gson fails; a parse or
                    // network failure is caught below and leaves the result null, which
                    // onPostExecute reports as a failure.
                    InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                    try {
                        Gson gson = new Gson();
                        simpleResultEntity = gson.fromJson(streamReader, SimpleResultEntity.class);
                    } finally {
                        streamReader.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return simpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            // The progress dialog is closed before any message is shown.
            Utilities.dismissDialog(pd);
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem ao perfil. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                // Codes 0, 1 and 2 each show a message; any other code shows nothing.
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Imagem de perfil atualizada com sucesso!", Toast.LENGTH_LONG).show();
                        // The reload is skipped when no token was stored.
                        if (token != null) {
                            new ProfileActivity.AsyncProfileById().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                        }
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem ao perfil. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao adicionar a imagem ao seu perfil. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Shrinks the cropped image and turns it into a Base64 string off the main thread, with the
     * loading overlay shown while it works; a non-empty string starts AsyncUploadImage.
     */
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String> {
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
            String base64 = null;
            try {
                // The compressor scales the image to fit within 1280 by 720 at JPEG quality 80
                // before encoding, which keeps the upload small.
                Bitmap bitmap = new Compressor.Builder(ProfileActivity.this)
                        .setMaxWidth(1280)
                        .setMaxHeight(720)
                        .setQuality(80)
                        .build()
                        .compressToBitmap(new File(uri.getPath()));

                base64 = ImageUtil.convert(bitmap);
            } catch (Exception ex) {
                // Any failure in reading, compressing or converting leaves base64 null, which
                // onPostExecute reports as a processing error.
                ex.printStackTrace();
            }
            return base64;
        }

        @Override
        protected void onPostExecute(String base64) {
            super.onPostExecute(base64);
            llTransparenceLoad.setVisibility(View.GONE);
            if (base64 != null && !base64.isEmpty()) {
                // The upload runs only while a profile object is present; the field can hold null
                // after a load whose result carried no profile.
                if (ProfileActivity.this.profileByIdEntity != null) {
                    new AsyncUploadImage(base64).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                } else {
                    Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the current and new password as form fields "senhaAntiga" and "senhaNova" in a PUT and
     * reports the outcome; each retry builds a new task with the same values, because an AsyncTask
     * instance can run only once.
     */
    class AsyncUpdatePassword extends AsyncTask<Void, Void, SimpleResultEntity> {
        String oldPas;
        String newPass;
        ProgressDialog pd;

        public AsyncUpdatePassword(String oldPas, String newPass) {
            this.oldPas = oldPas;
            this.newPass = newPass;
            // Created in the constructor, which runs on the main thread from the dialog's confirm
            // click; it is shown in onPreExecute.
            pd = new ProgressDialog(ProfileActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity simpleResultEntity = null;

            try {
                OkHttpClient client = new OkHttpClient();

                FormBody body = new FormBody.Builder()
                        .add("senhaAntiga", oldPas)
                        .add("senhaNova", newPass)
                        .build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.resetPassword))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(body)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    simpleResultEntity = null;
                } else {
                    InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                    try {
                        Gson gson = new Gson();
                        simpleResultEntity = gson.fromJson(streamReader, SimpleResultEntity.class);
                    } finally {
                        streamReader.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return simpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            Utilities.dismissDialog(pd);
            // A null result means the request or the parse failed; the snackbar, anchored to the
            // save button, offers a retry with the same passwords.
            if (result == null) {
                Snackbar.make(btSave, "Ocorreu um erro ao redefinir sua senha.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncUpdatePassword(oldPas, newPass).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {
                // Code 0 confirms, code 2 shows the server's own message, and code 1 or any other
                // code offers a retry.
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Senha redefinida com sucesso", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Snackbar.make(btSave, "Ocorreu um erro ao redefinir sua senha.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncUpdatePassword(oldPas, newPass).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Snackbar.make(btSave, "Ocorreu um erro ao redefinir sua senha.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncUpdatePassword(oldPas, newPass).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                }
            }

        }
    }

    /**
     * Saves the name and city id captured when Save was tapped; its idCity field hides the
     * activity's field of the same name, so retries resend the captured values.
     */
    class AsyncUpdateProfile extends AsyncTask<Void, Void, SimpleResultEntity> {
        String idCity;
        String name;
        ProgressDialog pd;

        public AsyncUpdateProfile(String idCity, String name) {
            this.idCity = idCity;
            this.name = name;
            pd = new ProgressDialog(ProfileActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity simpleResultEntity = null;

            try {
                OkHttpClient client = new OkHttpClient();

                FormBody body = new FormBody.Builder()
                        .add("idCidade", idCity)
                        .add("nome", name)
                        .build();

                // Same URL as the profile load, here with a PUT and a form body instead of a GET.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.profileById))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(body)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    simpleResultEntity = null;
                } else {
                    InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                    try {
                        Gson gson = new Gson();
                        simpleResultEntity = gson.fromJson(streamReader, SimpleResultEntity.class);
                    } finally {
                        streamReader.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return simpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            Utilities.dismissDialog(pd);
            if (result == null) {
                Snackbar.make(btSave, "Ocorreu um erro ao atualizar seus dados.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncUpdateProfile(idCity, name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {
                // Code 0 closes the screen with the same result code and transition as backScreen,
                // so the caller can refresh; code 1 offers a retry and other codes show nothing.
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Perfil atualizado com sucesso", Toast.LENGTH_LONG).show();
                        ProfileActivity.this.setResult(Constants.RESULT_CODE_BACK_LIST);
                        ProfileActivity.this.finish();
                        ProfileActivity.this.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 1:
                        Snackbar.make(btSave, "Ocorreu um erro ao atualizar seus dados.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncUpdateProfile(idCity, name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                }
            }

        }
    }

    /**
     * Loads the current user's profile, with the loading overlay shown while it runs; it is
     * started from onCreate, from each retry snackbar and after a photo upload succeeds.
     */
    class AsyncProfileById extends AsyncTask<Void, Void, ResultWithContentEntity<ProfileByIdEntity>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentEntity<ProfileByIdEntity> doInBackground(Void... params) {
            ResultWithContentEntity<ProfileByIdEntity> resultWithContentEntity = null;

            try {
                OkHttpClient client = new OkHttpClient();

                // A GET, since no method is set; the token goes in the Authentication header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.profileById))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    resultWithContentEntity = null;
                } else {
                    InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                    try {
                        // The TypeToken keeps the generic argument, which Gson needs to build the
                        // ProfileByIdEntity inside the wrapper, since plain class literals lose it
                        // to erasure.
                        Type type = new TypeToken<ResultWithContentEntity<ProfileByIdEntity>>() {
                        }.getType();
                        Gson gson = new Gson();
                        resultWithContentEntity = gson.fromJson(streamReader, type);
                    } finally {
                        streamReader.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return resultWithContentEntity;

        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<ProfileByIdEntity> result) {
            super.onPostExecute(result);
            // The overlay is hidden before any outcome, so the form becomes usable again even when
            // loading failed.
            llTransparenceLoad.setVisibility(View.GONE);

            if (result == null) {
                Snackbar.make(btSave, "Ocorreu um erro ao carregar as informações do perfil", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncProfileById().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        // The placeholder set in onCreate is replaced here, and only after this
                        // does the photo click handler see the real photo URL.
                        profileByIdEntity = result.getResult();
                        loadInformationProfile();
                        break;
                    // Code 1 offers a retry like a null result; any other code leaves the form as
                    // it is with no message.
                    case 1:
                        Snackbar.make(btSave, "Ocorreu um erro ao carregar as informações do perfil.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncProfileById().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                }
            }
        }
    }

}
