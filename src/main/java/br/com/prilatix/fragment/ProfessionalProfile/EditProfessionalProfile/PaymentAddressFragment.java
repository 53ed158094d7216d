/*
 * Loads a professional's saved payment details from the server, shows them in an editable address,
 * document and birth date form, and sends the edited values back. onCreateView binds the views,
 * builds the input masks and starts AsyncGetInformationUser. On success that task stores the
 * result in userPaymentEntity and calls loadFields to fill the form. The send button runs
 * validateFields, converts the birth date to yyyy-MM-dd and starts
 * AsyncInsertAddressForProfessional, which reads the current field values and the stored city id
 * and PUTs them as JSON. Both tasks send the token read from shared preferences in an
 * Authentication header.
 */
package br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.Payment.UserPaymentEntity;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalProfileByIdEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Mask;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PaymentAddressFragment extends Fragment {

    /**
     * Set by the argument constructor or, when it is null at view creation, read back from the
     * "profile" argument. loadFields uses it to decide whether the CPF field becomes editable.
     */
    private ProfessionalProfileByIdEntity professionalProfileByIdEntity;
    private SharedPreferences preferences;
    /**
     * Value of "userToken" in the "prilaTixPreferences" file, or null when that preference is
     * absent.
     */
    private String token;
    /**
     * Overlay shown while AsyncGetInformationUser runs and hidden again when it finishes, whatever
     * the outcome.
     */
    private LinearLayout llTransparence;
    private EditText etCep, etAddress, etNumber, etComplement, etNeighborhood, etCpf, etDate;
    private TextView tvErrorAddress, tvErrorCep, tvErrorDate, tvErrorNeighborhood, tvErrorNumber;
    private FloatingActionButton fabSend;
    /**
     * Null until AsyncGetInformationUser succeeds. The insert task reads its city id, so a send
     * started before the load finishes carries -1.
     */
    private UserPaymentEntity userPaymentEntity;

    /**
     * Created in onCreateView but attached to their fields only in loadFields, so the masks take
     * effect once the server data has loaded.
     */
    private TextWatcher cpfMask, dateMask;

    /**
     * The lint suppression on the class allows this argument constructor; the profile entity is
     * set here, kept in the arguments for a fragment the system recreates, and read later by
     * loadFields.
     */
    public PaymentAddressFragment(ProfessionalProfileByIdEntity profileByIdEntity) {
        this.professionalProfileByIdEntity = profileByIdEntity;
        Bundle arguments = new Bundle();
        arguments.putSerializable("profile", profileByIdEntity);
        setArguments(arguments);
    }

    public PaymentAddressFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout parameters are applied to the root
        // view.
        View view = inflater.inflate(R.layout.fragment_payment_address, null);

        // Null after the system recreates the fragment through the empty constructor, so it is
        // restored from the saved "profile" argument.
        if (professionalProfileByIdEntity == null)
            professionalProfileByIdEntity = (ProfessionalProfileByIdEntity) getArguments().getSerializable("profile");

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        llTransparence = (LinearLayout) view.findViewById(R.id.llTransparence);

        etCep = (EditText) view.findViewById(R.id.etCep);
        tvErrorCep = (TextView) view.findViewById(R.id.tvErrorCep);
        etAddress = (EditText) view.findViewById(R.id.etAddress);
        tvErrorAddress = (TextView) view.findViewById(R.id.tvErrorAddress);
        etNumber = (EditText) view.findViewById(R.id.etNumber);
        etComplement = (EditText) view.findViewById(R.id.etComplement);
        tvErrorNumber = (TextView) view.findViewById(R.id.tvErrorNumber);
        etNeighborhood = (EditText) view.findViewById(R.id.etNeighborhood);
        tvErrorNeighborhood = (TextView) view.findViewById(R.id.tvErrorNeighborhood);
        etCpf = (EditText) view.findViewById(R.id.etCpf);
        etDate = (EditText) view.findViewById(R.id.etDate);
        tvErrorDate = (TextView) view.findViewById(R.id.tvErrorDate);
        fabSend = (FloatingActionButton) view.findViewById(R.id.fabSend);

        cpfMask = Mask.insert("###.###.###-##", etCpf);
        dateMask = Mask.insert("##/##/####", etDate);

        // Order on click is validate, check connectivity, convert the date, then start the upload.
        // A failure at any step stops there, with field errors, a Toast or the date error.
        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateFields()) {

                    if (Utilities.verifyConnection(getActivity())) {
                        // Converts the typed date to the server pattern, for example 25/12/1990
                        // becomes 1990-12-25. SimpleDateFormat is lenient by default, so an
                        // out-of-range day rolls over: 31/02/1990 is sent as 1990-03-03.
                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                        Date date;
                        try {
                            date = format.parse(etDate.getText().toString());
                            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
                            String d = format2.format(date);

                            // Only the converted date is passed in. The task reads every other
                            // value from the views when it runs.
                            AsyncInsertAddressForProfessional asyncInsertAddressForProfessional = new AsyncInsertAddressForProfessional(d);
                            asyncInsertAddressForProfessional.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (ParseException e) {
                            // On a parse failure nothing is sent and the date field is marked as incorrect.
                            e.printStackTrace();
                            tvErrorDate.setVisibility(View.VISIBLE);
                            tvErrorDate.setText("Informações incorretas");
                            etDate.setBackgroundResource(R.drawable.shape_edit_text_error);
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }

            }
        });

        // The saved data is fetched on every view creation. Without a connection the form stays
        // empty and loadFields never runs, so the masks are never attached.
        if (Utilities.verifyConnection(getActivity())) {
            AsyncGetInformationUser asyncGetInformationUser = new AsyncGetInformationUser();
            asyncGetInformationUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /**
     * Checks run independently rather than stopping at the first failure, so every invalid field
     * is marked in one pass. Complement and CPF are not checked. For CEP, an empty value shows the
     * required message, and 1 to 7 characters, such as "1234567", show the incorrect-information
     * message.
     */
    private boolean validateFields() {
        boolean valid = true;

        String cep = etCep.getText().toString();
        String neighborhood = etNeighborhood.getText().toString();
        String number = etNumber.getText().toString();
        String address = etAddress.getText().toString();
        String date = Mask.unmask(etDate.getText().toString());
        Mask.unmask(etCpf.getText().toString());

        if (cep.isEmpty()) {
            valid = false;
            tvErrorCep.setVisibility(View.VISIBLE);
            tvErrorCep.setText("Campo obrigatório.");
            etCep.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else if (cep.length() < 8) {
            valid = false;
            tvErrorCep.setVisibility(View.VISIBLE);
            tvErrorCep.setText("Informações incorretas");
            etCep.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        // The date is measured after Mask.unmask, and anything shorter than 8 characters gets the
        // same two messages as CEP.
        if (date.isEmpty()) {
            valid = false;
            tvErrorDate.setVisibility(View.VISIBLE);
            tvErrorDate.setText("Campo obrigatório.");
            etDate.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else if (date.length() < 8) {
            valid = false;
            tvErrorDate.setVisibility(View.VISIBLE);
            tvErrorDate.setText("Informações incorretas");
            etDate.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (neighborhood.isEmpty()) {
            valid = false;
            tvErrorNeighborhood.setVisibility(View.VISIBLE);
            tvErrorNeighborhood.setText("Campo obrigatório.");
            etNeighborhood.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (number.isEmpty()) {
            valid = false;
            tvErrorNumber.setVisibility(View.VISIBLE);
            tvErrorNumber.setText("Campo obrigatório.");
            etNumber.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (address.isEmpty()) {
            valid = false;
            tvErrorAddress.setVisibility(View.VISIBLE);
            tvErrorAddress.setText("Campo obrigatório.");
            etAddress.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        // Clear all error states after a short delay
        new Handler().postDelayed(new Runnable() {
            // Runs 3000 ms after every validation, whether or not it passed, and resets all five
            // marked fields at once. A timer from an earlier click can therefore clear errors
            // marked by a later one.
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
            }
        }, 3000);

        return valid;

    }

    /**
     * Called from AsyncGetInformationUser on a success code. The masks are attached before any
     * text is set, so the loaded CPF and date pass through them. CPF becomes editable only when a
     * profile is known and it is not a physical person; otherwise the field keeps its layout
     * state.
     */
    public void loadFields(UserPaymentEntity userPaymentEntity) {
        etCpf.addTextChangedListener(cpfMask);
        etDate.addTextChangedListener(dateMask);

        if (professionalProfileByIdEntity != null && !professionalProfileByIdEntity.isPhysicalPerson()) {
            etCpf.setEnabled(true);
            etCpf.setAlpha(1);
        }

        etCpf.setText(userPaymentEntity.getDocNumber());
        // A null birthday leaves the field empty. Otherwise it is shown as dd/MM/yyyy, the same
        // pattern the send button parses.
        etDate.setText(userPaymentEntity.getDateBirthday() != null ? new SimpleDateFormat("dd/MM/yyyy").format(userPaymentEntity.getDateBirthday()) : "");
        // Address fields are filled only when the payment entity carries an address; otherwise
        // they keep whatever they held.
        if (userPaymentEntity.getAddressByPaymentEntity() != null) {
            etCep.setText(userPaymentEntity.getAddressByPaymentEntity().getCep());
            etAddress.setText(userPaymentEntity.getAddressByPaymentEntity().getAddress());
            etNumber.setText(userPaymentEntity.getAddressByPaymentEntity().getNumber());
            etComplement.setText(userPaymentEntity.getAddressByPaymentEntity().getComplement());
            etNeighborhood.setText(userPaymentEntity.getAddressByPaymentEntity().getNeighborhood());
        }

    }

    /**
     * Uploads the form with PUT and reports the outcome. The birth date arrives already converted,
     * while every other value is read from the views inside doInBackground.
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
            // A non-cancelable progress dialog blocks the screen until onPostExecute dismisses it.
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            // Any exception, whether from building the JSON, the network or parsing, leaves the
            // result null, which onPostExecute treats the same as code 1.
            SimpleResultEntity mSimpleResultEntity;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cep", etCep.getText().toString());
                jsonObject.put("logradouro", etAddress.getText().toString());
                jsonObject.put("bairro", etNeighborhood.getText().toString());
                jsonObject.put("numero", etNumber.getText().toString());
                jsonObject.put("complemento", etComplement.getText().toString());
                // A city id that is missing, zero or negative is sent as "-1". The value is sent as a
                // string either way.
                jsonObject.put("idCidade", String.valueOf(userPaymentEntity != null && userPaymentEntity.getCityId() > 0 ? userPaymentEntity.getCityId() : -1));
                jsonObject.put("dataNascimento", date);
                // The CPF goes through Mask.unmask before sending, while the CEP and the other
                // address fields are sent exactly as typed.
                jsonObject.put("cpf", Mask.unmask(etCpf.getText().toString()));

                RequestBody formBody = RequestBody.create(Constants.JSON, jsonObject.toString());

                OkHttpClient client = new OkHttpClient();
                // The URL comes from a string resource, and the body is the JSON above with the
                // Constants.JSON media type.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.addressProfessional))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    mSimpleResultEntity = null;
                } else {
                    // The body is closed in finally, so the connection is released even when Gson
                    // fails to parse it. Such a failure then falls through to the catch blocks
                    // below.
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        mSimpleResultEntity = new Gson().fromJson(isr, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }

            } catch (IOException e) {
                mSimpleResultEntity = null;
                e.printStackTrace();
            } catch (Exception e) {
                mSimpleResultEntity = null;
                e.printStackTrace();
            }

            return mSimpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            Utilities.dismissDialog(pd);

            // Retry starts a new task with the same converted date but re-reads the other fields,
            // so edits made since the failure are included in the next attempt.
            if (result == null) {
                Snackbar.make(etComplement, "Ocorreu um erro ao cadastrar o endereço", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AsyncInsertAddressForProfessional asyncInsertAddressForProfessional = new AsyncInsertAddressForProfessional(date);
                        asyncInsertAddressForProfessional.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getActivity(), "Informações atualizadas com sucesso", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Snackbar.make(etComplement, "Ocorreu um erro ao cadastrar o endereço", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AsyncInsertAddressForProfessional asyncInsertAddressForProfessional = new AsyncInsertAddressForProfessional(date);
                                asyncInsertAddressForProfessional.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                    // Codes other than 0 and 1 end without any message to the user.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fetches the user's saved payment data with a GET, the builder's default method, while the
     * overlay covers the form.
     */
    class AsyncGetInformationUser extends AsyncTask<Void, Void, ResultWithContentEntity<UserPaymentEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparence.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentEntity<UserPaymentEntity> doInBackground(Void... params) {
            ResultWithContentEntity<UserPaymentEntity> mResultWithContentEntity;
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.getBilletUser))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    mResultWithContentEntity = null;
                } else {
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        // The TypeToken keeps the generic argument, so Gson builds a
                        // UserPaymentEntity inside the result instead of a plain map.
                        Type mType = new TypeToken<ResultWithContentEntity<UserPaymentEntity>>() {
                        }.getType();
                        mResultWithContentEntity = new Gson().fromJson(isr, mType);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                mResultWithContentEntity = null;
                e.printStackTrace();
            } catch (Exception e) {
                mResultWithContentEntity = null;
                e.printStackTrace();
            }
            return mResultWithContentEntity;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<UserPaymentEntity> result) {
            super.onPostExecute(result);
            // The overlay is hidden before the attachment check. The early return then keeps any
            // Toast or field update from running after the fragment has left its activity.
            llTransparence.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            if (result == null) {
                Toast.makeText(getActivity(), "Erro no servidor. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                return;
            }

            // Only code 0 fills the form. The stored entity is also where the insert task later
            // reads the city id from.
            switch (result.getCode()) {
                case 0:
                    userPaymentEntity = result.getResult();

                    loadFields(userPaymentEntity);

                    break;
                default:
                    Toast.makeText(getActivity(), "Erro no servidor. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

}
