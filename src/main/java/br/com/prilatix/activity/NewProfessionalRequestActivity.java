/*
 * Drives a two-step form that asks the server for a professional, and a dialog flow that registers
 * and confirms a mobile number by SMS code. On screen one, four dropdowns are filled by background
 * loads. On screen two the user gives a city, a registered phone, a description and a number of
 * contacts. Spinner listeners copy the chosen ids into fields, and getProfessionalRequest later
 * reads those fields to build the JSON body that is posted. Every network call is an AsyncTask
 * that runs OkHttp off the main thread, sends the stored token in an Authentication header and
 * updates shared lists or dialogs in onPostExecute. The phasses field decides what the floating
 * button does.
 */
package br.com.prilatix.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownAdapter;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownPhoneNumberAdapter;
import br.com.prilatix.entity.ProfessionalRequest.PhoneNumberEntity;
import br.com.prilatix.entity.ProfessionalRequest.RequestProfessionalDetailedEntity;
import br.com.prilatix.entity.ProfessionalRequest.ResultAddNewPhoneEntity;
import br.com.prilatix.entity.ResultCityEntity;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Mask;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Tela para realizar solicitação de um profissional
 */
public class NewProfessionalRequestActivity extends AppCompatActivity {

    /**
     * Private preferences file from which only the login token is read.
     */
    private SharedPreferences preferences;
    /**
     * Read once in onCreate and sent as the Authentication header of every request below; it stays
     * null if the preference key is absent.
     */
    private String token;

    /**
     * First step indicator; it also acts as a button that returns from screen two to screen one.
     */
    private ImageView ivCircle1;
    private ImageView ivCircle2;
    private View vLine1;
    /**
     * The two step screens; exactly one of them is visible, matching the value of phasses.
     */
    private LinearLayout llScreen1;
    private LinearLayout llScreen2;
    private LinearLayout llLoading;
    private FloatingActionButton fabConfirmRequest;
    /**
     * Analytics tracker used for the screen view in onStart and the confirm event on the floating
     * button.
     */
    private Tracker tracker;

    private ProgressBar pbLoadLocaleService;
    private ProgressBar pbLoadTypeService;
    private ProgressBar pbLoadGardenSize;
    private ProgressBar pbLoadFrequency;
    private AutoCompleteTextView etCity;
    private ImageView ivAddPhoneNumber;
    private TextView tvAddNewCellPhone;
    private TextView tvErrorCity;
    private Spinner spPhoneNumber;
    private EditText etDescription;
    private Spinner spNumberContacts;
    private Spinner spLocaleService;
    private Spinner spTypeService;
    private Spinner spGardenSize;
    private Spinner spFrequencyOfMaintenance;
    private ImageView ivRefreshLocaleService;
    private ImageView ivRefreshTypeService;
    private ImageView ivRefreshGardenSize;
    private ImageView ivRefreshFrequency;
    /**
     * Cities loaded from local storage; they feed the autocomplete suggestions of etCity.
     */
    private ResultCityEntity resultCityEntity;
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapter;
    private List<String> listQuantity;
    private ArrayAdapter<String> adapterQuantity;
    /**
     * Backing list of the phone spinner adapter; AsyncDropdownPhoneNumber clears and refills this
     * same instance, so the adapter sees the change after notifyDataSetChanged.
     */
    private List<PhoneNumberEntity> phoneNumberEntities;
    private SpinnerDropdownPhoneNumberAdapter phoneNumberAdapter;
    /**
     * The four dropdown lists below follow one pattern: after a load, index 0 is a placeholder
     * with id "0" and the server entries follow it.
     */
    private List<DropdownEntity> listServiceLocale;
    private SpinnerDropdownAdapter serviceLocaleAdapter;
    private List<DropdownEntity> listTypeService;
    private SpinnerDropdownAdapter typeServiceAdapter;
    private List<DropdownEntity> listMeasureGarden;
    private SpinnerDropdownAdapter measureGardenAdapter;
    private List<DropdownEntity> listFrequencyOfMaintenance;
    private SpinnerDropdownAdapter frequencyOfMaintenanceAdapter;

    private RequestProfessionalDetailedEntity requestProfessional = new RequestProfessionalDetailedEntity();
    /**
     * Id of the city that will be sent; set from the logged-in user or from an autocomplete pick,
     * and 0 until one of those happens.
     */
    private int idCity;
    /**
     * Name that matches idCity; validateFieldPart3 requires the text in etCity to equal it, so
     * free text that was never picked is rejected.
     */
    private String nameCity;
    private String phoneNumber;
    /**
     * Server id of the number just registered, taken from AsyncSendPhoneNumber's result and used
     * for the SMS resend call.
     */
    private String idPhone;
    private String idLocaleService;
    private String idTypeService;
    private String idGardenSize;
    /**
     * Id of the registered phone chosen in spPhoneNumber; this, not phoneNumber, goes into the
     * request.
     */
    private String idPhoneNumber;
    private String idFrequencyMaintenance;

    //Controle das fases deste fluxo de telas
    private int phasses = 1;

    //Dialog para cadastro de um nova celular, sem a validação do mesmo
    private Dialog dialogAddPhone;

    //Dialog para realizar a validação do número do celular
    private Dialog dialogSendCod;

    //Dialog para informar que o profissional foi solicitado com sucesso
    private Dialog dialogSuccess;

    //Dialog para informar que a cidade não é atendida por nosso serviço de profissionais
    private Dialog dialog;

    /**
     * Loading overlay of the add-phone dialog; it is looked up again each time addNewCellPhone
     * builds a new dialog, so AsyncSendPhoneNumber always toggles the latest one.
     */
    private LinearLayout llLoadingDialog;
    private String ddd;
    /**
     * Mask watchers, recreated for each new add-phone dialog together with its fields.
     */
    private TextWatcher phoneMask;
    private TextWatcher dddMask;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so views inflated by this activity get its
        // custom fonts; this must happen here, before onCreate inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_professional_request);

