/*
 * Shows the details of one professional request, whose id arrives in the "request" intent extra,
 * and lets the user close that request through a rating dialog. When a stored user token exists
 * and the device is online, onCreate starts a background fetch that fills the text views, and
 * onResume repeats it on every resume after the first. The feedback button opens a dialog whose
 * switch chooses between a list of professionals who did the service and a list of reasons it was
 * not done; each list is filled by its own background task into an adapter the activity owns. Star
 * taps set five boolean fields, and Confirm turns them into a rating and sends it with the chosen
 * id in a PUT. Every task reads the token and idRequest fields, and every task reports its outcome
 * with a toast.
 */
package br.com.prilatix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownAdapter;
import br.com.prilatix.entity.ProfessionalRequest.ProfessionalRequestByIdEntity;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.ResultDropdownEntity;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen state lives in fields that onCreate, the dialog listeners and the inner tasks all share.
 * The tasks are inner, non-static classes, so they read token, idRequest, the adapters and their
 * lists directly and can call activity methods such as backScreen.
 */
public class DetailsRequestProfessionalActivity extends AppCompatActivity {

    /**
     * Read once from preferences under "userToken". If it is null, no detail fetch starts in
     * onCreate or onResume. Otherwise every task sends it as the Authentication header.
     */
    private String token;
    /**
     * Taken from the "request" extra and appended to the detail, feedback and professionals URLs.
     * It is also forwarded to the contact screen under the key "idRequest". If the extra is absent
     * this is null, and string concatenation appends the text "null".
     */
    private String idRequest;
    /**
     * Analytics tracker created for this screen. onStart sends a screen view with it, and the
     * contact button sends an event with it.
     */
    private Tracker tracker;
    private FloatingActionButton fabFeedback;
    /**
     * llTransparenceLoad is the overlay shown while the detail fetch runs. llDescription and
     * llMaintenance are hidden when their values come back empty.
     */
    private LinearLayout llDescription, llTransparenceLoad, llMaintenance;
    private TextView tvTypeProfessional, tvTypeService, tvLocation, tvContactNumber, tvDescription, tvDatePrincipal,
            tvService, tvLocaleService, tvSizeGarden, tvGardenMaintanence;
    private Button btVisibilityProfessional;
    private SharedPreferences preferences;
    /**
     * Replaced by a new Dialog on each evaluateServiceDialog call. The Cancel and switch
     * listeners, and Confirm, read this field at click time, so they always act on the most
     * recently opened dialog.
     */
    private Dialog dialogService;
    /**
     * The rating flags belong to the activity, not to the dialog, so they outlive a dismissed
     * dialog unless something clears them. Cancel, the switch listener, the star handlers and the
     * opening of the dialog are the only places that write them.
     */
    private boolean isCheckedOne = false;
    private boolean isCheckedTwo = false;
    private boolean isCheckedThree = false;
    private boolean isCheckedFour = false;
    private boolean isCheckedFive = false;
    /**
     * Each adapter wraps the list object created in onCreate. The dropdown tasks therefore clear
     * and refill that same list and then call notifyDataSetChanged. Assigning a new list to the
     * field would leave the adapter showing the old one.
     */
    private SpinnerDropdownAdapter serviceNot;
    private SpinnerDropdownAdapter serviceOk;
    /**
     * These lists live for the whole activity, not for one dialog. Reopening the dialog first
     * shows the previous contents until the new fetch replaces them. validateFields treats an
     * empty list as a failed selection.
     */
    private List<DropdownEntity> serviceNotEntities;
    private List<DropdownEntity> serviceOkEntities;
    /**
     * Set only in the Confirm handler, just before the feedback task starts. On the professional
     * path idReason is "", and on the reason path idService is "".
     */
    private String idService;
    private String idReason;
    /**
     * Skips the onResume that immediately follows onCreate, because onCreate has already started
     * the detail fetch. Later resumes, for example after returning from the contact screen, reload
     * the data.
     */
    private boolean firstResume = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_request_professional);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the toolbar's up arrow. onOptionsItemSelected treats any menu item, this arrow
        // included, as a request to leave the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Atribuição dos layout
        fabFeedback = (FloatingActionButton) findViewById(R.id.fabFeedback);
        llDescription = (LinearLayout) findViewById(R.id.llDescription);
        tvTypeProfessional = (TextView) findViewById(R.id.tvTypeProfessional);
        tvTypeService = (TextView) findViewById(R.id.tvTypeService);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvContactNumber = (TextView) findViewById(R.id.tvContactNumber);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);
        btVisibilityProfessional = (Button) findViewById(R.id.btVisibilityProfessional);
        tvService = (TextView) findViewById(R.id.tvService);
        tvDatePrincipal = (TextView) findViewById(R.id.tvDatePrincipal);
        tvLocaleService = (TextView) findViewById(R.id.tvLocaleService);
        tvSizeGarden = (TextView) findViewById(R.id.tvSizeGarden);
        llMaintenance = (LinearLayout) findViewById(R.id.llMaintenance);
        tvGardenMaintanence = (TextView) findViewById(R.id.tvGardenManutenence);

        //Recupera o id da solicitação
        idRequest = getIntent().getStringExtra("request");

        // The string passed here is the screen name the tracker reports with the onStart screen
        // view.
        tracker = Utilities.getTrackerGA(getApplicationContext(), "SOLICITAR PROFISSIONAL");
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        //Inicia adapters para os dropdown do dialog
        serviceOkEntities = new ArrayList<>();
        serviceOk = new SpinnerDropdownAdapter(DetailsRequestProfessionalActivity.this, serviceOkEntities);
        serviceNotEntities = new ArrayList<>();
        serviceNot = new SpinnerDropdownAdapter(DetailsRequestProfessionalActivity.this, serviceNotEntities);

        // With no token nothing is fetched and no message is shown, so the views keep their layout
        // defaults. With a token but no connection, only a toast appears and no retry happens
        // until the next resume.
        if (token != null) {
            if (Utilities.verifyConnection(getApplicationContext())) {
                new AsyncProfessionalRequestById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
            }
        }

        fabFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a fresh dialog, resets the rating and refetches the
                // professionals list.
                evaluateServiceDialog();
            }
        });

        btVisibilityProfessional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The contact screen receives the request id under "idRequest". After returning
                // from it, onResume reloads the details, because firstResume is already false by
                // then.
                Intent intentProfessionalWithContact = new Intent(DetailsRequestProfessionalActivity.this, ProfessionalWithContactActivity.class);
                intentProfessionalWithContact.putExtra("idRequest", idRequest);
                startActivity(intentProfessionalWithContact);
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("TELA SOLICITACAO DE PROFISSIONAL")
                        .setAction("ABRIR")
                        .setLabel("ABRIR TELA LISTAGEM DE PROFISSIONAIS COM SEU CONTATO")
                        .setValue(1)
                        .build());
            }
        });

    }

    /**
     * Builds and shows the finalize dialog, wires its views to the activity's adapters and rating
     * fields, and starts loading the professionals list. The five flags are reset first because
     * they are activity fields and could still hold a rating from an earlier dialog. The reasons
     * list is fetched only when the switch is turned off.
     */
    public void evaluateServiceDialog() {
        isCheckedOne = false;
        isCheckedTwo = false;
        isCheckedThree = false;
        isCheckedFour = false;
        isCheckedFive = false;
        //Inicia o DIalog
        dialogService = new Dialog(DetailsRequestProfessionalActivity.this);
        // Back presses and outside touches cannot close it. It closes through Cancel, through the
        // feedback task finishing, or through a dropdown task receiving code 1.
        dialogService.setCancelable(false);
        dialogService.setCanceledOnTouchOutside(false);
        dialogService.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogService.setContentView(R.layout.layout_dialog_finalize_service);
        dialogService.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogService.show();

        TextView tvCancel = (TextView) dialogService.findViewById(R.id.tvCancel);
        Button btConfirm = (Button) dialogService.findViewById(R.id.btConfirm);
        final ImageView starOne = (ImageView) dialogService.findViewById(R.id.starOne);
        final ImageView starTwo = (ImageView) dialogService.findViewById(R.id.starTwo);
        final ImageView starThree = (ImageView) dialogService.findViewById(R.id.starThree);
        final ImageView starFour = (ImageView) dialogService.findViewById(R.id.starFour);
        final ImageView starFive = (ImageView) dialogService.findViewById(R.id.starFive);
        final SwitchCompat swServiceFinish = (SwitchCompat) dialogService.findViewById(R.id.swServiceFinish);
        final TextView tvProfessionalDropdown = (TextView) dialogService.findViewById(R.id.tvProfessionalDropdown);
        final TextView tvEvaluateProfessional = (TextView) dialogService.findViewById(R.id.tvEvaluateProfessional);
        final LinearLayout llTransparence = (LinearLayout) dialogService.findViewById(R.id.llTransparence);
        final Spinner spServiceOk = (Spinner) dialogService.findViewById(R.id.spServiceOk);
        final Spinner spServiceNot = (Spinner) dialogService.findViewById(R.id.spServiceNot);
        final EditText etDescription = (EditText) dialogService.findViewById(R.id.etDescription);

        // Both spinners share the activity-owned adapters, so a list that is refilled while the
        // dialog is open shows up without rebinding.
        spServiceOk.setAdapter(serviceOk);
        spServiceNot.setAdapter(serviceNot);

        // The professionals list is always requested when the dialog opens, whatever the switch
        // shows at that point. The switch listener refetches the list that matches each new switch
        // position.
        if (Utilities.verifyConnection(getApplicationContext())) {
            new AsyncDropdownServiceYes(dialogService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 10 marca que nenhuma estrela foi selecionada
                int value = 10;
                // Scanning from five down picks the highest flag that is set. The star handlers
                // always set every lower flag together with a higher one, so this equals the
                // number of filled stars. After a tap on star three, flags one to three are true
                // and value becomes 3.
                if (isCheckedFive) {
                    value = 5;
                } else if (isCheckedFour) {
                    value = 4;
                } else if (isCheckedThree) {
                    value = 3;
                } else if (isCheckedTwo) {
                    value = 2;
                } else if (isCheckedOne) {
                    value = 1;
                }

                // A checked switch means the service was done and a professional is chosen
                // (validation type 1). Unchecked means a reason is chosen (type 2).
                if (swServiceFinish.isChecked()) {
                    // Validation runs before the star check. An empty list therefore marks the
                    // spinner red and stops here, and the missing-star toast only appears once the
                    // list has items.
                    if (validateFields(spServiceNot, spServiceOk, 1)) {
                        // validateFields only guaranteed that the list has items. The entry is
                        // looked up by the spinner's current position in the shared adapter.
                        DropdownEntity dropdownOk = (DropdownEntity) serviceOk.getItem(spServiceOk.getSelectedItemPosition());

                        // A null id is turned into "" so that the form body always receives a
                        // string.
                        if (dropdownOk.getId() == null) {
                            idService = "";
                        } else {
                            idService = dropdownOk.getId();
                        }
                        // On this path no reason is sent, so the reason field goes out empty.
                        idReason = "";
                        if (value != 10) {
                            if (Utilities.verifyConnection(getApplicationContext())) {
                                // The dialog and its own overlay are handed to the task. The task
                                // shows progress inside the dialog and dismisses it when the
                                // request ends, whatever the outcome.
                                new AsyncSendFeedback(value, etDescription.getText().toString(), idService, idReason, dialogService, llTransparence)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Para finalizar sua solicitação, você deve selecionar no mínimo uma estrela.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (validateFields(spServiceNot, spServiceOk, 2)) {
                        // Mirror of the professional path. The reason id is taken from the reasons
                        // adapter, and the professional field is sent empty.
                        DropdownEntity dropdownNot = (DropdownEntity) serviceNot.getItem(spServiceNot.getSelectedItemPosition());
                        if (dropdownNot.getId() == null) {
                            idReason = "";
                        } else {
                            idReason = dropdownNot.getId();
                        }
                        idService = "";
                        if (value != 10) {
                            if (Utilities.verifyConnection(getApplicationContext())) {
                                new AsyncSendFeedback(value, etDescription.getText().toString(), idService, idReason, dialogService, llTransparence)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Você deve selecionar no mínimo uma estrela para finalizar a solicitação!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        // Clearing the flags here, as well as at dialog start, leaves no rating behind after a
        // dismissal.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCheckedOne = false;
                isCheckedTwo = false;
                isCheckedThree = false;
                isCheckedFour = false;
                isCheckedFive = false;

                dialogService.dismiss();
            }
        });

        // Each direction resets all five stars, both in the icons and in the flags, so a rating
        // given under one mode is never carried into the other. It also swaps which spinner is
        // visible and refetches the list for the new mode.
        swServiceFinish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    //Viabilizar o Dropdown Não
                    tvProfessionalDropdown.setText("Motivo de não realizar o serviço:");
                    tvEvaluateProfessional.setText("Avalie o atendimento recebido:");
                    starOne.setImageResource(R.drawable.ic_star_border_green);
                    starTwo.setImageResource(R.drawable.ic_star_border_green);
                    starThree.setImageResource(R.drawable.ic_star_border_green);
                    starFive.setImageResource(R.drawable.ic_star_border_green);
                    starFour.setImageResource(R.drawable.ic_star_border_green);
                    spServiceNot.setVisibility(View.VISIBLE);
                    spServiceOk.setVisibility(View.GONE);
                    isCheckedTwo = false;
                    isCheckedThree = false;
                    isCheckedOne = false;
                    isCheckedFour = false;
                    isCheckedFive = false;

                    if (Utilities.verifyConnection(getApplicationContext())) {
                        // dialogService is read at toggle time. If this fetch returns code 1, it
                        // is this same dialog that gets dismissed.
                        new AsyncDropdownServiceNot(dialogService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }

                } else {
                    //Viabilizar o Dropdown Sim
                    tvProfessionalDropdown.setText("Profissional que realizou o serviço:");
                    tvEvaluateProfessional.setText("Avalie o Profissional:");
                    starOne.setImageResource(R.drawable.ic_star_border_green);
                    starTwo.setImageResource(R.drawable.ic_star_border_green);
                    starThree.setImageResource(R.drawable.ic_star_border_green);
                    starFive.setImageResource(R.drawable.ic_star_border_green);
                    starFour.setImageResource(R.drawable.ic_star_border_green);
                    spServiceNot.setVisibility(View.GONE);
                    spServiceOk.setVisibility(View.VISIBLE);
                    isCheckedTwo = false;
                    isCheckedThree = false;
                    isCheckedOne = false;
                    isCheckedFour = false;
                    isCheckedFive = false;

                    if (Utilities.verifyConnection(getApplicationContext())) {
                        new AsyncDropdownServiceYes(dialogService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Star handlers share one rule. Tapping an unfilled star fills it and every star below it.
        // Tapping a filled star clears only the stars above it, so that star stays the rating. A
        // tap can never bring the rating back to zero; only Cancel, flipping the switch or opening
        // the dialog again clears all five flags.
        starOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Star one alone: a first tap fills it, and a later tap clears stars two to five
                // while leaving it filled.
                if (!isCheckedOne) {
                    starOne.setImageResource(R.drawable.ic_star_green);
                    isCheckedOne = true;
                } else {
                    starTwo.setImageResource(R.drawable.ic_star_border_green);
                    starThree.setImageResource(R.drawable.ic_star_border_green);
                    starFive.setImageResource(R.drawable.ic_star_border_green);
                    starFour.setImageResource(R.drawable.ic_star_border_green);

                    isCheckedTwo = false;
                    isCheckedThree = false;
                    isCheckedFour = false;
                    isCheckedFive = false;
                }
            }
        });

        starTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Filling star two also fills star one. Tapping it again when filled clears only
                // three to five.
                if (!isCheckedTwo) {
                    starTwo.setImageResource(R.drawable.ic_star_green);
                    starOne.setImageResource(R.drawable.ic_star_green);
                    isCheckedTwo = true;
                    isCheckedOne = true;
                } else {
                    starThree.setImageResource(R.drawable.ic_star_border_green);
                    starFive.setImageResource(R.drawable.ic_star_border_green);
                    starFour.setImageResource(R.drawable.ic_star_border_green);

                    isCheckedThree = false;
                    isCheckedFour = false;
                    isCheckedFive = false;
                }
            }
        });

        starThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When unfilled, star three fills stars one to three. When filled, a tap clears
                // only four and five.
                if (!isCheckedThree) {
                    starThree.setImageResource(R.drawable.ic_star_green);
                    starTwo.setImageResource(R.drawable.ic_star_green);
                    starOne.setImageResource(R.drawable.ic_star_green);
                    isCheckedTwo = true;
                    isCheckedOne = true;
                    isCheckedThree = true;
                } else {
                    starFive.setImageResource(R.drawable.ic_star_border_green);
                    starFour.setImageResource(R.drawable.ic_star_border_green);
                    isCheckedFour = false;
                    isCheckedFive = false;
                }
            }
        });

        starFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When unfilled, star four fills stars one to four. When filled, a tap clears only
                // star five.
                if (!isCheckedFour) {
                    starThree.setImageResource(R.drawable.ic_star_green);
                    starTwo.setImageResource(R.drawable.ic_star_green);
                    starOne.setImageResource(R.drawable.ic_star_green);
                    starFour.setImageResource(R.drawable.ic_star_green);
                    isCheckedTwo = true;
                    isCheckedOne = true;
                    isCheckedThree = true;
                    isCheckedFour = true;
                } else {
                    starFive.setImageResource(R.drawable.ic_star_border_green);
                    isCheckedFive = false;
                }

            }
        });
        starFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no else branch, tapping an already filled fifth star changes nothing.
                if (!isCheckedFive) {
                    starThree.setImageResource(R.drawable.ic_star_green);
                    starTwo.setImageResource(R.drawable.ic_star_green);
                    starOne.setImageResource(R.drawable.ic_star_green);
                    starFour.setImageResource(R.drawable.ic_star_green);
                    starFive.setImageResource(R.drawable.ic_star_green);
                    isCheckedTwo = true;
                    isCheckedOne = true;
                    isCheckedThree = true;
                    isCheckedFour = true;
                    isCheckedFive = true;
                }

            }
        });
    }

    /**
     * Checks only that the list for the chosen mode has entries: type 2 checks the reasons, type 1
     * checks the professionals, and any other type passes. It does not check which entry is
     * selected. A failing list gets the error background on its spinner.
     */
    private boolean validateFields(final Spinner spNoService, final Spinner spYesService, int type) {
        boolean validate = true;
        if (type == 2) {
            if (serviceNotEntities.isEmpty() || serviceNotEntities == null) {
                spNoService.setBackgroundResource(R.drawable.layer_dropdown_error);
                validate = false;
            }
        } else if (type == 1) {
            if (serviceOkEntities.isEmpty() || serviceOkEntities == null) {
                spYesService.setBackgroundResource(R.drawable.layer_dropdown_error);
                validate = false;

            }
        }
        // Every call, passing or failing, posts a reset of both spinner backgrounds to the normal
        // drawable 3500 ms later. Repeated taps each post their own reset. The Handler is created
        // on the UI thread, so the reset runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                spNoService.setBackgroundResource(R.drawable.layer_dropdown);
                spYesService.setBackgroundResource(R.drawable.layer_dropdown);
            }
        }, 3500);

        if (!validate) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called on the UI thread from the detail task's onPostExecute with a successful result. It
     * copies the entity's fields into the views and hides optional sections that have no value.
     */
    public void loadRequestProfessionalDetailed(ProfessionalRequestByIdEntity requestByIdEntity) {
        tvTypeProfessional.setText(requestByIdEntity.getTypeProfessional());
        tvTypeService.setText(requestByIdEntity.getTypeService());
        // City and state code are joined with a slash, so "Campinas" and "SP" show as
        // "Campinas/SP".
        tvLocation.setText(requestByIdEntity.getCity() + "/" + requestByIdEntity.getUf());
        // Shows used contacts against the maximum. With 2 used contacts and a maximum of 5, the
        // text is "2/5".
        tvContactNumber.setText(String.valueOf(requestByIdEntity.getContactsNumber()) + "/" + String.valueOf(requestByIdEntity.getMaxContacts()));
        // Only day, month and year are shown. The time part that Gson parsed from the server
        // timestamp is dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        tvDatePrincipal.setText(sdf.format(requestByIdEntity.getDateRequest()));
        tvService.setText(requestByIdEntity.getTypeService());
        tvLocaleService.setText(requestByIdEntity.getServiceLocale());
        tvSizeGarden.setText(requestByIdEntity.getGardenSize());

        // A null or empty description hides the whole section. Nothing in this method makes it
        // visible again, so a reload that later returns a description still finds it hidden.
        if (requestByIdEntity.getDescription() != null && !requestByIdEntity.getDescription().isEmpty()) {
            tvDescription.setText(requestByIdEntity.getDescription());
        } else {
            llDescription.setVisibility(View.GONE);
        }

        // Same rule as the description: a null or empty maintenance value hides llMaintenance, and
        // this method never shows it again.
        if (requestByIdEntity.getRequereMaintenance() != null && !requestByIdEntity.getRequereMaintenance().isEmpty()) {
            tvGardenMaintanence.setText(requestByIdEntity.getRequereMaintenance());
        } else {
            llMaintenance.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // A screen view is sent on every start, including returns from other screens, not only on
        // creation.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only clears the flag. Later resumes reload silently when a token and a
        // connection exist, with no offline toast.
        if (firstResume) {
            firstResume = false;
        } else if (token != null && Utilities.verifyConnection(getApplicationContext())) {
            new AsyncProfessionalRequestById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only home, closes the screen. Returning true marks the selection as
        // handled.
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    /**
     * Shared by the up arrow, the back key and a successful feedback result. It finishes the
     * activity and plays the same transition pair used when opening the contact screen.
     */
    private void backScreen() {
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /*********************************************************************************************
     * ASYN TASKS
     * *******************************************************************************************
     */

    //ASYN_TASK_RETURN_REQUEST_BY_ID
    class AsyncProfessionalRequestById extends AsyncTask<Void, Void, ResultWithContentEntity<ProfessionalRequestByIdEntity>> {

        /**
         * Shadows the activity's token field. Both callers pass that same field, so the header
         * value matches.
         */
        String token;

        public AsyncProfessionalRequestById(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Covers the screen while loading. onPostExecute always hides it again, whether or not
            // the load succeeded.
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentEntity<ProfessionalRequestByIdEntity> doInBackground(Void... params) {
            ResultWithContentEntity<ProfessionalRequestByIdEntity> result = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // GET on the URL built from the resource string with idRequest appended, sent with
                // the stored token.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.resendMessage) + idRequest)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    Gson gson;
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    // A TypeToken keeps the generic parameter, which erasure would drop. Gson can
                    // then build a ProfessionalRequestByIdEntity inside the wrapper instead of a
                    // generic map.
                    Type requestType = new TypeToken<ResultWithContentEntity<ProfessionalRequestByIdEntity>>() {
                    }.getType();
                    // Dates must arrive in this exact pattern. A date that fails to parse makes
                    // Gson throw, the generic catch logs it, and the task returns null, which
                    // shows the load-failure toast.
                    gson = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .create();
                    try {
                        result = gson.fromJson(isr, requestType);
                    } finally {
                        // Closing the body in finally releases the connection even when parsing
                        // throws.
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<ProfessionalRequestByIdEntity> requestByIdEntityResultWithContentEntity) {
            super.onPostExecute(requestByIdEntityResultWithContentEntity);
            llTransparenceLoad.setVisibility(View.GONE);
            if (requestByIdEntityResultWithContentEntity == null) {
                Toast.makeText(getApplicationContext(), "Não foi possível carregar os dados. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else {
                // Code 0 fills the views and code 1 shows the failure toast. Any other code only
                // hides the overlay and shows nothing.
                switch (requestByIdEntityResultWithContentEntity.getCode()) {
                    case 0:
                        loadRequestProfessionalDetailed(requestByIdEntityResultWithContentEntity.getResult());
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    //ASYN_TASK_SEND_FEEDBACK
    class AsyncSendFeedback extends AsyncTask<Void, Void, SimpleResultEntity> {

        Integer value;
        String description;
        String service;
        String reason;
        Dialog dialog;
        LinearLayout linearLayout;

        public AsyncSendFeedback(Integer value, String description, String service, String reason, Dialog dialog, LinearLayout linearLayout) {
            this.value = value;
            this.description = description;
            this.service = service;
            this.reason = reason;
            this.dialog = dialog;
            this.linearLayout = linearLayout;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay passed in belongs to the dialog, so the progress covers the dialog
            // rather than the screen behind it.
            linearLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity result = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // Example on the professional path with four stars: nota is "4", idProfissional is
                // the chosen id and idMotivo is "". On the reason path, idProfissional is "" and
                // idMotivo holds the reason id.
                FormBody formBody = new FormBody.Builder()
                        .add("feedback", description)
                        .add("idMotivo", reason)
                        .add("idProfissional", service)
                        .add("nota", String.valueOf(value))
                        .build();
                // The form is sent with PUT to the feedback URL with idRequest appended.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.sendFeedback) + idRequest)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    Gson gson;
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    gson = new Gson();
                    try {
                        result = gson.fromJson(isr, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity simpleResultEntity) {
            super.onPostExecute(simpleResultEntity);
            // The dialog is dismissed for every outcome. After a failure the user must reopen it,
            // which resets the stars and refetches the list.
            linearLayout.setVisibility(View.GONE);
            dialog.dismiss();

            if (simpleResultEntity == null) {
                Toast.makeText(getApplicationContext(), "Não foi possível concluir seu serviço. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else {
                // Code 0 confirms and leaves the screen. Code 1 shows a generic failure. Code 2
                // shows the server's own message. Any other code shows nothing.
                switch (simpleResultEntity.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Serviço finalizado com sucesso!", Toast.LENGTH_LONG).show();
                        backScreen();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível concluir seu serviço. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), simpleResultEntity.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    //ASYN_TASK_DROPDOWN_SERVICE_YES
    class AsyncDropdownServiceYes extends AsyncTask<Void, Void, ResultDropdownEntity> {

        /**
         * The dialog this fetch belongs to. Only a code 1 result dismisses it.
         */
        Dialog dialog;

        public AsyncDropdownServiceYes(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... params) {
            ResultDropdownEntity result = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // Unlike the reasons fetch, this URL includes idRequest, so the list depends on
                // the request.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.serviceYes) + idRequest)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    Gson gson;
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    gson = new Gson();
                    try {
                        result = gson.fromJson(isr, ResultDropdownEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;

        }

        @Override
        protected void onPostExecute(ResultDropdownEntity resultDropdownEntity) {
            super.onPostExecute(resultDropdownEntity);

            if (resultDropdownEntity == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao listar os profissionais. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else if (resultDropdownEntity.getCode() == 0) {
                // The shared list is cleared and refilled in place so the adapter, which holds
                // this same list, sees the new entries after the notify call.
                serviceOkEntities.clear();
                for (DropdownEntity entity : resultDropdownEntity.getResult()) {
                    serviceOkEntities.add(entity);
                }
                serviceOk.notifyDataSetChanged();
            } else if (resultDropdownEntity.getCode() == 1) {
                // Code 1 closes the dialog. Code 2 only informs the user and leaves the list as it
                // was, which may still hold entries from an earlier fetch.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao listar os profissionais. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else if (resultDropdownEntity.getCode() == 2) {
                Toast.makeText(getApplicationContext(), "Não há profissionais que atendeu à sua solicitação até o momento", Toast.LENGTH_LONG).show();
            }
        }
    }

    //ASYN_TASK_DROPDOWN_SERVICE_NOT
    class AsyncDropdownServiceNot extends AsyncTask<Void, Void, ResultDropdownEntity> {

        Dialog dialog;

        public AsyncDropdownServiceNot(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... params) {
            ResultDropdownEntity result = null;
            try {
                OkHttpClient client = new OkHttpClient();
                // This URL has no idRequest, so the same reasons list is requested for every
                // request.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.serviceNot))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    Gson gson;
                    InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                    gson = new Gson();
                    try {
                        result = gson.fromJson(isr, ResultDropdownEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultDropdownEntity resultDropdownEntity) {
            super.onPostExecute(resultDropdownEntity);

            if (resultDropdownEntity == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao buscar informações. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else if (resultDropdownEntity.getCode() == 0) {
                // Refilled in place for the same reason as the professionals list: the serviceNot
                // adapter holds this exact list object.
                serviceNotEntities.clear();
                for (DropdownEntity entity : resultDropdownEntity.getResult()) {
                    serviceNotEntities.add(entity);
                }
                serviceNot.notifyDataSetChanged();
            } else if (resultDropdownEntity.getCode() == 1) {
                // Code 1 dismisses the dialog, as in the professionals fetch. Code 2 shows the
                // server's message and leaves the list unchanged.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao buscar informações. Tente novamente mais tarde!",
                        Toast.LENGTH_LONG).show();
            } else if (resultDropdownEntity.getCode() == 2) {
                Toast.makeText(getApplicationContext(), resultDropdownEntity.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
