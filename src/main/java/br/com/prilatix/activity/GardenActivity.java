/*
 * Shows one garden: it loads the garden by id with the stored user token, shows its name and an
 * image gallery or an empty-gallery placeholder, and hosts a three-tab pager below. A popup menu
 * on the toolbar icon lets the user add a photo, open the edit screen or delete the garden after a
 * confirmation dialog. A photo goes through picker, crop, size check, compression to a string and
 * a form POST, and a successful upload reloads the garden. The load fills gardenEntity, which the
 * edit and upload paths read, while the static idGarden and update flags tie the load request and
 * the back result to the same garden. Back first returns the pager to its first tab and only then
 * finishes with a result code.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.Gallery.GardenGalleryAdapter;
import br.com.prilatix.adapter.ViewPager.ViewPagerAdapterGarden;
import br.com.prilatix.entity.Garden.GardenEntity;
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

/**
 * The task classes below are inner, not static, so they read and write this activity's fields and
 * views directly, and their onPreExecute and onPostExecute run on the main thread where touching
 * those views is allowed.
 */
public class GardenActivity extends AppCompatActivity
{
    /**
     * Set from the intent extra in onCreate; AsyncGardenById builds its URL from this static
     * rather than from the id field.
     */
    public static String idGarden;
    private SharedPreferences preferences;
    private LinearLayout llTransparenceLoad;
    private String token;
    /**
     * Garden id taken from the "JARDIM" intent extra; it is the id used when deleting the garden.
     */
    private String id;
    /**
     * Holds a picked image while READ_EXTERNAL_STORAGE is requested, so onRequestPermissionsResult
     * can resume cropping once the permission is granted.
     */
    private Uri cropImageUri;
    private TextView tvGardenTitle;
    private ViewPager vpGardenGallery;
    private GardenGalleryAdapter adapterImage;
    private ImageView ivMenuGarden;
    private LinearLayout llWithoutGardenImage;
    private TextView tvWithoutGardenImage;
    /**
     * Stays null until the first successful load, so editing before then passes a null extra and
     * an upload is refused with a toast.
     */
    private GardenEntity gardenEntity;
    private ProgressBar pbLoadImage;
    private Tracker tracker;

    private SlidingTabLayoutGarden tabs;
    /**
     * Tab labels; their count must match Numboftabs, which is passed to the pager adapter
     * alongside them.
     */
    private CharSequence Titles[] = {"Espécies", "Notificações","Indicações"};
    private int Numboftabs = 3;
    private ViewPagerAdapterGarden adapter;
    private ViewPager pager;
    /**
     * Static flag that makes backScreen report RESULT_CODE_BACK_LIST to the caller; it is set
     * after an edit returns that code.
     */
    public static boolean update;