        //RECUPERAR VALORES DO LOGIN E DEFINIR A TOOLBAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the up arrow; the tap on it arrives in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // Token for all web service calls; a missing value yields null.
        token = preferences.getString("userToken", null);

        //PONTOS QUE IDENTIFICAM EM QUAL FASE DO FLUXO DA APP ESTAMOS
        ivCircle1 = (ImageView) findViewById(R.id.ivCircle1);
        ivCircle2 = (ImageView) findViewById(R.id.ivCircle2);
        vLine1 = findViewById(R.id.vLine1);

        //RECUPERANDO AS TELAS DA ACTIVITY
        llScreen1 = (LinearLayout) findViewById(R.id.llScreen1);
        llScreen2 = (LinearLayout) findViewById(R.id.llScreen2);

        //BOTÃO FAB
        fabConfirmRequest = (FloatingActionButton) findViewById(R.id.fabConfirmRequest);

        //RECUPERANDO A INSTANCIA DO ANALYTICS
        tracker = Utilities.getTrackerGA(getApplicationContext(), "SOLICITAR PROFISSIONAL");

        //SPINNERS
        spTypeService = (Spinner) findViewById(R.id.spTypeService);
        spLocaleService = (Spinner) findViewById(R.id.spLocaleService);
        spGardenSize = (Spinner) findViewById(R.id.spGardenSize);
        spFrequencyOfMaintenance = (Spinner) findViewById(R.id.spFrequencyOfMaintenance);

        //RECUPERANDO ITENS DA SCREEN 1
        ivRefreshLocaleService = (ImageView) findViewById(R.id.ivRefreshLocaleService);
        pbLoadLocaleService = (ProgressBar) findViewById(R.id.pbLoadLocaleService);
        ivRefreshTypeService = (ImageView) findViewById(R.id.ivRefreshTypeService);
        pbLoadTypeService = (ProgressBar) findViewById(R.id.pbLoadTypeService);
        ivRefreshGardenSize = (ImageView) findViewById(R.id.ivRefreshGardenSize);
        pbLoadGardenSize = (ProgressBar) findViewById(R.id.pbLoadGardenSize);
        ivRefreshFrequency = (ImageView) findViewById(R.id.ivRefreshFrequency);
        pbLoadFrequency = (ProgressBar) findViewById(R.id.pbLoadFrequency);

        //RECUPERANDO ITENS DA SCREEN 2
        etCity = (AutoCompleteTextView) findViewById(R.id.etCity);
        tvErrorCity = (TextView) findViewById(R.id.tvErrorCity);
        spPhoneNumber = (Spinner) findViewById(R.id.spPhoneNumber);
        etDescription = (EditText) findViewById(R.id.etDescription);
        ivAddPhoneNumber = (ImageView) findViewById(R.id.ivAddPhoneNumber);
        tvAddNewCellPhone = (TextView) findViewById(R.id.tvAddNewCellPhone);
        spNumberContacts = (Spinner) findViewById(R.id.spNumberContacts);

        //DADOS NECESSÁRIOS PARA A REQUISIÇÃO
        if (MainActivity.resultLoginEntity.getUsuario().getCityName() != null) {
            // Prefills the user's city so the default passes validateFieldPart3 unchanged, because
            // etCity text then equals nameCity; parseInt throws NumberFormatException if the
            // stored id is not numeric.
            etCity.setText(MainActivity.resultLoginEntity.getUsuario().getCityName());
            idCity = Integer.parseInt(MainActivity.resultLoginEntity.getUsuario().getCityId());
            nameCity = MainActivity.resultLoginEntity.getUsuario().getCityName();
        }

