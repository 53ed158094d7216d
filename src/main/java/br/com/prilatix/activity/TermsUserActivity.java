/*
 * Shows the terms of use from a bundled HTML asset in a WebView and reports the user's choice to
 * the calling activity. Accepting sets result code 2525 with the extra "isOk" true. Back sets
 * Constants.RESULT_CODE_BACK_NOTHING with no data.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import br.com.prilatix.R;
import br.com.prilatix.util.Constants;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TermsUserActivity extends AppCompatActivity {

    private Button btYes;
    private WebView wvTerms;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_user);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // No home-as-up is enabled here, so the back key is the only way to leave without
        // accepting.
        setSupportActionBar(toolbar);

        wvTerms = findViewById(R.id.wvTerms);

        btYes = findViewById(R.id.btYes);
        btYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("isOk", true);
                // The caller has to check for code 2525 itself, since it is not RESULT_OK.
                setResult(2525, intent);
                finish();
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });

        // Loaded from the app's assets, so the terms show without a network connection.
        wvTerms.loadUrl("file:///android_asset/termos_uso.html");
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    private void backScreen() {
        setResult(Constants.RESULT_CODE_BACK_NOTHING);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }
}
