/*
 * Shows and edits a professional profile's basic data: a spinner switches between the CPF, name
 * and last-name fields and the CNPJ, social-name and fantasy-name fields, and the phone field
 * belongs to both. onCreateView binds every view and fills them through loadBasicDataProfile from
 * the entity given at construction or kept in the arguments. It then attaches input masks and
 * click handlers. The send button runs validateField, builds a ProfessionalEntity with
 * getBasicDataForEdit and sends it in a PUT; on success the activity finishes with a result code.
 * The city list is edited in place: a dialog picks a city, a POST adds it and a GET reloads the
 * profile to rebuild the list, while each row's remove icon sends a DELETE. The request tasks
 * share the token from preferences, and the dialog and validation share idCity, nameCity and
 * isJuridicPerson.
 */
package br.com.prilatix.fragment.ProfessionalProfile.EditProfessionalProfile;

import android.annotation.SuppressLint;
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
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalEntity;
import br.com.prilatix.entity.ProfessionalProfile.ProfessionalProfileByIdEntity;
import br.com.prilatix.entity.ResultCityEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Mask;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

/**
 * Lint flags fragments whose constructor takes arguments, because the system recreates fragments
 * through the public no-argument constructor; the one below covers that case, and the profile
 * reaches it through the arguments bundle.
 */
@SuppressLint("ValidFragment")
public class BasicDataFragment extends Fragment {

    private SharedPreferences preferences;
    /**
     * Read on each onCreateView and sent as the Authentication header by every request task; null
     * when nothing is stored under that key.
     */
    private String token;
    private Spinner spPerson;
    private EditText etCpf;
    private EditText etName;
    private EditText etLastName;
    private EditText etPhoneNumber;
    private EditText etSocialName;
    private EditText etFantasyName;
    private EditText etCnpj;
    private TextView tvErrorCpf;
    private TextView tvErrorName;
    private TextView tvErrorLastName;
    private TextView tvErrorPhoneNumber;
    private TextView tvErrorCnpj;
    private TextView tvErrorSocialName;
    private FloatingActionButton fabSend;
    /**
     * Set only by the spinner's selection listener in loadBasicDataProfile. validateField and its
     * delayed reset read it to pick which group of fields to check and clear.
     */
    private boolean isJuridicPerson;
    private TextWatcher cnpjMask;
    private TextWatcher phoneMask;
    private TextWatcher cpfMask;
    private LinearLayout llContainerCity;
    private TextView tvAddCity;
    /**
     * Profile currently shown; replaced after a successful reload in
     * AsyncBasicDataProfessionalProfile.
     */
    private ProfessionalProfileByIdEntity profileByIdEntity;
    /**
     * Suggestion adapter for the add-city dialog, built from the cached city list; the item-click
     * listener reads the picked city from it by position.
     */
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapter;
    private AutoCompleteTextView etCity;
    private ResultCityEntity resultCityEntity;
    /**
     * Id of the city picked from the suggestions, where 0 means none. It is reset each time the
     * add-city dialog opens and checked by validateCity together with nameCity.
     */
    private int idCity;
    /**
     * Name of the picked city; validateCity compares the typed text with it, so a picked city that
     * is edited afterwards is rejected.
     */
    private String nameCity;
    private TextView tvErrorCity;

    /**
     * profileByIdEntity may be null, in which case onCreateView shows a message instead of filling
     * the form. It is also kept in the arguments, so a fragment the system recreates gets it back.
     */
    public BasicDataFragment(ProfessionalProfileByIdEntity profileByIdEntity) {
        super();
        this.profileByIdEntity = profileByIdEntity;
        Bundle arguments = new Bundle();
        arguments.putSerializable("profile", profileByIdEntity);
        setArguments(arguments);
    }

    public BasicDataFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With a null parent the root's layout_ attributes are not resolved against the container.
        View view = inflater.inflate(R.layout.fragment_basic_data_edit_profile, null);