        // Picking a suggestion keeps text, idCity and nameCity in step, which is how
        // validateFieldPart3 knows the city came from the list.
        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter at the clicked position, which is within the
                // filtered suggestions currently shown.
                ResultCityEntity.CidadeEntity item = adapter.getItem(position);
                etCity.setText(item.getNome());
                idCity = item.getId();
                nameCity = item.getNome();
            }
        });

        // If no cities were stored, etCity gets no adapter and no suggestions, and only a
        // prefilled user city can pass validation.
        resultCityEntity = Utilities.loadResultCities(getApplicationContext());
        if (resultCityEntity != null) {
            adapter = new ArrayAdapter<>(this, R.layout.layout_adapter_choosecity, resultCityEntity.getResult());
            etCity.setAdapter(adapter);
            // Suggestions start after three typed characters, for example after "Cam" but not
            // after "Ca".
            etCity.setThreshold(3);
        }

        //Adicionando valores para a quantidade de contatos
        listQuantity = new ArrayList<>();
        // Fixed choices for the number of contacts; getProfessionalRequest parses the selected
        // text, so "5" becomes qtdCalls 5.
        listQuantity.add("3");
        listQuantity.add("4");
        listQuantity.add("5");
        listQuantity.add("6");
        listQuantity.add("7");

        adapterQuantity = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, listQuantity);
        spNumberContacts.setAdapter(adapterQuantity);

        // Each list starts empty and is handed to its adapter by reference; the load tasks must
        // mutate these same lists rather than assign new ones, or the spinners would not update.
        phoneNumberEntities = new ArrayList<>();
        phoneNumberAdapter = new SpinnerDropdownPhoneNumberAdapter(NewProfessionalRequestActivity.this, phoneNumberEntities);
        spPhoneNumber.setAdapter(phoneNumberAdapter);

        listServiceLocale = new ArrayList<>();
        serviceLocaleAdapter = new SpinnerDropdownAdapter(NewProfessionalRequestActivity.this, listServiceLocale);
        spLocaleService.setAdapter(serviceLocaleAdapter);

        listTypeService = new ArrayList<>();
        typeServiceAdapter = new SpinnerDropdownAdapter(NewProfessionalRequestActivity.this, listTypeService);
        spTypeService.setAdapter(typeServiceAdapter);

        listMeasureGarden = new ArrayList<>();
        measureGardenAdapter = new SpinnerDropdownAdapter(NewProfessionalRequestActivity.this, listMeasureGarden);
        spGardenSize.setAdapter(measureGardenAdapter);

        listFrequencyOfMaintenance = new ArrayList<>();
        frequencyOfMaintenanceAdapter = new SpinnerDropdownAdapter(NewProfessionalRequestActivity.this, listFrequencyOfMaintenance);
        spFrequencyOfMaintenance.setAdapter(frequencyOfMaintenanceAdapter);

        //Adicionando eventos no botao de refresh dos itens da primeira tela
        ivRefreshLocaleService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each refresh tap starts a new load; the task hides this icon and shows the
                // progress bar until it finishes, so the icon cannot be tapped again while a load
                // runs.
                new AsyncDropdownServiceLocale().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        ivRefreshTypeService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncDropdownTypeService().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        ivRefreshGardenSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncDropdownMeasureGarden().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        ivRefreshFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncDropdownFrequencyOfMaintenance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        //INICIANDO ACESSO À WEBSERVICE
        if (Utilities.verifyConnection(getApplicationContext())) {
            //Recuperar os telefones cadastrados para este usuário
            new AsyncDropdownPhoneNumber().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            //FORMS
            new AsyncDropdownServiceLocale().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The four form loads run in parallel on the thread pool executor, so they can finish
            // in any order; each fills only its own list.
            new AsyncDropdownTypeService().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncDropdownMeasureGarden().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncDropdownFrequencyOfMaintenance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without a connection, no list is loaded; they stay empty, so validateFieldPart1
            // fails until the refresh icons reload them.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        // The position indexes phoneNumberEntities directly; that list has no placeholder, so the
        // first real phone is recorded as soon as the spinner gets items.
        spPhoneNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idPhoneNumber = phoneNumberEntities.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Position 0 here is the "Selecione..." placeholder with id "0"; validateFieldPart1
        // rejects it.
        spLocaleService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idLocaleService = listServiceLocale.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spTypeService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idTypeService = listTypeService.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spGardenSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idGardenSize = listMeasureGarden.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spFrequencyOfMaintenance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idFrequencyMaintenance = listFrequencyOfMaintenance.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Acts only in phase 2: it shows screen one again, restores the step indicators and puts
        // the forward arrow back on the button. In phase 1 a tap does nothing.
        ivCircle1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (phasses == 2) {
                    llScreen1.setVisibility(View.VISIBLE);
                    phasses = 1;

                    ivCircle1.setImageResource(R.drawable.circulo2);
                    vLine1.setVisibility(View.INVISIBLE);
                    ivCircle2.setImageResource(R.drawable.circulo3);

                    llScreen2.setVisibility(View.GONE);

                    fabConfirmRequest.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_white));
                }
            }
        });

        // The button is a two-state machine: in phase 1 it validates the dropdowns and moves to
        // screen two; in phase 2 it validates city and phone and sends the request.
        fabConfirmRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Fase 1 -> avançar para a segunda tela
                if (phasses == 1) {
                    // A true result means all four lists are loaded and none shows its
                    // placeholder.
                    if (validateFieldPart1()) {
                        llScreen1.setVisibility(View.GONE);
                        llScreen2.setVisibility(View.VISIBLE);

                        ivCircle1.setImageResource(R.drawable.circulo1);
                        vLine1.setVisibility(View.VISIBLE);
                        ivCircle2.setImageResource(R.drawable.circulo2);

                        // Switching phasses together with the icon keeps the next tap on the
                        // confirm branch.
                        phasses = 2;
                        fabConfirmRequest.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_white));
                    } else {
                        // The Snackbar is anchored to a view on screen one, which is still the
                        // visible screen at this point.
                        Snackbar.make(spFrequencyOfMaintenance, "Preencha todas as opções para seguir para o próximo passo!",
                                Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    //Fase 2 -> confirmar a solicitação
                    if (phasses == 2) {
                        //Validar os dados necessários aqui
                        if (validateFieldPart3()) {
                            //Preparar requisição do profissional e chamada webservice
                            if (Utilities.verifyConnection(getApplicationContext())) {
                                //Enviar informação de confirmar para o analytics
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("TELA SOLICITACAO DE PROFISSIONAL")
                                        .setAction("CONFIRMAR")
                                        .setLabel("CONFIRMA SOLICITACAO DE PROFISSIONAL")
                                        .setValue(1)
                                        .build());

                                // Hides the keyboard from whichever view has focus before the
                                // progress dialog appears; if nothing has focus there is no window
                                // token, so the step is skipped.
                                View view = getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }

                                // A null result means reading a field threw, for example when no
                                // contact count is selected; the second call builds a fresh entity
                                // from the same fields for the task.
                                if (getProfessionalRequest() == null) {
                                    Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar solicitar um profissional. Verifique as " +
                                            "informações e tente novamente!", Toast.LENGTH_LONG).show();
                                } else {
                                    new AsyncRequestProfessional(getProfessionalRequest()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }
                }
            }
        });

        ivAddPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewCellPhone();
            }
        });

    }

    @Override
    protected void onStart() {
        // Sends a screen view hit each time the activity becomes visible, including when it
        // returns from the background.
        super.onStart();

        //LOG POR EVENTO DE TELA VIA ANALYTICS
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Validar o formato do número de celular
     */
    public boolean validateFieldPhoneNumber(final EditText etPhoneNumber, final TextView tvErrorPhoneNumber, final EditText etDdd) {
        // Both fields are checked on every call so that both can be marked red; they share one
        // error label, so the DDD message is written last and wins.
        boolean response = true;
        // Checks run on the unmasked text; for example "1234-567" yields seven characters and gets
        // "Informações incorretas.", while eight or more pass.
        String phoneNumber = Mask.unmask(etPhoneNumber.getText().toString());
        String ddd = Mask.unmask(etDdd.getText().toString());

        if (phoneNumber.equals("") || phoneNumber.isEmpty()) {
            response = false;
            tvErrorPhoneNumber.setVisibility(View.VISIBLE);
            etPhoneNumber.setBackgroundResource(R.drawable.shape_edit_text_error);
            tvErrorPhoneNumber.setText("Campo obrigatório.");
        } else {
            if (phoneNumber.length() < 8) {
                response = false;
                tvErrorPhoneNumber.setVisibility(View.VISIBLE);
                etPhoneNumber.setBackgroundResource(R.drawable.shape_edit_text_error);
                tvErrorPhoneNumber.setText("Informações incorretas.");
            }
        }

        if (ddd.equals("") || ddd.isEmpty()) {
            response = false;
            tvErrorPhoneNumber.setVisibility(View.VISIBLE);
            etDdd.setBackgroundResource(R.drawable.shape_edit_text_error);
            tvErrorPhoneNumber.setText("Campo obrigatório.");
        } else {
            // A DDD needs at least two characters; the "(##)" mask in addNewCellPhone caps its
            // input at two digits.
            if (ddd.length() < 2) {
                response = false;
                tvErrorPhoneNumber.setVisibility(View.VISIBLE);
                etDdd.setBackgroundResource(R.drawable.shape_edit_text_error);
                tvErrorPhoneNumber.setText("Informações incorretas.");
            }
        }

        // The Handler is created on the main thread, so this reset runs there three seconds later,
        // whatever the result; error styling is therefore only temporary.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etPhoneNumber.setBackgroundResource(R.drawable.shape_edit_text);
                etDdd.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorPhoneNumber.setVisibility(View.INVISIBLE);
                tvErrorPhoneNumber.setText("");
            }
        }, 3000);

        return response;
    }

    /**
     * Validar os campos da segunda tela
     */
    public boolean validateFieldPart3() {
        // Runs only in phase 2; it returns false if the city is empty, was not picked, or no phone
        // is registered, and several of these can fail together.
        boolean response = true;
        String city = etCity.getText().toString();

        // The text must match the name of the city whose id idCity holds.
        if (city.equals("") || city.isEmpty()) {
            response = false;
            tvErrorCity.setVisibility(View.VISIBLE);
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
            tvErrorCity.setText("Campo obrigatório.");
        } else if (!city.equals(nameCity)) {
            response = false;
            tvErrorCity.setVisibility(View.VISIBLE);
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
            tvErrorCity.setText("Selecione uma cidade para concluir.");
        }

        // An empty phone list means nothing to select in spPhoneNumber, so the request would have
        // no phone id.
        if (phoneNumberEntities.isEmpty()) {
            response = false;
            Snackbar.make(fabConfirmRequest, "Você deve adicionar um número de celular para concluir a solicitação.", Snackbar.LENGTH_LONG).show();
        }

        // Clears the city error three seconds later; the phone Snackbar disappears on its own.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etCity.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorCity.setVisibility(View.INVISIBLE);
                tvErrorCity.setText("");
            }
        }, 3000);

        return response;
    }

    /**
     * Validar se os dropdowns estão preenchidos
     */
    public boolean validateFieldPart1() {
        // If any list is still empty, because a load failed or has not finished, the result is
        // false and no spinner is marked.
        boolean response = true;

        if (listServiceLocale.size() > 0 && listTypeService.size() > 0 &&
                listMeasureGarden.size() > 0 && listFrequencyOfMaintenance.size() > 0) {

            // Items are read through the adapters at each spinner's selected position; once a list
            // is filled the position is at least 0, so this lookup is within range.
            DropdownEntity serviceLocale = (DropdownEntity) serviceLocaleAdapter.getItem(spLocaleService.getSelectedItemPosition());
            DropdownEntity typeService = (DropdownEntity) typeServiceAdapter.getItem(spTypeService.getSelectedItemPosition());
            DropdownEntity sizeGarden = (DropdownEntity) measureGardenAdapter.getItem(spGardenSize.getSelectedItemPosition());
            DropdownEntity frequencyOfMaintenance = (DropdownEntity) frequencyOfMaintenanceAdapter.getItem(spFrequencyOfMaintenance.getSelectedItemPosition());

            // Id "0" is the placeholder each load task puts first, so a spinner left on
            // "Selecione..." fails here and is outlined in red.
            if (serviceLocale.getId().equals("0")) {
                response = false;
                spLocaleService.setBackgroundResource(R.drawable.layer_dropdown_error);
            }
            if (typeService.getId().equals("0")) {
                response = false;
                spTypeService.setBackgroundResource(R.drawable.layer_dropdown_error);
            }
            if (sizeGarden.getId().equals("0")) {
                response = false;
                spGardenSize.setBackgroundResource(R.drawable.layer_dropdown_error);
            }
            if (frequencyOfMaintenance.getId().equals("0")) {
                response = false;
                spFrequencyOfMaintenance.setBackgroundResource(R.drawable.layer_dropdown_error);
            }
        } else {
            response = false;
        }

        // Restores all four spinners after three seconds, including those that were not marked.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                spLocaleService.setBackgroundResource(R.drawable.layer_dropdown);
                spGardenSize.setBackgroundResource(R.drawable.layer_dropdown);
                spFrequencyOfMaintenance.setBackgroundResource(R.drawable.layer_dropdown);
                spTypeService.setBackgroundResource(R.drawable.layer_dropdown);
            }
        }, 3000);

        return response;
    }

    /**
     * Permite a inclusão de um novo número de celular
     */
    public void addNewCellPhone() {
        //Chama o dialog, valida os dados informados pelo usuario. Em seguida chama a tela. Ao preencher o código correto, fecha as janelas
        dialogAddPhone = new Dialog(NewProfessionalRequestActivity.this);
        // The dialog can be dismissed by back or by an outside tap without sending anything.
        dialogAddPhone.setCancelable(true);
        dialogAddPhone.setCanceledOnTouchOutside(true);
        dialogAddPhone.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAddPhone.setContentView(R.layout.layout_dialog_add_phone_number);
        dialogAddPhone.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The views are looked up after show(), once the content view is set on the dialog window.
        dialogAddPhone.show();

        //Captura componentes da tela do Dialog
        Button btConfirm = (Button) dialogAddPhone.findViewById(R.id.btConfirm);
        TextView tvCancel = (TextView) dialogAddPhone.findViewById(R.id.tvCancel);
        final EditText etPhoneNumber = (EditText) dialogAddPhone.findViewById(R.id.etPhoneNumber);
        final TextView tvErrorPhoneNumber = (TextView) dialogAddPhone.findViewById(R.id.tvErrorPhoneNumber);
        final EditText etDdd = (EditText) dialogAddPhone.findViewById(R.id.etDdd);
        // Replaces the activity's reference, so the loading overlay of an older add-phone dialog
        // is no longer used.
        llLoadingDialog = (LinearLayout) dialogAddPhone.findViewById(R.id.llLoadingDialog);
        TextView tvNext = (TextView) dialogAddPhone.findViewById(R.id.tvNext);

        //Adição da máscara de número
        phoneMask = Mask.insert("####-#####", etPhoneNumber);
        // Adds a fresh mask watcher to the new field; the old fields went away with the old
        // dialog.
        etPhoneNumber.addTextChangedListener(phoneMask);
        // The "(##)" mask makes a complete DDD four characters long, such as "(11)", which is the
        // length the next watcher waits for.
        dddMask = Mask.insert("(##)", etDdd);
        etDdd.addTextChangedListener(dddMask);

        etDdd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the DDD reaches four masked characters, focus jumps to the number field.
                if (s.length() == 4) {
                    etPhoneNumber.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Adiciona listener do botão Next
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips registration and opens the code dialog with verification set to true,
                // which hides its resend button, because no idPhone comes from this path.
                dialogAddPhone.dismiss();
                sendCodConfirm(true);
            }
        });

        //Adiciona listener ao botão cancel
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAddPhone.dismiss();
            }
        });

        //Adiciona listener ao botão Confirm
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = dialogAddPhone.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Only valid input is sent; on failure the error styling stays visible for three
                // seconds.
                if (validateFieldPhoneNumber(etPhoneNumber, tvErrorPhoneNumber, etDdd)) {
                    ddd = Mask.unmask(etDdd.getText().toString());
                    phoneNumber = Mask.unmask(etPhoneNumber.getText().toString());

                    if (Utilities.verifyConnection(getApplicationContext())) {
                        // Both values are parsed to int; the longest number the mask allows has
                        // nine digits, at most 999,999,999, which is below the int maximum of
                        // 2,147,483,647.
                        new AsyncSendPhoneNumber(Integer.parseInt(ddd), Integer.parseInt(phoneNumber)
                        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    public void successRequestProfessional() {
        // Cannot be cancelled, so the button is the only way out; it closes the activity with
        // RESULT_CODE_BACK_LIST so the previous screen gets that code.
        dialogSuccess = new Dialog(NewProfessionalRequestActivity.this);
        dialogSuccess.setCancelable(false);
        dialogSuccess.setCanceledOnTouchOutside(false);
        dialogSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSuccess.setContentView(R.layout.layout_dialog_success_request);
        dialogSuccess.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogSuccess.show();

        Button btConfirm = (Button) dialogSuccess.findViewById(R.id.btConfirm);

        //Adicionar listener ao botão
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSuccess.dismiss();
                backScreen(Constants.RESULT_CODE_BACK_LIST);
            }
        });
    }

    /**
     * Shown when the server answers code 4; like the success dialog, it cannot be cancelled and
     * closes the screen with RESULT_CODE_BACK_LIST.
     */
    public void errorRequestProfessionalNotCity() {
        dialog = new Dialog(NewProfessionalRequestActivity.this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_not_service_city);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

        //Adicionar listener ao botão
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names the activity field explicitly; AsyncRequestProfessional also uses a local
                // called dialog.
                NewProfessionalRequestActivity.this.dialog.dismiss();
                backScreen(Constants.RESULT_CODE_BACK_LIST);
            }
        });
    }

    /**
     * Enviar o código de validação ao usuário para verificar se o celular informado é seu
     */
    public void sendCodConfirm(boolean verification) {
        //Chama o dialog, valida os dados informados pelo usuario. Em seguida chama a tela. Ao preencher o código correto, fecha as janelas
        dialogSendCod = new Dialog(NewProfessionalRequestActivity.this);
        // Opened either after a number was registered (verification false, resend allowed) or from
        // the add dialog's next link (verification true, resend hidden).
        dialogSendCod.setCancelable(true);
        dialogSendCod.setCanceledOnTouchOutside(true);
        dialogSendCod.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSendCod.setContentView(R.layout.layout_dialog_add_verification_cod);
        dialogSendCod.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogSendCod.show();

        //Captura componentes da tela do Dialog
        final EditText etCod = (EditText) dialogSendCod.findViewById(R.id.etCod);
        TextView tvChangeNumber = (TextView) dialogSendCod.findViewById(R.id.tvChangeNumber);
        Button btConfirm = (Button) dialogSendCod.findViewById(R.id.btConfirm);
        // Replaces the activity's loading overlay reference; the code and resend tasks both show
        // and hide this one.
        llLoading = (LinearLayout) dialogSendCod.findViewById(R.id.llLoading);

        if (verification) {
            btConfirm.setVisibility(View.GONE);
        }

        etCod.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code is sent as soon as the field reaches five characters; any later edit
                // that brings it back to five sends it again.
                if (s.length() == 5) {
                    View view = dialogSendCod.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    if (Utilities.verifyConnection(getApplicationContext())) {
                        new AsyncSendVerificationCode(etCod.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvChangeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the number closes this dialog and builds a new, empty add-phone dialog.
                dialogSendCod.dismiss();
                addNewCellPhone();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.verifyConnection(getApplicationContext())) {
                    // Resends the SMS for idPhone, which AsyncSendPhoneNumber stored when the
                    // number was registered.
                    new AsyncResendCodeMessage(idPhone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public RequestProfessionalDetailedEntity getProfessionalRequest() {
        // Builds a new entity on each call from the current fields; ids of spinners whose listener
        // never fired are still null.
        RequestProfessionalDetailedEntity professionalDetailedEntity = new RequestProfessionalDetailedEntity();
        try {
            professionalDetailedEntity.setDescription(etDescription.getText().toString());
            // The selected contact count is text such as "7", parsed to 7; a null selection
            // throws, and the catch then returns null.
            professionalDetailedEntity.setQtdCalls(Integer.parseInt(spNumberContacts.getSelectedItem().toString()));
            professionalDetailedEntity.setIdCity(idCity);
            professionalDetailedEntity.setPhoneNumber(idPhoneNumber);
            professionalDetailedEntity.setIdServiceLocale(idLocaleService);
            professionalDetailedEntity.setIdTypeService(idTypeService);
            professionalDetailedEntity.setIdGardenSize(idGardenSize);
            professionalDetailedEntity.setIdPeriodicService(idFrequencyMaintenance);
        } catch (Exception e) {
            e.printStackTrace();
            professionalDetailedEntity = null;
        }

        return professionalDetailedEntity;
    }

    /**
     * Tratar clique no botão voltar da ToolBar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, leaves with RESULT_CODE_BACK_NOTHING.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    /**
     * Metodo para tratar o evento de click no botão voltar do celular
     */
    @Override
    public void onBackPressed() {
        // The hardware back key leaves the same way, even from phase 2, instead of going back to
        // screen one.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * Metodo para retornar dados para a tela anterior
     */
    private void backScreen(int result) {
        // The result is set before finish so the caller receives it; the pending transition is set
        // right after finish, as the exit animation needs.
        setResult(result);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }


    /**
     * Posts the request entity as JSON; result codes: 0 success, 1 retryable error, 2 server
     * message, 3 open request of the same type, 4 city not served.
     */
    class AsyncRequestProfessional extends AsyncTask<Void, Void, SimpleResultEntity> {

        ProgressDialog pd;
        RequestProfessionalDetailedEntity professionalDetailedEntity;

        public AsyncRequestProfessional(RequestProfessionalDetailedEntity professionalDetailedEntity) {
            this.professionalDetailedEntity = professionalDetailedEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A modal progress dialog that cannot be cancelled blocks the screen during the post
            // and is dismissed in onPostExecute.
            pd = new ProgressDialog(NewProfessionalRequestActivity.this);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity response;
            try {
                OkHttpClient client = new OkHttpClient();
                // Gson serializes the entity's fields as the body, using the JSON media type from
                // Constants.
                String json = new Gson().toJson(professionalDetailedEntity);
                RequestBody formBody = RequestBody.create(Constants.JSON, json);
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.requestProfessional))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                // execute() is synchronous, which is allowed here because doInBackground runs off
                // the main thread.
                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    // The body stream is parsed straight into the result type, and the body is
                    // closed in finally even when parsing throws.
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    try {
                        response = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            Utilities.dismissDialog(pd);

            // The retry sends the same entity again, so edits made on screen after the first tap
            // are not included.
            if (result == null) {
                Snackbar.make(tvErrorCity, "Ocorreu um erro ao solicitar o profissional.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncRequestProfessional(professionalDetailedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // Codes outside 0 to 4 fall through the switch and leave the screen as it is.
                switch (result.getCode()) {
                    case 0:
                        successRequestProfessional();
                        break;

                    case 1:
                        Snackbar.make(tvErrorCity, "Ocorreu um erro ao solicitar o profissional.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncRequestProfessional(professionalDetailedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;

                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;

                    case 3:
                        // Code 3 shows a notice whose OK closes the activity with
                        // RESULT_CODE_BACK_NOTHING, not with the list refresh code.
                        final Dialog dialog = Utilities.getDialogMessage(NewProfessionalRequestActivity.this, "Aviso!",
                                "Notamos que você possui uma solicitação em aberto para este tipo de serviço. " +
                                        "Finalize-o para realizar uma nova solicitação.");
                        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
                        tvOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                backScreen(Constants.RESULT_CODE_BACK_NOTHING);
                            }
                        });
                        dialog.show();
                        break;

                    case 4:
                        errorRequestProfessionalNotCity();
                        break;

                }
            }

        }


    }


    /**
     * Asks the server to resend the SMS by sending a PUT with an empty form to the resendMessage
     * URL followed by the phone id and "/reenvio".
     */
    class AsyncResendCodeMessage extends AsyncTask<Void, Void, SimpleResultEntity> {

        String id;

        public AsyncResendCodeMessage(String id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // llLoading is the overlay of the latest code dialog, set in sendCodConfirm.
            llLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity response;
            try {
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder().build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.resendMessage) + id + "/reenvio")
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                // Runs synchronously on the background thread; the parsed result or null goes to
                // onPostExecute.
                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    try {
                        response = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // The overlay is hidden before the result is checked, so it goes away on failure too.
            llLoading.setVisibility(View.GONE);

            if (result == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao concluir a operação.", Toast.LENGTH_LONG).show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        // Code 0 only confirms that a new SMS was sent; the code dialog stays
                        // open.
                        Toast.makeText(getApplicationContext(), "Aguarde o envio de um SMS para seu celular!", Toast.LENGTH_LONG).show();
                        break;

                    case 1:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao concluir a operação.", Toast.LENGTH_LONG).show();
                        break;

                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }


        }
    }

    /**
     * Sends the typed code as form field codigoVerificacao in a PUT to the same URL that
     * AsyncSendPhoneNumber posts to.
     */
    class AsyncSendVerificationCode extends AsyncTask<Void, Void, SimpleResultEntity> {

        String code;

        public AsyncSendVerificationCode(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity response;
            try {
                OkHttpClient client = new OkHttpClient();
                // The code is sent exactly as typed, without trimming or unmasking.
                FormBody formBody = new FormBody.Builder().add("codigoVerificacao", code).build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.sendPhoneNumber))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    try {
                        response = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);

            // The loading overlay is hidden whatever the result.
            llLoading.setVisibility(View.GONE);

            if (result == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao concluir a operação.", Toast.LENGTH_LONG).show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        // On success the code dialog closes and a confirmation dialog opens; it
                        // has no cancel, so its button is the only way to close it.
                        dialogSendCod.dismiss();
                        final Dialog dialogConfirm = new Dialog(NewProfessionalRequestActivity.this);
                        dialogConfirm.setCancelable(false);
                        dialogConfirm.setCanceledOnTouchOutside(false);
                        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogConfirm.setContentView(R.layout.layout_dialog_confirm_phone_number);
                        dialogConfirm.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogConfirm.show();

                        Button btConfirm = (Button) dialogConfirm.findViewById(R.id.btConfirm);

                        //Chamar webservice para atualizar a lista
                        new AsyncDropdownPhoneNumber().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        //Adicionar listener ao botão
                        btConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogConfirm.dismiss();
                            }
                        });
                        break;

                    case 1:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao concluir a operação.", Toast.LENGTH_LONG).show();
                        break;

                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }


        }
    }

    /**
     * Registers a new mobile number by posting ddd and numero as form fields; the server then
     * sends an SMS with the code.
     */
    class AsyncSendPhoneNumber extends AsyncTask<Void, Void, ResultAddNewPhoneEntity> {
        int ddd;
        int phone;

        public AsyncSendPhoneNumber(int ddd, int phone) {
            this.ddd = ddd;
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading overlay of the add-phone dialog that is currently open.
            llLoadingDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultAddNewPhoneEntity doInBackground(Void... params) {
            ResultAddNewPhoneEntity response;
            try {
                OkHttpClient client = new OkHttpClient();
                // The ints are turned back into decimal text, so the server receives the digits
                // without mask characters.
                FormBody formBody = new FormBody.Builder()
                        .add("ddd", String.valueOf(ddd))
                        .add("numero", String.valueOf(phone))
                        .build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.sendPhoneNumber))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    try {
                        response = new Gson().fromJson(reader, ResultAddNewPhoneEntity.class);
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResultAddNewPhoneEntity result) {
            super.onPostExecute(result);

            llLoadingDialog.setVisibility(View.GONE);

            if (result == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao enviar a mensagem", Toast.LENGTH_LONG).show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Aguarde o envio de um SMS para seu celular!", Toast.LENGTH_LONG).show();
                        // The add dialog closes and the code dialog opens with resend allowed;
                        // idPhone is stored right after, before the user can tap resend.
                        dialogAddPhone.dismiss();
                        sendCodConfirm(false);
                        idPhone = result.getId();
                        break;

                    case 1:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao enviar a mensagem", Toast.LENGTH_LONG).show();
                        break;

                    case 2:
                        // Code 2 means the number is already registered; the add dialog stays open
                        // so the user can enter another.
                        Toast.makeText(getApplicationContext(), "Este número de celular já está cadastrado em nosso sistema.", Toast.LENGTH_LONG).show();
                        break;

                }
            }

        }
    }

    /**
     * Loads the maintenance frequency choices with a GET, the default method of Request.Builder,
     * and fills listFrequencyOfMaintenance; the three loaders below differ only in URL, list and
     * progress views.
     */
    class AsyncDropdownFrequencyOfMaintenance extends AsyncTask<Void, Void, ResultWithContentArrayEntity<DropdownEntity>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The refresh icon is hidden while loading, which prevents parallel reloads of the
            // same list from this icon.
            ivRefreshFrequency.setVisibility(View.GONE);
            pbLoadFrequency.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<DropdownEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<DropdownEntity> response;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownFrequencyOfMaintenance))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    // The TypeToken keeps the full generic type, which Gson needs to build
                    // DropdownEntity items instead of generic maps.
                    Type collectionType = new TypeToken<ResultWithContentArrayEntity<DropdownEntity>>() {
                    }.getType();
                    try {
                        response = (new Gson().fromJson(reader, collectionType));
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<DropdownEntity> result) {
            super.onPostExecute(result);

            // The refresh icon comes back whatever the result, so a failed load can be retried.
            ivRefreshFrequency.setVisibility(View.VISIBLE);
            pbLoadFrequency.setVisibility(View.GONE);

            if (result != null) {
                // A null result or a non-zero code leaves the previous list untouched, including
                // an empty one.
                if (result.getCode() == 0) {
                    listFrequencyOfMaintenance.clear();
                    // Puts the placeholder first; for example, three server items give a list of
                    // four, with the placeholder at index 0 and the items at indices 1 to 3.
                    listFrequencyOfMaintenance.add(new DropdownEntity("0", "Selecione..."));
                    for (DropdownEntity dropdownEntity : result.getResult()) {
                        listFrequencyOfMaintenance.add(dropdownEntity);
                    }

                    // The adapter holds this same list, so a notify is enough for the spinner to
                    // redraw.
                    frequencyOfMaintenanceAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Loads the garden size choices the same way, into listMeasureGarden.
     */
    class AsyncDropdownMeasureGarden extends AsyncTask<Void, Void, ResultWithContentArrayEntity<DropdownEntity>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ivRefreshGardenSize.setVisibility(View.GONE);
            pbLoadGardenSize.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentArrayEntity<DropdownEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<DropdownEntity> response;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownGardenMeasure))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    Type collectionType = new TypeToken<ResultWithContentArrayEntity<DropdownEntity>>() {
                    }.getType();
                    try {
                        response = (new Gson().fromJson(reader, collectionType));
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<DropdownEntity> result) {
            super.onPostExecute(result);

            ivRefreshGardenSize.setVisibility(View.VISIBLE);
            pbLoadGardenSize.setVisibility(View.GONE);

            if (result != null) {
                if (result.getCode() == 0) {
                    // Clearing before adding keeps a reload from duplicating entries.
                    listMeasureGarden.clear();
                    listMeasureGarden.add(new DropdownEntity("0", "Selecione..."));
                    for (DropdownEntity dropdownEntity : result.getResult()) {
                        listMeasureGarden.add(dropdownEntity);
                    }

                    measureGardenAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Loads the service type choices the same way, into listTypeService.
     */
    class AsyncDropdownTypeService extends AsyncTask<Void, Void, ResultWithContentArrayEntity<DropdownEntity>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadTypeService.setVisibility(View.VISIBLE);
            ivRefreshTypeService.setVisibility(View.GONE);
        }

        @Override
        protected ResultWithContentArrayEntity<DropdownEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<DropdownEntity> response;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownTypeService))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    Type collectionType = new TypeToken<ResultWithContentArrayEntity<DropdownEntity>>() {
                    }.getType();
                    try {
                        response = (new Gson().fromJson(reader, collectionType));
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<DropdownEntity> result) {
            super.onPostExecute(result);

            pbLoadTypeService.setVisibility(View.GONE);
            ivRefreshTypeService.setVisibility(View.VISIBLE);

            if (result != null) {
                if (result.getCode() == 0) {
                    listTypeService.clear();
                    // The placeholder id "0" is what validateFieldPart1 checks for.
                    listTypeService.add(new DropdownEntity("0", "Selecione..."));
                    for (DropdownEntity dropdownEntity : result.getResult()) {
                        listTypeService.add(dropdownEntity);
                    }

                    typeServiceAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Loads the service place choices the same way, into listServiceLocale, and also makes its
     * spinner visible on success.
     */
    class AsyncDropdownServiceLocale extends AsyncTask<Void, Void, ResultWithContentArrayEntity<DropdownEntity>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoadLocaleService.setVisibility(View.VISIBLE);
            ivRefreshLocaleService.setVisibility(View.GONE);
        }

        @Override
        protected ResultWithContentArrayEntity<DropdownEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<DropdownEntity> response;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownServiceLocale))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    Type collectionType = new TypeToken<ResultWithContentArrayEntity<DropdownEntity>>() {
                    }.getType();
                    try {
                        response = (new Gson().fromJson(reader, collectionType));
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<DropdownEntity> result) {
            super.onPostExecute(result);

            pbLoadLocaleService.setVisibility(View.GONE);
            ivRefreshLocaleService.setVisibility(View.VISIBLE);

            if (result != null) {
                if (result.getCode() == 0) {
                    // This spinner is shown only after its list loads successfully.
                    spLocaleService.setVisibility(View.VISIBLE);
                    listServiceLocale.clear();
                    listServiceLocale.add(new DropdownEntity("0", "Selecione..."));
                    for (DropdownEntity dropdownEntity : result.getResult()) {
                        listServiceLocale.add(dropdownEntity);
                    }

                    serviceLocaleAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Loads the user's registered phones; unlike the form lists, it adds no placeholder, so every
     * entry is a real phone.
     */
    class AsyncDropdownPhoneNumber extends AsyncTask<Void, Void, ResultWithContentArrayEntity<PhoneNumberEntity>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentArrayEntity<PhoneNumberEntity> doInBackground(Void... params) {
            ResultWithContentArrayEntity<PhoneNumberEntity> response;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.dropdownCellPhone))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response responses = client.newCall(request).execute();

                if (responses != null) {
                    InputStreamReader reader = new InputStreamReader(responses.body().byteStream());
                    Type collectionType = new TypeToken<ResultWithContentArrayEntity<PhoneNumberEntity>>() {
                    }.getType();
                    try {
                        response = (new Gson().fromJson(reader, collectionType));
                    } finally {
                        responses.body().close();
                    }
                } else {
                    response = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response = null;
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<PhoneNumberEntity> result) {
            super.onPostExecute(result);

            if (result != null) {
                if (result.getCode() == 0) {
                    // On success the "add number" hint is replaced by the spinner, even when the
                    // server returns no phones.
                    tvAddNewCellPhone.setVisibility(View.GONE);
                    spPhoneNumber.setVisibility(View.VISIBLE);

                    // Clears and refills the shared list, so a reload after a new number is
                    // confirmed shows the full current set without duplicates.
                    phoneNumberEntities.clear();
                    for (PhoneNumberEntity dropdownEntity : result.getResult()) {
                        phoneNumberEntities.add(dropdownEntity);
                    }
                    phoneNumberAdapter.notifyDataSetChanged();
                }
            }

        }
    }

}
