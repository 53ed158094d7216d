/*
 * Shows one subscription plan and takes the user through paying for it, either by a generated
 * billet or by credit card, using the PSCheckout library. On creation the activity reads the plan
 * from its intent, fills the detail cards and starts two background fetches: the payer's profile
 * and the seller credentials, which in turn initialise the checkout library. The pay button asks
 * for a payment method; if the profile lacks an address or document, a registration screen is
 * opened first, and the profile reload that follows its result resumes the chosen method. Billet
 * and card outcomes come back through the listener callbacks, which close the matching progress
 * dialog.
 */
package br.com.prilatix.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.Payment.CredentialsPaymentEntity;
import br.com.prilatix.entity.Payment.PlansEntity;
import br.com.prilatix.entity.Payment.UserPaymentEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;
import br.com.prilatix.widget.cc.CardEditActivity;
import br.com.obnelia.pslibs.checkout_in_app.PSCheckout;
import br.com.obnelia.pslibs.checkout_in_app.transparent.listener.PSBilletListener;
import br.com.obnelia.pslibs.checkout_in_app.transparent.listener.PSCheckoutListener;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PSCheckoutResponse;
import br.com.obnelia.pslibs.checkout_in_app.transparent.vo.PaymentResponseVO;
import br.com.obnelia.pslibs.checkout_in_app.wallet.api.helper.Environment;
import br.com.obnelia.pslibs.checkout_in_app.wallet.util.PSCheckoutConfig;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as both checkout listeners, so it is passed twice to each library call as context and
 * callback target.
 */
public class DetailsPlanActivity extends AppCompatActivity implements PSBilletListener, PSCheckoutListener {

