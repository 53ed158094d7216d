/*
 * Runs a three-step form that registers the user as a professional: identity data, phone and
 * cities; then service-type, profession and service chips loaded from the server; then up to five
 * cropped photos held as base64 strings. The field phasses holds the step, fabNext advances it
 * (validating only on step one), and the circle icons step back. Server calls run as AsyncTasks on
 * the thread pool and touch views only in onPostExecute; each profession tap reloads services, and
 * a sequence number lets only the newest reply show. On submit, the chips' selected flags become a
 * posted ProfessionalEntity, and success saves MainActivity's updated login entity.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.GridImageAdapter;
import br.com.prilatix.entity.ProfessionalProfile.ChipsEntity;
import br.com.prilatix.entity.ProfessionalProfile.ChipsServicesEntity;
import br.com.prilatix.entity.ProfessionalProfile.ImageProfessionalEntity;
import br.com.prilatix.entity.ProfessionalProfile.ListIdProfissionEntity;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalEntity;
import br.com.prilatix.entity.ProfessionalProfile.ProfissionsByIdEntity;
import br.com.prilatix.entity.ProfessionalProfile.ResultNewProfessionalEntity;
import br.com.prilatix.entity.ResultCityEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Mask;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;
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

/**
 * Click listeners and the inner AsyncTasks share the fields below. The tasks read and replace them
 * only in onPostExecute, on the main thread.
 */
public class NewProfessionalActivity extends AppCompatActivity {
    /**
     * The three step containers. Each step change hides the current one and shows the next or
     * previous one, so which one is visible follows phasses.
     */
    private LinearLayout llScreen1, llScreen2, llScreen3;
    private Button btAddImage;
    private ImageView ivCircle1, ivCircle2, ivCircle3;
    private View vLine1, vLine2;
    private TextView tvScreenDescription, tvErrorCpf, tvErrorName, tvErrorLastName, tvErrorPhoneNumber, tvErrorCnpj, tvErrorSocialName;
    private TextView tvTypeService, tvProfission, tvRecommendedService, tvOthersServices;
    private EditText etCpf, etName, etLastName, etPhoneNumber, etCnpj, etSocialName, etFantasyName;
    private LinearLayout llContainerCity;
    private TextView tvAddCity, tvErrorCity;
    private FloatingActionButton fabNext;
    /**
     * Current step, from 1 to 3. fabNext branches on it. ivCircle1 acts only when it is 2 and
     * ivCircle2 only when it is 3, so going back moves one step per tap.
     */
    private int phasses = 1;
    private Spinner spPerson;
    /**
     * Set by the spinner listener. It chooses which identity fields validateField checks, which
     * error views its delayed reset clears, and which fields addNewProfessional copies.
     */
    private boolean isJuridicPerson;
    /**
     * Mask watchers built once in onCreate and left attached. The patterns have 11 slots for phone
     * and CPF and 14 for CNPJ, and the length checks in validateField are set against these
     * counts.
     */
    private TextWatcher cpfMask, phoneMask, cnpjMask;

    /**
     * Read once from preferences, with null as the default when no token was saved. It is sent as
     * the Authentication header on every request made here.
     */
    private String token;
    private Tracker tracker;
    private SharedPreferences preferences;
    /**
     * Both start empty and are replaced by the lists from the server replies. The chip listeners
     * flip the selected flag on these same objects, so addNewProfessional reads the user's picks
     * straight from them.
     */
    private List<ChipsEntity> listTypeServices, listProfessional;
    /**
     * One entry per group in the services reply, each holding recommended and other services.
     * Every accepted AsyncServices reply replaces it as a whole.
     */
    private List<ChipsServicesEntity> listsServices;
    /**
     * Cities confirmed in the add-city dialog, each an entity with only its id set. The list
     * object itself is handed to the professional entity on submit.
     */
    private List<ProfissionsByIdEntity> citys;
    private GridLayout glTypeServices, glProfission, glRecommendedService, glOthersServices;
    /**
     * Being static, the count is shared by every instance of this activity in the process; each
     * new screen starts it again at 0, as it starts with no photos.
     */
    public static int countImage = 0;
    private GridView gvImages;
    private GridImageAdapter adapterImage;
    /**
     * The last cropped image, decoded at full size. This is the bitmap shown in the grid; the
     * compressed copy only feeds the base64 string.
     */
    private Bitmap myBitmap;
    /**
     * photosBase64 and imagesBitmap are appended together in AsyncLoadBitMapToBase64, and both are
     * handed to the grid adapter. photosBase64 is also the list submitted as the profile's images.
     */
    private List<ImageProfessionalEntity> photosBase64 = new ArrayList<>();
    private List<Bitmap> imagesBitmap = new ArrayList<>();
    /**
     * Comes from the launching intent and defaults to false. When true, a welcome dialog is shown
     * first.
     */
    private boolean isInsert;
    private AutoCompleteTextView etCity;
    private ResultCityEntity resultCityEntity;
    /**
     * Backs the city suggestions. onItemClick reads the picked city from it by position.
     */
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapter;
    /**
     * Holds an image picked while read permission was still being requested. The permission
     * callback resumes cropping with it.
     */
    private Uri pendingCropUri;
    /**
     * Raised in each AsyncServices constructor, which runs on the main thread. A task keeps its
     * own number and applies its reply only if no newer task was created. Example: with tasks 2
     * and 3 in flight, a late reply from task 2 sees 2 != 3 and is dropped.
     */
    private int servicesRequestSeq;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy before the activity uses it, so views inflated
        // here get its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_professional);
        // countImage is static, so it is reset here. Otherwise a count left by an earlier screen
        // would count against this screen's five-photo limit.
        countImage = 0;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called. The up
        // arrow it shows is handled by onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        // Analytics tracker for this screen. onStart uses it for the screen view, and the submit
        // tap uses it for an event.
        tracker = Utilities.getTrackerGA(getApplicationContext(), "PERFIL PROFISSIONAL");

