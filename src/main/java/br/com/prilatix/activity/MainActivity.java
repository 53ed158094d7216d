/*
 * Runs the app's main screen after login: it restores or saves the logged-in user, fills the
 * navigation drawer header, and swaps content fragments into one container as drawer items or
 * notification categories are picked. onCreate has to finish the login check before anything reads
 * resultLoginEntity, because the header, the professional prompt and the menu hiding all
 * dereference it. selectFragment only stores the screen title in the static mainTitle, and the
 * drawer toggle copies it into tvMainTitle whenever the drawer opens or closes. Three AsyncTasks
 * make network calls off the main thread and act on their results in onPostExecute: a version
 * check that can open a store dialog, an FCM id upload that clears its pending flag on success,
 * and a profile reload after editing.
 */
package br.com.prilatix.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.entity.ProfileByIdEntity;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.ResultLoginEntity;
import br.com.prilatix.entity.ResultStringEntity;
import br.com.prilatix.fragment.BlogFragment;
import br.com.prilatix.fragment.GardenCollectionFragment;
import br.com.prilatix.fragment.HomeFragment;
import br.com.prilatix.fragment.IamProfessionalFragment;
import br.com.prilatix.fragment.RegionProfessionalFragment;
import br.com.prilatix.fragment.SearchSpecieFragment;
import br.com.prilatix.fragment.SuggestionClaimFragment;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.Utilities;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set near the end of onCreate, after the first fragment is chosen. onDestroy clears it only
     * if it still refers to this instance, so a newer instance's reference survives an older one
     * being destroyed.
     */
    public static MainActivity main;
    /**
     * Static, so it holds the title view of the most recently created instance; the drawer
     * callbacks and openScreenWhenNotified write to it.
     */
    public static TextView tvMainTitle;
    private TextView tvFirstLetter, tvNickName, tvEmail;
    private CircleImageView cimUser;
    /**
     * Logged-in user, shared statically. It comes from the launching intent or from the JSON saved
     * under userOnline, and the header, the menu hiding and the professional checks all read it.
     */
    public static ResultLoginEntity resultLoginEntity;
    private SharedPreferences preferences;
    /**
     * Read from preferences in onCreate. token is sent as the Authentication header by the FCM
     * upload and the profile reload.
     */
    private String token, FCMID;
    /**
     * When this is true and an FCM id is stored, onCreate uploads the id; only a success code from
     * the server clears the stored flag.
     */
    private boolean FCMIDMustChange;
    private LinearLayout llMenuTopRight;
    /**
     * Back-press countdown: 1 means the next back press only warns, 0 means it leaves the
     * activity.
     */
    private int closeSignal = 1;
    private ImageView imgNavHeader;
    private String category;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private Tracker tracker;
    private String versionName;
    /**
     * Passed to GardenCollectionFragment; openScreenWhenNotified sets it to kitchenGarden, and
     * selectFragment puts it back to this default right after use.
     */
    private String identifyGarden = "nothing";
    /**
     * Static title of the current screen, written by selectFragment and copied into tvMainTitle by
     * the drawer open and close callbacks.
     */
    private static String mainTitle = "Meu Jardim";
    /**
     * Garden id from the launching intent's id extra; it is handed once to
     * GardenCollectionFragment and then cleared.
     */
    private String idGarden;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so its font settings reach every view this activity
        // inflates; this has to happen here, before onCreate inflates the layout.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised up front because the logout confirmation later calls
        // LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The category and id extras come from a notification launch; category is handled by
        // openScreenWhenNotified at the end of onCreate.
        category = getIntent().getStringExtra("category");
        idGarden = getIntent().getStringExtra("id");
        Utilities.loadImageLoaderConfigs(getApplicationContext());
        tracker = Utilities.getTrackerGA(getApplicationContext(), "TELA PRINCIPAL");

        // Hard-coded app version, compared only by string equality with the value the server
        // returns in AsyncCheckVersionApp.
        versionName = "1.6";
        tvFirstLetter = (TextView) findViewById(R.id.tvFirstLetter);
        tvMainTitle = (TextView) findViewById(R.id.tvMainTitle);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerLayout = navigationView.getHeaderView(0);
        tvNickName = (TextView) headerLayout.findViewById(R.id.tvNickName);
        tvEmail = (TextView) headerLayout.findViewById(R.id.tvEmail);
        cimUser = (CircleImageView) headerLayout.findViewById(R.id.cimUser);
        imgNavHeader = (ImageView) headerLayout.findViewById(R.id.imgNavHeader);
        Random rand = new Random();
        // nextInt(3) yields 0, 1 or 2, so one of the first three header images is picked at random
        // each time the activity is created.
        int random = rand.nextInt(3);
        imgNavHeader.setImageResource(Constants.LIST_NAVHEADER[random]);
        imageLoader = ImageLoader.getInstance();
        // While loading, the launcher icon is shown; on failure or an empty URI, the generic user
        // icon. Images are cached in memory and on disk, so the avatar is not fetched again on
        // every header refresh.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .showImageOnFail(R.drawable.icon_user)
                .showImageForEmptyUri(R.drawable.icon_user)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);


        // The version check runs only when a connection is found. Otherwise a toast reports it,
        // and the rest of setup still goes ahead.
        if (Utilities.verifyConnection(getApplicationContext())) {
            new AsyncCheckVersionApp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }


        token = preferences.getString("userToken", null);
        FCMID = preferences.getString("userFCMID", null);
        FCMIDMustChange = preferences.getBoolean("userFCMIDMustChange", false);

        resultLoginEntity = (ResultLoginEntity) getIntent().getSerializableExtra("resultLoginEntity");

        // A login passed in the intent wins. It is serialised to JSON and saved with its token, so
        // a later launch without extras can restore it.
        if (resultLoginEntity != null) {
            String userJson = new Gson().toJson(resultLoginEntity);
            // commit writes synchronously, so the token read back just below is already the new
            // one.
            preferences.edit().putString("userOnline", userJson).putString("userToken", resultLoginEntity.getToken()).commit();
            loadInformationUser();
            token = preferences.getString("userToken", null);
        } else {
            // With no login in the intent, the user saved by an earlier launch is parsed back from
            // JSON.
            String jsonResult = preferences.getString("userOnline", null);
            if (jsonResult != null) {
                resultLoginEntity = new Gson().fromJson(jsonResult, ResultLoginEntity.class);
                loadInformationUser();
            } else {
                // With no login anywhere, both keys are cleared, the welcome screen starts and
                // onCreate returns early. That early return keeps the code below from
                // dereferencing a null resultLoginEntity.
                preferences.edit().putString("userOnline", null).putString("userToken", null).commit();
                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                return;
            }
        }

        // Users flagged for professional insertion go straight to registration. Its result comes
        // back through onActivityResult under the same request code the drawer item uses.
        if (resultLoginEntity.getUsuario().isInsertProfessional()) {
            Intent intent = new Intent(MainActivity.this, NewProfessionalActivity.class);
            intent.putExtra("isInsert", true);
            startActivityForResult(intent, Constants.REQUEST_CODE_SUCCESS_NEW_PROFESSIONAL);
            overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
        }
        llMenuTopRight = (LinearLayout) findViewById(R.id.llMenuTopRight);
        // Tapping the top-right area opens a dropdown with notification, profile and logout
        // entries. A fresh PopupWindow is built on every tap, and each handler dismisses it after
        // acting.
        llMenuTopRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popupView = getLayoutInflater().inflate(R.layout.dialog_menu_profile, null);
                final PopupWindow popup = new PopupWindow(llMenuTopRight.getContext());
                popup.setContentView(popupView);
                popup.setWidth(ActionBar.LayoutParams.WRAP_CONTENT);
                popup.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
                // Outside-touchable together with a background drawable lets a tap outside the
                // popup dismiss it; focusable lets it receive the back key.
                popup.setOutsideTouchable(true);
                popup.setFocusable(true);
                popup.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
                popup.setAnimationStyle(R.style.AnimationDropdown);
                // Anchored below llMenuTopRight and pulled up by 36 pixels so it overlaps the
                // anchor.
                popup.showAsDropDown(llMenuTopRight, 0, -36);
                LinearLayout llProfile = (LinearLayout) popupView.findViewById(R.id.llPerfil);
                LinearLayout llSair = (LinearLayout) popupView.findViewById(R.id.llSair);
                LinearLayout llNotification = (LinearLayout) popupView.findViewById(R.id.llNotification);

                llNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        tracker.send(new HitBuilders.EventBuilder().setCategory("NOTIFICACAO").setAction("ABRIR").setLabel("ABRIR TELA DE NOTIFICACOES").setValue(1).build());
                        popup.dismiss();
                    }
                });

                llProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                        // Profile editing is started for a result so that, when it reports a
                        // change, onActivityResult can reload the header through AsyncProfileById.
                        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_PROFILE);
                        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                        tracker.send(new HitBuilders.EventBuilder().setCategory("PERFIL USUARIO").setAction("ABRIR").setLabel("ABRIR TELA PERFIL DE USUARIO").setValue(1).build());
                        popup.dismiss();
                    }
                });

                llSair.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout asks for confirmation first. The dropdown is dismissed at once,
                        // while the decision dialog stays until OK or Cancel is tapped.
                        final Dialog dialog = Utilities.getDialogMessageDecision(MainActivity.this, "Logout", "Tem certeza que deseja sair do aplicativo?");
                        dialog.show();
                        TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);

                        tvOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The Facebook session is ended before Utilities.logout is called
                                // with this screen's preferences.
                                LoginManager.getInstance().logOut();
                                Utilities.logout(preferences, MainActivity.this);
                            }
                        });

                        tvCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        popup.dismiss();
                    }
                });
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's menu icon. Its overrides rewrite the title
        // from mainTitle on each open and close, which is how a title stored by selectFragment
        // reaches the screen.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {


            public void onDrawerClosed(View view) {
                System.out.println("CLOSED");
                super.onDrawerClosed(view);
                tvMainTitle.setText(MainActivity.mainTitle);
            }

            public void onDrawerOpened(View drawerView) {
                System.out.println("OPENED");
                super.onDrawerOpened(drawerView);
                tvMainTitle.setText(MainActivity.mainTitle);
            }
        };

        drawer.setDrawerListener(toggle);
        // syncState, called after the listener is set, aligns the toolbar icon with the drawer's
        // current open or closed state.
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // -1 hits the default branch, so Home is shown at startup without sending an analytics
        // event.
        selectFragment(-1);
        main = this;
        // A notification category is handled after the default Home fragment is set, so its screen
        // replaces Home.
        if (category != null && !category.isEmpty()) {
            openScreenWhenNotified(category);
        }

        // The FCM id is uploaded only when one is stored and flagged as changed; otherwise no
        // request is made.
        if (FCMID != null && FCMIDMustChange) {
            new AsyncUpdateFCMID(token, FCMID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        hideItem();
    }

    /**
     * Fills the drawer header from resultLoginEntity. The name must be non-empty, since its first
     * character becomes the avatar letter. The photo is loaded only when an image URL is present;
     * otherwise the circle keeps whatever the layout sets.
     */
    private void loadInformationUser() {
        tvFirstLetter.setText(String.valueOf(resultLoginEntity.getUsuario().getName().charAt(0)));
        tvNickName.setText(resultLoginEntity.getUsuario().getName());
        tvEmail.setText(resultLoginEntity.getUsuario().getEmail());
        if (resultLoginEntity.getUsuario().getImagem() != null) {
            imageLoader.displayImage(resultLoginEntity.getUsuario().getImagem(), cimUser, displayImageOptions);
        }
    }

    /**
     * Maps a screen number to a fragment, an analytics event and a stored title. Cases 3 and 9
     * build the same fragment. Case 8 opens the shop activity instead and leaves fragment null, so
     * no transaction runs and mainTitle keeps its previous value. Any other number, such as -1,
     * shows Home without an event. The title view is not touched here; it changes on the next
     * drawer open or close, or when the caller sets it.
     */
    public final void selectFragment(int id) {
        Fragment fragment;
        switch (id) {
            case 1:
                fragment = new HomeFragment();
                this.mainTitle = "Home";
                tracker.send(new HitBuilders.EventBuilder().setCategory("HOME").setAction("ABRIR").setLabel("ABRIR TELA HOME").setValue(1).build());
                break;
            case 2:
                fragment = new GardenCollectionFragment(identifyGarden, (idGarden == null) ? null : idGarden);
                // A notified garden or tab is opened once; later selections open the plain collection.
                identifyGarden = "nothing";
                idGarden = null;
                tracker.send(new HitBuilders.EventBuilder().setCategory("JARDINS E HORTAS").setAction("ABRIR").setLabel("ABRIR TELA JARDINS E HORTAS").setValue(1).build());
                this.mainTitle = "Jardins e Hortas";
                break;
            case 3:
                fragment = new RegionProfessionalFragment();
                tracker.send(new HitBuilders.EventBuilder().setCategory("PROFISSIONAIS DA REGIÃO").setAction("ABRIR").setLabel("ABRIR TELA PROFISSIONAIS DA REGIÃO").setValue(1).build());
                this.mainTitle = "Profissionais da Região";
                break;
            case 4:
                fragment = new IamProfessionalFragment();
                tracker.send(new HitBuilders.EventBuilder().setCategory("PERFIL PROFISSIONAL").setAction("ABRIR").setLabel("ABRIR TELA SOU PROFISSIONAL").setValue(1).build());
                this.mainTitle = "Sou Profissional";
                break;
            case 5:
                fragment = new SearchSpecieFragment();
                tracker.send(new HitBuilders.EventBuilder().setCategory("ENCONTRAR ESPECIES").setAction("ABRIR").setLabel("ABRIR TELA ENCONTRAR ESPECIES").setValue(1).build());
                this.mainTitle = "Filtrar Espécies";
                break;
            case 6:
                fragment = new BlogFragment();
                tracker.send(new HitBuilders.EventBuilder().setCategory("BLOG").setAction("ABRIR").setLabel("ABRIR TELA BLOG MEU JARDIM").setValue(1).build());
                this.mainTitle = "Dicas e Blog";
                break;
            case 7:
                fragment = new SuggestionClaimFragment();
                tracker.send(new HitBuilders.EventBuilder().setCategory("SUGESTÕES E RECLAMAÇÕES").setAction("ABRIR").setLabel("ABRIR TELA SUGESTÕES E RECLAMAÇÕES").setValue(1).build());
                this.mainTitle = "Sugestões e Reclamações";
                break;
            case 8:
                fragment = null;
                Intent intent = new Intent(MainActivity.this, ShoppingMyGardenActivity.class);
                startActivityForResult(intent, Constants.REQUEST_CODE_SHOPPING_MY_GARDEN);
                tracker.send(new HitBuilders.EventBuilder().setCategory("LOJA MEU JARDIM").setAction("ABRIR").setLabel("ABRIR WEBVIEW LOJA MEU JARDIM").setValue(1).build());
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            break;
            case 9:
                fragment = new RegionProfessionalFragment();
                tracker.send(new HitBuilders.EventBuilder().setCategory("PROFISSIONAIS DA REGIÃO").setAction("ABRIR").setLabel("ABRIR TELA PROFISSIONAIS DA REGIÃO").setValue(1).build());
                this.mainTitle = "Profissionais da Região";
                break;
            default:
                fragment = new HomeFragment();
                this.mainTitle = "Home";
                break;
        }
        // replace removes whatever fragment sits in frameContainer. Nothing is added to the back
        // stack, so back never returns to the previous screen and goes to onBackPressed's exit
        // countdown instead.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().setCustomAnimations(R.anim.animation_transition_1, R.anim.animation_transition_2).replace(R.id.frameContainer, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (closeSignal == 0) {
                super.onBackPressed();
            } else {
                closeSignal--;
                Toast.makeText(getApplicationContext(), "Aperte voltar novamente para fechar o aplicativo!", Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                // After Constants.CLOSE_SIGNAL milliseconds the countdown returns to 1. A second
                // press later than that only warns again instead of leaving.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeSignal = 1;
                    }
                }, Constants.CLOSE_SIGNAL);
            }
        }
    }

    /**
     * A non-null balance marks the user as a professional here, and for such users the home entry
     * is hidden from the drawer menu. onActivityResult hides the same entry after a successful
     * registration.
     */
    private void hideItem() {
        if (resultLoginEntity.getUsuario().getBalance() != null) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView.getMenu();
            nav_Menu.findItem(R.id.home).setVisible(false);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.home:
                selectFragment(1);
                break;
            case R.id.meusJardins:
                selectFragment(2);
                break;
            case R.id.blog:
                selectFragment(6);
                break;
            case R.id.AmProfessional:

                // Professionals go to their dashboard. Anyone else goes to registration, whose
                // result is handled under request code 6000.
                if (resultLoginEntity.getUsuario().getBalance() != null) {
                    selectFragment(4);
                } else {
                    tracker.send(new HitBuilders.EventBuilder().setCategory("PERFIL PROFISSIONAL").setAction("ABRIR").setLabel("CADASTRAR PERFIL PROFISSIONAL").setValue(1).build());
                    Intent intent = new Intent(MainActivity.this, NewProfessionalActivity.class);
                    startActivityForResult(intent, Constants.REQUEST_CODE_SUCCESS_NEW_PROFESSIONAL);
                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                }

                break;
            case R.id.searchSpecie:
                selectFragment(5);
                break;
            case R.id.regionProfessional:
                selectFragment(9);
                break;
            case R.id.suggestions:
                selectFragment(7);
                break;
            case R.id.shopping:
                selectFragment(8);
                break;
            default:
                selectFragment(1);
                break;
        }
        // The drawer closes whichever branch ran, including the one that starts registration, so
        // its close callback writes mainTitle into the title view.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Sends the stored FCM id to the server as a form field in a PUT, authenticated with the
     * user's token. As an inner class it writes this activity's preferences when the result
     * arrives.
     */
    class AsyncUpdateFCMID extends AsyncTask<Void, Void, SimpleResultEntity> {

        String token;
        String fcmID;

        public AsyncUpdateFCMID(String token, String fcmID) {
            this.token = token;
            this.fcmID = fcmID;
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity simpleResultEntity = null;
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody body = new FormBody.Builder().add("fcmId", fcmID).build();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.updateFCMID))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .put(body)
                        .build();
                // execute blocks the background thread until the response or an IOException
                // arrives.
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) return null;
                // The body is closed in finally so the connection is released even when Gson fails
                // to parse it.
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                    simpleResultEntity = new Gson().fromJson(inputStreamReader, SimpleResultEntity.class);
                } finally {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return simpleResultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity simpleResultEntity) {
            super.onPostExecute(simpleResultEntity);
            if (simpleResultEntity == null) {
                System.out.println("ERRO TRATAR");
                return;
            }
            // Only code 0 clears the pending flag. Any other code leaves it set, so the next
            // onCreate sends the id again.
            switch (simpleResultEntity.getCode()) {
                case 0:
                    preferences.edit().putBoolean("userFCMIDMustChange", false).commit();
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Fetches the current version string from the server and compares it with versionName. Any
     * difference opens the blocking update dialog.
     */
    class AsyncCheckVersionApp extends AsyncTask<Void, Void, ResultStringEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultStringEntity doInBackground(Void... params) {
            ResultStringEntity stringEntity = null;
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.checkVersion))
                        .addHeader("Content-Type", "application/json")
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) return null;
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                    stringEntity = new Gson().fromJson(inputStreamReader, ResultStringEntity.class);
                } finally {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return stringEntity;
        }

        @Override
        protected void onPostExecute(ResultStringEntity resultEntity) {
            super.onPostExecute(resultEntity);
            // A null result, a non-zero code or an equal string leaves the screen alone. For
            // example, a server value of 1.7 against versionName 1.6 differs and opens the dialog;
            // 1.5 would open it too, since only equality is tested.
            if (resultEntity != null && resultEntity.getCode() == 0) {
                if (!resultEntity.getValue().equals(versionName)) {
                    getNeedUpdate();
                }
            }
        }
    }

    /**
     * Shows the update prompt. Cancel just closes it; OK tries to open this app's store page and
     * finish this activity.
     */
    private void getNeedUpdate() {
        final Dialog dialog = new Dialog(MainActivity.this);
        // The back key and outside taps cannot close the dialog, so only its two buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_check_version);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
        dialog.show();
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent i;
                PackageManager manager = getPackageManager();
                final String appPackageName = getPackageName();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The market URI is used only to ask the package manager which activities could
                // show this app's store page.
                intent.setData(Uri.parse("market://details?id=" + appPackageName));
                List<ResolveInfo> otherApps = manager.queryIntentActivities(intent, 0);
                // For each resolver whose activity class name contains com.google.android, the
                // store page is started explicitly on that component as a launcher-style intent in
                // a new task, and this activity is finished. If none matches, OK only closes the
                // dialog and the screen stays open.
                for (int i2 = 0; i2 < otherApps.size(); i2++) {
                    ResolveInfo otherApp = otherApps.get(i2);
                    if (otherApp.activityInfo.name.contains("com.google.android")) {
                        ActivityInfo otherAppActivity = otherApp.activityInfo;
                        ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                        i = new Intent(Intent.ACTION_MAIN, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        i.setComponent(componentName);
                        startActivity(i);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Opens the screen for a notification category string; any value other than those listed does
     * nothing.
     */
    private void openScreenWhenNotified(String category) {
        switch (category) {
            case "1":
                // Category 1 starts ProfessionalProfileActivity over the Home fragment that
                // onCreate already showed.
                Intent intent = new Intent(MainActivity.this, ProfessionalProfileActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                break;
            case "2":
                // The title is set directly because no drawer event follows to copy mainTitle into
                // the view.
                tvMainTitle.setText("Jardins e Hortas");
                selectFragment(2);
                break;
            case "3":
                tvMainTitle.setText("Sugestões e Reclamações");
                selectFragment(7);
                break;
            case "5":
                tvMainTitle.setText("Filtrar Espécies");
                selectFragment(5);
                break;
            case "6":
                tvMainTitle.setText("Jardins e Hortas");
                // Must be set before selectFragment(2), because that case passes identifyGarden to
                // GardenCollectionFragment.
                identifyGarden = "kitchenGarden";
                selectFragment(2);
                break;
            case "7":
                tvMainTitle.setText("Profissionais da Região");
                selectFragment(3);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen-view hit is sent on every start, so returning from another activity counts
        // again.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        // The identity check keeps an older instance, destroyed after a newer one was created,
        // from clearing the newer reference.
        if (main == this) {
            main = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUEST_CODE_SUCCESS_NEW_PROFESSIONAL:
                if (resultCode == Constants.RESULT_CODE_NEW_PROFESSIONAL) {
                    Intent intent = new Intent(MainActivity.this, ProfessionalProfileActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                    Menu nav_Menu = navigationView.getMenu();
                    nav_Menu.findItem(R.id.home).setVisible(false);
                    // The break sits inside the if. With another result code, control falls into
                    // the edit-profile case, whose own result-code check then decides whether to
                    // reload.
                    break;
                }
            case Constants.REQUEST_CODE_EDIT_PROFILE:
                if (resultCode == Constants.RESULT_CODE_BACK_LIST) {
                    new AsyncProfileById().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the user's profile with the stored token after editing and refreshes the drawer
     * header from it.
     */
    class AsyncProfileById extends AsyncTask<Void, Void, ResultWithContentEntity<ProfileByIdEntity>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultWithContentEntity<ProfileByIdEntity> doInBackground(Void... params) {
            ResultWithContentEntity<ProfileByIdEntity> resultWithContentEntity = null;
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.profileById))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (response == null) return null;
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(response.body().byteStream());
                    // The anonymous TypeToken subclass keeps the full generic type, which Gson
                    // needs to build ProfileByIdEntity as the content instead of a plain map.
                    Type type = new TypeToken<ResultWithContentEntity<ProfileByIdEntity>>() {
                    }.getType();
                    resultWithContentEntity = (ResultWithContentEntity<ProfileByIdEntity>) new Gson().fromJson(inputStreamReader, type);
                } finally {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultWithContentEntity;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<ProfileByIdEntity> resultWithContentEntity) {
            super.onPostExecute(resultWithContentEntity);
            // Only the avatar letter, the name and the photo are refreshed; the email line and
            // resultLoginEntity keep their old values. The new name has to be non-empty for
            // charAt(0).
            if (resultWithContentEntity != null && resultWithContentEntity.getCode() == 0) {
                tvFirstLetter.setText(String.valueOf(resultWithContentEntity.getResult().getName().charAt(0)));
                tvNickName.setText(resultWithContentEntity.getResult().getName());
                if (resultWithContentEntity.getResult().getPhoto() != null) {
                    imageLoader.displayImage(resultWithContentEntity.getResult().getPhoto(), cimUser, displayImageOptions);
                }
            }
        }
    }
}
