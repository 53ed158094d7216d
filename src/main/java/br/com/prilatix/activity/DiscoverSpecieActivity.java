/*
 * Shows a hub screen for identifying a species, with four tappable rows: an advanced filter, an
 * e-mail request, a Facebook group link and a help dialog. onCreate binds the rows and wires each
 * click. The filter and e-mail rows start their screen and finish this one, while the Facebook row
 * leaves this screen underneath. Back and the toolbar up arrow both go through backScreen, which
 * explicitly starts NewSpecieActivity rather than returning to whatever screen lies below.
 */
package br.com.prilatix.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.prilatix.R;
import br.com.prilatix.util.Utilities;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DiscoverSpecieActivity extends AppCompatActivity {

    private LinearLayout llAdvancedFilter;
    private LinearLayout llSendEmail;
    private LinearLayout llFacebookCommunity;
    private LinearLayout llDoubtFace;
    private TextView tvTitle;
    /**
     * Sent under the "VALUE" extra to the e-mail screen; the vegetable hub sends a different value
     * through the same key.
     */
    private String value = "especie";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_specie);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the toolbar up arrow; pressing it reaches onOptionsItemSelected and is handled
        // exactly like the back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        llAdvancedFilter = (LinearLayout) findViewById(R.id.llAdvancedFilter);
        llSendEmail = (LinearLayout) findViewById(R.id.llSendEmail);
        llFacebookCommunity = (LinearLayout) findViewById(R.id.llFacebookCommunity);
        llDoubtFace = (LinearLayout) findViewById(R.id.llDoubtFace);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Descobrir Espécie");

        llAdvancedFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscoverSpecieActivity.this, AdvancedFilterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                // Finishing here removes this hub from the back stack, so the next screen replaces
                // it rather than sitting on top of it.
                finish();
            }
        });

        llSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscoverSpecieActivity.this, EmailToDiscoverActivity.class);
                intent.putExtra("VALUE", value);
                startActivity(intent);
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                finish();
            }
        });

        llFacebookCommunity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no finish() here: the app or browser opens above this screen, and
                // returning from it shows the hub again.
                Intent intent = getOpenFacebookIntent(getApplicationContext());
                startActivity(intent);
            }
        });

        llDoubtFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = Utilities.getDialogMessage(
                        DiscoverSpecieActivity.this,
                        "Tem dúvidas sobre espécies?",
                        "Saiba que temos um grupo no Facebook para lhe auxiliar! Clique no botão ao lado e te levaremos até lá.");
                dialog.show();
                // The OK view comes from the dialog layout supplied by Utilities.getDialogMessage;
                // its only action is to dismiss the dialog.
                TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                tvOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public Intent getOpenFacebookIntent(Context context) {
        Intent intent;
        try {
            // getPackageInfo throws when the Facebook app package is not installed, and the catch
            // below turns that into the web-page fallback; when the call succeeds, the app's own
            // URI scheme is used.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            //Trys to make intent with FB's URI
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/AppPrilaTix"));
        } catch (Exception e) {
            //catches and opens a url to the desired page
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/groups/AppPrilaTix"));
        }
        return intent;
    }

    /**
     * Returns true for any menu item, so every toolbar action, not only up, navigates back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    private void backScreen() {
        // Starts NewSpecieActivity explicitly instead of only finishing, so back has a fixed
        // target however this screen was reached; overridePendingTransition after startActivity
        // and finish replaces the default animation for this switch.
        Intent intent = new Intent(DiscoverSpecieActivity.this, NewSpecieActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

}