        {

            ivCircle1 = (ImageView) findViewById(R.id.ivCircle1);
            ivCircle2 = (ImageView) findViewById(R.id.ivCircle2);
            ivCircle3 = (ImageView) findViewById(R.id.ivCircle3);

            vLine1 = findViewById(R.id.vLine1);
            vLine2 = findViewById(R.id.vLine2);

            tvScreenDescription = (TextView) findViewById(R.id.tvScreenDescription);
            // The step label starts left-aligned and moves to center and then right as the steps
            // advance, lining up with the three circles.
            tvScreenDescription.setText("Dados Básicos");
            tvScreenDescription.setGravity(Gravity.LEFT);



            /// inicio - comportamento primeira tela
            llScreen1 = (LinearLayout) findViewById(R.id.llScreen1);
            spPerson = (Spinner) findViewById(R.id.spPerson);

            etCpf = (EditText) findViewById(R.id.etCpf);
            etName = (EditText) findViewById(R.id.etName);
            etLastName = (EditText) findViewById(R.id.etLastName);
            etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);

            fabNext = (FloatingActionButton) findViewById(R.id.fabNext);

            tvErrorCpf = (TextView) findViewById(R.id.tvErrorCpf);
            tvErrorName = (TextView) findViewById(R.id.tvErrorName);
            tvErrorLastName = (TextView) findViewById(R.id.tvErrorLastName);
            tvErrorPhoneNumber = (TextView) findViewById(R.id.tvErrorPhoneNumber);

            // juridic person
            etCnpj = (EditText) findViewById(R.id.etCnpj);
            tvErrorCnpj = (TextView) findViewById(R.id.tvErrorCnpj);

            etSocialName = (EditText) findViewById(R.id.etSocialName);
            tvErrorSocialName = (TextView) findViewById(R.id.tvErrorSocialName);

            etFantasyName = (EditText) findViewById(R.id.etFantasyName);

            llContainerCity = (LinearLayout) findViewById(R.id.llContainerCity);
            tvAddCity = (TextView) findViewById(R.id.tvAddCity);

            /// fim

            /// inicio - comportamento segunda tela

            llScreen2 = (LinearLayout) findViewById(R.id.llScreen2);
            tvTypeService = (TextView) findViewById(R.id.tvTypeService);
            glTypeServices = (GridLayout) findViewById(R.id.glTypeServices);

            tvProfission = (TextView) findViewById(R.id.tvProfission);
            glProfission = (GridLayout) findViewById(R.id.glProfission);

            tvRecommendedService = (TextView) findViewById(R.id.tvRecommendedService);
            glRecommendedService = (GridLayout) findViewById(R.id.glRecommendedService);

            tvOthersServices = (TextView) findViewById(R.id.tvOthersServices);
            glOthersServices = (GridLayout) findViewById(R.id.glOthersServices);

            isInsert = getIntent().getBooleanExtra("isInsert", false);

            // This dialog only informs the user; its OK button just dismisses it.
            if (isInsert) {

                final Dialog dialog = Utilities.getDialogMessage(this, "Perfil Profissional", "Notamos que você é um profissional. Preencha os campos a seguir para se cadastrar!");
                dialog.show();
                TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);

                tvOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            // The lists start empty so validateField and addNewProfessional can run before any
            // reply arrives. The server replies replace them later.
            citys = new ArrayList<>();

            listTypeServices = new ArrayList<>();
            listProfessional = new ArrayList<>();
            listsServices = new ArrayList<>();

            /// inicio - comportamento terceira tela

            llScreen3 = (LinearLayout) findViewById(R.id.llScreen3);

            btAddImage = (Button) findViewById(R.id.btAddImage);

            gvImages = (GridView) findViewById(R.id.gvImages);

            // The masks format the text while the user types. validateField and addNewProfessional
            // pass the text through Mask.unmask before checking or parsing it.
            phoneMask = Mask.insert("(##)####-#####", etPhoneNumber);
            etPhoneNumber.addTextChangedListener(phoneMask);

            cpfMask = Mask.insert("###.###.###-##", etCpf);
            etCpf.addTextChangedListener(cpfMask);

            cnpjMask = Mask.insert("##.###.###/####-##", etCnpj);
            etCnpj.addTextChangedListener(cnpjMask);


