/*
 * Splash screen that picks a random background, reads the stored login data and, after
 * Constants.SPLASH_SCREEN_DELAY, opens WelcomeActivity or MainActivity. When it opens
 * MainActivity, it forwards any non-empty "category" and "id" extras it received. It also logs a
 * Base64 SHA digest of each signing signature of the package. Pressing back cancels the pending
 * navigation and closes the screen.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.LinearLayout;

import br.com.prilatix.R;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreenActivity extends AppCompatActivity {

    private LinearLayout llContainerSplash;
    private String category;
    private String id;

    private Handler handler;
    private Runnable runnable;

    private SharedPreferences preferences;
    private String token;
    private String jsonResultLogin;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Digests each signing certificate with SHA and logs the Base64 text under the
        // "Base64Log:" tag; lookup or algorithm errors are swallowed and the splash continues.
        try {
            PackageInfo info = getPackageManager().getPackageInfo("br.com.prilatix", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("Base64Log:", hash);
                Log.d("Base64Log:", hash);
                Log.d("Base64Log:", hash);
                Log.d("Base64Log:", hash);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException nameNotFoundException) {
        }

        //Instanciando SharedPreferences
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        //Capturando token de usuário logado
        token = preferences.getString("userToken", null);
        //Capturando objeto de usuário logado
        jsonResultLogin = preferences.getString("userOnline", null);

        //Inicializando variável que carrega configurações de imagem
        Utilities.loadImageLoaderConfigs(getApplicationContext());

        llContainerSplash = findViewById(R.id.llContainerSplash);

        // nextInt(5) yields 0 to 4, so Constants.LIST_SPLASH must hold at least five backgrounds.
        int index = new Random().nextInt(5);
        llContainerSplash.setBackgroundResource(Constants.LIST_SPLASH[index]);

        //Capturando parâmetros da intent
        category = getIntent().getStringExtra("category");
        id = getIntent().getStringExtra("id");

        // Created on the main thread, so the runnable runs on the UI thread and may start
        // activities.
        handler = new Handler();

        runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent;

                //Verificando se há um token e objeto de retorno de login, ou seja, se o usuário está logado
                if (token == null && jsonResultLogin == null) {
                    intent = new Intent(SplashScreenActivity.this, WelcomeActivity.class);
                } else {
                    intent = new Intent(SplashScreenActivity.this, MainActivity.class);

                    //Repassando os parâmetros recebidos na intent
                    if (category != null && !category.isEmpty()) {
                        intent.putExtra("category", category);
                    }
                    if (id != null && !id.isEmpty()) {
                        intent.putExtra("id", id);
                    }
                }
                startActivity(intent);
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                // Finishing the splash keeps it off the back stack, so back from the next screen
                // does not return here.
                finish();
            }
        };
        handler.postDelayed(runnable, Constants.SPLASH_SCREEN_DELAY);
    }

    @Override
    public void onBackPressed() {
        // Removes the delayed runnable; without this, the next screen would still open after the
        // user left the splash.
        handler.removeCallbacks(runnable);
        finish();
    }
}
