/*
 * Collects sign-up details (name, e-mail, password twice, city) and, once the terms are accepted,
 * passes them on to the profile-choice screen. onCreate binds the views, fills the city
 * autocomplete from locally loaded city data and wires the listeners; picking a suggestion stores
 * the city id in the shared userEntity. Ticking the terms box first opens the terms screen for a
 * result, and onActivityResult records acceptance in isOk and enables the confirm button. Confirm
 * runs validateFields, which marks each bad field and copies the values into userEntity only when
 * all checks pass. Cancel and Back both reopen the welcome screen and finish this one.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.entity.ResultCityEntity;
import br.com.prilatix.entity.UserEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewUserActivity extends AppCompatActivity {

    private Button btConfirm;
    private AutoCompleteTextView etCity;
    private CheckBox ckUseTerms;
    private TextView tvCancel;
    private TextView tvErrorCity;
    private TextView tvErrorConfirmPassword;
    private TextView tvErrorPassword;
    private TextView tvErrorEmail;
    private TextView tvErrorName;
    private EditText etConfirmPassword;
    private EditText etPassword;
    private EditText etEmail;
    private EditText etName;
    /**
     * Set only from the terms screen's result; while false, ticking the box opens that screen
     * instead of enabling confirm.
     */
    private boolean isOk;
    private ResultCityEntity resultCityEntity;
    /**
     * Stays null when no city data loads; with no adapter there are no suggestions to click, so
     * the item-click listener never reads it as null.
     */
    private ArrayAdapter<ResultCityEntity.CidadeEntity> adapter;
    private UserEntity userEntity;
    /**
     * Name exactly as shown when a suggestion was picked; validateFields compares it with the
     * current text to catch later edits.
     */
    private String cityName;
    /**
     * Points at the live instance while it exists; onDestroy clears it only if it still refers to
     * this one, so a newer instance's reference survives.
     */
    public static NewUserActivity newUserActivity = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for the Calligraphy font library so inflated views pick up its font
        // settings.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);

        userEntity = new UserEntity();
        btConfirm = (Button) findViewById(R.id.btConfirm);
        etCity = (AutoCompleteTextView) findViewById(R.id.etCity);
        ckUseTerms = (CheckBox) findViewById(R.id.ckUseTerms);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvErrorCity = (TextView) findViewById(R.id.tvErrorCity);
        tvErrorConfirmPassword = (TextView) findViewById(R.id.tvErrorConfirmPassword);
        tvErrorPassword = (TextView) findViewById(R.id.tvErrorPassword);
        tvErrorEmail = (TextView) findViewById(R.id.tvErrorEmail);
        tvErrorName = (TextView) findViewById(R.id.tvErrorName);
        etConfirmPassword = (EditText)findViewById(R.id.etConfirmPassword);
        etPassword = (EditText)findViewById(R.id.etPassword);
        etEmail = (EditText)findViewById(R.id.etEmail);
        etName = (EditText)findViewById(R.id.etName);

        // Checking with terms already accepted just enables confirm; checking before acceptance
        // opens the terms screen and waits for onActivityResult. Unchecking always disables
        // confirm and dims it to half opacity.
        ckUseTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (isOk) {
                        btConfirm.setEnabled(true);
                        btConfirm.setAlpha(1);
                    } else {
                        Intent intent = new Intent(NewUserActivity.this, TermsUserActivity.class);
                        startActivityForResult(intent, Constants.REQUEST_CODE_ACEPT_TERMS);
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                    }
                } else {
                    btConfirm.setEnabled(false);
                    btConfirm.setAlpha((float) 0.5);
                }
            }
        });

        etCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the picked item's name into the field and into cityName, and its id into
                // userEntity, so validation later sees a matching name and id.
                ResultCityEntity.CidadeEntity cidadeEntity = (ResultCityEntity.CidadeEntity)adapter.getItem(position);
                etCity.setText(cidadeEntity.getNome());
                cityName = etCity.getText().toString();
                userEntity.setIdCity(cidadeEntity.getId());
            }
        });

        resultCityEntity = Utilities.loadResultCities(getApplicationContext());
        if (resultCityEntity != null) {
            adapter = new ArrayAdapter<ResultCityEntity.CidadeEntity>(this, R.layout.layout_adapter_choosecity, resultCityEntity.getResult());
            etCity.setAdapter(adapter);
            // Suggestions appear only after three characters are typed.
            etCity.setThreshold(3);
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewUserActivity.this, WelcomeActivity.class);
                startActivity(intent);
                backScreen();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure the screen stays open with errors shown; on success userEntity
                // already holds the validated values when it is attached.
                if (validateFields()) {
                    Intent intent = new Intent(NewUserActivity.this, ChooseProfileActivity.class);
                    intent.putExtra("userEntity", userEntity);
                    startActivity(intent);
                    backScreen();
                }
            }
        });

        newUserActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (newUserActivity == this) {
            newUserActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel: it reopens the welcome screen rather than only closing this
        // one.
        Intent intent = new Intent(NewUserActivity.this, WelcomeActivity.class);
        startActivity(intent);
        backScreen();
    }

    private void backScreen() {
        finish();
        // Called right after finish() so the custom exit animation replaces the default one.
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once, and
     * returns true only if none failed. Each failure shows its message and switches the field to
     * the error shape.
     */
    private boolean validateFields() {
        boolean result = true;
        String name = etName.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();
        int cityId = userEntity.getIdCity();

        if (name.isEmpty()) {
            result = false;
            tvErrorName.setVisibility(View.VISIBLE);
            tvErrorName.setText("Nome é obrigatório.");
            etName.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        Pattern pattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        Boolean emailMatches = matcher.matches();
        // Empty is tested first so a blank field gets the required message rather than the invalid
        // one.
        if (email.equals("")) {
            result = false;
            tvErrorEmail.setVisibility(View.VISIBLE);
            tvErrorEmail.setText("E-mail é obrigatório.");
            etEmail.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else if (!emailMatches) {
            result = false;
            tvErrorEmail.setVisibility(View.VISIBLE);
            tvErrorEmail.setText("E-mail inválido. Tente novamente!");
            etEmail.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (password.isEmpty()) {
            result = false;
            tvErrorPassword.setVisibility(View.VISIBLE);
            tvErrorPassword.setText("Senha é obrigatória.");
            etPassword.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (confirmPassword.equals("")) {
            result = false;
            tvErrorConfirmPassword.setVisibility(View.VISIBLE);
            tvErrorConfirmPassword.setText("Confirmação de senha é obrigatório.");
            etConfirmPassword.setBackgroundResource(R.drawable.shape_edit_text_error);
        } else if (!password.equals(confirmPassword)) {
            result = false;
            tvErrorConfirmPassword.setVisibility(View.VISIBLE);
            tvErrorConfirmPassword.setText("As senhas não são iguais. Tente novamente!");
            etConfirmPassword.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        // Only picking a suggestion sets the city id, so typed text that was never chosen from the
        // list, or was edited after choosing, fails here.
        if (cityId <= 0 || !etCity.getText().toString().equals(cityName)) {
            result = false;
            tvErrorCity.setVisibility(View.VISIBLE);
            tvErrorCity.setText("Informe sua cidade.");
            etCity.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        // Three seconds after each attempt all fields return to normal styling whether or not they
        // failed; each tap posts its own reset.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etName.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorName.setVisibility(View.INVISIBLE);
                tvErrorName.setText("");

                etEmail.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorEmail.setVisibility(View.INVISIBLE);
                tvErrorEmail.setText("");

                etPassword.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorPassword.setVisibility(View.INVISIBLE);
                tvErrorPassword.setText("");

                etConfirmPassword.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorConfirmPassword.setVisibility(View.INVISIBLE);
                tvErrorConfirmPassword.setText("");

                etCity.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorCity.setVisibility(View.INVISIBLE);
                tvErrorCity.setText("");
            }
        }, 3000);

        // Name, e-mail and password are written only when every check passed, so a failed attempt
        // leaves userEntity's earlier values in place.
        if (result) {
            userEntity.setIdCity(cityId);
            userEntity.setName(name);
            userEntity.setEmail(email);
            userEntity.setPassword(password);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case Constants.REQUEST_CODE_ACEPT_TERMS:
                // A result code of 2525 carries an isOk extra; when it is true the box is checked
                // and locked so acceptance cannot be undone from here.
                if (resultCode == 2525) {
                    isOk = data.getBooleanExtra("isOk", false);
                    if (isOk) {
                        // setChecked(true) also fires the checkbox listener, which with isOk now
                        // set enables confirm as well.
                        ckUseTerms.setChecked(true);
                        ckUseTerms.setEnabled(false);
                        btConfirm.setEnabled(true);
                        btConfirm.setAlpha(1);
                    } else {
                        // Unchecking lets the user tick the box again to reopen the terms screen;
                        // the listener also disables confirm.
                        ckUseTerms.setChecked(false);
                    }
                }
                // Leaving the terms screen without a choice also clears the box.
                if (resultCode == Constants.RESULT_CODE_BACK_NOTHING) {
                    ckUseTerms.setChecked(false);
                }
            default:
                break;
        }
    }
}