            // Each tap opens a fresh dialog. Confirmed cities accumulate in citys and in
            // llContainerCity.
            tvAddCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDialogAddCity();
                }
            });


            // The listener below compares the selected text with the second label, so both must
            // stay identical if the wording changes.
            final List<String> filterType = new ArrayList<>();
            filterType.add("Pessoa Física");
            filterType.add("Pessoa Jurídica");


            ArrayAdapter<String> adFilterType = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, filterType);
            spPerson.setAdapter(adFilterType);
            spPerson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Switching to company mode hides the person fields and empties the company
                    // fields; the other branch does the opposite. Hidden fields keep their text,
                    // but isJuridicPerson decides which set is validated and sent.
                    if (spPerson.getSelectedItem().toString().equals("Pessoa Jurídica")) {


                        tvErrorCpf.setVisibility(View.GONE);
                        etCpf.setVisibility(View.GONE);
                        tvErrorName.setVisibility(View.GONE);
                        etName.setVisibility(View.GONE);
                        tvErrorLastName.setVisibility(View.GONE);
                        etLastName.setVisibility(View.GONE);

                        etCnpj.setVisibility(View.VISIBLE);
                        // Error labels for visible fields are INVISIBLE rather than GONE. Their
                        // space stays reserved, so showing an error does not shift the layout.
                        tvErrorCnpj.setVisibility(View.INVISIBLE);
                        etFantasyName.setVisibility(View.VISIBLE);
                        etSocialName.setVisibility(View.VISIBLE);
                        tvErrorSocialName.setVisibility(View.INVISIBLE);
                        etCnpj.setText("");
                        etSocialName.setText("");
                        etFantasyName.setText("");

                        isJuridicPerson = true;
                    } else {


                        tvErrorCpf.setVisibility(View.INVISIBLE);
                        etCpf.setVisibility(View.VISIBLE);
                        etName.setVisibility(View.VISIBLE);
                        tvErrorName.setVisibility(View.INVISIBLE);
                        etLastName.setVisibility(View.VISIBLE);
                        tvErrorLastName.setVisibility(View.INVISIBLE);

                        etCnpj.setVisibility(View.GONE);
                        tvErrorCnpj.setVisibility(View.GONE);
                        etFantasyName.setVisibility(View.GONE);
                        tvErrorSocialName.setVisibility(View.GONE);
                        etSocialName.setVisibility(View.GONE);

                        etCpf.setText("");
                        etName.setText("");
                        etLastName.setText("");

                        isJuridicPerson = false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // One handler serves all steps. Step 1 validates before advancing, step 2 advances
            // without checks, and step 3 submits. Chip selections are checked only at submit,
            // through the null return of addNewProfessional.
            fabNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (phasses == 1) {

                        if (validateField()) {

                            // Hides the keyboard left open by the step-1 fields before that layout
                            // is hidden.
                            View view = getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            llScreen1.setVisibility(View.GONE);
                            llScreen2.setVisibility(View.VISIBLE);
                            // circulo1 marks a finished step, circulo2 the current one, and
                            // circulo3 one not yet reached. The back listeners restore these in
                            // reverse.
                            ivCircle1.setImageResource(R.drawable.circulo1);
                            vLine1.setVisibility(View.VISIBLE);
                            ivCircle2.setImageResource(R.drawable.circulo2);
                            tvScreenDescription.setGravity(Gravity.CENTER);
                            tvScreenDescription.setText("Serviços");

                            phasses = 2;
                        }

                    } else if (phasses == 2) {

                        llScreen2.setVisibility(View.GONE);
                        llScreen3.setVisibility(View.VISIBLE);
                        ivCircle2.setImageResource(R.drawable.circulo1);
                        vLine2.setVisibility(View.VISIBLE);
                        ivCircle3.setImageResource(R.drawable.circulo2);
                        tvScreenDescription.setGravity(Gravity.RIGHT);
                        tvScreenDescription.setText("Galeria");
                        // The check icon marks step 3 as the submit step. ivCircle2's listener
                        // puts the arrow back.
                        fabNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_white));

                        phasses = 3;

                    } else if (phasses == 3) {

                        // The event is sent on every submit tap, before the connectivity and
                        // selection checks, so it counts attempts rather than registrations.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("TELA PERFIL PROFISSIONAL")
                                .setAction("ADICIONAR")
                                .setLabel("ADICIONAR PERFIL PROFISSIONAL")
                                .setValue(1L)
                                .build());

                        if (Utilities.verifyConnection(getApplicationContext())) {

                            // addNewProfessional runs twice: once to see whether the selection is
                            // complete, then again to build the entity the task posts. Each run
                            // builds a new entity from the current views and lists.
                            if (addNewProfessional() != null) {
                                new AsyncNewProfessinal(addNewProfessional()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar cadastrar o perfil. Verifique as informações e tente novamente!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Going back needs no validation. The step's fields and chip selections stay as they
            // are.
            ivCircle1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phasses == 2) {
                        llScreen1.setVisibility(View.VISIBLE);
                        phasses = 1;
                        ivCircle1.setImageResource(R.drawable.circulo2);
                        vLine1.setVisibility(View.INVISIBLE);
                        ivCircle2.setImageResource(R.drawable.circulo3);
                        tvScreenDescription.setGravity(Gravity.LEFT);
                        tvScreenDescription.setText("Dados Básicos");
                        llScreen2.setVisibility(View.GONE);
                    }
                }
            });

            ivCircle2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (phasses == 3) {
                        llScreen2.setVisibility(View.VISIBLE);
                        phasses = 2;
                        ivCircle2.setImageResource(R.drawable.circulo2);
                        vLine2.setVisibility(View.INVISIBLE);
                        ivCircle3.setImageResource(R.drawable.circulo3);
                        tvScreenDescription.setGravity(Gravity.CENTER);
                        tvScreenDescription.setText("Serviços");
                        llScreen3.setVisibility(View.GONE);
                        fabNext.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_white));
                    }
                }
            });


            // Consultas AsyncTask necessárias para inicializar a tela
            if (Utilities.verifyConnection(getApplicationContext())) {

                // The three loads run in parallel, and each fills its own grid.
                // AsyncServices(null) posts an empty body, and its reply fills the service grids
                // before any profession is chosen.
                new AsyncTypeServices().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new AsyncTypeProfessional().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new AsyncServices(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
            }

            btAddImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // countImage rises as soon as a cropped file is accepted in onActivityResult,
                    // before its base64 conversion finishes. Photos still being processed
                    // therefore count toward the limit of five.
                    if (countImage == 5) {
                        Toast.makeText(getApplicationContext(), "Você já adicionou a quantidade de imagens permitidas", Toast.LENGTH_LONG).show();
                    } else {

                        // When the permission is missing, the picker starts later from
                        // onRequestPermissionsResult, once the permission is granted.
                        if (Utilities.isStoragePermissionGranted(getApplicationContext())) {
                            CropImage.startPickImageActivity(NewProfessionalActivity.this);
                        } else {
                            ActivityCompat.requestPermissions(NewProfessionalActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
                        }
                    }
                }
            });

            // Requested at start-up when the storage check fails. The reply goes to the
            // REQUEST_CAMERA_PERMISSION case, which only reports a denial.
            if (!Utilities.isStoragePermissionGranted(getApplicationContext())) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Constants.REQUEST_CAMERA_PERMISSION);
            }
        }

    }

    /**
     * Shows a modal dialog, which back and outside taps do not close, where one city is picked
     * from suggestions. A valid new pick is added to citys and gets a removable row in
     * llContainerCity. The returned dialog is already showing.
     */
    private Dialog getDialogAddCity() {

        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_city);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // etCity and tvErrorCity are fields, so validateCity and its delayed reset reach the views
        // of the most recently opened dialog.
        etCity = (AutoCompleteTextView) dialog.findViewById(R.id.etCity);
        tvErrorCity = (TextView) dialog.findViewById(R.id.tvErrorCity);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

        // A new entity is created per dialog. pickedName is a one-slot array because the anonymous
        // listeners can capture only effectively final locals, yet they must record the chosen
        // text.
        final ProfissionsByIdEntity c = new ProfissionsByIdEntity();
        final String[] pickedName = new String[1];

        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter filters as the user types, so position indexes the suggestions on
                // screen and getItem returns the one tapped.
                ResultCityEntity.CidadeEntity cidadeEntity = adapter.getItem(position);
                etCity.setText(cidadeEntity.getNome());
                // Saved after setText, so the confirm check compares against exactly the text the
                // pick produced.
                pickedName[0] = etCity.getText().toString();
                c.setId(String.valueOf(cidadeEntity.getId()));
            }
        });

            // When no city list can be loaded, there is no adapter, no suggestions and no
            // onItemClick. Every confirm then fails as empty or as an invalid city.
            resultCityEntity  = Utilities.loadResultCities(getApplicationContext());
            if(resultCityEntity!=null){
                adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.layout_adapter_choosecity, resultCityEntity.getResult());
                etCity.setAdapter(adapter);
                // Suggestions appear only after three characters are typed.
                etCity.setThreshold(3);

            }


        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // c gets an id only when a suggestion is picked in onItemClick. Text that never
                // matched a suggestion therefore fails as "Cidade inválida", as does text edited
                // after the pick.
                if (validateCity(etCity.getText().toString().equals(pickedName[0]) ? c.getId() : null)) {

                    // The dialog closes before the duplicate check, so a repeated city only
                    // produces the toast.
                    dialog.dismiss();

                    // Duplicates are found by id. Picking a city already in citys adds nothing.
                    boolean isAdd = true;
                    for (int i = 0; i < citys.size(); i++) {
                        if (citys.get(i).getId().equals(c.getId())) {
                            isAdd = false;
                            Toast.makeText(getApplicationContext(), "Você já adicionou esta cidade.", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (isAdd) {
                        citys.add(c);

                        // A row is inflated for each confirmed city and added to the step-1
                        // container.
                        final View city = getLayoutInflater().inflate(R.layout.layout_adapter_choosefavoritecity, null);
                        llContainerCity.addView(city);

                        TextView tvCityName = (TextView) city.findViewById(R.id.tvCityName);
                        ImageView ivRemoveCity = (ImageView) city.findViewById(R.id.ivRemoveCity);

                        // At this point the text equals the picked suggestion, since the check
                        // passed only for text matching pickedName.
                        tvCityName.setText(etCity.getText().toString());
                        // Each row's listener removes its own view and the entity c created with
                        // this dialog, so the rows and citys stay in step.
                        ivRemoveCity.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                llContainerCity.removeView(city);
                                citys.remove(c);
                            }
                        });
                    }
                }
            }
        });

        return dialog;
    }


    /**
     * Returns false and marks the field when the text is empty or when no id came from a picked
     * suggestion. The empty check comes first, so blank input reads as required rather than
     * invalid.
     */
    private boolean validateCity(String idCity) {
        boolean validate = true;

        if (etCity.getText().toString().isEmpty()) {
            validate = false;
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
            tvErrorCity.setText("Campo obrigatório.");
            tvErrorCity.setVisibility(View.VISIBLE);

        }else if(idCity==null){
            validate = false;
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
            tvErrorCity.setText("Cidade inválida");
            tvErrorCity.setVisibility(View.VISIBLE);

        }

        // The reset is scheduled after every call, valid or not. After five seconds it also clears
        // the step-1 name error.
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
        }, 5000);

        return validate;
    }

    /// Reportanto a Screen para o Google Analytics.
    @Override
    protected void onStart() {
        // Reports a screen view on every start, including returns from the picker and crop
        // screens.
        super.onStart();
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /// Montar a Entidade para ser enviada no cadastro do profissional
    private ProfessionalEntity addNewProfessional() {
        // Reads the current views and lists, so it is meant to run after step 1 has validated. The
        // identity and phone texts go through Long.parseLong, which throws on empty or non-numeric
        // text. As numbers, the values keep no leading zeros.
        ProfessionalEntity professional = new ProfessionalEntity();


                // Only the set chosen by the spinner is filled; the other set's fields stay unset
                // in the entity.
                if (isJuridicPerson) {

                    professional.setCnpj(Long.parseLong(Mask.unmask(etCnpj.getText().toString())));
                    professional.setFantasyName(etFantasyName.getText().toString());
                    professional.setSocialName(etSocialName.getText().toString());

                } else {
                    professional.setCpf(Long.parseLong(Mask.unmask(etCpf.getText().toString())));
                    professional.setName(etName.getText().toString());
                    professional.setLastName(etLastName.getText().toString());
                }

                professional.setPhone(Long.parseLong(Mask.unmask(etPhoneNumber.getText().toString())));

                // Passes the live citys list, not a copy.
                professional.setCity(citys);


                // add Type Services
                List<ProfissionsByIdEntity> byId = new ArrayList<>();
                // Type services and professions become lists of id-only entities, one per selected
                // chip, in the order the server sent them.
                for (ChipsEntity list : listTypeServices) {

                    if (list.isSelected()) {

                        ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                        profissionId.setId(list.getId());
                        byId.add(profissionId);
                    }
                }

                professional.setTypesService(byId);

                // add profession
                List<ProfissionsByIdEntity> idProfessional = new ArrayList<>();
                for (ChipsEntity list : listProfessional) {
                    if (list.isSelected()) {

                        ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                        profissionId.setId(list.getId());
                        idProfessional.add(profissionId);
                    }
                }

                professional.setProfissions(idProfessional);

                // add services
                List<ProfissionsByIdEntity> services = new ArrayList<>();

                // Services are flattened across all groups, with other services before recommended
                // ones within each group.
                for (ChipsServicesEntity list : listsServices) {

                    for (int i = 0; i < list.getOthersServices().size(); i++) {

                        if (list.getOthersServices().get(i).isSelected()) {

                            ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                            profissionId.setId(list.getOthersServices().get(i).getId());
                            services.add(profissionId);
                        }
                    }

                    for (int i = 0; i < list.getRecomendedService().size(); i++) {

                        if (list.getRecomendedService().get(i).isSelected()) {

                            ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                            profissionId.setId(list.getRecomendedService().get(i).getId());
                            services.add(profissionId);
                        }
                    }
                }

                professional.setServices(services);

                // photosBase64 is passed as it is. An empty list is accepted, since photos are not
                // checked.
                professional.setImages(photosBase64);

                // sem profissão, serviço ou tipo de atendimento selecionado, retorna null
                if (professional.getProfissions().size() == 0 || professional.getServices().size() == 0 || professional.getTypesService().size() == 0) {
                    // Example: one type and one profession selected but no service gives a
                    // services size of 0. Null is returned, and fabNext shows its error toast.
                    professional = null;
                }

        return professional;
    }

    /// inicio - crop Image

    private void startCropImageActivity(Uri imageUri) {
        // Opens the crop screen. Its result returns to onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri).start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Four request codes arrive here, and only the first grant result of each is checked.
        switch (requestCode) {
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the crop that onActivityResult paused to request read access, using
                    // the Uri saved there.
                    startCropImageActivity(pendingCropUri);
                }
                break;
            case CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Restarts the picker once camera access is granted.
                    CropImage.startPickImageActivity(this);
                } else {
                    Toast.makeText(this, "Cancelando, precisamos de acesso à sua câmera para continuar", Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQUEST_CAMERA_PERMISSION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "Precisamos de permissão da câmera para adicionar fotos.", Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.REQUEST_STORAGE_PERMISSION:
                // An empty result array, as from an interrupted request, is treated as a denial.
                // Otherwise a grant opens the picker that the add-image button asked for.
                if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getApplicationContext(), "Para adicionar fotos do seu jardim, você precisa liberar o acesso à câmera", Toast.LENGTH_LONG).show();
                } else {
                    CropImage.startPickImageActivity(this);
                }
                break;
            default:
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two stages arrive here: the picker's result leads to cropping, and the crop's result is
        // size-checked and converted. The request codes differ, so at most one block runs per
        // call.
        super.onActivityResult(requestCode, resultCode, data);

        // Para selecionar a imagem
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // Para solicitar permissões (Lidar com as imagens de outras aplicações).
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // Reading some picked Uris needs READ_EXTERNAL_STORAGE. The Uri waits in
                // pendingCropUri until the permission callback.
                pendingCropUri = imageUri;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                startCropImageActivity(imageUri);
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                // The crop result Uri is read as a file path. Its size in bytes is compared with
                // Constants.MAX_SIZE_IMAGE, and larger files are refused without being counted.
                File file = new File(resultUri.getPath());
                if (file.length() > Constants.MAX_SIZE_IMAGE) {
                    final Dialog dialog = Utilities.getDialogMessage(this, "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();
                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);

                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath()); // transforma em Bitmap para ser visualizada como imagem ou qualquer outro tratamento de Bitmap
                    // The count is raised as soon as the file is accepted, before the task
                    // finishes converting it.
                    countImage++;

                    new AsyncLoadBitMapToBase64(resultUri,myBitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error only shows a toast and leaves countImage unchanged.
                Exception error = result.getError();
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }

        }
    }

    /// fim

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, leaves the screen with
        // RESULT_CODE_BACK_NOTHING.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * The result is set before finish so the caller receives it. overridePendingTransition is
     * called after finish so the exit animation applies.
     */
    private void backScreen(int resultCode){
        setResult(resultCode);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

    }

    /**
     * Checks every step-1 rule without stopping at the first failure, so all faulty fields are
     * marked at once. Returns true only if none failed. The error marks clear themselves after
     * three seconds.
     */
    public boolean validateField() {
        boolean result = true;
        // An empty phone fails as required; fewer than 10 characters after unmasking fails as
        // incorrect. The mask has 11 slots, so 10 or 11 characters pass and 9 fail.
        String phone = Mask.unmask(etPhoneNumber.getText().toString());
        // The CPF mask has 11 slots, and only a fully filled value passes; 10 characters fail as
        // incorrect.
        String cpf = Mask.unmask(etCpf.getText().toString());
        // The CNPJ mask has 14 slots, and the value must fill all of them.
        String cnpj = Mask.unmask(etCnpj.getText().toString());
        // Names are trimmed for this check, so a name of only spaces fails. The untrimmed text is
        // what gets sent.
        String name = etName.getText().toString();
        String lastName = etLastName.getText().toString();
        // The social name is not trimmed here. The fantasy name has no check and may be empty.
        String socialName = etSocialName.getText().toString();


        // At least one city is required. This failure shows only a toast and marks no field.
        if (citys.size() <= 0) {
            Toast.makeText(getApplicationContext(), "Você deve adicionar uma cidade para prosseguir.", Toast.LENGTH_LONG).show();
            result = false;
        }
        //validate fone
        if (phone.equals("") || phone.isEmpty()) {
            result = false;
            tvErrorPhoneNumber.setText("Campo obrigatório.");
            tvErrorPhoneNumber.setVisibility(View.VISIBLE);
            etPhoneNumber.setBackgroundResource(R.drawable.shape_edit_text_error);
        }else if(phone.length()<10){
            result = false;
            tvErrorPhoneNumber.setText("Informações incorretas.");
            tvErrorPhoneNumber.setVisibility(View.VISIBLE);
            etPhoneNumber.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (!isJuridicPerson) {

            //validate CPF
            if (cpf.equals("") || cpf.isEmpty()) {
                result = false;
                tvErrorCpf.setText("Campo obrigatório.");
                tvErrorCpf.setVisibility(View.VISIBLE);
                etCpf.setBackgroundResource(R.drawable.shape_edit_text_error);
            }else if(cpf.length()!=11){
                result = false;
                tvErrorCpf.setText("Informações incorretas.");
                tvErrorCpf.setVisibility(View.VISIBLE);
                etCpf.setBackgroundResource(R.drawable.shape_edit_text_error);
            }
            //validate names
            if (name.equals("") || name.trim().isEmpty()) {
                result = false;
                tvErrorName.setVisibility(View.VISIBLE);
                etName.setBackgroundResource(R.drawable.shape_edit_text_error);
                tvErrorName.setText("Campo obrigatório.");
            }

            if (lastName.equals("") || lastName.trim().isEmpty()) {
                result = false;
                tvErrorLastName.setVisibility(View.VISIBLE);
                etLastName.setBackgroundResource(R.drawable.shape_edit_text_error);
                tvErrorLastName.setText("Campo obrigatório.");
            }


        } else {

            // validate CNPJ
            if (cnpj.equals("") || cnpj.isEmpty()) {
                result = false;
                tvErrorCnpj.setText("Campo obrigatório.");
                tvErrorCnpj.setVisibility(View.VISIBLE);
                etCnpj.setBackgroundResource(R.drawable.shape_edit_text_error);
            } else if (cnpj.length() != 14) {
                result = false;
                tvErrorCnpj.setText("Informações incorretas.");
                tvErrorCnpj.setVisibility(View.VISIBLE);
                etCnpj.setBackgroundResource(R.drawable.shape_edit_text_error);
            }


            //validate SocialName
            if (socialName.isEmpty() || socialName.equals("")) {
                result = false;
                tvErrorSocialName.setText("Campo Obrigatório");
                tvErrorSocialName.setVisibility(View.VISIBLE);
                etSocialName.setBackgroundResource(R.drawable.shape_edit_text_error);
            }

        }

        // The reset reads isJuridicPerson when it runs, three seconds later. A mode switch in
        // between therefore clears the newly shown set of fields.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etPhoneNumber.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorPhoneNumber.setVisibility(View.INVISIBLE);
                tvErrorPhoneNumber.setText("");

                if (isJuridicPerson) {

                    etCnpj.setBackgroundResource(R.drawable.shape_edit_text);
                    tvErrorCnpj.setVisibility(View.INVISIBLE);
                    tvErrorCnpj.setText("");

                    etSocialName.setBackgroundResource(R.drawable.shape_edit_text);
                    tvErrorSocialName.setVisibility(View.INVISIBLE);
                    tvErrorSocialName.setText("");

                } else {
                    etCpf.setBackgroundResource(R.drawable.shape_edit_text);
                    tvErrorCpf.setVisibility(View.INVISIBLE);
                    tvErrorCpf.setText("");

                    etName.setBackgroundResource(R.drawable.shape_edit_text);
                    tvErrorName.setVisibility(View.INVISIBLE);
                    tvErrorName.setText("");

                    etLastName.setBackgroundResource(R.drawable.shape_edit_text);
                    tvErrorLastName.setVisibility(View.INVISIBLE);
                    tvErrorLastName.setText("");

                }
            }
        }, 3000);


        if (!result) return false;
        else return true;

    }

    /// inicio dinamico

    public void getTypeServices(final List<ChipsEntity> chipsEntities) {

        // Adds one chip per entry to glTypeServices without clearing it first, so it relies on
        // being called once per successful load. Each tap flips the selected flag of the entity
        // passed in, which becomes listTypeServices after the load, and recolors the chip green or
        // gray to match.
        for (int i = 0; i < chipsEntities.size(); i++) {

            View chips = getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
            glTypeServices.addView(chips);
            final LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
            final TextView tvService = (TextView) chips.findViewById(R.id.tvService);
            final ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
            final TextView tvId = (TextView) chips.findViewById(R.id.tvId);

            tvService.setText(chipsEntities.get(i).getName());
            tvId.setText(chipsEntities.get(i).getId());

            // finalI captures the loop index for the listener, which looks the entity up again on
            // every tap.
            final int finalI = i;
            llChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chipsEntities.get(finalI).isSelected()) {
                        tvService.setTextColor(Color.parseColor("#404040"));
                        ivImageChip.setImageResource(R.drawable.pa_gray);
                        chipsEntities.get(finalI).setSelected(false);
                    } else {
                        tvService.setTextColor(Color.parseColor("#1B5E20"));
                        ivImageChip.setImageResource(R.drawable.pa_green);
                        chipsEntities.get(finalI).setSelected(true);
                    }
                }
            });
        }
    }

    /**
     * Builds the profession chips in glProfission the same way getTypeServices builds its chips.
     * In addition, every tap reloads the services for the new selection.
     */
    public void getProfessional(final List<ChipsEntity> chipsEntities) {

        for (int i = 0; i < chipsEntities.size(); i++) {
            View chips = getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
            glProfission.addView(chips);

            final LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
            final TextView tvService = (TextView) chips.findViewById(R.id.tvService);
            final ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
            final TextView tvId = (TextView) chips.findViewById(R.id.tvId);


            tvService.setText(chipsEntities.get(i).getName());
            tvId.setText(chipsEntities.get(i).getId());

            final int finalI = i;
            llChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (chipsEntities.get(finalI).isSelected()) {
                        tvService.setTextColor(Color.parseColor("#404040"));
                        ivImageChip.setImageResource(R.drawable.pa_gray);
                        chipsEntities.get(finalI).setSelected(false);
                    } else {
                        tvService.setTextColor(Color.parseColor("#1B5E20"));
                        ivImageChip.setImageResource(R.drawable.pa_green);
                        chipsEntities.get(finalI).setSelected(true);
                    }
                    // Built from all selected flags after this tap's change, not from the tapped
                    // chip alone.
                    ListIdProfissionEntity listProfission = new ListIdProfissionEntity();
                    List<ProfissionsByIdEntity> byId = new ArrayList<>();
                    for (ChipsEntity list : chipsEntities) {

                        if (list.isSelected()) {

                            ProfissionsByIdEntity profissionId = new ProfissionsByIdEntity();
                            profissionId.setId(list.getId());
                            byId.add(profissionId);
                        }
                    }

                    listProfission.setListIdProfissionEntities(byId);
                    // Every tap posts a new request carrying all professions currently selected.
                    // When the last one is unselected, that list is empty. Tasks run on the thread
                    // pool, so quick taps can finish in any order; only the response to the
                    // latest request fills the service grids.
                    new AsyncServices(listProfission).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Adds the recommended and other service chips of every group in the reply to their two grids,
     * appending to what is there. AsyncServices clears both grids before calling it. Taps flip the
     * selected flag on the reply's own entities, which become listsServices.
     */
    public void getServicesRecommendedOthers(final List<ChipsServicesEntity> chipsEntities) {

        for (int j = 0; j < chipsEntities.size(); j++) {

            // The header visibility is set again for each group, so it ends in the state the last
            // group in the list leaves it.
            if (chipsEntities.get(j).getRecomendedService().size() == 0 && chipsEntities.get(j).getRecomendedService().isEmpty()) {
                tvRecommendedService.setVisibility(View.GONE);
            } else
                tvRecommendedService.setVisibility(View.VISIBLE);

            if (chipsEntities.get(j).getOthersServices().size() == 0 && chipsEntities.get(j).getOthersServices().isEmpty()) {
                tvOthersServices.setVisibility(View.GONE);
            } else
                tvOthersServices.setVisibility(View.VISIBLE);


            for (int i = 0; i < chipsEntities.get(j).getRecomendedService().size(); i++) {
                View chips = getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
                glRecommendedService.addView(chips);

                final LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
                final TextView tvService = (TextView) chips.findViewById(R.id.tvService);
                final ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
                final TextView tvId = (TextView) chips.findViewById(R.id.tvId);


                tvService.setText(chipsEntities.get(j).getRecomendedService().get(i).getName());
                tvId.setText(chipsEntities.get(j).getRecomendedService().get(i).getId());


                // finalJ and finalI locate the tapped service in the nested lists on every tap.
                final int finalI = i;
                final int finalJ = j;
                llChip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (chipsEntities.get(finalJ).getRecomendedService().get(finalI).isSelected()) {
                            tvService.setTextColor(Color.parseColor("#404040"));
                            ivImageChip.setImageResource(R.drawable.pa_gray);
                            chipsEntities.get(finalJ).getRecomendedService().get(finalI).setSelected(false);
                        } else {
                            tvService.setTextColor(Color.parseColor("#1B5E20"));
                            ivImageChip.setImageResource(R.drawable.pa_green);
                            chipsEntities.get(finalJ).getRecomendedService().get(finalI).setSelected(true);
                        }

                    }
                });
            }

            for (int i = 0; i < chipsEntities.get(j).getOthersServices().size(); i++) {

                View chips = getLayoutInflater().inflate(R.layout.layout_line_chip_services, null);
                glOthersServices.addView(chips);

                final LinearLayout llChip = (LinearLayout) chips.findViewById(R.id.llChip);
                final TextView tvService = (TextView) chips.findViewById(R.id.tvService);
                final ImageView ivImageChip = (ImageView) chips.findViewById(R.id.ivImageChip);
                final TextView tvId = (TextView) chips.findViewById(R.id.tvId);

                tvService.setText(chipsEntities.get(j).getOthersServices().get(i).getName());
                tvId.setText(chipsEntities.get(j).getOthersServices().get(i).getId());

                final int finalI = i;
                final int finalJ = j;

                llChip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (chipsEntities.get(finalJ).getOthersServices().get(finalI).isSelected()) {
                            tvService.setTextColor(Color.parseColor("#404040"));
                            ivImageChip.setImageResource(R.drawable.pa_gray);
                            chipsEntities.get(finalJ).getOthersServices().get(finalI).setSelected(false);
                        } else {
                            tvService.setTextColor(Color.parseColor("#1B5E20"));
                            ivImageChip.setImageResource(R.drawable.pa_green);
                            chipsEntities.get(finalJ).getOthersServices().get(finalI).setSelected(true);
                        }

                    }
                });
            }
        }

    }

    /// fim do dinamico; Inicio dos AsyncTask que carregam as informações para montar os componentes.
    class AsyncNewProfessinal extends AsyncTask<Void, Void, ResultNewProfessionalEntity> {
        /**
         * The progress dialog cannot be cancelled, so the screen stays blocked until the call
         * returns or its timeouts expire. While it shows, no second submit tap can start another
         * post.
         */
        ProgressDialog pd;
        /**
         * Every retry reuses the entity built at the submit tap, so a retry resends that same
         * object.
         */
        ProfessionalEntity professionalDetailedEntity;

        public AsyncNewProfessinal(ProfessionalEntity professionalDetailedEntity) {
            this.professionalDetailedEntity = professionalDetailedEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(NewProfessionalActivity.this);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected ResultNewProfessionalEntity doInBackground(Void... params) {
            ResultNewProfessionalEntity result;

            try {
                // Each timeout is 120 seconds. The other calls in this class use a default client.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(120, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .build();

                String json = new Gson().toJson(professionalDetailedEntity);

                RequestBody formBody = RequestBody.create(Constants.JSON, json);

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.newProfessional))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                // execute blocks until the reply arrives, which is why this runs in
                // doInBackground.
                Response response = client.newCall(request).execute();

                if (response == null) return null;
                // Gson reads the reply straight from the body stream, and the body is closed
                // afterwards.
                InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                result = new Gson().fromJson(reader, ResultNewProfessionalEntity.class);
                response.body().close();

            } catch (IOException e) {
                // Any failure, whether network or parsing, ends as null. onPostExecute reports
                // null with a retry action.
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultNewProfessionalEntity result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so every outcome below leaves the screen usable.
            Utilities.dismissDialog(pd);

            if (result == null) {
                Snackbar.make(ivCircle1, "Ocorreu um erro ao cadastrar o perfil profissional.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncNewProfessinal(professionalDetailedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {

                // Code 0 is success and code 2 shows the server's own message. Code 1 or any other
                // code offers a retry with the same entity.
                switch (result.getCode()) {
                    case 0:

                            Toast.makeText(getApplicationContext(), "Perfil profissional cadastrado com sucesso!", Toast.LENGTH_LONG).show();

                            // The shared login entity in MainActivity is updated in place: it gets
                            // the new professional id from the result, a balance of 50.00, and a
                            // cleared insert flag.
                            MainActivity.resultLoginEntity.getUsuario().setIdProfessional(result.getResult());
                            MainActivity.resultLoginEntity.getUsuario().setBalance("50.00");
                            MainActivity.resultLoginEntity.getUsuario().setInsertProfessional(false);

                            String userJson = new Gson().toJson(MainActivity.resultLoginEntity);
                            // commit writes the updated user synchronously, so it is stored before
                            // the screen closes.
                            preferences.edit().putString("userOnline", userJson).commit();

                            // RESULT_CODE_NEW_PROFESSIONAL tells the caller that a profile was
                            // created.
                            backScreen(Constants.RESULT_CODE_NEW_PROFESSIONAL);
                        break;
                    case 1:
                        Snackbar.make(ivCircle1, "Ocorreu um erro ao cadastrar o perfil profissional.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncNewProfessinal(professionalDetailedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Snackbar.make(ivCircle1, "Ocorreu um erro ao cadastrar o perfil profissional.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncNewProfessinal(professionalDetailedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;

                }
            }
        }
    }

    /**
     * Loads the service types with a GET, since no post body is set, and builds their chips on
     * success.
     */
    class AsyncTypeServices extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ChipsEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<ChipsEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<ChipsEntity> resultServices;

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.chipTypeService))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) return null;

                InputStreamReader reader = new InputStreamReader(response.body().byteStream());

                // An anonymous TypeToken subclass keeps the generic type that a Class literal
                // would lose, so Gson fills the result list with ChipsEntity objects.
                java.lang.reflect.Type collectionType = new TypeToken<ResultWithContentArrayEntity<ChipsEntity>>() {
                }.getType();
                resultServices = new Gson().fromJson(reader, collectionType);
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
                resultServices = null;
            } catch (Exception e) {
                e.printStackTrace();
                resultServices = null;
            }
            return resultServices;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<ChipsEntity> result) {
            super.onPostExecute(result);

            if (result == null) {
                Toast.makeText(getApplicationContext(), "Erro interno no servidor. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else if (result.getCode() == 0) {
                // The old list is emptied and then replaced by the reply's list, which the new
                // chips toggle. An empty reply leaves the header unchanged and adds no chips.
                listTypeServices.clear();

                // Both conditions test the same thing: the list is not empty.
                if (result.getResult().size() != 0 || !result.getResult().isEmpty()) {
                    tvTypeService.setVisibility(View.VISIBLE);
                    getTypeServices(result.getResult());
                    listTypeServices = result.getResult();
                }

            } else if (result.getCode() == 1) {
                // Codes other than 0 and 1 show nothing.
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao listar os tipos de atendimento.", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Follows the same flow as AsyncTypeServices, for the professions shown in glProfission.
     */
    class AsyncTypeProfessional extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ChipsEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<ChipsEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<ChipsEntity> resultProfession;

            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownTypeProfessional))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) return null;

                InputStreamReader reader = new InputStreamReader(response.body().byteStream());

                java.lang.reflect.Type collectionType = new TypeToken<ResultWithContentArrayEntity<ChipsEntity>>() {
                }.getType();
                resultProfession = new Gson().fromJson(reader, collectionType);
                response.body().close();

            } catch (IOException e) {
                e.printStackTrace();
                resultProfession = null;
            } catch (Exception e) {
                e.printStackTrace();
                resultProfession = null;
            }

            return resultProfession;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<ChipsEntity> result) {
            super.onPostExecute(result);

            if (result == null) {
                Toast.makeText(getApplicationContext(), "Erro interno no servidor. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else if (result.getCode() == 0) {

                listProfessional.clear();

                if (result.getResult().size() != 0 || !result.getResult().isEmpty()) {

                    tvProfission.setVisibility(View.VISIBLE);
                    getProfessional(result.getResult());
                    // Assigned after getProfessional, so the chips and listProfessional share the
                    // same entity objects.
                    listProfessional = result.getResult();
                }
            } else if (result.getCode() == 1) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao listar os tipos de profissionais.", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Compresses the accepted crop off the main thread. On success it adds the image to both image
     * lists and rebuilds the grid.
     */
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String> {
        Uri uri;
        Bitmap bitmap;

        public AsyncLoadBitMapToBase64(Uri uri, Bitmap bitmap){
            this.uri = uri;
            this.bitmap= bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String base64;

            try {
                // The crop file is scaled to fit within 1280 by 720 at quality 70, and
                // ImageUtil.convert then turns the result into base64 text.
                Bitmap newBitMap = new Compressor.Builder(NewProfessionalActivity.this)
                        .setMaxWidth(1280f)
                        .setMaxHeight(720f)
                        .setQuality(70)
                        .build()
                        .compressToBitmap(new File(uri.getPath()));

                base64 = ImageUtil.convert(newBitMap);

            } catch (Exception e) {
                // Any failure yields null, which onPostExecute reports as a processing error.
                e.printStackTrace();
                base64 = null;
            }

            return base64;
        }

        @Override
        protected void onPostExecute(String base64) {
            super.onPostExecute(base64);

            if(base64 == null || base64.isEmpty()){
                Toast.makeText(getApplicationContext(),"Ocorreu um erro ao processar a imagem, tente novamente!",Toast.LENGTH_LONG).show();
            }else {

                ImageProfessionalEntity i = new ImageProfessionalEntity();
                // The data-URI prefix labels the base64 text as image/jpeg in the JSON that is
                // sent.
                i.setImage("data:image/jpeg;base64," + base64);
                photosBase64.add(i);
                // The grid gets the full-size bitmap passed in, not the compressed one.
                imagesBitmap.add(bitmap);
                // A new adapter is built on every addition instead of updating the old one. It
                // receives both lists and the new entity.
                adapterImage = new GridImageAdapter(NewProfessionalActivity.this, imagesBitmap, photosBase64, i);
                gvImages.setAdapter(adapterImage);
            }
        }
    }

    /**
     * Posts the selected profession ids and replaces the recommended and other service grids with
     * the reply. It is created once at start-up with null and again on every profession tap.
     */
    class AsyncServices extends AsyncTask<Void, Void, ResultWithContentArrayEntity<ChipsServicesEntity>> {
        ListIdProfissionEntity listIdProfissionEntities;
        int seq;

        public AsyncServices(ListIdProfissionEntity listIdProfissionEntities) {
            this.listIdProfissionEntities = listIdProfissionEntities;
            // The constructor runs on the main thread, so the counter needs no locking.
            this.seq = ++servicesRequestSeq;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<ChipsServicesEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<ChipsServicesEntity> resultServices;

            try {
                OkHttpClient client = new OkHttpClient();

                RequestBody formBody;

                // Null means the start-up load, sent as an empty form body. Otherwise the list is
                // sent as JSON; an empty list, left after the last profession is unselected, still
                // takes this branch.
                if (listIdProfissionEntities != null) {
                    String json = new Gson().toJson(listIdProfissionEntities);

                    formBody = RequestBody.create(Constants.JSON, json);
                } else {
                    formBody = new FormBody.Builder()
                            .build();
                }

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.chipServicesByProfission))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) return null;
                InputStreamReader reader = new InputStreamReader(response.body().byteStream());

                java.lang.reflect.Type collectionType = new TypeToken<ResultWithContentArrayEntity<ChipsServicesEntity>>() {
                }.getType();
                resultServices = new Gson().fromJson(reader, collectionType);
                response.body().close();

            } catch (IOException e) {
                e.printStackTrace();
                resultServices = null;
            } catch (Exception e) {
                e.printStackTrace();
                resultServices = null;
            }
            return resultServices;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<ChipsServicesEntity> result) {
            super.onPostExecute(result);
            // Stale replies are dropped before anything else, including their error toasts, so a
            // failed old request cannot report over a newer one.
            if (seq != servicesRequestSeq) return;

            if (result == null) {
                Toast.makeText(getApplicationContext(), "Erro interno no servidor. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else if (result.getCode() == 0) {

                //limpar as views para serem adicionadas as listas do result
                glOthersServices.removeAllViews();
                // Both grids and listsServices are emptied before rebuilding, since
                // getServicesRecommendedOthers only appends. Earlier service selections are
                // discarded along with them.
                glRecommendedService.removeAllViews();
                listsServices.clear();

                getServicesRecommendedOthers(result.getResult());
                // listsServices now holds the entities that the new chips toggle, and
                // addNewProfessional reads them.
                listsServices = result.getResult();

            } else if (result.getCode() == 1) {
                // Codes other than 0 and 1 leave the current grids as they are.
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao listar os tipos de profissionais.", Toast.LENGTH_LONG).show();
            }

        }

    }
}
