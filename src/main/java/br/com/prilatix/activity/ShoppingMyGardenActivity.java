/*
 * Shows the shop inside a WebView whose address comes from the "link" extra or the "shopping"
 * string. An anonymous WebViewClient shows pbLoad while a page loads and hides it when the page
 * finishes. The toolbar's up arrow and the last back press both leave through backScreen, so both
 * use the same exit animation.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.util.Utilities;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The shop in a WebView: opens the product page given in the "link" extra or, without one, the
 * shop's address (string "shopping"). Pages opened from it stay inside this screen, and back goes
 * to the previous page before leaving.
 */
public class ShoppingMyGardenActivity extends AppCompatActivity {

    private WebView wvShopping;
    private ProgressBar pbLoad;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context here so that the views inflated later in onCreate get
        // their custom fonts; wrapping after setContentView would be too late.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCompat's own flag: the window gets no action bar whatever the theme.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_shopping_my_garden);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // two calls must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        wvShopping = (WebView) findViewById(R.id.wvShopping);
        pbLoad = (ProgressBar) findViewById(R.id.pbLoad);

        // JavaScript is on for the shop pages; the WebViewClient below is the only page handler
        // set.
        wvShopping.getSettings().setJavaScriptEnabled(true);
        // A redirect can start and finish more than one page, so the bar can show and hide several
        // times for one link.
        wvShopping.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pbLoad.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbLoad.setVisibility(View.GONE);
            }
        });

        String link = getIntent().getStringExtra("link");
        // An empty extra counts the same as a missing one and opens the shop's main address.
        if (link == null || link.isEmpty()) {
            link = getResources().getString(R.string.shopping);
        }

        // Being offline only raises a warning, and the load is still tried, so the WebView shows
        // its own error page.
        if (!Utilities.verifyConnection(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
        wvShopping.loadUrl(link);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen, and true marks it as handled.
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Each press goes back one page in the WebView's history, and only an empty history closes
        // the screen.
        if (wvShopping.canGoBack()) {
            wvShopping.goBack();
        } else {
            backScreen();
        }
    }

    private void backScreen() {
        finish();
        // Called right after finish, this sets the exit animation of this screen.
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }
}
