/*
 * Loads one plant species from a server by id, shows its details, and lets the user add it to or
 * remove it from favorites. onCreate reads the id and an optional list of popular names from the
 * launching intent, reads a stored user token, binds the views, and starts AsyncSpecieById when a
 * connection is available and an id was passed. A successful load stores the species in the shared
 * specieByIdEntity field and renders it with changeInformationSpecie, which makes visible only the
 * sections that have data. The favorite button reads that same field to choose between
 * AsyncFavoriteSpecie and AsyncDisfavorSpecie, so it does nothing until a load has succeeded. All
 * three tasks run on the thread-pool executor and send the token in an Authentication header.
 */
package br.com.prilatix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.Gallery.GardenGallerySpecieAdapter;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.SpecieVegetable.CategoryEntity;
import br.com.prilatix.entity.SpecieVegetable.ClimateEntity;
import br.com.prilatix.entity.SpecieVegetable.ColorEntity;
import br.com.prilatix.entity.SpecieVegetable.CountryOfOriginEntity;
import br.com.prilatix.entity.SpecieVegetable.DiseaseEntity;
import br.com.prilatix.entity.SpecieVegetable.GroundTypeEntity;
import br.com.prilatix.entity.SpecieVegetable.LuminosityEntity;
import br.com.prilatix.entity.SpecieVegetable.PopularNameEntity;
import br.com.prilatix.entity.SpecieVegetable.PragueEntity;
import br.com.prilatix.entity.SpecieVegetable.PruningEntity;
import br.com.prilatix.entity.SpecieVegetable.ReplantingEntity;
import br.com.prilatix.entity.SpecieVegetable.SeasonPruningEntity;
import br.com.prilatix.entity.SpecieVegetable.SpecieByIdEntity;
import br.com.prilatix.entity.SpecieVegetable.SubstractEntity;
import br.com.prilatix.entity.SpecieVegetable.VegetableCropCycleEntity;
import br.com.prilatix.entity.SpecieVegetable.VegetableEntity;
import br.com.prilatix.entity.SpecieVegetable.WaterNeedEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DetailsSpecieActivity extends AppCompatActivity {

    /**
     * Wraps the base context with Calligraphy before the activity uses it, so the library can
     * apply its fonts to the views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Single static species image, hidden once a loaded species has at least one gallery image
     * that the ViewPager shows instead.
     */
    private ImageView ivSpecie;
    /**
     * Its icon shows the current favorite state. It is disabled while a favorite or unfavorite
     * request is running.
     */
    private FloatingActionButton fabFavoriteSpecie;
    private ViewPager vpGallery;

    /**
     * Overlay shown while AsyncSpecieById is loading and hidden when its result arrives, whether
     * it succeeded or failed.
     */
    private LinearLayout llTransparenceLoad;

    /**
     * Species id from the "CODIGO" extra. It is appended to the species-by-id URL, and a null id
     * stops the initial load with an error toast.
     */
    private String id;
    /**
     * Names passed by the caller. They are used only for the title and the image's content
     * description, before any server data arrives.
     */
    private List<PopularNameEntity> popularNameEntities;

    /**
     * Each pair below is a section container, made visible by changeInformationSpecie when the
     * species has data for it, plus the TextView that receives the text.
     */
    private LinearLayout llScientificName;
    private TextView tvScientificName;

    private LinearLayout llPopularName;
    private TextView tvPopularName;

    private LinearLayout llCategory;
    private TextView tvCategory;

    private LinearLayout llSource;
    private TextView tvSource;

    private LinearLayout llClimate;
    private TextView tvClimate;

    private LinearLayout llSize;
    private TextView tvSize;

    private LinearLayout llLuminosity;
    private TextView tvLuminosity;

    private LinearLayout llWaterNeed;
    private TextView tvWaterNeed;

    private LinearLayout llColoringFlower;
    private TextView tvColoringFlower;

    private LinearLayout llColoringLeaf;
    private TextView tvColoringLeaf;

    private LinearLayout llGround;
    private TextView tvGround;

    private LinearLayout llPruningType;
    private TextView tvPruningType;

    private LinearLayout llNote;
    private TextView tvNote;

    private LinearLayout llPestType;
    private TextView tvPestType;

    private LinearLayout llDiseaseType;
    private TextView tvDiseaseType;

    /**
     * Unlike the other sections, this one has no TextView field; changeInformationSpecie looks up
     * its text view by id when rendering.
     */
    private LinearLayout llSubstract;

    /**
     * For the next four sections, the outer layout is made visible and one inflated row per list
     * entry is appended to the matching container.
     */
    private LinearLayout llSeasonPruning;
    private LinearLayout llContainerSeasonPruning;

    private LinearLayout llReplanting;
    private LinearLayout llContainerReplanting;

    private LinearLayout llVegetableCropCycle;
    private LinearLayout llContainerVegetableCropCycle;

    private LinearLayout llVegetableDetails;
    private LinearLayout llContainerVegetable;



    /**
     * The last species loaded successfully. It is null until AsyncSpecieById gets code 0 and is
     * replaced on each later success. The favorite tasks change its flag in place after a
     * confirmed response.
     */
    private SpecieByIdEntity specieByIdEntity ;

    private SharedPreferences preferences;
    /**
     * Read once in onCreate and null if no "userToken" entry exists. Each task receives it through
     * its constructor and sends it as the Authentication header.
     */
    private String token;

    /**
     * Gallery adapter, created again each time a species with images is rendered.
     */
    private GardenGallerySpecieAdapter adapter;

    /**
     * Setup runs in this order: layout and toolbar, intent extras, view binding, title, favorite
     * click handler, and finally the network load. The load comes last because its callbacks write
     * into the views bound above.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_specie);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Unchecked cast of an extra that may be absent. The null and empty cases are handled
        // where the title is chosen.
        popularNameEntities = (List<PopularNameEntity>) getIntent().getSerializableExtra("POPULARNAME");
        id = getIntent().getStringExtra("CODIGO");

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // The collapsing layout's own title is turned off, so the title set on the support toolbar
        // is the one shown.
        final CollapsingToolbarLayout collapsing = (CollapsingToolbarLayout) findViewById(R.id.lllteste);
        collapsing.setTitleEnabled(false);

        vpGallery = (ViewPager) findViewById(R.id.vpGallery);

        // Toolbar gets a solid background once the app bar is fully collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. It equals toolbar height minus collapsing height only at full
                // collapse. For example, with a collapsing height of 600 and a toolbar height of
                // 168, only an offset of -432 gives the solid color, and -431 stays transparent.
                if (verticalOffset == -collapsing.getHeight() + toolbar.getHeight()) {
                    toolbar.setBackgroundColor(Color.parseColor("#392a17"));

                } else {
                    toolbar.setBackgroundResource(android.R.color.transparent);
                }
            }
        });

        // getSupportActionBar is non-null here because setSupportActionBar was called with the
        // toolbar above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The preferences file name and the "userToken" key must match wherever the token is
        // written, or the token read here is null.
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        ivSpecie = (ImageView) findViewById(R.id.ivSpecie);
        fabFavoriteSpecie = (FloatingActionButton) findViewById(R.id.fabFavoriteSpecie);

        llScientificName = (LinearLayout) findViewById(R.id.llScientificName);
        tvScientificName = (TextView) findViewById(R.id.tvScientificName);

        llPopularName = (LinearLayout) findViewById(R.id.llPopularName);
        tvPopularName = (TextView) findViewById(R.id.tvPopularName);

        llCategory = (LinearLayout) findViewById(R.id.llCategory);
        tvCategory = (TextView) findViewById(R.id.tvCategory);

        llSource = (LinearLayout) findViewById(R.id.llSource);
        tvSource = (TextView) findViewById(R.id.tvSource);

        llClimate = (LinearLayout) findViewById(R.id.llClimate);
        tvClimate = (TextView) findViewById(R.id.tvClimate);

        llSize = (LinearLayout) findViewById(R.id.llSize);
        tvSize = (TextView) findViewById(R.id.tvSize);

        llLuminosity = (LinearLayout) findViewById(R.id.llLuminosity);
        tvLuminosity = (TextView) findViewById(R.id.tvLuminosity);

        llWaterNeed = (LinearLayout) findViewById(R.id.llWaterNeed);
        tvWaterNeed = (TextView) findViewById(R.id.tvWaterNeed);

        llColoringFlower = (LinearLayout) findViewById(R.id.llColoringFlower);
        tvColoringFlower = (TextView) findViewById(R.id.tvColoringFlower);

        llColoringLeaf = (LinearLayout) findViewById(R.id.llColoringLeaf);
        tvColoringLeaf = (TextView) findViewById(R.id.tvColoringLeaf);

        llPruningType = (LinearLayout) findViewById(R.id.llPruningType);
        tvPruningType = (TextView) findViewById(R.id.tvPruningType);

        llNote = (LinearLayout) findViewById(R.id.llNote);
        tvNote = (TextView) findViewById(R.id.tvNote);

        llPestType = (LinearLayout) findViewById(R.id.llPestType);
        tvPestType = (TextView) findViewById(R.id.tvPestType);

        llDiseaseType = (LinearLayout) findViewById(R.id.llDiseaseType);
        tvDiseaseType = (TextView) findViewById(R.id.tvDiseaseType);

        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);

        llSubstract = (LinearLayout) findViewById(R.id.llSubstract);
        llGround = (LinearLayout) findViewById(R.id.llGround);
        tvGround = (TextView) findViewById(R.id.tvGround);

        llReplanting = (LinearLayout) findViewById(R.id.llReplanting);
        llContainerReplanting = (LinearLayout) findViewById(R.id.llContainerReplanting);

        llSeasonPruning = (LinearLayout) findViewById(R.id.llSeasonPruning);
        llContainerSeasonPruning = (LinearLayout) findViewById(R.id.llContainerSeasonPruning);

        llContainerVegetableCropCycle = (LinearLayout) findViewById(R.id.llContainerVegetableCropCycle);
        llVegetableCropCycle = (LinearLayout) findViewById(R.id.llVegetableCropCycle);

        llContainerVegetable = (LinearLayout) findViewById(R.id.llContainerVegetable);
        llVegetableDetails = (LinearLayout) findViewById(R.id.llVegetableDetails);

        // The title is the first popular name from the intent when the list exists and has
        // entries; otherwise a fixed fallback title is used. The title is not changed after the
        // species loads.
        if (popularNameEntities != null){
            if (popularNameEntities.size() != 0){
                ivSpecie.setContentDescription(popularNameEntities.get(0).getName());
                setTitle(popularNameEntities.get(0).getName());
            } else {
                setTitle("Meu Jardim");
            }
        } else {
            setTitle("Meu Jardim");
        }

        fabFavoriteSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before a successful load are ignored, because both tasks build their URL
                // from the loaded species' id.
                if (specieByIdEntity == null)
                    return;
                // The current flag picks the direction. It changes only when a species is loaded
                // or when a favorite task receives code 0, so a failed request leaves the next tap
                // taking the same path.
                if (specieByIdEntity.isFavoriteSpecie()){
                    if (Utilities.verifyConnection(getApplicationContext()))
                        new AsyncDisfavorSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                } else {
                    if (Utilities.verifyConnection(getApplicationContext()))
                        new AsyncFavoriteSpecie(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The initial load needs both a connection and an id. Each missing one gets its own toast,
        // and nothing else retries it.
        if (Utilities.verifyConnection(getApplicationContext())){
            if (id != null)
                new AsyncSpecieById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao tentar visualizar os detalhes. Tente novamente mais tarde", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any selected menu item, including the toolbar's up arrow, closes the screen with the same
     * animation as the back button.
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

    /**
     * overridePendingTransition is called right after finish so the custom animation applies to
     * this activity's exit.
     */
    private void backScreen() {
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    /**
     * Requires specieByIdEntity to be non-null and the views to be bound; it is called from
     * AsyncSpecieById only for code 0. It only makes sections visible and appends rows; it does
     * not hide sections or clear containers.
     */
    @SuppressLint("SetTextI18n")
    public void changeInformationSpecie(){


        // Syncs the button icon with the loaded flag. After that, only the favorite tasks change
        // the icon.
        if (specieByIdEntity.isFavoriteSpecie()){
            fabFavoriteSpecie.setImageResource(R.drawable.ic_favorite_red);
        } else {
            fabFavoriteSpecie.setImageResource(R.drawable.ic_favorite_border_red);
        }


        // The gallery replaces the static image only when the list is non-null and has at least
        // one image; otherwise ivSpecie keeps whatever the layout shows.
        if (specieByIdEntity.getImage() != null && specieByIdEntity.getImage().size() != 0){
            ivSpecie.setVisibility(View.GONE);
            adapter = new GardenGallerySpecieAdapter(this, specieByIdEntity.getImage(), specieByIdEntity.getIdSpecie());
            vpGallery.setAdapter(adapter);
            // Whenever the adapter reports a data-set change, the species is fetched again, and
            // its result is rendered through AsyncSpecieById's code-0 path.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    new AsyncSpecieById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        // Shown only for a non-null, non-empty name.
        if (specieByIdEntity.getScientificName() != null && !specieByIdEntity.getScientificName().isEmpty()){
            llScientificName.setVisibility(View.VISIBLE);
            tvScientificName.setText(specieByIdEntity.getScientificName());
        }

        // These list getters are called without a null check, so they must return a list, possibly
        // empty. Each name is prefixed with ", " and replaceFirst removes the first separator. For
        // example, "A" and "B" become ", A, B" and then "A, B". If the first name is empty, ", ,
        // B" becomes ", B".
        if (!specieByIdEntity.getPopularNameEntities().isEmpty()){
            llPopularName.setVisibility(View.VISIBLE);
            String popularNameMount = "";
            for (PopularNameEntity popularNameEntity : specieByIdEntity.getPopularNameEntities()){
                popularNameMount = popularNameMount + ", " + popularNameEntity.getName();
            }
            popularNameMount = popularNameMount.replaceFirst(", ", "");
            tvPopularName.setText(popularNameMount);
        }

        // Countries of origin fill the source section and are joined the same way.
        if (!specieByIdEntity.getCountryOfOriginEntities().isEmpty()){
            llSource.setVisibility(View.VISIBLE);
            String sourceMount = "";
            for (CountryOfOriginEntity countryOfOriginEntity : specieByIdEntity.getCountryOfOriginEntities()){
                sourceMount = sourceMount + ", " + countryOfOriginEntity.getName();
            }
            sourceMount = sourceMount.replaceFirst(", ", "");
            tvSource.setText(sourceMount);
        }

        if (!specieByIdEntity.getClimateEntities().isEmpty()){
            llClimate.setVisibility(View.VISIBLE);
            String climateMount = "";
            for (ClimateEntity climateEntity : specieByIdEntity.getClimateEntities()){
                climateMount = climateMount + ", " + climateEntity.getName();
            }
            climateMount = climateMount.replaceFirst(", ", "");
            tvClimate.setText(climateMount);
        }

        // A size of 0 is treated as missing. Any other value is shown as the bare number, with no
        // unit added.
        if (specieByIdEntity.getSize() != 0){
            llSize.setVisibility(View.VISIBLE);
            tvSize.setText(String.valueOf(specieByIdEntity.getSize()));
        }

        if (!specieByIdEntity.getCategoryEntities().isEmpty()){
            llCategory.setVisibility(View.VISIBLE);
            String categoryMount = "";
            for (CategoryEntity categoryEntity : specieByIdEntity.getCategoryEntities()){
                categoryMount = categoryMount + ", " + categoryEntity.getName();
            }
            categoryMount = categoryMount.replaceFirst(", ", "");
            tvCategory.setText(categoryMount);
        }

        if (!specieByIdEntity.getLuminosityEntities().isEmpty()){
            llLuminosity.setVisibility(View.VISIBLE);
            String luminosityMount = "";
            for (LuminosityEntity luminosityEntity : specieByIdEntity.getLuminosityEntities()){
                luminosityMount = luminosityMount + ", " + luminosityEntity.getName();
            }
            luminosityMount = luminosityMount.replaceFirst(", ", "");
            tvLuminosity.setText(luminosityMount);
        }

        if (!specieByIdEntity.getWaterNeedEntities().isEmpty()){
            llWaterNeed.setVisibility(View.VISIBLE);
            String waterNeedMount = "";
            for (WaterNeedEntity waterNeedEntity : specieByIdEntity.getWaterNeedEntities()){
                waterNeedMount = waterNeedMount + ", " + waterNeedEntity.getName();
            }
            waterNeedMount = waterNeedMount.replaceFirst(", ", "");
            tvWaterNeed.setText(waterNeedMount);
        }

        // Flower and leaf colors both use ColorEntity but come from separate lists and go into
        // separate sections.
        if (!specieByIdEntity.getColorFlowerEntities().isEmpty()){
            llColoringFlower.setVisibility(View.VISIBLE);
            String colorFlowerMount = "";
            for (ColorEntity colorEntity : specieByIdEntity.getColorFlowerEntities()){
                colorFlowerMount = colorFlowerMount + ", " + colorEntity.getName();
            }
            colorFlowerMount = colorFlowerMount.replaceFirst(", ", "");
            tvColoringFlower.setText(colorFlowerMount);
        }

        if (!specieByIdEntity.getColorLeafEntities().isEmpty()){
            llColoringLeaf.setVisibility(View.VISIBLE);
            String colorLeafMount = "";
            for (ColorEntity colorEntity : specieByIdEntity.getColorLeafEntities()){
                colorLeafMount = colorLeafMount + ", " + colorEntity.getName();
            }
            colorLeafMount = colorLeafMount.replaceFirst(", ", "");
            tvColoringLeaf.setText(colorLeafMount);
        }


        if (!specieByIdEntity.getGroundTypeEntities().isEmpty()){
            llGround.setVisibility(View.VISIBLE);
            String groundMount = "";
            for (GroundTypeEntity groundTypeEntity : specieByIdEntity.getGroundTypeEntities()){
                groundMount = groundMount + ", " + groundTypeEntity.getName();
            }
            groundMount = groundMount.replaceFirst(", ", "");
            tvGround.setText(groundMount);
        }

        // The text view is found with findViewById on each render because there is no field for
        // it.
        if (!specieByIdEntity.getSubstractEntities().isEmpty()){
            llSubstract.setVisibility(View.VISIBLE);
            String substractMount = "";
            for (SubstractEntity substractEntity : specieByIdEntity.getSubstractEntities()){
                substractMount = substractMount + ", " + substractEntity.getName();
            }
            substractMount = substractMount.replaceFirst(", ", "");
            ((TextView) findViewById(R.id.tvSubstract)).setText(substractMount);
        }

        // Pruning entries, and disease entries below, are joined using getNameType rather than
        // getName.
        if (!specieByIdEntity.getPruningEntities().isEmpty()){
            llPruningType.setVisibility(View.VISIBLE);
            String pruningMount = "";
            for (PruningEntity pruningEntity : specieByIdEntity.getPruningEntities()){
                pruningMount = pruningMount + ", " + pruningEntity.getNameType();
            }
            pruningMount = pruningMount.replaceFirst(", ", "");
            tvPruningType.setText(pruningMount);
        }

        // Prague entries fill the pest section.
        if (!specieByIdEntity.getPragueEntities().isEmpty()){
            llPestType.setVisibility(View.VISIBLE);
            String pragueMount = "";
            for (PragueEntity pragueEntity : specieByIdEntity.getPragueEntities()){
                pragueMount = pragueMount + ", " + pragueEntity.getName();
            }
            pragueMount = pragueMount.replaceFirst(", ", "");
            tvPestType.setText(pragueMount);
        }

        if (!specieByIdEntity.getDiseaseEntities().isEmpty()){
            llDiseaseType.setVisibility(View.VISIBLE);
            String diseaseMount = "";
            for (DiseaseEntity diseaseEntity : specieByIdEntity.getDiseaseEntities()){
                diseaseMount = diseaseMount + ", " + diseaseEntity.getNameType();
            }
            diseaseMount = diseaseMount.replaceFirst(", ", "");
            tvDiseaseType.setText(diseaseMount);
        }

        // One row per season-pruning entry. Each row's parts are shown independently, based on
        // which fields are filled.
        if (!specieByIdEntity.getSeasonPruningEntities().isEmpty()){

            llSeasonPruning.setVisibility(View.VISIBLE);
            for (SeasonPruningEntity seasonPruningEntity : specieByIdEntity.getSeasonPruningEntities()){

                // Inflated without a parent, so any layout_ attributes on the row's root are
                // dropped and addView applies the container's default layout params.
                View pruning = getLayoutInflater().inflate(R.layout.layout_season_pruning_specie, null);
                llContainerSeasonPruning.addView(pruning);

                TextView tvTimeSeasonPruning = (TextView) pruning.findViewById(R.id.tvTimeSeasonPruning);
                LinearLayout llMonthDaySeasonPruning = (LinearLayout) pruning.findViewById(R.id.llMonthDaySeasonPruning);
                TextView tvMonthDay = (TextView) pruning.findViewById(R.id.tvMonthDay);
                // This local variable shadows the field of the same name and refers to the season
                // view inside the inflated row.
                LinearLayout llSeasonPruning = (LinearLayout) pruning.findViewById(R.id.llSeasonPruning);
                TextView tvSeasonPruning = (TextView) pruning.findViewById(R.id.tvSeasonPruning);
                TextView tvSeasonPruningSpecific = (TextView) pruning.findViewById(R.id.tvSeasonPruningSpecific);


                // The first true flag in this order wins: biYearly, yearly, monthly, weekly,
                // biweekly. If none is true, the frequency view keeps the visibility set in the
                // row layout.
                if (seasonPruningEntity.isBiYearly()){
                    tvTimeSeasonPruning.setVisibility(View.VISIBLE);
                    tvTimeSeasonPruning.setText("Bianual");
                } else if (seasonPruningEntity.isYearly()){
                    tvTimeSeasonPruning.setVisibility(View.VISIBLE);
                    tvTimeSeasonPruning.setText("Anual");
                } else if (seasonPruningEntity.isMonthly()){
                    tvTimeSeasonPruning.setVisibility(View.VISIBLE);
                    tvTimeSeasonPruning.setText("Mensal");
                } else if (seasonPruningEntity.isWeekly()){
                    tvTimeSeasonPruning.setVisibility(View.VISIBLE);
                    tvTimeSeasonPruning.setText("Semanal");
                } else if (seasonPruningEntity.isBiweekly()){
                    tvTimeSeasonPruning.setVisibility(View.VISIBLE);
                    tvTimeSeasonPruning.setText("Quinzenal");
                }

                // A day of 0 means no day. Month and day together give "<day> de <month>", for
                // example "15 de" followed by the month. Month alone shows the month, day alone
                // shows the number, and with neither the line stays as laid out.
                if (seasonPruningEntity.getMonth() != null && !seasonPruningEntity.getMonth().isEmpty()){
                    llMonthDaySeasonPruning.setVisibility(View.VISIBLE);
                    if (seasonPruningEntity.getDay() != 0){
                        tvMonthDay.setText(String.valueOf(seasonPruningEntity.getDay()) + " de " + seasonPruningEntity.getMonth());
                    } else {
                        tvMonthDay.setText(seasonPruningEntity.getMonth());
                    }

                } else {
                    if (seasonPruningEntity.getDay() != 0){
                        llMonthDaySeasonPruning.setVisibility(View.VISIBLE);
                        tvMonthDay.setText(String.valueOf(seasonPruningEntity.getDay()));
                    }
                }

                if (seasonPruningEntity.getSeason() != null && !seasonPruningEntity.getSeason().isEmpty()){
                    llSeasonPruning.setVisibility(View.VISIBLE);
                    tvSeasonPruning.setText(seasonPruningEntity.getSeason());
                }

                // The value of getIdSeasonPruning is shown as text exactly as received.
                if (seasonPruningEntity.getIdSeasonPruning() != null && !seasonPruningEntity.getIdSeasonPruning().isEmpty()){
                    tvSeasonPruningSpecific.setVisibility(View.VISIBLE);
                    tvSeasonPruningSpecific.setText(seasonPruningEntity.getIdSeasonPruning());
                }


            }
        }

        // One row per replanting entry.
        if (!specieByIdEntity.getReplantingEntities().isEmpty()){

            llReplanting.setVisibility(View.VISIBLE);
            for (ReplantingEntity replantingEntity : specieByIdEntity.getReplantingEntities()){

                View rep = getLayoutInflater().inflate(R.layout.layout_replanting_specie, null);
                llContainerReplanting.addView(rep);
                TextView tvTimeReplanting = (TextView) rep.findViewById(R.id.tvTimeReplanting);

                LinearLayout llSeasonReplanting = (LinearLayout) rep.findViewById(R.id.llSeasonReplanting);
                TextView tvSeasonReplanting = (TextView) rep.findViewById(R.id.tvSeasonReplanting);

                LinearLayout llMonthReplanting = (LinearLayout) rep.findViewById(R.id.llMonthReplanting);
                TextView tvMonthReplanting = (TextView) rep.findViewById(R.id.tvMonthReplanting);

                // Unlike the pruning row, the frequency label is always set here: one label when
                // isByYearly is true and the other label in every other case.
                if (replantingEntity.isByYearly())
                    tvTimeReplanting.setText("Bianual");
                else
                    tvTimeReplanting.setText("Perene");

                if (replantingEntity.getMonth() != null && !replantingEntity.getMonth().isEmpty()){
                    llMonthReplanting.setVisibility(View.VISIBLE);
                    tvMonthReplanting.setText(replantingEntity.getMonth());
                }

                if (replantingEntity.getSeason() != null && !replantingEntity.getSeason().isEmpty()){
                    llSeasonReplanting.setVisibility(View.VISIBLE);
                    tvSeasonReplanting.setText(replantingEntity.getSeason());
                }

            }
        }

        // Unlike the lists above, crop cycles are null-checked, so a missing list just leaves the
        // section as laid out.
        if (specieByIdEntity.getVegetableCropCycles() != null && !specieByIdEntity.getVegetableCropCycles().isEmpty()){

            llVegetableCropCycle.setVisibility(View.VISIBLE);
            for (VegetableCropCycleEntity vegetableCropCycle : specieByIdEntity.getVegetableCropCycles()){

                View cycle = getLayoutInflater().inflate(R.layout.layout_vegetable_crop_cycle, null);
                llContainerVegetableCropCycle.addView(cycle);

                LinearLayout llSeason = (LinearLayout) cycle.findViewById(R.id.llSeason);
                TextView tvSeason = (TextView) cycle.findViewById(R.id.tvSeason);

                LinearLayout llPeriodicDay = (LinearLayout) cycle.findViewById(R.id.llPeriodicDay);
                TextView tvPeriodicDay = (TextView) cycle.findViewById(R.id.tvPeriodicDay);

                if (vegetableCropCycle.getSeason() != null && !vegetableCropCycle.getSeason().isEmpty()){
                    llSeason.setVisibility(View.VISIBLE);
                    tvSeason.setText(vegetableCropCycle.getSeason());
                }

                // A period of 0 days is treated as missing.
                if (vegetableCropCycle.getPeriodDays() != 0){
                    llPeriodicDay.setVisibility(View.VISIBLE);
                    tvPeriodicDay.setText(String.valueOf(vegetableCropCycle.getPeriodDays()));
                }
            }
        }


        // One row per vegetable entry, null-checked like the crop cycles.
        if (specieByIdEntity.getVegetableEntities() != null && !specieByIdEntity.getVegetableEntities().isEmpty()){

            llVegetableDetails.setVisibility(View.VISIBLE);
            for (VegetableEntity vegetableEntity : specieByIdEntity.getVegetableEntities()){

                View vegetable = getLayoutInflater().inflate(R.layout.layout_line_details_vegetable, null);
                llContainerVegetable.addView(vegetable);
                LinearLayout llNumberOfSeeds = (LinearLayout) vegetable.findViewById(R.id.llNumberOfSeeds);
                TextView tvNumberOfSeeds = (TextView) vegetable.findViewById(R.id.tvNumberOfSeeds);

                LinearLayout llDiferential = (LinearLayout) vegetable.findViewById(R.id.llDiferential);
                TextView tvDiferential = (TextView) vegetable.findViewById(R.id.tvDiferential);

                // A seed count of 0 is treated as missing.
                if (vegetableEntity.getNumberSeeds() != 0){
                    llNumberOfSeeds.setVisibility(View.VISIBLE);
                    tvNumberOfSeeds.setText(String.valueOf(vegetableEntity.getNumberSeeds()));
                }

                if (vegetableEntity.getDifferential() != null && !vegetableEntity.getDifferential().isEmpty()){
                    llDiferential.setVisibility(View.VISIBLE);
                    tvDiferential.setText(vegetableEntity.getDifferential());
                }


            }
        }

        // Only null is checked here, so an empty note still makes the note section visible with
        // blank text.
        if (specieByIdEntity.getNote() != null){
            llNote.setVisibility(View.VISIBLE);
            tvNote.setText(specieByIdEntity.getNote());
        }



    }
    /**
     * Sends a POST for the loaded species' id and parses the reply as a SimpleResultEntity. On
     * code 0 it marks the species as favorite locally and updates the icon.
     */
    class AsyncFavoriteSpecie extends AsyncTask<Void, Void, SimpleResultEntity> {

        /**
         * Holds the token given at construction; it is not read again from the activity field.
         */
        String token;

        public AsyncFavoriteSpecie(String token){
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button keeps a second tap from starting another request. onPostExecute
            // re-enables it for every outcome, including failure.
            fabFavoriteSpecie.setEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {
            SimpleResultEntity entity;
            try {
                // The URL template comes from resources, and its {IDESPECIE} placeholder is
                // replaced with the loaded species' id, read on the background thread.
                String url = getResources().getString(R.string.favoriteSpecie);
                url = url.replace("{IDESPECIE}", specieByIdEntity.getIdSpecie());
                OkHttpClient client = new OkHttpClient();
                // OkHttp's post requires a body, so an empty form body is sent.
                FormBody formBody = new FormBody.Builder()
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();
                // A synchronous call, allowed here because doInBackground runs off the main
                // thread.
                Response response = client.newCall(request).execute();

                if (response == null){
                    entity = null;
                } else {
                    // The body is parsed whatever the HTTP status. A reply that is not valid JSON
                    // makes Gson throw, which the catch below turns into null.
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        entity = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        reader.close();
                    }
                }
            } catch (IOException e){
                e.printStackTrace();
                entity = null;
            } catch (Exception e){
                e.printStackTrace();
                entity = null;
            }
            return entity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            fabFavoriteSpecie.setEnabled(true);
            if (result == null){
                Toast.makeText(
                        getApplicationContext(), "Ocorreu um erro ao tentar favoritar a espécie, tente novamente!",
                        Toast.LENGTH_LONG).show();
            } else {
                // Code 0 is success. Codes 1 and 2 show the server's message. Any other code shows
                // nothing, but the button is still re-enabled.
                switch (result.getCode()){
                    case 0:
                        Toast.makeText(
                                getApplicationContext(), "Espécie favoritada com sucesso!",
                                Toast.LENGTH_LONG).show();

                        // The flag is updated locally, so the next tap takes the unfavorite path
                        // without reloading the species.
                        specieByIdEntity.setFavoriteSpecie(true);
                        fabFavoriteSpecie.setImageResource(R.drawable.ic_favorite_red);

                        break;
                    case 1:
                        Toast.makeText(
                                getApplicationContext(), result.getMessage(),
                                Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(
                                getApplicationContext(), result.getMessage(),
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Mirror of AsyncFavoriteSpecie: it sends a DELETE to the unfavorite URL, and on code 0 it
     * clears the favorite flag and restores the outline icon.
     */
    class AsyncDisfavorSpecie extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token;

        public AsyncDisfavorSpecie(String token){
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same disabling rule as the favorite task; onPostExecute re-enables the button for
            // every outcome.
            fabFavoriteSpecie.setEnabled(false);
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {
            SimpleResultEntity entity;
            try {
                // Uses the same {IDESPECIE} placeholder replacement as the favorite URL.
                String  url = getResources().getString(R.string.disfavorSpecie);
                url = url.replace("{IDESPECIE}", specieByIdEntity.getIdSpecie());
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .delete()
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null){
                    entity = null;
                } else {
                    // Parsed the same way as the favorite reply. A body that is not JSON ends as
                    // null through the catch blocks.
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        entity = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        reader.close();
                    }
                }
            } catch (IOException e){
                e.printStackTrace();
                entity = null;
            } catch (Exception e){
                e.printStackTrace();
                entity = null;
            }
            return entity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            // Re-enabled before the result is inspected, so the button works again even after an
            // error toast.
            fabFavoriteSpecie.setEnabled(true);
            if (result == null){
                Toast.makeText(
                        getApplicationContext(), "Ocorreu um erro ao tentar desfavoritar a espécie, tente novamente!",
                        Toast.LENGTH_LONG).show();
            } else {
                switch (result.getCode()){
                    case 0:
                        Toast.makeText(
                                getApplicationContext(), "Espécie removida dos favoritos!",
                                Toast.LENGTH_LONG).show();
                        // Local flag and icon change only on code 0; on other codes the species
                        // stays marked as favorite.
                        specieByIdEntity.setFavoriteSpecie(false);
                        fabFavoriteSpecie.setImageResource(R.drawable.ic_favorite_border_red);
                        break;
                    case 1:
                        Toast.makeText(
                                getApplicationContext(), result.getMessage(),
                                Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(
                                getApplicationContext(), result.getMessage(),
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * GETs the species by id and parses the reply into a generic result wrapper. On code 0 it
     * stores the species and renders it. Failures offer a retry that starts a new task with the
     * same token.
     */
    class AsyncSpecieById extends AsyncTask<Void, Void, ResultWithContentEntity<SpecieByIdEntity>>{

        String token;

        public AsyncSpecieById(String token){
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Covers the screen while loading. Each task shows the overlay, including retries and
            // the re-fetch triggered by the gallery adapter.
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ResultWithContentEntity<SpecieByIdEntity> doInBackground(Void... voids) {
            ResultWithContentEntity<SpecieByIdEntity> entity;
            try {
                OkHttpClient client = new OkHttpClient();
                // The id is appended directly to the resource string with no separator added, so
                // the resource must already end where the id begins.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.specieById) + id)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = client.newCall(request).execute();

                if (response == null){
                    entity = null;
                } else {
                    InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                    try {
                        // A TypeToken is needed because the generic parameter SpecieByIdEntity is
                        // erased at runtime and could not be recovered from a plain Class.
                        Type collectionType = new TypeToken<ResultWithContentEntity<SpecieByIdEntity>>() {
                        }.getType();
                        entity = new Gson().fromJson(reader, collectionType);
                    } finally {
                        reader.close();
                    }
                }
            } catch (IOException e){
                e.printStackTrace();
                entity = null;
            } catch (Exception e){
                e.printStackTrace();
                entity = null;
            }
            return entity;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<SpecieByIdEntity> result) {
            super.onPostExecute(result);
            // Hidden before the result is handled, so the overlay never stays up after an error.
            llTransparenceLoad.setVisibility(View.GONE);
            if (result == null){
                // The Snackbar is anchored on llCategory, which it uses only to find a parent view
                // to attach to. Its action starts a fresh task, because an AsyncTask instance
                // cannot be executed twice.
                Snackbar.make(llCategory, "Ocorreu um erro carregar as informações da espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AsyncSpecieById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();

            } else {
                // Code 0 stores and renders the species. Codes 1 and any unknown code offer a
                // retry. Code 2 shows the server's message with no retry.
                switch (result.getCode()){
                    case 0:
                        // The field must be assigned before the render call, because
                        // changeInformationSpecie and the favorite button both read it.
                        specieByIdEntity = result.getResult();
                        changeInformationSpecie();
                        break;
                    case 1:
                        Snackbar.make(llCategory, "Ocorreu um erro carregar as informações da espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncSpecieById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                    // This branch gives no way to retry, unlike the null, code 1 and unknown-code
                    // branches.
                    case 2:
                        Toast.makeText(
                                getApplicationContext(), result.getMessage(),
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Snackbar.make(llCategory, "Ocorreu um erro carregar as informações da espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncSpecieById(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                }
            }
        }
    }


}