        preferences = getActivity().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);

        // Null when no token is stored; the request tasks send whatever this holds.
        token = preferences.getString("userToken", null);

        // Every view is looked up before loadBasicDataProfile runs, because it writes to them
        // directly.
        spPerson = (Spinner) view.findViewById(R.id.spPerson);
        etCpf = (EditText) view.findViewById(R.id.etCpf);
        tvErrorCpf = (TextView) view.findViewById(R.id.tvErrorCpf);
        etCpf = (EditText) view.findViewById(R.id.etCpf);
        etName = (EditText) view.findViewById(R.id.etName);
        etLastName = (EditText) view.findViewById(R.id.etLastName);
        etPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);
        fabSend = (FloatingActionButton) view.findViewById(R.id.fabSend);
        tvErrorName = (TextView) view.findViewById(R.id.tvErrorName);
        tvErrorLastName = (TextView) view.findViewById(R.id.tvErrorLastName);
        tvErrorPhoneNumber = (TextView) view.findViewById(R.id.tvErrorPhoneNumber);
        etCnpj = (EditText) view.findViewById(R.id.etCnpj);
        tvErrorCnpj = (TextView) view.findViewById(R.id.tvErrorCnpj);
        etSocialName = (EditText) view.findViewById(R.id.etSocialName);
        tvErrorSocialName = (TextView) view.findViewById(R.id.tvErrorSocialName);
        etFantasyName = (EditText) view.findViewById(R.id.etFantasyName);
        llContainerCity = (LinearLayout) view.findViewById(R.id.llContainerCity);
        tvAddCity = (TextView) view.findViewById(R.id.tvAddCity);

        // When the no-argument constructor built the fragment, the field is null here and the
        // profile comes from the arguments bundle.
        if (profileByIdEntity == null)
            profileByIdEntity = (ProfessionalProfileByIdEntity) getArguments().getSerializable("profile");
        if (profileByIdEntity != null) {
            loadBasicDataProfile(profileByIdEntity);
        } else {
            Toast.makeText(getActivity(), "Não foi possível carregar seus dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
        }

        //Masks
        phoneMask = Mask.insert("(##)####-#####", etPhoneNumber);
        // The masks are attached after loadBasicDataProfile, so the first fill puts the stored
        // values in unformatted, while fills from a later reload pass through these watchers. Each
        // '#' is one slot: the CPF mask has 11 and the CNPJ mask 14, the exact lengths
        // validateField requires.
        etPhoneNumber.addTextChangedListener(phoneMask);
        cpfMask = Mask.insert("###.###.###-##", etCpf);
        etCpf.addTextChangedListener(cpfMask);
        cnpjMask = Mask.insert("##.###.###/####-##", etCnpj);
        etCnpj.addTextChangedListener(cnpjMask);

        fabSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a connection nothing is validated or sent; only the message is shown.
                if (Utilities.verifyConnection(getActivity())) {

                    if (validateField()) {
                        // Validation runs first, so the strings that getBasicDataForEdit parses
                        // into longs have the checked lengths. A 14-character CNPJ is at most
                        // 99,999,999,999,999, well within a long.
                        new AsyncEditBasicDataProfessionalProfile(getBasicDataForEdit()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }

                // The keyboard is hidden after every tap, whichever branch ran; the current focus
                // is null when no field holds it.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        tvAddCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //inflar dialog
                getDialogAddCity();
            }
        });

        return view;
    }

    /**
     * Builds, shows and wires the add-city dialog. The text field suggests cities from the list
     * Utilities.loadResultCities returns, and picking one records its id and name. Confirm starts
     * AsyncAddNewCity only if validateCity accepts the pick. The dialog is returned already
     * showing.
     */
    private Dialog getDialogAddCity() {

        final Dialog dialog = new Dialog(getActivity());

        // Neither back nor an outside tap closes it, so Cancel and an accepted Confirm are the
        // only ways it is dismissed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_city);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Kept in fields because validateCity reads them after this method has returned.
        this.etCity = (AutoCompleteTextView) dialog.findViewById(R.id.etCity);
        this.tvErrorCity = (TextView) dialog.findViewById(R.id.tvErrorCity);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

        // Clearing the id means a pick from an earlier dialog cannot satisfy validateCity here.
        this.idCity = 0;

        // Example: picking a city with id 42 named Campinas sets the text to that name and stores
        // 42 and the name; validateCity later compares the text with that name.
        this.etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                ResultCityEntity.CidadeEntity cidadeEntity = adapter.getItem(index);
                etCity.setText(cidadeEntity.getNome());
                idCity = cidadeEntity.getId();
                nameCity = cidadeEntity.getNome();
            }
        });

        // When no list comes back, no adapter is set and no suggestion can be picked. idCity then
        // stays 0 and validateCity rejects every confirm.
        this.resultCityEntity = Utilities.loadResultCities(getActivity());

        if (this.resultCityEntity != null) {
            this.adapter = new ArrayAdapter<>(getActivity(), R.layout.layout_adapter_choosecity, this.resultCityEntity.getResult());
            this.etCity.setAdapter(this.adapter);
            // Suggestions start after three typed characters.
            this.etCity.setThreshold(3);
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

                // The id is passed by value here, so later picks do not change this request; the
                // dialog closes only after validation passes.
                if (validateCity()) {
                    new AsyncAddNewCity(idCity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    dialog.dismiss();
                }
            }
        });

        return dialog;
    }

    /**
     * Returns false and shows an error when the field is empty, when no city was picked, or when
     * the text no longer equals the picked name exactly. For example, picking Campinas and then
     * deleting its last letter fails the equals check.
     */
    private boolean validateCity() {

        boolean validate = true;

        if (this.etCity.getText().toString().isEmpty()) {

            validate = false;

            this.etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
            this.tvErrorCity.setText("Campo obrigatório.");
            this.tvErrorCity.setVisibility(View.VISIBLE);

        } else {
            if (this.idCity == 0 || !this.etCity.getText().toString().equals(nameCity)) {

                validate = false;

                this.etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
                this.tvErrorCity.setText("Cidade inválida. Você deve selecionar sua cidade na listagem que aparece na tela.");
                this.tvErrorCity.setVisibility(View.VISIBLE);
            }
        }

        // The error styling is cleared five seconds later whether or not validation failed; the
        // error text stays laid out as INVISIBLE.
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

    /**
     * Reloads the profile with a GET to the professionalData address and rebuilds the form from
     * it. It is started after a city is added, so the new city appears with its own remove
     * handler.
     */
    class AsyncBasicDataProfessionalProfile extends AsyncTask<Void, Void, ResultWithContentEntity<ProfessionalProfileByIdEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentEntity<ProfessionalProfileByIdEntity> doInBackground(Void... params) {

            ResultWithContentEntity<ProfessionalProfileByIdEntity> result;

            try {

                OkHttpClient client = new OkHttpClient();

                // No body is sent; the token goes in the Authentication header.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalData))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        InputStreamReader inputStream = new InputStreamReader(response.body().byteStream());
                        // The anonymous TypeToken subclass keeps the generic argument, which Gson
                        // needs to build the nested ProfessionalProfileByIdEntity instead of a
                        // plain map.
                        Type collectionType = new TypeToken<ResultWithContentEntity<ProfessionalProfileByIdEntity>>() {
                        }.getType();
                        // Dates in the reply must follow this pattern, with seconds and no zone.
                        // Any other format makes Gson throw, and the catch below turns that into a
                        // null result.
                        result = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(inputStream, collectionType);
                    } finally {
                        // Closing the body in finally releases the connection whether parsing
                        // succeeds or throws.
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                // Any failure, whether network or parsing, ends as a null result, which
                // onPostExecute reports with a toast.
                e.printStackTrace();
                result = null;
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<ProfessionalProfileByIdEntity> result) {
            super.onPostExecute(result);
            // The task can finish after the fragment is detached; getActivity() is then null and
            // nothing is shown.
            if (getActivity() == null) {
                return;
            }

            if (result == null) {
                Toast.makeText(getActivity(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {

                // Code 0 rebuilds the form, 1 shows a fixed error, 2 shows the server's message,
                // and any other code shows nothing.
                switch (result.getCode()) {
                    case 0:

                        // The views are rebuilt from the fresh result before the field is
                        // replaced, and the arguments too, so a recreated page shows it. The
                        // remove-city listeners read the entity passed in, not this field.
                        loadBasicDataProfile(result.getResult());
                        profileByIdEntity = result.getResult();
                        getArguments().putSerializable("profile", profileByIdEntity);

                        break;
                    case 1:
                        Toast.makeText(getActivity(), "Não foi possível carregar os dados. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Adds a city with a POST to the professionalData address with the city id appended and an
     * empty form body. On code 0 it starts a reload so the list shows the new city.
     */
    class AsyncAddNewCity extends AsyncTask<Void, Void, SimpleResultEntity> {

        ProgressDialog pd;
        /**
         * Own copy of the id, taken at construction and shadowing the fragment field, so a retry
         * sends the same city even if the dialog has been reopened and reset meanwhile.
         */
        int idCity;

        public AsyncAddNewCity(int idCity) {
            super();
            this.idCity = idCity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocking progress dialog; the user cannot dismiss it, and onPostExecute closes it.
            pd = new ProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            SimpleResultEntity result;

            try {

                OkHttpClient client = new OkHttpClient();
                // The body has no fields; the city travels in the path.
                RequestBody formData = new FormBody.Builder().build();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalData) + idCity)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formData)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        InputStreamReader inputStream = new InputStreamReader(response.body().byteStream());
                        result = new Gson().fromJson(inputStream, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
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
        protected void onPostExecute(final SimpleResultEntity result) {
            super.onPostExecute(result);

            // Dismissed first, on every outcome, so the screen is not left blocked.
            Utilities.dismissDialog(pd);

            // A null result comes from any exception in doInBackground. The retry action starts a
            // new task with the same id, because an AsyncTask instance can execute only once.
            if (result == null) {
                Snackbar snackbar = Snackbar.make(fabSend, "Ocorreu um erro ao inserir a cidade.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AsyncAddNewCity(idCity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                snackbar.show();

            } else {
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getActivity(), "Cidade inserida com sucesso!", Toast.LENGTH_LONG).show();
                        // The reload rebuilds llContainerCity from the server's list rather than
                        // adding a row here.
                        new AsyncBasicDataProfessionalProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 1:
                        Snackbar snackbar = Snackbar.make(fabSend, "Ocorreu um erro ao inserir a cidade.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncAddNewCity(idCity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });

                        snackbar.show();
                        break;
                    // Codes other than 0, 1 and 2 show nothing.
                    case 2:
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Deletes one city with a DELETE to the professionalData address plus the city id. On code 0
     * it takes that city's row out of llContainerCity without reloading the profile.
     */
    class AsyncRemoveCity extends AsyncTask<Void, Void, SimpleResultEntity> {

        int idCity;
        ProgressDialog pd;
        /**
         * The row view to take out of the list, kept so a retry removes the same row.
         */
        View pos;

        public AsyncRemoveCity(int idCity, View pos) {
            super();

            this.idCity = idCity;
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            SimpleResultEntity result;

            try {

                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalData) + this.idCity)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        InputStreamReader inputStream = new InputStreamReader(response.body().byteStream());
                        result = new Gson().fromJson(inputStream, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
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
        protected void onPostExecute(final SimpleResultEntity result) {
            super.onPostExecute(result);

            // Unlike the add task, this one treats every non-zero code as a failure and offers a
            // retry.
            Utilities.dismissDialog(pd);

            if (result == null) {
                Snackbar snackbar = Snackbar.make(etName, "Ocorreu um erro ao excluir a cidade.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncRemoveCity(idCity, pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });

                snackbar.show();

            } else {

                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getActivity(), "Cidade excluída com sucesso!", Toast.LENGTH_LONG).show();
                        // Only the view is removed; the profile entity still lists the city until
                        // the next reload.
                        llContainerCity.removeView(pos);
                        break;
                    default:
                        Snackbar snackbar = Snackbar.make(etName, "Ocorreu um erro ao excluir a cidade.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncRemoveCity(idCity, pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });

                        snackbar.show();
                        break;
                }
            }
        }
    }

    /**
     * Fills the form from a profile and rebuilds the city rows, so the views bound in onCreateView
     * must already exist. It also replaces the spinner's adapter and listener, and the listener
     * then sets field visibility and isJuridicPerson for whichever type is selected.
     */
    public void loadBasicDataProfile(final ProfessionalProfileByIdEntity profileByIdEntity) {

        // For a legal entity the profile fields carry other data: name fills the social name, last
        // name fills the fantasy name, and cpfCnpj fills the CNPJ.
        if (profileByIdEntity.isPhysicalPerson() == false) {
            etName.setVisibility(View.GONE);
            tvErrorName.setVisibility(View.GONE);
            etLastName.setVisibility(View.GONE);
            tvErrorLastName.setVisibility(View.GONE);
            etFantasyName.setVisibility(View.VISIBLE);
            tvErrorSocialName.setVisibility(View.VISIBLE);
            etSocialName.setVisibility(View.VISIBLE);
            etCnpj.setVisibility(View.VISIBLE);
            tvErrorCnpj.setVisibility(View.VISIBLE);
            etCpf.setVisibility(View.GONE);
            tvErrorCpf.setVisibility(View.GONE);

            etCnpj.setText(profileByIdEntity.getCpfCnpj());
            etSocialName.setText(profileByIdEntity.getName());
            etFantasyName.setText(profileByIdEntity.getLastName());
        } else {
            // This branch hides only the CNPJ views and leaves the rest as the layout sets them;
            // the spinner listener applies the full visibility once a selection is made.
            etCnpj.setVisibility(View.GONE);
            tvErrorCnpj.setVisibility(View.GONE);
            etCpf.setText(profileByIdEntity.getCpfCnpj());
            etName.setText(profileByIdEntity.getName());
            etLastName.setText(profileByIdEntity.getLastName());
        }

        // Clearing first keeps a reload from duplicating rows.
        this.llContainerCity.removeAllViews();

        for (int i = 0; i < profileByIdEntity.getCityEntities().size(); i++) {

            // One row per city; its text is name, slash, uf, for example Campinas / SP.
            final View city = getActivity().getLayoutInflater().inflate(R.layout.layout_adapter_choosefavoritecity, null);
            this.llContainerCity.addView(city);

            TextView tvCityName = (TextView) city.findViewById(R.id.tvCityName);
            ImageView ivRemoveCity = (ImageView) city.findViewById(R.id.ivRemoveCity);
            tvCityName.setText(profileByIdEntity.getCityEntities().get(i).getName() + " / " + profileByIdEntity.getCityEntities().get(i).getUf());

            // The index is copied to a final local for the listeners. It points into the
            // profileByIdEntity passed in, whose city list no code here changes, so the index
            // stays valid after rows are removed.
            final int finalI = i;
            ivRemoveCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Without a connection the tap does nothing.
                    if (Utilities.verifyConnection(getActivity())) {

                        // The last remaining city cannot be removed. The count comes from the
                        // rows currently shown.
                        if (llContainerCity.getChildCount() != 1) {

                            // The confirmation dialog comes from Utilities; its Cancel and OK
                            // views are looked up by these ids.
                            final Dialog d = Utilities.getDialogMessageDecision(getActivity(), "Excluir Cidade", "Tem certeza que deseja excluir " + profileByIdEntity.getCityEntities().get(finalI).getName() + " da sua lista de cidades?");
                            d.show();

                            TextView tvCancel = (TextView) d.findViewById(R.id.tvCancel);
                            TextView tvOk = (TextView) d.findViewById(R.id.tvOk);

                            tvCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    d.dismiss();
                                }
                            });

                            tvOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    d.dismiss();
                                    // The row view is passed along so that, on success, the task
                                    // removes exactly this row.
                                    new AsyncRemoveCity(profileByIdEntity.getCityEntities().get(finalI).getIdCity(), city).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), "Você não pode excluir todas as cidades.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        // The ddd and the number are joined as decimal text; for example, 11 and 23456789 give
        // 1123456789.
        etPhoneNumber.setText(String.valueOf(profileByIdEntity.getDdd()) + String.valueOf(profileByIdEntity.getNumber()));

        // The profile's own type goes first, so the spinner's default first selection matches it
        // and the listener shows the matching fields.
        List<String> filterType = new ArrayList<>();

        if (profileByIdEntity.isPhysicalPerson()) {
            filterType.add("Pessoa Física");
            filterType.add("Pessoa Jurídica");
        } else {
            filterType.add("Pessoa Jurídica");
            filterType.add("Pessoa Física");
        }

        ArrayAdapter<String> adFilterType = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, filterType);
        spPerson.setAdapter(adFilterType);
        spPerson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The choice is made by label text, so these labels must match the ones added
                // above. The error views of the group being shown become INVISIBLE rather than
                // GONE, keeping their space while empty.
                if (spPerson.getSelectedItem().toString().equals("Pessoa Jurídica")) {
                    tvErrorCpf.setVisibility(View.GONE);
                    etCpf.setVisibility(View.GONE);
                    tvErrorName.setVisibility(View.GONE);
                    etName.setVisibility(View.GONE);
                    tvErrorLastName.setVisibility(View.GONE);
                    etLastName.setVisibility(View.GONE);
                    etCnpj.setVisibility(View.VISIBLE);
                    tvErrorCnpj.setVisibility(View.INVISIBLE);
                    etFantasyName.setVisibility(View.VISIBLE);
                    etSocialName.setVisibility(View.VISIBLE);
                    tvErrorSocialName.setVisibility(View.INVISIBLE);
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
                    isJuridicPerson = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Builds the entity the edit task sends from the current fields; the spinner label picks which
     * group is read.
     */
    public ProfessionalEntity getBasicDataForEdit() {

        ProfessionalEntity professionalDetailedEntity = new ProfessionalEntity();

        try {

            if (spPerson.getSelectedItem().toString().equals("Pessoa Física")) {
                professionalDetailedEntity.setName(etName.getText().toString());
                professionalDetailedEntity.setLastName(etLastName.getText().toString());
                // The unmasked text is parsed as a long, so any non-digit left in it makes
                // parseLong throw.
                professionalDetailedEntity.setCpf(Long.parseLong(Mask.unmask(etCpf.getText().toString())));
            } else {
                professionalDetailedEntity.setCnpj(Long.parseLong(Mask.unmask(etCnpj.getText().toString())));
                professionalDetailedEntity.setSocialName(etSocialName.getText().toString());
                professionalDetailedEntity.setFantasyName(etFantasyName.getText().toString());
            }

            professionalDetailedEntity.setPhone(Long.parseLong(Mask.unmask(etPhoneNumber.getText().toString())));

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a parse failure, yields null instead of a partly filled
            // entity.
            professionalDetailedEntity = null;
        } finally {
            // Returning from finally hands back whatever the local holds, including after the
            // catch has set it to null.
            return professionalDetailedEntity;
        }
    }

    /**
     * Checks the phone and then either the person group or the legal-entity group, chosen by
     * isJuridicPerson. Each failed check marks its field and error text. Every check runs, so all
     * errors show at once, and the result is true only when none failed.
     */
    public boolean validateField() {

        boolean validate = true;
        String phoneNumber = Mask.unmask(etPhoneNumber.getText().toString());
        String cpf = Mask.unmask(etCpf.getText().toString());
        String cnpj = Mask.unmask(etCnpj.getText().toString());
        String name = etName.getText().toString();
        String lastName = etLastName.getText().toString();
        String socialName = etSocialName.getText().toString();

        // The unmasked phone needs at least 10 characters, so 10 passes and 9 fails.
        if (phoneNumber.equals("") || phoneNumber.isEmpty()) {
            validate = false;
            tvErrorPhoneNumber.setText("Campo obrigatório.");
            tvErrorPhoneNumber.setVisibility(View.VISIBLE);
            etPhoneNumber.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else {
            if (phoneNumber.length() < 10) {
                validate = false;
                tvErrorPhoneNumber.setText("Informações incorretas.");
                tvErrorPhoneNumber.setVisibility(View.VISIBLE);
                etPhoneNumber.setBackgroundResource(R.drawable.shape_edit_text_error);
            }
        }

        // isJuridicPerson is false until the spinner listener first runs, so the person checks are
        // the default.
        if (isJuridicPerson == false) {
            //valida cpf
            if (cpf.equals("") || cpf.isEmpty()) {
                validate = false;
                tvErrorCpf.setText("Campo obrigatório.");
                tvErrorCpf.setVisibility(View.VISIBLE);
                etCpf.setBackgroundResource(R.drawable.shape_edit_text_error);
            } else {
                // The CPF must be exactly 11 characters once unmasked, the slot count of its mask.
                if (cpf.length() != 11) {
                    validate = false;
                    tvErrorCpf.setText("Informações incorretas.");
                    tvErrorCpf.setVisibility(View.VISIBLE);
                    etCpf.setBackgroundResource(R.drawable.shape_edit_text_error);
                }
            }

            //valida as outras informacoes
            if (name.equals("") || name.trim().isEmpty()) {
                validate = false;
                tvErrorName.setVisibility(View.VISIBLE);
                etName.setBackgroundResource(R.drawable.shape_edit_text_error);
                tvErrorName.setText("Campo obrigatório.");
            }

            if (lastName.equals("") || lastName.trim().isEmpty()) {
                validate = false;
                tvErrorLastName.setVisibility(View.VISIBLE);
                etLastName.setBackgroundResource(R.drawable.shape_edit_text_error);
                tvErrorLastName.setText("Campo obrigatório.");
            }
        } else {//valida cnpj e socialName

            //valida cnpj
            if (cnpj.equals("") || cnpj.isEmpty()) {
                validate = false;
                tvErrorCnpj.setText("Campo obrigatório.");
                tvErrorCnpj.setVisibility(View.VISIBLE);
                etCnpj.setBackgroundResource(R.drawable.shape_edit_text_error);
            } else {
                // The CNPJ must be exactly 14 characters once unmasked, the slot count of its
                // mask.
                if (cnpj.length() != 14) {
                    validate = false;
                    tvErrorCnpj.setText("Informações incorretas.");
                    tvErrorCnpj.setVisibility(View.VISIBLE);
                    etCnpj.setBackgroundResource(R.drawable.shape_edit_text_error);
                }
            }

            //valida razãoSocial
            if (socialName.isEmpty() || socialName.equals("")) {

                validate = false;
                tvErrorSocialName.setText("Campo Obrigatório");
                tvErrorSocialName.setVisibility(View.VISIBLE);
                etSocialName.setBackgroundResource(R.drawable.shape_edit_text_error);
            }
        }

        // Three seconds later the error styling is cleared for the group that isJuridicPerson
        // selects at that moment.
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

        if (validate) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the edited data as JSON in a PUT to the professionalData address. On success it sets
     * the activity result and finishes the activity.
     */
    class AsyncEditBasicDataProfessionalProfile extends AsyncTask<Void, Void, SimpleResultEntity> {

        /**
         * Kept so that a retry resends the same entity instead of reading the form again.
         */
        ProfessionalEntity professionalDetailedEntity;
        ProgressDialog pd;

        public AsyncEditBasicDataProfessionalProfile(ProfessionalEntity professionalDetailedEntity) {
            super();
            this.professionalDetailedEntity = professionalDetailedEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(getActivity());
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Atualizando dados...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            SimpleResultEntity result;

            try {
                OkHttpClient client = new OkHttpClient();

                // With default settings Gson omits fields left null, so the text fields of the
                // group not chosen are not sent.
                String json = new Gson().toJson(this.professionalDetailedEntity);

                RequestBody fromBody = RequestBody.create(Constants.JSON, json);

                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.professionalData))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(fromBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    result = null;
                } else {
                    try {
                        InputStreamReader inputStream = new InputStreamReader(response.body().byteStream());
                        result = new Gson().fromJson(inputStream, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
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
        protected void onPostExecute(final SimpleResultEntity result) {
            super.onPostExecute(result);

            // Dismissed before any outcome is handled.
            Utilities.dismissDialog(pd);

            if (result == null) {

                Snackbar snackbar = Snackbar.make(fabSend, "Ocorreu um erro ao editar os dados do seu perfil.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AsyncEditBasicDataProfessionalProfile(professionalDetailedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });

                snackbar.show();
            } else {

                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getActivity(), "Perfil profissional editado com sucesso!", Toast.LENGTH_LONG).show();
                        // the result must be set before finishing, otherwise it is not delivered
                        getActivity().setResult(Constants.RESULT_CODE_BACK_LIST);
                        getActivity().finish();
                        // Runs right after finish() so that the closing activity uses these
                        // animations.
                        getActivity().overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    case 1:
                        Snackbar snackbar = Snackbar.make(fabSend, "Ocorreu um erro ao editar os dados do seu perfil.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncEditBasicDataProfessionalProfile(professionalDetailedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });

                        snackbar.show();
                        break;
                    // Code 2 shows the server's message and offers no retry.
                    case 2:
                        Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                    // Codes other than 0, 1 and 2 get the same retry action as code 1.
                    default:
                        Snackbar snackbar1 = Snackbar.make(fabSend, "Ocorreu um erro ao editar os dados do seu perfil.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncEditBasicDataProfessionalProfile(professionalDetailedEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });

                        snackbar1.show();
                        break;
                }
            }
        }
    }
}