    /**
     * The pd dialog covers billet generation and is closed by the billet callbacks; pdc covers
     * card payment and is shown in onProcessing and closed by the card callbacks.
     */
    private ProgressDialog pd, pdc;
    /**
     * Stays null until the credentials fetch succeeds; both payment calls read the notification
     * value from it.
     */
    private CredentialsPaymentEntity credentialsPaymentEntity;
    private PlansEntity plansEntity;
    /**
     * The flags that decide whether payment can start directly or the registration screen must
     * come first; the profile fetch and the registration result update them.
     */
    private boolean isAddress = false, isDocument = false;
    /**
     * Starts as an empty entity and is replaced by each successful profile fetch, so the payment
     * calls always read the latest server copy.
     */
    private UserPaymentEntity userPaymentEntity = new UserPaymentEntity();
    private SharedPreferences preferences;
    private String token;
    private Tracker tracker;
    private CardView cvValueParcelable, cvBonus, cvDateMaturity;
    private TextView tvValueParcelable, tvBonus, tvDateMaturity, tvValueTotal;
    /**
     * Per-instalment amount sent with the card payment, derived once in onCreate.
     */
    private double valueParcelable;
    private FloatingActionButton fabSend;
    private TextView tvTitle;
    /**
     * Payment method picked in the dialog: 1 for billet, 2 for credit card, 0 until a choice is
     * made; read again after registration to resume the same method.
     */
    private int pg;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the font library can apply its custom fonts to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_plans);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The session token read here is sent as the Authentication header of both server
        // requests; it is null if no user token was stored.
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);
        // The plan is required: every later step reads it without a null check.
        plansEntity = (PlansEntity) getIntent().getSerializableExtra("plan");

        tracker = Utilities.getTrackerGA(getApplicationContext(), "DETALHES ASSINATURA");

        cvValueParcelable = (CardView) findViewById(R.id.cvValueParcelable);
        tvValueParcelable = (TextView) findViewById(R.id.tvValueParcelable);
        cvBonus = (CardView) findViewById(R.id.cvBonus);
        tvBonus = (TextView) findViewById(R.id.tvBonus);
        cvDateMaturity = (CardView) findViewById(R.id.cvDateMaturity);
        tvDateMaturity = (TextView) findViewById(R.id.tvDateMaturity);
        fabSend = (FloatingActionButton) findViewById(R.id.fabSend);
        tvValueTotal = (TextView) findViewById(R.id.tvValueTotal);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        tvTitle.setText("Detalhe " + plansEntity.getName());

        pd = new ProgressDialog(this);
        pdc = new ProgressDialog(this);

        // Splits the total into equal instalments, e.g. a total of "120.00" over 12 months gives
        // 10.0. The total must parse as a decimal with a dot; since the dividend is a double, a
        // month count of zero gives Infinity rather than an exception.
        valueParcelable = Double.parseDouble(plansEntity.getValueTotal()) / plansEntity.getMonth();

        // An empty or null instalment text hides the whole card, so the total line inside it is
        // also left unset in that case.
        if (plansEntity.getValuePlan() == null || plansEntity.getValuePlan().isEmpty()) {
            cvValueParcelable.setVisibility(View.GONE);
        } else {
            tvValueParcelable.setText("Valor da Parcela: R$ " + plansEntity.getValuePlan() + "/mês");
            tvValueTotal.setText("Total: R$ " + plansEntity.getValueTotal());
        }

        // A bonus of 0 hides its card; otherwise a bonus of 10 reads as a 10 percent bonus line.
        if (plansEntity.getBonus() == 0) {
            cvBonus.setVisibility(View.GONE);
        } else {
            tvBonus.setText("Plano com " + String.valueOf(plansEntity.getBonus()) + "% de bônus");
        }

        // The next recharge is printed as day, month and four-digit year separated by slashes.
        if (plansEntity.getNextRecharge() == null) {
            cvDateMaturity.setVisibility(View.GONE);
        } else {
            tvDateMaturity.setText("Próxima recarga: " + new SimpleDateFormat("dd/MM/yyyy").format(plansEntity.getNextRecharge()));
        }

        // Both fetches run in parallel on the thread pool, so their results may arrive in either
        // order; without a connection neither runs and the flags stay false.
        if (Utilities.verifyConnection(getApplicationContext())) {
            // Id 0 marks the initial load, which only records the profile and never starts a
            // payment.
            new AsyncGetInformationUser(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncGetCredentials().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The method dialog cannot be dismissed by back or outside touch; only confirm
                // with a selection or cancel closes it.
                final Dialog dialog = new Dialog(DetailsPlanActivity.this);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_dialog_select_form_of_payment);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

                final RadioButton rbTicket = (RadioButton) dialog.findViewById(R.id.rbTicket);
                final RadioButton rbCreditCard = (RadioButton) dialog.findViewById(R.id.rbCreditCard);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

                btConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each confirm tap is logged to analytics before the selection is checked,
                        // including taps with nothing selected.
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("DETALHES ASSINATURA")
                                .setAction("ADICIONAR")
                                .setLabel("CONFIRMAR ADICAO DE CREDITO POR ASSINATURA")
                                .setValue(1)
                                .build());

                        if (rbTicket.isChecked()) {

                            // Recorded before branching so that a later profile reload knows which
                            // method to resume.
                            pg = 1;

                            // Both address and document must be known; otherwise the registration
                            // screen is opened instead.
                            if (isAddress && isDocument) {
                                pd.setMessage("Gerando o boleto...");
                                pd.setCancelable(false);
                                pd.setCanceledOnTouchOutside(false);
                                pd.show();

                                // The billet request carries payer identity, phone, full address,
                                // the plan total as a number, the credentials' notification value
                                // and the plan id; the outcome arrives in
                                // onSuccess(PaymentResponseVO) or onFailure(Exception).
                                PSCheckout.generateBooklet(Utilities.paymentBilletForPlan(DetailsPlanActivity.this,
                                        String.valueOf(userPaymentEntity.getDocNumber()),
                                        userPaymentEntity.getNome(),
                                        userPaymentEntity.getEmail(),
                                        String.valueOf(userPaymentEntity.getDdd()),
                                        String.valueOf(userPaymentEntity.getPhone()),
                                        userPaymentEntity.getAddressByPaymentEntity().getAddress(),
                                        userPaymentEntity.getAddressByPaymentEntity().getComplement(),
                                        userPaymentEntity.getAddressByPaymentEntity().getNumber(),
                                        userPaymentEntity.getAddressByPaymentEntity().getNeighborhood(),
                                        userPaymentEntity.getAddressByPaymentEntity().getCity(),
                                        userPaymentEntity.getAddressByPaymentEntity().getUf(),
                                        String.valueOf(userPaymentEntity.getAddressByPaymentEntity().getCep()),
                                        Double.parseDouble(plansEntity.getValueTotal()),
                                        credentialsPaymentEntity.getNotificacaoAssinatura(),
                                        plansEntity.getId()), DetailsPlanActivity.this, DetailsPlanActivity.this);

                            } else {
                                // Passes the known profile data so the registration screen can
                                // pre-fill it.
                                Intent intent = new Intent(DetailsPlanActivity.this, PayTicketActivity.class);
                                intent.putExtra("isPerson", userPaymentEntity.isPhysicalPerson());
                                intent.putExtra("cityId", userPaymentEntity.getCityId());
                                intent.putExtra("document", userPaymentEntity.getDocNumber());
                                intent.putExtra("address", userPaymentEntity.getAddressByPaymentEntity());
                                // Its result is handled in onActivityResult under
                                // REQUEST_CODE_INSERT_ADDRESS, which reloads the profile and
                                // continues payment.
                                startActivityForResult(intent, Constants.REQUEST_CODE_INSERT_ADDRESS);
                                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                            }

                            // Closes the dialog on either path; when nothing is selected the
                            // dialog stays open so the user can choose.
                            dialog.dismiss();

                        } else if (rbCreditCard.isChecked()) {

                            pg = 2;

                            if (isAddress && isDocument) {
                                // The card screen receives the plan total to display; its entered
                                // card data returns under CREATE_NEW_CARD.
                                Intent intent = new Intent(DetailsPlanActivity.this, CardEditActivity.class);
                                intent.putExtra("valueCredit", plansEntity.getValueTotal());
                                startActivityForResult(intent, Constants.CREATE_NEW_CARD);
                                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                            } else {
                                Intent intent = new Intent(DetailsPlanActivity.this, PayTicketActivity.class);
                                intent.putExtra("isPerson", userPaymentEntity.isPhysicalPerson());
                                intent.putExtra("cityId", userPaymentEntity.getCityId());
                                intent.putExtra("document", userPaymentEntity.getDocNumber());
                                intent.putExtra("address", userPaymentEntity.getAddressByPaymentEntity());
                                startActivityForResult(intent, Constants.REQUEST_CODE_INSERT_ADDRESS);
                                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                            }

                            dialog.dismiss();

                        } else if (!rbCreditCard.isChecked() && !rbTicket.isChecked()) {
                            // Reached only when neither option is checked, leaving the dialog
                            // open.
                            Toast.makeText(getApplicationContext(), "Você deve selecionar uma forma de pagamento para concluir a compra!", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog without touching pg or the flags.
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Must run after credentials arrive, since it reads the seller email and token from them; it
     * configures the library's transparent checkout for the library's development environment.
     */
    private void initTransparent() {
        PSCheckoutConfig config = new PSCheckoutConfig();
        config.setSellerEmail(credentialsPaymentEntity.getSellerEmail());
        config.setSellerToken(credentialsPaymentEntity.getToken());
        config.setEnvironment(Environment.DEVELOPMENT);
        PSCheckout.initTransparent(this, config);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards permission results so the library can continue any request it started.
        PSCheckout.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The library sees every activity result first, then the switch below handles this
        // screen's own request codes.
        PSCheckout.onActivityResult(this, requestCode, resultCode, data);

        switch (requestCode) {
            case Constants.REQUEST_CODE_INSERT_ADDRESS:
                // Only the completed-registration result counts; any other result leaves the
                // profile and flags unchanged.
                if (resultCode == Constants.RESULT_CODE_INFORMATION_COMPLETED) {
                    // Id 1 makes the reload resume the method saved in pg once the refreshed
                    // profile is complete.
                    new AsyncGetInformationUser(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Set after the reload is started; the reload's onPostExecute runs later on
                    // the main thread and overwrites this flag from the server data.
                    isAddress = true;
                }
                break;

            case Constants.CREATE_NEW_CARD:
                // Only this result code carries the card fields read below.
                if (resultCode == Constants.RESULT_CODE_BACK_LIST) {

                    String cvv = data.getStringExtra("cvv");
                    String cardName = data.getStringExtra("name");
                    String cardNumber = data.getStringExtra("card_number");
                    String month = data.getStringExtra("expiryMonth");
                    String year = data.getStringExtra("expiryYear");

                    // The card request combines payer and address data, the plan total as text,
                    // the card fields, plan id, month count, instalment value and birthday
                    // formatted day/month/year; progress and outcome arrive through onProcessing
                    // and the PSCheckoutResponse callbacks.
                    PSCheckout.payTransparentDefault(Utilities.psTransparentDefaultRequestByPlan(this,
                            String.valueOf(userPaymentEntity.getDocNumber()),
                            userPaymentEntity.getNome(),
                            userPaymentEntity.getEmail(),
                            String.valueOf(userPaymentEntity.getDdd()),
                            String.valueOf(userPaymentEntity.getPhone()),
                            userPaymentEntity.getAddressByPaymentEntity().getAddress(),
                            userPaymentEntity.getAddressByPaymentEntity().getComplement(),
                            userPaymentEntity.getAddressByPaymentEntity().getNumber(),
                            userPaymentEntity.getAddressByPaymentEntity().getNeighborhood(),
                            userPaymentEntity.getAddressByPaymentEntity().getCity(),
                            userPaymentEntity.getAddressByPaymentEntity().getUf(),
                            userPaymentEntity.getAddressByPaymentEntity().getCep(),
                            plansEntity.getValueTotal(),
                            cardName,
                            cardNumber,
                            cvv,
                            month,
                            year,
                            plansEntity.getId(),
                            plansEntity.getMonth(),
                            valueParcelable,
                            new SimpleDateFormat("dd/MM/yyyy").format(userPaymentEntity.getDateBirthday()),
                            credentialsPaymentEntity.getNotificacaoAssinatura()), this, this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any toolbar item, including the up arrow, closes the screen the same way as back.
        backScreen();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is sent each time the activity becomes visible, not only on first
        // creation.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    /**
     * Closes the activity and plays the same transition pair used when opening the other screens.
     */
    private void backScreen() {
        DetailsPlanActivity.this.finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the library release what it holds once the activity is gone.
        PSCheckout.onDestroy();
    }

    @Override
    public void onSuccess(final PaymentResponseVO paymentResponseVO) {
        // Billet success: closes the generation dialog opened before generateBooklet.
        pd.dismiss();

        // The target file is built under the public Download folder with the current time in
        // milliseconds, so each billet gets a distinct name.
        String nameFile = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/PrilaTix-" + new Date().getTime() + ".pdf";
        final File file = new File(nameFile);

        final Dialog dialog = new Dialog(DetailsPlanActivity.this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_success_payment_billet);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        TextView tvCopy = (TextView) dialog.findViewById(R.id.tvCopy);
        TextView tvDownload = (TextView) dialog.findViewById(R.id.tvDownload);
        Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

        tvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the billet's booklet number as text for pasting into a banking app.
                clipboard.setText(String.valueOf(paymentResponseVO.getBookletNumber()));
                Toast.makeText(getApplicationContext(), "Linha digitável copiada com sucesso.", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });

        tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PDF is fetched from the payment link in the background; the dialog closes at
                // once without waiting.
                new AsyncDownloadBloket(paymentResponseVO.getPaymentLink(), file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onFailure(Exception e) {
        // Billet failure: closes the generation dialog and keeps the screen open for another try.
        pd.dismiss();
        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao gerar o boleto. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(PSCheckoutResponse psCheckoutResponse) {
        // Card success closes the progress dialog and leaves the screen, returning to the previous
        // one.
        pdc.dismiss();
        Toast.makeText(getApplicationContext(), "Pagamento efetuado com sucesso!", Toast.LENGTH_LONG).show();
        backScreen();
    }

    @Override
    public void onFailure(PSCheckoutResponse psCheckoutResponse) {
        // Card failure keeps the screen open, so the user can choose a method again.
        pdc.dismiss();
        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao efetuar pagamento com cartão de crédito. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProcessing() {
        // Called by the library when the card charge starts; the dialog is locked until success or
        // failure closes it.
        pdc.setMessage("Efetuando pagamento...");
        pdc.setCancelable(false);
        pdc.setCanceledOnTouchOutside(false);
        pdc.show();
    }

    /**
     * Loads the seller credentials and, on success, initialises the checkout library.
     */
    class AsyncGetCredentials extends AsyncTask<Void, Void, ResultWithContentEntity<CredentialsPaymentEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentEntity<CredentialsPaymentEntity> doInBackground(Void... params) {
            // Stays null on any failure, which makes onPostExecute skip initialisation.
            ResultWithContentEntity<CredentialsPaymentEntity> resultWithContent = null;
            try {
                OkHttpClient client = new OkHttpClient();

                // The endpoint comes from a string resource and the stored session token is sent
                // as the Authentication header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.credentialsPayment))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null)
                    return null;
                else {
                    try {
                        // The body is streamed straight into Gson, so it is parsed while the
                        // response is still open.
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        Type collectionType = new TypeToken<ResultWithContentEntity<CredentialsPaymentEntity>>() {
                        }.getType();

                        // The TypeToken keeps the generic content type, so the result field is
                        // parsed as the credentials entity rather than a plain map.
                        resultWithContent = new Gson().fromJson(inputStreamReader, collectionType);
                    } finally {
                        // Closing in finally frees the connection even when parsing throws.
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception while building, executing or parsing is logged and leaves the result
            // null.
            return resultWithContent;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<CredentialsPaymentEntity> aVoid) {
            super.onPostExecute(aVoid);

            // Unlike the profile load, no result code is checked here; any parsed response is
            // accepted.
            if (aVoid != null) {
                credentialsPaymentEntity = aVoid.getResult();
                initTransparent();
            }
        }
    }

    /**
     * Downloads a billet PDF to a given file and reports the saved path.
     */
    class AsyncDownloadBloket extends AsyncTask<Void, Void, Boolean> {

        String url;
        File file;

        public AsyncDownloadBloket(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs the blocking download on the thread pool and returns whether the helper
            // reported success.
            boolean res = Utilities.downloadFile(url, file);
            return res;
        }

        @Override
        protected void onPostExecute(Boolean aVoid) {
            // The toast shows the file's full path, built from the Download folder path set in
            // onSuccess.
            Toast.makeText(getApplicationContext(), "Boleto salvo em:" + file, Toast.LENGTH_LONG).show();

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Loads the payer profile, refreshes the address and document flags and, after registration,
     * resumes payment.
     */
    class AsyncGetInformationUser extends AsyncTask<Void, Void, ResultWithContentEntity<UserPaymentEntity>> {

        /**
         * 0 for the initial load from onCreate, 1 for the reload after a completed registration.
         */
        int id;

        public AsyncGetInformationUser(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentEntity<UserPaymentEntity> doInBackground(Void... params) {
            // Stays null on failure, which makes onPostExecute return without changing any state.
            ResultWithContentEntity<UserPaymentEntity> resultWithContent = null;
            try {
                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.getBilletUser))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                // Uses the same header layout as the credentials request but a different endpoint
                // resource.
                Response response = client.newCall(request).execute();

                if (response == null)
                    return null;
                else {
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                        Type collectionType = new TypeToken<ResultWithContentEntity<UserPaymentEntity>>() {
                        }.getType();

                        resultWithContent = new Gson().fromJson(inputStreamReader, collectionType);
                    } finally {
                        response.close();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultWithContent;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<UserPaymentEntity> aVoid) {
            super.onPostExecute(aVoid);

            // A failed request leaves the previous profile and flags untouched.
            if (aVoid == null)
                return;

            // Only code 0 is handled; any other code changes nothing, so the flags keep their old
            // values.
            switch (aVoid.getCode()) {
                case 0:
                    // Replaces the whole profile, so later payment calls read the server copy
                    // rather than any values edited locally.
                    userPaymentEntity = aVoid.getResult();

                    // A missing document number marks the profile incomplete, which sends the next
                    // payment attempt to registration.
                    if (aVoid.getResult().getDocNumber() == null)
                        isDocument = false;
                    else
                        isDocument = true;

                    // A missing address object likewise marks the profile incomplete.
                    if (aVoid.getResult().getAddressByPaymentEntity() != null)
                        isAddress = true;
                    else
                        isAddress = false;

                    // id 1: reload after registration, continue with the chosen payment method
                    if (isAddress && aVoid.getResult().getDocNumber() != null) {
                        // Resumes billet generation with the fresh profile, repeating the request
                        // built in the pay dialog.
                        if (id == 1 && pg == 1) {
                            pd.setMessage("Gerando o boleto...");
                            pd.setCancelable(false);
                            pd.setCanceledOnTouchOutside(false);
                            pd.show();

                            PSCheckout.generateBooklet(Utilities.paymentBilletForPlan(DetailsPlanActivity.this,
                                    String.valueOf(userPaymentEntity.getDocNumber()),
                                    userPaymentEntity.getNome(),
                                    userPaymentEntity.getEmail(),
                                    String.valueOf(userPaymentEntity.getDdd()),
                                    String.valueOf(userPaymentEntity.getPhone()),
                                    userPaymentEntity.getAddressByPaymentEntity().getAddress(),
                                    userPaymentEntity.getAddressByPaymentEntity().getComplement(),
                                    userPaymentEntity.getAddressByPaymentEntity().getNumber(),
                                    userPaymentEntity.getAddressByPaymentEntity().getNeighborhood(),
                                    userPaymentEntity.getAddressByPaymentEntity().getCity(),
                                    userPaymentEntity.getAddressByPaymentEntity().getUf(),
                                    userPaymentEntity.getAddressByPaymentEntity().getCep(),
                                    Double.parseDouble(plansEntity.getValueTotal()),
                                    credentialsPaymentEntity.getNotificacaoAssinatura(),
                                    plansEntity.getId()), DetailsPlanActivity.this, DetailsPlanActivity.this);
                        }

                        // Resumes the card path by opening the card screen, whose result then
                        // reaches the CREATE_NEW_CARD branch.
                        if (id == 1 && pg == 2) {
                            Intent intent = new Intent(DetailsPlanActivity.this, CardEditActivity.class);
                            intent.putExtra("valueCredit", plansEntity.getValueTotal());
                            startActivityForResult(intent, Constants.CREATE_NEW_CARD);
                            overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        }
                    }

                    // When the profile is still incomplete after a reload, nothing resumes and the
                    // user must tap pay again.
                    break;
            }
        }
    }
}
