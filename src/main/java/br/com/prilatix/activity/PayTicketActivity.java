/*
 * Collects a billing address, a birth date and, for non-physical persons, a CPF, then sends them
 * in one authenticated PUT request. The form is prefilled from the "address" and "document" intent
 * extras. Typing an eight-character CEP starts a background lookup that fills the street,
 * neighborhood and complement fields. Confirm runs validateFields, checks connectivity, converts
 * the date and starts AsyncInsertAddressForProfessional. When that task gets code 0, it returns
 * RESULT_CODE_INFORMATION_COMPLETED with the extra "insertAddress" set to true, and closes the
 * screen.
 */
package br.com.prilatix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.Garden.AddressEntity;
import br.com.prilatix.entity.Payment.AddressByPaymentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Mask;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PayTicketActivity extends AppCompatActivity {

    private ProgressBar pbLoad;
    private Button btConfirm;
    private TextView tvCancel, tvErrorCep, tvErrorNeighborhood, tvErrorNumber,
            tvErrorAddress, tvErrorCpf, tvErrorDate;
    private EditText etCep, etNeighborhood, etNumber, etAddress, etComplement,
            etCpf, etDate;

    private SharedPreferences preferences;
    private String token;
    /**
     * Address passed in by the caller for prefilling; null when the "address" extra is absent, in
     * which case the fields start empty.
     */
    private AddressByPaymentEntity addressByPaymentEntity;
    private TextWatcher cpfMask;
    private TextWatcher dateMask;
    /**
     * When true, the CPF field and its error label are hidden and the CPF is not validated,
     * although its text is still sent.
     */
    private boolean isPhysicalPerson;
    /**
     * City id forwarded as "idCidade"; stays -1 when the "cityId" extra is missing.
     */
    private int idCity;
    /**
     * Document value from the intent, written into the CPF field in onCreate.
     */
    private String document;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ticket);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        // Token read from the shared "prilaTixPreferences" file and sent as the "Authentication"
        // header on the insert request; null if no "userToken" is stored.
        token = preferences.getString("userToken", null);

        // Defaults to true, so a caller that sends no "isPerson" extra gets the form without the
        // CPF field.
        isPhysicalPerson = getIntent().getBooleanExtra("isPerson", true);
        idCity = getIntent().getIntExtra("cityId", -1);
        document = getIntent().getStringExtra("document");

        // Getters are read below only after a null check, so a missing extra is tolerated.
        addressByPaymentEntity = (AddressByPaymentEntity) getIntent()
                .getSerializableExtra("address");

        etCep = (EditText) findViewById(R.id.etCep);
        tvErrorCep = (TextView) findViewById(R.id.tvErrorCep);
        etAddress = (EditText) findViewById(R.id.etAddress);
        tvErrorAddress = (TextView) findViewById(R.id.tvErrorAddress);
        etNumber = (EditText) findViewById(R.id.etNumber);
        etComplement = (EditText) findViewById(R.id.etComplement);
        tvErrorNumber = (TextView) findViewById(R.id.tvErrorNumber);
        etNeighborhood = (EditText) findViewById(R.id.etNeighborhood);
        tvErrorNeighborhood = (TextView) findViewById(R.id.tvErrorNeighborhood);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        btConfirm = (Button) findViewById(R.id.btConfirm);
        etCpf = (EditText) findViewById(R.id.etCpf);
        tvErrorCpf = (TextView) findViewById(R.id.tvErrorCpf);
        etDate = (EditText) findViewById(R.id.etDate);
        tvErrorDate = (TextView) findViewById(R.id.tvErrorDate);
        pbLoad = (ProgressBar) findViewById(R.id.pbLoad);

        // The mask watchers are attached before the document is written into the field, so that
        // value goes through the CPF mask.
        cpfMask = Mask.insert("###.###.###-##", etCpf);
        etCpf.addTextChangedListener(cpfMask);

        dateMask = Mask.insert("##/##/####", etDate);
        etDate.addTextChangedListener(dateMask);

        etCpf.setText(document);

        // GONE removes the CPF field and label from the layout entirely, instead of leaving empty
        // space as INVISIBLE would.
        if(isPhysicalPerson) {
            etCpf.setVisibility(View.GONE);
            tvErrorCpf.setVisibility(View.GONE);
        }

        // The CEP and number are converted with String.valueOf before display.
        if(addressByPaymentEntity != null) {
            etAddress.setText(addressByPaymentEntity.getAddress());
            etCep.setText(String.valueOf(addressByPaymentEntity.getCep()));
            etNumber.setText(String.valueOf(addressByPaymentEntity.getNumber()));
            etComplement.setText(addressByPaymentEntity.getComplement());
            etNeighborhood.setText(addressByPaymentEntity.getNeighborhood());
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backScreen();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: fields are validated first, then connectivity is checked, and
                // only then is the date reformatted and the request started.
                if(validateFields()) {
                    if(Utilities.verifyConnection(getApplicationContext())) {
                        // Reformats the displayed date into the request format, e.g. "10/05/1990"
                        // is parsed and sent as "1990-05-10". SimpleDateFormat is lenient by
                        // default, so an out-of-range day such as "31/02/2000" rolls over into
                        // March instead of failing.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                        try {
                            Date date = formatter.parse(etDate.getText().toString());
                            SimpleDateFormat dateJSON = new SimpleDateFormat("yyyy-MM-dd");
                            String sendDate = dateJSON.format(date);

                            new AsyncInsertAddressForProfessional(sendDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Registered after the prefill above, so setting the CEP from the passed address does not
        // start a lookup; later edits do.
        etCep.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit that leaves exactly 8 characters, so retyping a digit
                // repeats the lookup; with 7 or 9 characters nothing happens.
                if(etCep.getText().length() == 8) {
                    // Aciona a Asynctask
                    new AsyncCepCode(etCep.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Checks every field in a single pass rather than stopping at the first error, so all problems
     * are shown at once. It returns false if any check failed, and each failing field gets an
     * error label and error background. In every case it schedules a reset of those markers 3
     * seconds later.
     */
    private boolean validateFields() {
        boolean result = true;
        String cep = etCep.getText().toString();
        String neighborhood = etNeighborhood.getText().toString();
        String number = etNumber.getText().toString();
        String address = etAddress.getText().toString();
        String date = Mask.unmask(etDate.getText().toString());
        String cpf = Mask.unmask(etCpf.getText().toString());

        if (cep.isEmpty()) {
            result = false;
            tvErrorCep.setVisibility(View.VISIBLE);
            tvErrorCep.setText("Campo obrigatório.");
            etCep.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else {
            // Anything shorter than 8 characters is rejected, matching the length that triggers
            // the CEP lookup.
            if(cep.length() < 8) {
                result = false;
                tvErrorCep.setVisibility(View.VISIBLE);
                tvErrorCep.setText("Informações incorretas");
                etCep.setBackgroundResource(R.drawable.shape_edit_text_error);
            }
        }

        if (date.isEmpty()) {
            result = false;
            tvErrorDate.setVisibility(View.VISIBLE);
            tvErrorDate.setText("Campo obrigatório.");
            etDate.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else {
            // The unmasked date must have at least 8 characters, one per '#' slot in the
            // "##/##/####" pattern; a shorter entry is flagged instead of reaching the date
            // parser.
            if(date.length() < 8) {
                result = false;
                tvErrorDate.setVisibility(View.VISIBLE);
                tvErrorDate.setText("Informações incorretas");
                etDate.setBackgroundResource(R.drawable.shape_edit_text_error);
            }
        }

        // CPF rules apply only when the field is visible, so a hidden CPF never blocks submission.
        if(!isPhysicalPerson) {
            if (cpf.isEmpty()) {
                result = false;
                tvErrorCpf.setVisibility(View.VISIBLE);
                tvErrorCpf.setText("Campo obrigatório.");
                etCpf.setBackgroundResource(R.drawable.shape_edit_text_error);
            } else {
                // Eleven characters are required after unmasking, one per '#' slot in the
                // "###.###.###-##" pattern.
                if(cpf.length() < 11) {
                    result = false;
                    tvErrorCpf.setVisibility(View.VISIBLE);
                    tvErrorCpf.setText("Informações incorretas");
                    etCpf.setBackgroundResource(R.drawable.shape_edit_text_error);
                }
            }
        }

        if (neighborhood.isEmpty()) {
            result = false;
            tvErrorNeighborhood.setVisibility(View.VISIBLE);
            tvErrorNeighborhood.setText("Campo obrigatório.");
            etNeighborhood.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (number.isEmpty()) {
            result = false;
            tvErrorNumber.setVisibility(View.VISIBLE);
            tvErrorNumber.setText("Campo obrigatório.");
            etNumber.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (address.isEmpty()) {
            result = false;
            tvErrorAddress.setVisibility(View.VISIBLE);
            tvErrorAddress.setText("Campo obrigatório.");
            etAddress.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        // Runs on every call, whether or not validation failed. It restores normal backgrounds and
        // hides all labels after 3000 ms, so error messages disappear on their own.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etCep.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorCep.setVisibility(View.INVISIBLE);
                tvErrorCep.setText("");

                etAddress.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorAddress.setVisibility(View.INVISIBLE);
                tvErrorAddress.setText("");

                etNumber.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorNumber.setVisibility(View.INVISIBLE);
                tvErrorNumber.setText("");

                etNeighborhood.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorNeighborhood.setVisibility(View.INVISIBLE);
                tvErrorNeighborhood.setText("");

                etDate.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorDate.setVisibility(View.INVISIBLE);
                tvErrorDate.setText("");

                // Skipped for physical persons so the CPF label stays GONE; switching it to
                // INVISIBLE would make it take up space in the layout again.
                if(!isPhysicalPerson) {
                    etCpf.setBackgroundResource(R.drawable.shape_edit_text);
                    tvErrorCpf.setVisibility(View.INVISIBLE);
                    tvErrorCpf.setText("");
                }
            }
        }, 3000);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    /**
     * Single exit path for the toolbar, back button, cancel and success cases, so they all share
     * the same transition animation.
     */
    private void backScreen() {
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Sends the form as JSON through a PUT request. The converted date is captured at
     * construction, while the other fields are read from the views when the request is built. A
     * retry therefore sends current field values with the original date.
     */
    class AsyncInsertAddressForProfessional extends AsyncTask<Void, Void, SimpleResultEntity> {

        ProgressDialog pd;
        String date;

        public AsyncInsertAddressForProfessional(String date) {
            this.date = date;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the back key or an outside touch, which blocks a
            // second submission while the request runs; only onPostExecute closes it.
            pd = new ProgressDialog(PayTicketActivity.this);
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {

            SimpleResultEntity result = null;

            try {
                // Field keys are the names the server expects. The CEP, street, neighborhood,
                // number and complement are sent as typed, without unmasking.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cep", etCep.getText().toString());
                jsonObject.put("logradouro", etAddress.getText().toString());
                jsonObject.put("bairro", etNeighborhood.getText().toString());
                jsonObject.put("numero", etNumber.getText().toString());
                jsonObject.put("complemento", etComplement.getText().toString());
                // The id is sent as a string, so a missing extra arrives as "-1".
                jsonObject.put("idCidade", String.valueOf(idCity));
                jsonObject.put("dataNascimento", date);
                // Always included, even when the CPF field is hidden; it then holds the unmasked
                // intent "document" value.
                jsonObject.put("cpf", Mask.unmask(etCpf.getText().toString()));

                RequestBody body = RequestBody.create(Constants.JSON, jsonObject.toString());

                OkHttpClient client = new OkHttpClient();
                // The URL comes from a string resource.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.addressProfessional))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(body).build();
                Response response = client.newCall(request).execute();

                if(response == null)
                    return result;

                // The body is parsed whatever the HTTP status, so an error page that is not valid
                // JSON ends up in the catch blocks below. The finally block closes the body even
                // when Gson throws.
                try {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    result = new Gson().fromJson(reader, SimpleResultEntity.class);
                } finally {
                    response.body().close();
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
            Utilities.dismissDialog(pd);

            // Null means no usable response. The retry action starts a fresh task with the same
            // converted date.
            if(simpleResultEntity == null)
                Snackbar.make(etComplement, "Ocorreu um erro ao cadastrar o endereço",
                        Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncInsertAddressForProfessional(date).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            else {
                switch (simpleResultEntity.getCode()) {
                    // Only code 0 counts as success: it shows a confirmation, sets the result that
                    // tells the caller the information was completed, and leaves.
                    case 0:
                        boolean isInsert = true;
                        Intent intent = new Intent();
                        intent.putExtra("insertAddress", isInsert);

                        Toast.makeText(getApplicationContext(), "Informações atualizadas com sucesso.", Toast.LENGTH_LONG).show();

                        setResult(Constants.RESULT_CODE_INFORMATION_COMPLETED, intent);
                        backScreen();
                        break;

                    // Code 1 gets the same retry prompt as a failed request; any other code only
                    // dismisses the dialog.
                    case 1:
                        Snackbar.make(etComplement, "Ocorreu um erro ao cadastrar o endereço",
                                Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncInsertAddressForProfessional(date).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                }
            }
        }
    }

    /**
     * Looks up the address for an eight-character CEP and fills the matching fields. Progress is
     * shown with the inline pbLoad bar rather than a blocking dialog, so the form stays editable
     * during the lookup.
     */
    class AsyncCepCode extends AsyncTask<Void, Void, AddressEntity> {

        String cep;

        public AsyncCepCode(String cep) {
            this.cep = cep;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected AddressEntity doInBackground(Void... voids) {

            AddressEntity result = null;

            try {
                OkHttpClient client = new OkHttpClient();
                // The CEP is appended directly to the base URL from resources.
                Request request = new Request.Builder().url(getResources().getString(R.string.cepAPI) + cep).build();
                Response response = client.newCall(request).execute();

                if(response == null)
                    return result;

                try {
                    // Any status other than 200 is treated as "not found" without reading the
                    // body; the finally block still closes it.
                    if(response.code() != 200)
                        return result;

                    InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                    result = new Gson().fromJson(inputStreamReader, AddressEntity.class);
                } finally {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(AddressEntity addressEntity) {
            super.onPostExecute(addressEntity);
            pbLoad.setVisibility(View.INVISIBLE);

            // When a lookup succeeds, the street, neighborhood and complement fields are
            // overwritten, replacing anything the user typed there. The number and CEP fields are
            // not touched.
            if(addressEntity == null) {
                Toast.makeText(getApplicationContext(), "Nenhum endereço encontrado", Toast.LENGTH_LONG).show();
            } else {
                etAddress.setText(addressEntity.getAddress());
                etNeighborhood.setText(addressEntity.getNeighborhood());
                etComplement.setText(addressEntity.getComplement());
            }
        }
    }

}
