/*
 * Lets the user type a credit amount, choose boleto or credit card, and pay through the PSCheckout
 * library. onCreate starts three background loads that run in parallel: the plan list, the user's
 * payment profile, and the seller credentials. The profile load sets isDocument and isAddress. The
 * credentials load configures the checkout. On confirm, a complete profile leads straight to
 * boleto generation or card entry. Otherwise PayTicketActivity collects the missing data, and its
 * result triggers a profile reload with id 1, which resumes the method stored in pg. PSCheckout
 * reports back through the listener callbacks, which show dialogs and toasts.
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
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.PlansCreditAdapter;
import br.com.prilatix.entity.Payment.CredentialsPaymentEntity;
import br.com.prilatix.entity.Payment.PlansEntity;
import br.com.prilatix.entity.Payment.UserPaymentEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements both listener interfaces, so there are two onSuccess/onFailure pairs. The boleto pair
 * takes PaymentResponseVO/Exception, the card pair takes PSCheckoutResponse, and Java picks the
 * overload by parameter type.
 */
public class AddCreditActivity extends AppCompatActivity implements PSBilletListener
        , PSCheckoutListener {

    private PlansCreditAdapter adapter;
    private ListView lvPlans;

    private Button btConfirm;
    private EditText etCreditValue;

    private TextView tvErrorValue;

    private SwipeRefreshLayout srlListPlans;

    /**
     * Backing list for the plans ListView, filled in place by AsyncListPlans.
     */
    private List<PlansEntity> plansEntities;

    private SharedPreferences preferences;
    private String token;

    /**
     * Parses the masked field text back to a number using pt-BR symbols ('.' grouping, ','
     * decimal), so "1.234,56" parses to 1234.56.
     */
    private NumberFormat nf;
    private Tracker tracker;

    /**
     * Credit amount parsed when the payment dialog is confirmed. It is read again later by the
     * card request and by a resumed boleto request, so it must stay set until payment finishes.
     */
    private double value;

    /**
     * True when the server profile has an address entity. Together with isDocument, it decides
     * whether payment can start or the data screen must open first.
     */
    private boolean isAddress = false;

    /**
     * Starts as an empty entity and is replaced by each successful profile load, so the getters
     * are callable before the first response arrives.
     */
    private UserPaymentEntity userPaymentEntity = new UserPaymentEntity();
    /**
     * True when the server profile carries a document number.
     */
    private boolean isDocument = false;

    /**
     * Seller credentials from the server. Stays null until AsyncGetCredentials succeeds, and both
     * payment requests read it.
     */
    private CredentialsPaymentEntity credentialsPaymentEntity;

    /**
     * Progress dialog for boleto generation, closed by the boleto onSuccess/onFailure.
     */
    private ProgressDialog pd;
    /**
     * Progress dialog for card payment, shown by onProcessing and closed by the card
     * onSuccess/onFailure.
     */
    private ProgressDialog pdc;

    /**
     * Chosen payment method: 1 for boleto, 2 for card, 0 before any choice.
     * AsyncGetInformationUser with id 1 reads it to resume the right flow after the user completes
     * their data.
     */
    private int pg;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so inflated views get its custom
        // fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_credit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // Saved login token, sent as the Authentication header by all three server requests. It is
        // null when no token was stored.
        token = preferences.getString("userToken", null);

        tracker = Utilities.getTrackerGA(getApplicationContext(), "ADICIONAR CREDITO");

        etCreditValue = (EditText) findViewById(R.id.etCreditValue);
        btConfirm = (Button) findViewById(R.id.btConfirm);

        srlListPlans = (SwipeRefreshLayout) findViewById(R.id.srlListPlans);
        lvPlans = (ListView) findViewById(R.id.lvPlans);

        tvErrorValue = (TextView) findViewById(R.id.tvErrorValue);

        pd = new ProgressDialog(this);
        pdc = new ProgressDialog(this);

        plansEntities = new ArrayList<>();
        adapter = new PlansCreditAdapter(this, plansEntities);
        lvPlans.setAdapter(adapter);

        // Pull-to-refresh reloads only the plans. The spinner is stopped right away rather than
        // when the task ends.
        srlListPlans.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utilities.verifyConnection(getApplicationContext())) {
                    new AsyncListPlans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }

                srlListPlans.setRefreshing(false);
            }
        });

        nf = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

        // Money mask: all typed digits are read as cents and redisplayed in pt-BR format without
        // the currency symbol. Typing 1, 2, 3 gives "1" to 0.01 ("0,01"), then "0,012" to "12" to
        // "0,12", then "0,123" to "123" to "1,23".
        etCreditValue.addTextChangedListener(new TextWatcher() {

            private String current = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // current holds the last text this watcher wrote. The comparison stops the setText
                // below from re-running the formatting on its own output.
                if (!s.toString().equals(current)) {
                    // The listener is detached while the field is rewritten and reattached
                    // afterwards, so setText does not fire it again mid-update.
                    etCreditValue.removeTextChangedListener(this);

                    // Strips R, $, comma and dot, leaving only the digits. "1.234,56" becomes
                    // "123456", which parsed and divided by 100 gives 1234.56.
                    String cleanString = s.toString().replaceAll("[R$,.]", "");

                    if (cleanString.isEmpty()) {
                        current = "";
                    } else {
                        double parsed = Double.parseDouble(cleanString);
                        String formatted = NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format((parsed / 100));

                        // The currency formatter output includes the symbol and a space or
                        // non-breaking space. Removing both keeps only "1.234,56", which nf can
                        // parse later.
                        current = formatted.replaceAll("[R$\\s\\u00A0]", "");
                    }
                    etCreditValue.setText(current);
                    // Keeps the cursor at the end, so each new digit is appended as the lowest
                    // cent.
                    etCreditValue.setSelection(current.length());

                    etCreditValue.addTextChangedListener(this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Confirm opens a non-cancellable dialog to pick the payment method, but only when
        // validateField accepts the amount.
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateField()) {

                    final Dialog dialog = new Dialog(AddCreditActivity.this);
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
                        public void onClick(View view) {

                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("TELA ADICIONAR CREDITO")
                                    .setAction("ADICIONAR")
                                    .setLabel("CONFIRMA ADICAO DE CREDITO")
                                    .setValue(1)
                                    .build());

                            // Reads the amount from the masked text. If parsing fails, value keeps
                            // whatever it held before.
                            try {
                                value = nf.parse(etCreditValue.getText().toString()).doubleValue();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Boleto choice: records pg = 1. With a complete profile, the boleto
                            // is generated now; otherwise the user is sent to fill in the missing
                            // data first.
                            if (rbTicket.isChecked()) {
                                pg = 1;
                                if (isAddress && isDocument) {

                                    pd.setMessage("Gerando o boleto...");
                                    pd.setCancelable(false);
                                    pd.setCanceledOnTouchOutside(false);
                                    pd.show();

                                    // Starts boleto generation with profile and address data plus
                                    // the amount. It relies on credentialsPaymentEntity already
                                    // being loaded, and the result comes back in
                                    // onSuccess(PaymentResponseVO) or onFailure(Exception).
                                    PSCheckout.generateBooklet(

                                            Utilities.paymentBillet(
                                                    AddCreditActivity.this,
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
                                                    value,
                                                    credentialsPaymentEntity.getNotificacaoAvulsa()
                                            ),
                                            AddCreditActivity.this,
                                            AddCreditActivity.this
                                    );
                                } else {
                                    // Sends the current profile pieces to PayTicketActivity. Its
                                    // result returns under REQUEST_CODE_INSERT_ADDRESS and is
                                    // handled in onActivityResult.
                                    Intent intent = new Intent(AddCreditActivity.this, PayTicketActivity.class);
                                    intent.putExtra("isPerson", userPaymentEntity.isPhysicalPerson());
                                    intent.putExtra("cityId", userPaymentEntity.getCityId());
                                    intent.putExtra("document", userPaymentEntity.getDocNumber());
                                    intent.putExtra("address", userPaymentEntity.getAddressByPaymentEntity());
                                    startActivityForResult(intent, Constants.REQUEST_CODE_INSERT_ADDRESS);
                                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                                }
                                // The dialog closes only when a method was chosen. With neither
                                // option checked it stays open and a toast asks for a choice.
                                dialog.dismiss();
                            } else if (rbCreditCard.isChecked()) {
                                // Card choice: records pg = 2 so the flow can resume after the
                                // data screen. A complete profile goes straight to card entry.
                                pg = 2;
                                if (isAddress && isDocument) {

                                    Intent intent = new Intent(AddCreditActivity.this, CardEditActivity.class);
                                    // The amount goes to the card screen as a string. Card details
                                    // come back under CREATE_NEW_CARD.
                                    intent.putExtra("valueCredit", String.valueOf(value));
                                    startActivityForResult(intent, Constants.CREATE_NEW_CARD);
                                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                                } else {
                                    Intent intent = new Intent(AddCreditActivity.this, PayTicketActivity.class);
                                    intent.putExtra("isPerson", userPaymentEntity.isPhysicalPerson());
                                    intent.putExtra("cityId", userPaymentEntity.getCityId());
                                    intent.putExtra("document", userPaymentEntity.getDocNumber());
                                    intent.putExtra("address", userPaymentEntity.getAddressByPaymentEntity());
                                    startActivityForResult(intent, Constants.REQUEST_CODE_INSERT_ADDRESS);
                                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                                }
                                dialog.dismiss();
                            } else if (!rbCreditCard.isChecked() && !rbTicket.isChecked()) {
                                Toast.makeText(getApplicationContext(), "Você deve selecionar uma forma de pagamento para concluir a compra!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        // The three loads start only when a connection exists. On the thread pool they run
        // concurrently, so their completion order is not fixed.
        if (Utilities.verifyConnection(getApplicationContext())) {
            new AsyncListPlans().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncGetInformationUser(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new AsyncGetCredentials().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Configures PSCheckout for transparent checkout with the seller email and token from the
     * server. It is called only after credentials load successfully.
     */
    private void initTransparent() {
        PSCheckoutConfig checkoutConfig = new PSCheckoutConfig();
        checkoutConfig.setSellerEmail(credentialsPaymentEntity.getSellerEmail());
        checkoutConfig.setSellerToken(credentialsPaymentEntity.getToken());
        checkoutConfig.setEnvironment(Environment.DEVELOPMENT);

        PSCheckout.initTransparent(AddCreditActivity.this, checkoutConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes permission results to PSCheckout so it can continue any request it made.
        PSCheckout.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends a screen-view hit each time the activity becomes visible.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Rejects an empty field and exactly "0,00" or "0.00", showing the error text and red
     * background. "0,01" passes.
     */
    public boolean validateField() {
        boolean validar = true;

        String value = etCreditValue.getText().toString();

        if (value.equals("") || value.isEmpty()) {
            validar = false;
            tvErrorValue.setVisibility(View.VISIBLE);
            tvErrorValue.setText("Campo obrigatório!");
            etCreditValue.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else if (value.equals("0,00") || value.equals("0.00")) {
            validar = false;
            tvErrorValue.setVisibility(View.VISIBLE);
            tvErrorValue.setText("Valor para crédito inválido. Favor, tente novamente!");
            etCreditValue.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        // Runs whatever the outcome: three seconds later the field style and error label are
        // reset. A valid entry simply resets the already normal state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etCreditValue.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorValue.setVisibility(View.INVISIBLE);
                tvErrorValue.setText("");
            }
        }, 3000);

        return (validar) ? true : false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to PSCheckout first, so it can handle its own request codes before the
        // cases below.
        PSCheckout.onActivityResult(this, requestCode, resultCode, data);
        String cvv;
        String cardName;
        String cardNumber;
        String month;
        String year;

        switch (requestCode) {
            //Verifica pagamento com cartão de crédito
            case Constants.CREATE_NEW_CARD:
                // Only RESULT_CODE_BACK_LIST carries card data. Any other result code, such as the
                // user leaving the card screen, starts no payment.
                if (resultCode == Constants.RESULT_CODE_BACK_LIST) {

                    cvv = data.getStringExtra("cvv");
                    cardName = data.getStringExtra("name");
                    cardNumber = data.getStringExtra("card_number");
                    month = data.getStringExtra("expiryMonth");
                    year = data.getStringExtra("expiryYear");

                    // Builds a one-off card payment from the profile, address, amount and card
                    // fields, with the birth date formatted as dd/MM/yyyy. PSCheckout then calls
                    // onProcessing, followed by onSuccess or onFailure with a PSCheckoutResponse.
                    PSCheckout.payTransparentDefault(
                            Utilities.psTransparentDefaultRequestAvulso(
                                    this,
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
                                    String.valueOf(value),
                                    cardName,
                                    cardNumber,
                                    cvv,
                                    month,
                                    year,
                                    new SimpleDateFormat("dd/MM/yyyy").format(userPaymentEntity.getDateBirthday()),
                                    credentialsPaymentEntity.getNotificacaoAvulsa()
                            ),
                            this,
                            this
                    );
                }
                break;

            //Verifica endereço
            case Constants.REQUEST_CODE_INSERT_ADDRESS:
                // After the data screen reports completion, the profile is reloaded with id 1 so
                // the choice in pg resumes. The flag set here is overwritten by the server result
                // when that load finishes.
                if (resultCode == Constants.RESULT_CODE_INFORMATION_COMPLETED) {
                    new AsyncGetInformationUser(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    isAddress = true;
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, leaves the screen reporting that nothing
        // changed.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * Sets the result code for the caller before finishing. RESULT_CODE_BACK_LIST is used only
     * after a successful card payment.
     */
    private void backScreen(int result) {
        setResult(result);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases PSCheckout state tied to this screen.
        PSCheckout.onDestroy();
    }

    /**
     * Boleto created: closes the progress dialog and shows options to copy the payment line or
     * download the PDF.
     */
    @Override
    public void onSuccess(final PaymentResponseVO paymentResponseVO) {

        pd.dismiss();

        // The file name uses the current epoch milliseconds, so each generated boleto gets its own
        // file in the external Download folder. Nothing is written until the user taps download.
        String nameFile = "PrilaTix-" + new Date().getTime() + ".pdf";
        final String filename = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + nameFile;
        final File file = new File(filename);

        final Dialog dialog = new Dialog(AddCreditActivity.this);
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
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the booklet number returned by PSCheckout; the toast calls it the
                // typeable line.
                clipboard.setText(String.valueOf(paymentResponseVO.getBookletNumber()));

                Toast.makeText(getApplicationContext(), "Linha digitável copiada com sucesso.", Toast.LENGTH_LONG).show();
            }
        });

        tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap starts a new download of the payment link into the same file path.
                new AsyncDownloadBloket(paymentResponseVO.getPaymentLink(), file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onFailure(Exception exception) {
        pd.dismiss();
        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao gerar o boleto. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(PSCheckoutResponse psCheckoutResponse) {
        pdc.dismiss();

        Toast.makeText(getApplicationContext(), "Pagamento efetuado com sucesso!", Toast.LENGTH_LONG).show();
        backScreen(Constants.RESULT_CODE_BACK_LIST);
    }

    @Override
    public void onFailure(PSCheckoutResponse psCheckoutResponse) {
        // Card payment failed: the screen stays open so the user can try again.
        pdc.dismiss();

        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao efetuar pagamento com cartão de crédito. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProcessing() {
        // Blocks interaction with a non-cancellable dialog while the card charge is processed.
        pdc.setMessage("Efetuando pagamento...");
        pdc.setCancelable(false);
        pdc.setCanceledOnTouchOutside(false);
        pdc.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the profile flags whenever the screen returns to the foreground, including
        // right after onCreate. Id 0 never starts a payment.
        new AsyncGetInformationUser(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Downloads the boleto PDF off the main thread with Utilities.downloadFile and shows the
     * target path once done.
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
            boolean res = Utilities.downloadFile(url, file);

            return res;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Toast.makeText(getApplicationContext(), "Boleto salvo em:" + file, Toast.LENGTH_LONG).show();
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Fetches the seller credentials. On success it stores them and configures PSCheckout; on
     * failure nothing changes and credentials stay unset.
     */
    class AsyncGetCredentials extends AsyncTask<Void, Void, ResultWithContentEntity<CredentialsPaymentEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentEntity<CredentialsPaymentEntity> doInBackground(Void... voids) {
            ResultWithContentEntity<CredentialsPaymentEntity> result;

            try {
                OkHttpClient client = new OkHttpClient();
                // Authenticated GET to the credentials URL from resources.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.credentialsPayment))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response != null) {
                    try {
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());

                        // The anonymous TypeToken subclass keeps the full generic type, which Java
                        // erasure would otherwise lose, so Gson can build the nested entity.
                        Type result_teste_type = new TypeToken<ResultWithContentEntity<CredentialsPaymentEntity>>() {
                        }.getType();

                        Gson gson = new Gson();

                        result = gson.fromJson(streamReader, result_teste_type);
                    } finally {
                        // Closing in finally releases the connection even when JSON parsing
                        // throws.
                        response.close();
                    }
                } else {
                    result = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O or parsing failure turns into a null result, which onPostExecute skips.
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<CredentialsPaymentEntity> result) {
            super.onPostExecute(result);

            if (result != null) {
                credentialsPaymentEntity = result.getResult();
                initTransparent();
            }
        }
    }

    /**
     * Loads the user's payment profile. Id 0 only updates the completeness flags; id 1 also
     * continues the payment chosen in pg once the profile is complete.
     */
    class AsyncGetInformationUser extends AsyncTask<Void, Void, ResultWithContentEntity<UserPaymentEntity>> {
        int id;

        public AsyncGetInformationUser(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentEntity<UserPaymentEntity> doInBackground(Void... voids) {
            ResultWithContentEntity<UserPaymentEntity> result;

            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.getBilletUser))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response != null) {
                    try {
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());

                        Type result_teste_type = new TypeToken<ResultWithContentEntity<UserPaymentEntity>>() {
                        }.getType();

                        Gson gson = new Gson();

                        result = gson.fromJson(streamReader, result_teste_type);
                    } finally {
                        response.close();
                    }
                } else {
                    result = null;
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
        protected void onPostExecute(ResultWithContentEntity<UserPaymentEntity> result) {
            super.onPostExecute(result);

            // A null result means the request or parsing failed. The user sees a server error and
            // the flags keep their previous values.
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Erro no servidor. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                return;
            }

            // Only code 0 is handled; any other code leaves the profile and flags unchanged.
            switch (result.getCode()) {
                case 0:

                    // Replaces the profile used by every later payment request.
                    userPaymentEntity = result.getResult();

                    if (result.getResult().getDocNumber() == null) {
                        isDocument = false;
                    } else {
                        isDocument = true;
                    }

                    if (result.getResult().getAddressByPaymentEntity() != null) {
                        isAddress = true;
                    } else {
                        isAddress = false;
                    }

                    // Payment resumes only when the reloaded profile has both address and document
                    // and the load came from the data screen (id 1). Otherwise it ends here
                    // quietly.
                    if (isAddress && result.getResult().getDocNumber() != null) {
                        if (id == 1) {
                            // Same boleto request as the confirm dialog, now built from the
                            // refreshed profile.
                            if (pg == 1) {
                                pd.setMessage("Gerando o boleto...");
                                pd.setCancelable(false);
                                pd.setCanceledOnTouchOutside(false);
                                pd.show();

                                PSCheckout.generateBooklet(

                                        Utilities.paymentBillet(
                                                AddCreditActivity.this,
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
                                                value,
                                                credentialsPaymentEntity.getNotificacaoAvulsa()
                                        ),
                                        AddCreditActivity.this,
                                        AddCreditActivity.this
                                );
                            }
                            // Card path: opens card entry, and its result arrives under
                            // CREATE_NEW_CARD.
                            if (pg == 2) {
                                Intent intent = new Intent(AddCreditActivity.this, CardEditActivity.class);
                                intent.putExtra("valueCredit", String.valueOf(value));
                                startActivityForResult(intent, Constants.CREATE_NEW_CARD);
                                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                            }
                        }
                    }

                    break;
            }
        }
    }

    //ASYNC PARAR LISTAR OS PLANOS PRA COMPRA DE CRÉDITOS
    class AsyncListPlans extends AsyncTask<Void, Void, ResultWithContentArrayEntity<PlansEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fetches the purchasable plans with the same request and parse pattern as the other
         * loads, returning null on any failure.
         */
        @Override
        protected ResultWithContentArrayEntity<PlansEntity> doInBackground(Void... voids) {
            ResultWithContentArrayEntity<PlansEntity> result;

            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.plansProfessional))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response != null) {
                    try {
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());

                        Type result_teste_type = new TypeToken<ResultWithContentArrayEntity<PlansEntity>>() {
                        }.getType();

                        Gson gson = new Gson();

                        result = gson.fromJson(streamReader, result_teste_type);
                    } finally {
                        response.close();
                    }
                } else {
                    result = null;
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
        protected void onPostExecute(ResultWithContentArrayEntity<PlansEntity> result) {
            super.onPostExecute(result);

            // Null means the request or parsing failed, and the user sees the same message as for
            // code 1.
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Não foi possível listar os planos disponíveis. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        // Clears and refills the list instance handed to the adapter in onCreate,
                        // then notifies it so the ListView redraws.
                        plansEntities.clear();

                        for (PlansEntity plan : result.getResult()) {
                            plansEntities.add(plan);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Não foi possível listar os planos disponíveis. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    // Code 2 shows the server's own message; codes not listed here do nothing.
                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }
}
