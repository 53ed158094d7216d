/*
 * Shows a professional's profile photo above two tabs, "Dados" and "Galeria", built from the
 * DataProfessionalWithContactEntity passed as the "professional" intent extra. onCreate
 * initialises the image loader and hands the entity, tab titles and tab count to the pager
 * adapter. It then attaches the tab strip to the ViewPager and loads the photo. Toolbar and back
 * navigation both end in backScreen, which closes with a custom transition.
 */
package br.com.prilatix.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import br.com.prilatix.R;
import br.com.prilatix.adapter.ViewPager.ViewPagerProfessionalWithContactAdapter;
import br.com.prilatix.entity.ProfessionalRequest.DataProfessionalWithContactEntity;
import br.com.prilatix.helper.SlidingTabLayout;
import br.com.prilatix.helper.SlidingTabLayoutGarden;
import br.com.prilatix.util.Utilities;

import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DetailsProfessionalWithContactsActivity extends AppCompatActivity {

    private ImageView ivProfile;
    private ImageLoader imageLoader;
    private DataProfessionalWithContactEntity professionalWithContactEntity;
    //Componentes para implementar ViewPager
    private ViewPagerProfessionalWithContactAdapter adapter;
    private SlidingTabLayoutGarden tabs;
    /**
     * The number of titles must equal Numboftabs, since both go to the adapter together; here both
     * are two.
     */
    private CharSequence Titles[] = {"Dados", "Galeria"};
    private int Numboftabs = 2;
    private ViewPager pager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_professional_with_contacts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Carregando configurações da Universal Image
        Utilities.loadImageLoaderConfigs(this);
        imageLoader = ImageLoader.getInstance();

        //Recuperar o objeto profissional da lista
        professionalWithContactEntity = (DataProfessionalWithContactEntity) getIntent().getSerializableExtra("professional");

        //Assiciando o Adapter a ViewPager
        adapter = new ViewPagerProfessionalWithContactAdapter(getSupportFragmentManager(), Titles, Numboftabs, professionalWithContactEntity);
        //setando o adapter da viewPager
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        //vinculando as tahbs
        tabs = (SlidingTabLayoutGarden) findViewById(R.id.tabs);
        // Gives each of the two tabs an equal share of the strip's width.
        tabs.setDistributeEvenly(true);

        //Setando cor das Tabs
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same indicator color is returned for every tab position.
                return getResources().getColor(R.color.tab_color);
            }
        });
        //Atribuindo a viewPager as Tabs
        tabs.setViewPager(pager);

        //Carregando a imagem do profissional
        ivProfile = (ImageView) findViewById(R.id.ivProfile);
        // With no image URL, ivProfile keeps whatever the layout sets.
        if (professionalWithContactEntity.getImage() != null) {
            imageLoader.displayImage(professionalWithContactEntity.getImage(), ivProfile);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up arrow, closes the screen.
        backScreen();
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen();
    }

    private void backScreen() {
        // Finishing first and then overriding the transition makes the close use the app's own
        // animations.
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }
}