    /**
     * The wrapped context has to be attached before setContentView inflates any views, which is
     * why it happens here and not in onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        //Initialize calligraphy
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garden);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //Pegando o token do usuário nas preferencias
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        // Null when no token was ever stored, and then the initial load is skipped.
        token = preferences.getString("userToken",
                null);
        //Pegando o ID do jardim que esta sendo passado por parâmetro
        id = getIntent().getStringExtra("JARDIM");
        // Tracker used for the screen view in onStart and for the edit and delete events.
        tracker = Utilities.getTrackerGA(getApplicationContext(), "JARDIM");
        // Copied to the static before any load task starts, because AsyncGardenById reads the
        // static when it runs.
        idGarden = id;
        // Reset only on a fresh start; after a recreation the static flag keeps its earlier value,
        // so a pending list refresh is not lost.
        if (savedInstanceState == null)
            update = false;
        /**
         * Instanciando os objetos gráficos
         */
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);
        tvGardenTitle = (TextView) findViewById(R.id.tvGardenTitle);
        vpGardenGallery = (ViewPager) findViewById(R.id.vpGardenGallery);
        llWithoutGardenImage = (LinearLayout) findViewById(R.id.llWithoutGardenImage);
        ivMenuGarden = (ImageView) findViewById(R.id.ivMenuGarden);
        tvWithoutGardenImage = (TextView) findViewById(R.id.tvWithoutGardenImage);
        tvWithoutGardenImage.setText("Adicione fotos do seu Jardim");
        pbLoadImage = (ProgressBar) findViewById(R.id.pbLoadImage);


        // Adapter for the lower tab pager, built from the three titles and the tab count.
        adapter =  new ViewPagerAdapterGarden(getSupportFragmentManager(),Titles,Numboftabs);

        // Assigning ViewPager View and setting the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Assiging the Sliding Tab Layout View
        tabs = (SlidingTabLayoutGarden) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);

        // The colorizer returns the same tab_color for every position, so each tab's indicator
        // looks alike.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                return getResources().getColor(R.color.tab_color);
            }

        });
        tabs.setViewPager(pager);





        /**
         * Carregando as informações do jardim apenas se o usuário estiver logado.
         */
        if (token != null && !token.isEmpty())
        {
            // Reaching this point means a token is present; without a connection only a toast is
            // shown, leaving the title empty and gardenEntity null.
            if (Utilities.verifyConnection(getApplicationContext()))
                new AsyncGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
        // A new popup and its listeners are built on each tap, so nothing is kept between
        // openings.
        ivMenuGarden.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                View view = getLayoutInflater().inflate(R.layout.dialog_more_info_garden,null);
                final PopupWindow popup = new PopupWindow(ivMenuGarden.getContext());
                popup.setContentView(view);
                popup.setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
                popup.setOutsideTouchable(true);
                // Focusable together with outside-touchable lets a tap outside the popup or the
                // back key close it.
                popup.setFocusable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // The vertical offset of -36 pixels moves the dropdown 36 pixels up from its usual
                // place under the icon.
                popup.showAsDropDown(ivMenuGarden, 0, (-36));

                LinearLayout llAddPhoto = (LinearLayout) view.findViewById(R.id.llAddPhoto);
                LinearLayout llEditGarden = (LinearLayout) view.findViewById(R.id.llEditGarden);
                LinearLayout llDeleteGarden = (LinearLayout) view.findViewById(R.id.llDeleteGarden);
                llAddPhoto.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // With storage access the picker opens at once; otherwise permission is
                        // requested and the REQUEST_STORAGE_PERMISSION branch of
                        // onRequestPermissionsResult opens the picker once access is granted.
                        if (Utilities.isStoragePermissionGranted(getApplicationContext()))
                            CropImage.startPickImageActivity(GardenActivity.this);
                        else
                            ActivityCompat.requestPermissions(GardenActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE}
                                    , Constants.REQUEST_STORAGE_PERMISSION);
                        popup.dismiss();
                    }
                });
                llEditGarden.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(GardenActivity.this,EditGardenActivity.class);
                        // Passes the garden from the last successful load; if none has finished
                        // yet, the extra is null.
                        intent.putExtra("JARDIMBYID", gardenEntity);
                        // The edit screen's answer comes back in onActivityResult under
                        // REQUEST_CODE_EDIT_GARDEN.
                        startActivityForResult(intent,Constants.REQUEST_CODE_EDIT_GARDEN);
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("TELA JARDIM")
                                .setAction("ABRIR")
                                .setLabel("EDITAR JARDIM")
                                .setValue(1).build());
                        popup.dismiss();
                    }
                });
                llDeleteGarden.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The dialog is shown before its buttons are looked up, and its layout is
                        // expected to hold tvCancel and tvOk.
                        final Dialog d = Utilities.getDialogMessageDecision(GardenActivity.this, "Excluir Jardim", "Tem certeza que deseja excluir seu jardim?");
                        d.show();
                        TextView tvCancel = (TextView) d.findViewById(R.id.tvCancel);
                        TextView tvOk = (TextView) d.findViewById(R.id.tvOk);
                        tvCancel.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                d.dismiss();
                            }
                        });
                        tvOk.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("TELA JARDIM")
                                        .setAction("EXCLUIR")
                                        .setLabel("EXCLUIR JARDIM")
                                        .setValue(1).build());
                                // Only a non-null token is checked here; the request itself is
                                // skipped offline with a toast.
                                if (token!= null)
                                {
                                    if (Utilities.verifyConnection(getApplicationContext()))
                                        new AsyncRemoveGarden(token,id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    else
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                                }
                                d.dismiss();
                            }
                        });
                        popup.dismiss();
                    }
                });
            }
        });
        // The empty-gallery placeholder starts the same pick flow as the menu's add-photo item.
        llWithoutGardenImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Utilities.isStoragePermissionGranted(getApplicationContext()))
                    CropImage.startPickImageActivity(GardenActivity.this);
                else
                    ActivityCompat.requestPermissions(GardenActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
            }
        });
        // On start, when storage access is missing, camera permission is requested under
        // REQUEST_CAMERA_PERMISSION, whose result only produces a toast on denial.
        if (Utilities.isStoragePermissionGranted(getApplicationContext()) == false)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMERA_PERMISSION);
        // Starting on tab 1 means the first back press goes to tab 0 and a second back press
        // finishes the activity.
        pager.setCurrentItem(1);

    }

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        // The crop result comes back in onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .start(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back from the picker, crop or edit screens sends
        // another screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 2011 and 4000 open the picker when granted. 3889 only reports a denial.
        switch (requestCode) {
            case CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE: //Abrir Câmera
                // A grant reopens the picker that onSelectImageClick was trying to start.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(this);
                } else {
                    Toast.makeText(this, "Cancelando, precisamos de acesso à sua câmera para continuar", Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    Toast.makeText(getApplicationContext(), "Precisamos de permissão da câmera para adicionar fotos.", Toast.LENGTH_LONG).show();;
                break;
            case Constants.REQUEST_STORAGE_PERMISSION:
                // An empty result array, as in a cancelled request, counts as a denial here.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)//Se o usuário negar a premissão mostra um toast
                    Toast.makeText(getApplicationContext(), "Para adicionar fotos do seu jardim, você precisa liberar o acesso à câmera", Toast.LENGTH_LONG).show();
                else//Se o usuário confirmar
                    CropImage.startPickImageActivity(GardenActivity.this);
                break;
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // Cropping resumes only if onActivityResult stored a URI first; a denial drops the
                // picked image without a message.
                if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startCropImageActivity(cropImageUri);
                break;
        }
    }

    /**
     * The lint suppression lets the framework requestPermissions be called, and that call is made
     * only when the crop library reports that explicit camera permission is required.
     */
    @SuppressLint("NewApi")
    public void onSelectImageClick(View view)
    {
        if (CropImage.isExplicitCameraPermissionRequired(this))
        {
            // request permissions and handle the result in onRequestPermissionsResult()
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        }
        else
        {
            CropImage.startPickImageActivity(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case Constants.REQUEST_CODE_EDIT_GARDEN:
                // Only RESULT_CODE_BACK_LIST triggers a reload, which here runs without the token
                // or connection checks used in onCreate.
                if (resultCode == Constants.RESULT_CODE_BACK_LIST)
                {
                    new AsyncGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Marks the garden as changed, so leaving the screen later tells the caller to
                    // refresh its list.
                    update = true;
                }
                break;
        }

        // This check and the crop check below are separate ifs, not switch cases, so they run
        // after the edit case is handled.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                cropImageUri = imageUri;
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            }
            else
            {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            // Read before the result code is checked, since both the success and the error
            // branches use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK)// Se tiver sucesso ao recortar a imagem
            {
                Uri resultUri = result.getUri();
                // The crop result is read as a local file through the URI path, so its byte length
                // can be checked before any upload.
                File file = new File(resultUri.getPath());
                // Files larger than Constants.MAX_SIZE_IMAGE bytes stop here with an information
                // dialog, and nothing is compressed or sent.
                if (file.length() > Constants.MAX_SIZE_IMAGE)//Se a imagem for maior que 3 megas não podemos enviar
                {
                    final Dialog dialog = Utilities.getDialogMessage(GardenActivity.this, "Imagem Muito Grande",
                            "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();
                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);

                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                }
                else//Se for menor ou igual 3megas podemos enviar para o servidor
                {
                    // Compression and the upload that follows run off the main thread; the upload
                    // starts from that task's onPostExecute.
                    new AsyncLoadBitMapToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                Exception error = result.getError();
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item, including the home/up arrow, is handled like the back key and consumed.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * Example: on tab 2, the first call moves the pager to tab 0 and the second call finishes the
     * activity. The result is set on each call, but only the call that finishes delivers it.
     */
    private void backScreen(int result) {
        // A change recorded by update takes priority over the requested result, so the caller
        // still refreshes after an edit.
        if (update)
            setResult(Constants.RESULT_CODE_BACK_LIST);
        else
            setResult(result);
        int position = pager.getCurrentItem();
        switch(position) {
            case 0://na primeira tab fecha a activity
            {
                finish();
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                break;
            }
            default: {
                pager.setCurrentItem(0);
            }
        }
    }


    /**
 * ---------------------------------------------------------------------------------------------
 * ASYNC TASK
 * ---------------------------------------------------------------------------------------------
 */
class AsyncGardenById extends AsyncTask<Void, Void, ResultWithContentEntity<GardenEntity>>
{
    /**
     * This field shadows the activity's token with the value given at construction, and retries
     * reuse it.
     */
    String token;

    public AsyncGardenById(String token)
    {
        this.token = token;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected ResultWithContentEntity<GardenEntity> doInBackground(Void... params)
    {
        ResultWithContentEntity<GardenEntity> result = null;
        try
        {
            OkHttpClient client = new OkHttpClient();
            // The garden id is appended to the string resource with no separator, so an id of 42
            // makes the URL the resource text followed directly by 42.
            Request request = new Request.Builder()
                    .url(getResources().getString(R.string.garden)+idGarden)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authentication", token)
                    .build();
            Response response = client.newCall(request).execute();
            if (response == null)
                result = null;
            else
            {
                InputStreamReader in = new InputStreamReader(response.body().byteStream());
                // The anonymous TypeToken subclass keeps the generic argument GardenEntity at
                // runtime, which Gson needs to build the nested result.
                Type collectionType = new TypeToken<ResultWithContentEntity<GardenEntity>>(){}.getType();
                result = new Gson().fromJson(in, collectionType);
                // The body is closed after parsing so the connection is released.
                response.body().close();
            }
        } catch (IOException e)
        {
            // Network and parsing failures both end as a null result, which onPostExecute shows as
            // a retry snackbar.
            e.printStackTrace();
            result = null;
        } catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ResultWithContentEntity<GardenEntity> result)
    {
        super.onPostExecute(result);
        // A null result means the request or parsing failed; the snackbar action starts a new task
        // because one AsyncTask instance can run only once.
        if (result == null)
        {
            Snackbar.make(vpGardenGallery,"Ocorreu um erro ao carregar as informações do jardim.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AsyncGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }).show();

            return;
        }
        // 0 loads the garden into the screen, 1 offers a retry, and any other code leaves the
        // screen unchanged.
        switch (result.getCode())
        {
            case 0://Sucesso
                // Stored for the edit screen and for the upload, which sends this entity's id.
                gardenEntity = result.getResult();
                tvGardenTitle.setText(gardenEntity.getName());
                // With no images the placeholder takes the gallery's place, so a tap on it can add
                // the first photo.
                if (result.getResult().getImages().isEmpty())
                {
                    llWithoutGardenImage.setVisibility(View.VISIBLE);
                    vpGardenGallery.setVisibility(View.GONE);
                }
                else
                {
                    llWithoutGardenImage.setVisibility(View.GONE);
                    vpGardenGallery.setVisibility(View.VISIBLE);
                    // Each successful load builds a new adapter from the fresh image list and the
                    // garden's id.
                    adapterImage = new GardenGalleryAdapter(GardenActivity.this, result.getResult().getImages(), result.getResult().getId());
                    vpGardenGallery.setAdapter(adapterImage);
                    // Any change notification from the gallery adapter reloads the whole garden
                    // from the server, which in turn replaces the adapter and its observer.
                    adapterImage.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            new AsyncGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                    });
                }
                break;
            case 1://Error
                Snackbar.make(vpGardenGallery,"Ocorreu um erro ao carregar as informações do jardim.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
                break;
            default:
                break;
        }
    }
}

    /**
     *
     * ------------------------------------------------------------------------------------------------
     * ASYNC COMPRIME A IMAGEM E CONVERTE PARA BASE64
     * ------------------------------------------------------------------------------------------------
     *
     **/
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String>
    {
        Uri uri;
        public AsyncLoadBitMapToBase64(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The full-screen overlay stays visible until onPostExecute hides it, whether
            // compression succeeded or failed.
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String image = null;
            try
            {
                // The cropped file is scaled to fit within 1280 by 720 and compressed at quality
                // 80 before conversion.
                Bitmap bitmap = new Compressor.Builder(GardenActivity.this)
                        .setMaxWidth(1280)
                        .setMaxHeight(720)
                        .setQuality(80)
                        .build()
                        .compressToBitmap(new File(uri.getPath()));
                // The string from ImageUtil.convert is what the upload sends after the JPEG
                // data-URL prefix.
                image = ImageUtil.convert(bitmap);
            } catch (Exception e)
            {
                e.printStackTrace();
                // Any compression or conversion failure gives null, which onPostExecute reports
                // with the same toast as an empty string.
                image = null;
            }
            return image;
        }

        @Override
        protected void onPostExecute(String image)
        {
            super.onPostExecute(image);
            llTransparenceLoad.setVisibility(View.GONE);
            if(image != null && image.isEmpty() == false) {
                // The upload uses the loaded garden's id, so a photo cropped before the first load
                // finishes is refused with a toast.
                if (gardenEntity != null)
                    new AsyncUploadImage(token, gardenEntity.getId(), image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }else
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     *
     * ------------------------------------------------------------------------------------------------
     * ASYNC UPLOAD DA IMAGEM
     * ------------------------------------------------------------------------------------------------
     *
     **/
    class AsyncUploadImage extends AsyncTask<Void, Void, SimpleResultEntity>
    {
        String token;
        String idJardim;
        String base64Image;

        public AsyncUploadImage(String token, String idJardim, String base64Image)
        {
            this.token = token;
            this.idJardim = idJardim;
            this.base64Image = base64Image;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The progress bar stays visible until onPostExecute hides it for every outcome.
            pbLoadImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params)
        {
            SimpleResultEntity result = null;
            try
            {
                // Timeouts are longer than the defaults because the body carries a whole image: 60
                // seconds to connect or write and 30 seconds to read.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
                // Example: a converted string "AAA" is sent as the field imagem with the value
                // "data:image/jpeg;base64,AAA", next to idJardim.
                FormBody formBody = new FormBody.Builder()
                        .add("idJardim", idJardim)
                        .add("imagem","data:image/jpeg;base64,"+base64Image)
                        .build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.uploadGardenImage))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();
                Response response = client.newCall(request).execute();
                if (response == null)
                    result = null;
                else
                {
                    InputStreamReader in = new InputStreamReader(response.body().byteStream());
                    result = new Gson().fromJson(in, SimpleResultEntity.class);
                    response.body().close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                result = null;
            } catch (Exception e)
            {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result)
        {
            super.onPostExecute(result);
            pbLoadImage.setVisibility(View.GONE);
            if (result == null)
                Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem ao jardim. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            else
            {
                // 0 is success, 1 and 2 show two different failure messages, and any other code
                // only hides the progress bar.
                switch (result.getCode())
                {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Imagem do jardim cadastrada com sucesso!", Toast.LENGTH_LONG).show();
                        // After a successful upload the garden is loaded again, so the gallery
                        // shows the new image.
                        if (token != null)
                            new AsyncGardenById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível adicionar a imagem ao jardim. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao adicionar a imagem ao seu jardim. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     *
     * ------------------------------------------------------------------------------------------------
     * ASYNC REMOVER JARDIM
     * ------------------------------------------------------------------------------------------------
     *
     **/
    class AsyncRemoveGarden extends AsyncTask<Void, Void, SimpleResultEntity>
    {
        String token;
        /**
         * This field shadows the static idGarden; it holds the id passed at construction, which
         * the delete request and its retries use.
         */
        String idGarden;
        ProgressDialog pd;

        public AsyncRemoveGarden(String token, String idGarden)
        {
            this.token = token;
            this.idGarden = idGarden;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The dialog cannot be cancelled by the back key or by an outside tap, so the screen
            // stays blocked until the request ends.
            pd = new ProgressDialog(GardenActivity.this);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Excluindo Jardim...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params)
        {
            SimpleResultEntity result = null;
            try
            {
                OkHttpClient client = new OkHttpClient();
                // Same URL as the load request, sent with DELETE.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.garden)+idGarden)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();
                Response response = client.newCall(request).execute();
                if (response == null)
                    result = null;
                else
                {
                    InputStreamReader in = new InputStreamReader(response.body().byteStream());
                    result = new Gson().fromJson(in, SimpleResultEntity.class);
                    response.body().close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                result = null;
            } catch (Exception e)
            {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result)
        {
            super.onPostExecute(result);
            // The progress dialog is closed before any outcome is shown, including a failure.
            Utilities.dismissDialog(pd);
            if (result == null)
            {
                Snackbar.make(vpGardenGallery,"Ocorreu um erro ao excluir o jardim.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncRemoveGarden(token,idGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
                return;
            }
            switch (result.getCode())
            {
                case 0://Sucesso
                    Toast.makeText(getApplicationContext(),"Jardim excluído com sucesso!",Toast.LENGTH_LONG).show();
                    // On success the activity finishes directly, without backScreen's tab check,
                    // and always reports RESULT_CODE_BACK_LIST so the caller refreshes its list.
                    setResult(Constants.RESULT_CODE_BACK_LIST);
                    finish();
                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                    break;
                // Unknown codes fall through into case 1 and get the same retry snackbar.
                default:
                case 1://Error
                    Snackbar.make(vpGardenGallery,"Ocorreu um erro ao excluir o jardim.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AsyncRemoveGarden(token,idGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }).show();
                    break;
            }
        }
    }


}
