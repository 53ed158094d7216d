/*
 * Signs the user in by e-mail and password or by Facebook, and sends each outcome to MainActivity,
 * to the profile chooser or to a message. An e-mail login runs only after validateFields passes;
 * fields that fail are marked, and clearErrorsLater restores them. For Facebook, LoginManager's
 * result comes back through onActivityResult into callbackManager, which calls the registered
 * callback; that callback keeps the token and starts a first AsyncLoginFacebook with no profiles.
 * When the chooser answers, onActivityResult joins the chosen ids and starts a second
 * AsyncLoginFacebook with the same token. Both tasks post a form with OkHttp on the thread pool
 * and parse a ResultLoginEntity with Gson, and any failure becomes null. Their onPostExecute then
 * branches on its code.
 */
package br.com.prilatix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfileEntity;
import br.com.prilatix.entity.ResultLoginEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The login screen: e-mail and password (string "login"), or Facebook (string "loginFacebook"),
 * or the sign-up form. A login ends in MainActivity with the "resultLoginEntity" extra. A Facebook
 * user the server does not know yet (code 2) picks profiles and city in ChooseProfileActivity
 * (requestId 1337, answer 1338) and is then registered by a second Facebook login call.
 */
public class WelcomeActivity extends AppCompatActivity {

    private EditText etEmail;
    private EditText etPassword;
    private TextView tvErrorEmail;
    private TextView tvErrorPassword;
    private Button btLogin;
    private Button btFacebook;
    private Button btNewUser;

