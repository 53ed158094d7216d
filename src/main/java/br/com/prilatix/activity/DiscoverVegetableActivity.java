/*
 * Shows a hub screen for identifying a vegetable. It uses the same layout as the species hub and
 * differs only in its title, filter screen, e-mail value and back target. onCreate wires each of
 * the four rows: the advanced filter and e-mail rows open their screen and finish this one, the
 * community row opens the Facebook group in the app or a browser, and the help row shows a dialog.
 * Back and the toolbar up arrow both call backScreen, which starts NewVegetableActivity
 * explicitly.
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

public class DiscoverVegetableActivity extends AppCompatActivity {

    private LinearLayout llAdvancedFilter;
    private LinearLayout llSendEmail;
    private LinearLayout llFacebookCommunity;
    private LinearLayout llDoubtFace;
    private TextView tvTitle;
    /**
     * Passed under the "VALUE" extra; the species hub sends its own value through the same key to
     * the same e-mail screen.
     */
    private String value = "hortalica";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper must be applied here, before any view is inflated, for its fonts
        // to take effect.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the species layout, so every view id below comes from it and only the title text
        // set below differs.
        setContentView(R.layout.activity_discover_specie);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        llAdvancedFilter = (LinearLayout) findViewById(R.id.llAdvancedFilter);
        llSendEmail = (LinearLayout) findViewById(R.id.llSendEmail);
        llFacebookCommunity = (LinearLayout) findViewById(R.id.llFacebookCommunity);
        llDoubtFace = (LinearLayout) findViewById(R.id.llDoubtFace);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Descobrir Hortaliça");

        llAdvancedFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscoverVegetableActivity.this, AdvancedFilterVegetableActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                // Calling finish() after starting the filter screen keeps this hub off the back
                // stack.
                finish();
            }
        });

        llSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DiscoverVegetableActivity.this, EmailToDiscoverActivity.class);
                intent.putExtra("VALUE", value);
                startActivity(intent);
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                finish();
            }
        });

        llFacebookCommunity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built with the application context but started from the activity,
                // so no new-task flag is needed.
                Intent intent = getOpenFacebookIntent(getApplicationContext());
                startActivity(intent);
            }
        });

        llDoubtFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utilities.getDialogMessage supplies a dialog whose layout holds a tvOk view; the
                // listener set below only dismisses it.
                final Dialog dialog = Utilities.getDialogMessage(
                        DiscoverVegetableActivity.this,
                        "Tem dúvidas sobre hortaliças?",
                        "Saiba que temos um grupo no Facebook para lhe auxiliar! Clique no botão ao lado e te levaremos até lá.");
                dialog.show();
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
     * Any menu item, not just up, is treated as back and consumed by returning true.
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
        // Navigates to NewVegetableActivity instead of popping the back stack, then finishes this
        // hub, so back and up always lead to the same screen.
        Intent intent = new Intent(DiscoverVegetableActivity.this, NewVegetableActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

}