    /**
     * Receives the Facebook login screen's result; it works only because onActivityResult forwards
     * every result to it.
     */
    private CallbackManager callbackManager;
    // The Facebook token of the login in progress, kept for the registration call.
    private AccessToken facebookToken;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping before the layout is inflated lets Calligraphy apply the custom fonts to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCompat's own flag: the window gets no action bar whatever the theme.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The SDK is set up before the layout is inflated and before LoginManager is used further
        // down in this method.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_welcome);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        tvErrorEmail = (TextView) findViewById(R.id.tvErrorEmail);
        tvErrorPassword = (TextView) findViewById(R.id.tvErrorPassword);
        btLogin = (Button) findViewById(R.id.btLogin);
        btFacebook = (Button) findViewById(R.id.btFacebook);
        btNewUser = (Button) findViewById(R.id.btNewUser);

        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid form sends no request, and its errors are already showing.
                if (validateFields()) {
                    if (Utilities.verifyConnection(getApplicationContext())) {
                        // The e-mail is trimmed and the password sent as typed, just as
                        // validateFields checked them; the thread pool lets the task run even
                        // while another AsyncTask uses the default serial executor.
                        new AsyncLogin(etEmail.getText().toString().trim(), etPassword.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, NewUserActivity.class);
                startActivity(intent);
                // Finishing takes the login screen off the back stack while the sign-up form is
                // open.
                finish();
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        callbackManager = CallbackManager.Factory.create();
        // LoginManager's result reaches this callback only through
        // callbackManager.onActivityResult in onActivityResult below.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is kept before the connection check, so the chooser's answer can still
                // use it for the registration call.
                facebookToken = loginResult.getAccessToken();
                if (Utilities.verifyConnection(getApplicationContext())) {
                    // A null profile list and city 0 make this a plain login, and that null is
                    // also what lets code 2 open the profile chooser.
                    new AsyncLoginFacebook(facebookToken, null, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                Toast.makeText(getApplicationContext(), "Não foi possível entrar com o Facebook. Tente novamente!", Toast.LENGTH_LONG).show();
            }
        });

        btFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the public profile and the e-mail; the e-mail is read later, but only
                // when it registers a new user.
                LoginManager.getInstance().logInWithReadPermissions(WelcomeActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    /**
     * Checks every field before returning, so the e-mail and password errors can show together; it
     * returns false if any check fails.
     */
    private boolean validateFields() {
        boolean result = true;
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        Pattern pattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$", Pattern.CASE_INSENSITIVE);
        if (email.isEmpty()) {
            result = false;
            showError(etEmail, tvErrorEmail, "E-mail é obrigatório.");
        } else if (!pattern.matcher(email).matches()) {
            result = false;
            showError(etEmail, tvErrorEmail, "E-mail inválido. Tente novamente!");
        }

        if (password.isEmpty()) {
            result = false;
            showError(etPassword, tvErrorPassword, "Senha é obrigatória.");
        }

        // The reset is scheduled even when all fields pass; it then only restores the normal look.
        clearErrorsLater();
        return result;
    }

    /**
     * The red background and the text stay until the reset from clearErrorsLater runs.
     */
    private void showError(EditText field, TextView tvError, String message) {
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(message);
        field.setBackgroundResource(R.drawable.shape_edit_text_error);
    }

    private void clearErrorsLater() {
        // The Handler is created on the main thread, so the reset runs there 3000 ms later and
        // restores both fields, whichever one showed an error.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etEmail.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorEmail.setVisibility(View.INVISIBLE);
                tvErrorEmail.setText("");

                etPassword.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorPassword.setVisibility(View.INVISIBLE);
                tvErrorPassword.setText("");
            }
        }, 3000);
    }

    private void openMain(ResultLoginEntity resultLoginEntity) {
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        // The whole login result goes on to MainActivity, and finish removes the login screen from
        // the back stack.
        intent.putExtra("resultLoginEntity", resultLoginEntity);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding every result, whatever its code, is what completes the Facebook login and
        // calls the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUEST_CODE_CHOOSE_PROFILES) {
            // A new user is registered only with the chooser's own result code, its data and a
            // kept token; any other return, such as going back, ends in the else branch.
            if (resultCode == Constants.RESULT_CODE_CHOOSE_PROFILES && data != null && facebookToken != null) {
                // The chosen profiles come as a JSON array of ProfileEntity; the server takes
                // their ids separated by commas.
                Type type = new TypeToken<List<ProfileEntity>>() {}.getType();
                List<ProfileEntity> profiles = new Gson().fromJson(data.getStringExtra("profileList"), type);
                // For example, profiles with ids 3 and 7 give "3,7", and an empty list gives "".
                StringBuilder ids = new StringBuilder();
                for (ProfileEntity profile : profiles) {
                    if (ids.length() > 0) {
                        ids.append(",");
                    }
                    ids.append(profile.getId());
                }
                // The city is -1 when the extra is absent, and that value is sent as it is.
                int idCity = data.getIntExtra("idCity", -1);
                if (Utilities.verifyConnection(getApplicationContext())) {
                    // A non-null profile string makes the task add the name, e-mail, profiles and
                    // city, which turns the call into a registration.
                    new AsyncLoginFacebook(facebookToken, ids.toString(), idCity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            } else {
                // Sign-up left unfinished: the Facebook session is dropped. ChooseProfileActivity's
                // back opens a new WelcomeActivity, so this one closes.
                LoginManager.getInstance().logOut();
                finish();
            }
        }
    }

    /*
     * Login with e-mail and password
     */
    class AsyncLogin extends AsyncTask<Void, Void, ResultLoginEntity> {

        /**
         * The dialog is built in the constructor, on the main thread where the click handler
         * creates the task.
         */
        ProgressDialog pd;
        String email;
        String password;

        public AsyncLogin(String email, String password) {
            this.email = email;
            this.password = password;
            pd = new ProgressDialog(WelcomeActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Aguarde...");
            // The dialog can't be dismissed by the user while the request runs; only onPostExecute
            // closes it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected ResultLoginEntity doInBackground(Void... params) {
            ResultLoginEntity resultEntity;
            try {
                OkHttpClient client = new OkHttpClient();
                // The server expects the password under the key "senha".
                FormBody formBody = new FormBody.Builder()
                        .add("email", email)
                        .add("senha", password)
                        .build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.login))
                        .post(formBody)
                        .build();
                // execute blocks until the server answers, which is allowed here because this runs
                // on a worker thread. The HTTP status is not checked, and the body is parsed as a
                // login result in all cases.
                Response response = client.newCall(request).execute();
                if (response != null) {
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        resultEntity = new Gson().fromJson(isr, ResultLoginEntity.class);
                    } finally {
                        // Closing in finally releases the connection even when Gson throws while
                        // parsing.
                        response.body().close();
                    }
                } else {
                    resultEntity = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                resultEntity = null;
            } catch (Exception e) {
                e.printStackTrace();
                resultEntity = null;
            }
            return resultEntity;
        }

        @Override
        protected void onPostExecute(ResultLoginEntity resultLoginEntity) {
            super.onPostExecute(resultLoginEntity);
            // The dialog is closed before any branch, including the early return on null.
            Utilities.dismissDialog(pd);
            if (resultLoginEntity == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar entrar. Tente novamente!", Toast.LENGTH_LONG).show();
                return;
            }
            // Code 0 opens the main screen, code 1 marks the fields, and any other code shows the
            // server's message in a toast.
            switch (resultLoginEntity.getCode()) {
                case 0:
                    openMain(resultLoginEntity);
                    break;
                case 1:
                    // Wrong e-mail or password: the server's message goes under the fields.
                    etEmail.setBackgroundResource(R.drawable.shape_edit_text_error);
                    showError(etPassword, tvErrorPassword, resultLoginEntity.getMessage());
                    // A fresh 3-second reset is scheduled here, because this error appears after
                    // the one from validateFields.
                    clearErrorsLater();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), resultLoginEntity.getMessage(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /*
     * Login with the Facebook token. With profiles (a new user's second call) it also sends the
     * name and e-mail of the Facebook account, the profiles and the city, which registers the user.
     */
    class AsyncLoginFacebook extends AsyncTask<Void, Void, ResultLoginEntity> {

        ProgressDialog pd;
        AccessToken accessToken;
        /**
         * Null means a plain login. A comma-separated id list means the registration call.
         */
        String profiles;
        int idCity;

        public AsyncLoginFacebook(AccessToken accessToken, String profiles, int idCity) {
            this.accessToken = accessToken;
            this.profiles = profiles;
            this.idCity = idCity;
            pd = new ProgressDialog(WelcomeActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected ResultLoginEntity doInBackground(Void... params) {
            ResultLoginEntity resultEntity;
            try {
                // The token and the Facebook user id are sent on every call; the registration
                // fields are added after them.
                FormBody.Builder form = new FormBody.Builder()
                        .add("tokenFacebook", accessToken.getToken())
                        .add("idFacebook", accessToken.getUserId());

                if (profiles != null) {
                    String name = "";
                    String email = "";
                    // The Graph "me" request asks for id, name and email. executeAndWait blocks,
                    // which is why it runs inside doInBackground. When the e-mail permission was
                    // refused, the e-mail stays "".
                    GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, null);
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email");
                    graphRequest.setParameters(parameters);
                    GraphResponse graphResponse = graphRequest.executeAndWait();
                    JSONObject me = graphResponse == null ? null : graphResponse.getJSONObject();
                    if (me != null) {
                        name = me.optString("name", "");
                        email = me.optString("email", "");
                    }
                    // When the Graph response has no name, the name of the SDK's current Profile
                    // is used.
                    if (name.isEmpty() && Profile.getCurrentProfile() != null && Profile.getCurrentProfile().getName() != null) {
                        name = Profile.getCurrentProfile().getName();
                    }
                    form.add("nome", name)
                            .add("email", email)
                            .add("perfis", profiles)
                            .add("idCidade", String.valueOf(idCity));
                }

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.loginFacebook))
                        .post(form.build())
                        .build();
                Response response = client.newCall(request).execute();
                if (response != null) {
                    try {
                        InputStreamReader isr = new InputStreamReader(response.body().byteStream());
                        resultEntity = new Gson().fromJson(isr, ResultLoginEntity.class);
                    } finally {
                        response.body().close();
                    }
                } else {
                    resultEntity = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                resultEntity = null;
            } catch (Exception e) {
                e.printStackTrace();
                resultEntity = null;
            }
            return resultEntity;
        }

        @Override
        protected void onPostExecute(ResultLoginEntity resultLoginEntity) {
            super.onPostExecute(resultLoginEntity);
            Utilities.dismissDialog(pd);
            if (resultLoginEntity == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar entrar com o Facebook. Tente novamente!", Toast.LENGTH_LONG).show();
                // Logging out after a failure means the next tap on the Facebook button starts a
                // fresh login.
                LoginManager.getInstance().logOut();
                return;
            }
            // Code 0 opens the main screen. Code 2 on the first call opens the chooser. Code 2 on
            // the registration call, and any other code, show the server's message and log out.
            switch (resultLoginEntity.getCode()) {
                case 0:
                    openMain(resultLoginEntity);
                    break;
                case 2:
                    if (profiles == null) {
                        // New user: profiles and city are chosen before the registration call.
                        Toast.makeText(getApplicationContext(), "Escolha seus perfis e sua cidade para concluir o cadastro.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(WelcomeActivity.this, ChooseProfileActivity.class);
                        // The same value goes in the extra and the request code, and
                        // onActivityResult matches on the request code.
                        intent.putExtra("requestId", Constants.REQUEST_CODE_CHOOSE_PROFILES);
                        startActivityForResult(intent, Constants.REQUEST_CODE_CHOOSE_PROFILES);
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        break;
                    }
                    // A refused registration falls through to the message.
                default:
                    Toast.makeText(getApplicationContext(), resultLoginEntity.getMessage(), Toast.LENGTH_LONG).show();
                    LoginManager.getInstance().logOut();
                    break;
            }
        }
    }
}
