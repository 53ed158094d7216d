/*
 * Loads one species by the "idSpecie" intent extra and shows its images in a ViewPager, with the
 * first popular name as the title. AsyncListImages sends a GET to R.string.specieById plus the id
 * with the stored token, while a non-cancelable ProgressDialog blocks the screen. onPostExecute
 * dispatches on the result code. Each retry builds a fresh task, because an AsyncTask instance can
 * execute only once.
 */
package br.com.prilatix.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.Gallery.VisibilityImagesGallerySpecieAdapter;
import br.com.prilatix.entity.ResultDefault.ResultWithContentEntity;
import br.com.prilatix.entity.SpecieVegetable.PopularNameEntity;
import br.com.prilatix.entity.SpecieVegetable.SpecieByIdEntity;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VisibilityImagesSpeciesActivity extends AppCompatActivity {

    private String idSpecie;
    private SharedPreferences preferences;
    private String token = null;

    private ViewPager pager;
    private TextView tvTitle;

    //Imagens da espécie
    private VisibilityImagesGallerySpecieAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visibility_images_species);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Preferences = Banco de dados próprio
        preferences = getSharedPreferences("prilaTixPreferences", MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        pager = findViewById(R.id.vpGardenGallery);

        tvTitle = findViewById(R.id.tvTitle);

        idSpecie = getIntent().getStringExtra("idSpecie");

        // Offline, the screen shows only the noInternet toast and offers no retry.
        if (Utilities.verifyConnection(getApplicationContext()))
            new AsyncListImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

    }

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
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    class AsyncListImages extends AsyncTask<Void, Void, ResultWithContentEntity<SpecieByIdEntity>> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user; only onPostExecute closes it, so the
            // screen stays blocked until the request ends.
            pd = new ProgressDialog(VisibilityImagesSpeciesActivity.this);
            pd.setMessage("Aguarde...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        }

        @Override
        protected ResultWithContentEntity<SpecieByIdEntity> doInBackground(Void... voids) {
            ResultWithContentEntity<SpecieByIdEntity> result = null;

            try {
                OkHttpClient client = new OkHttpClient();
                // The id is appended directly with no separator, so the resource string must
                // already end where the id belongs; no body is sent, so OkHttp issues a GET.
                Request request = new Request.Builder().url(getResources().getString(R.string.specieById) + idSpecie).addHeader("Content-Type", "application/json").addHeader("Authentication", token).build();
                Response response = client.newCall(request).execute();

                if (response != null) {
                    try {
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        // A TypeToken keeps the generic argument so that Gson builds
                        // SpecieByIdEntity inside the wrapper; passing the raw wrapper class would
                        // lose it.
                        Type tipoRequest = new TypeToken<ResultWithContentEntity<SpecieByIdEntity>>() {
                        }.getType();
                        result = new Gson().fromJson(streamReader, tipoRequest);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ResultWithContentEntity<SpecieByIdEntity> result) {
            super.onPostExecute(result);
            // Dismissed before any branch, so every outcome unblocks the screen.
            Utilities.dismissDialog(pd);

            if (result == null) {
                Snackbar.make(pager, "Ocorreu um erro carregar as informações da espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        new AsyncListImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {
                // Code 0 shows the images, code 2 shows the server's message, and code 1 or any
                // other code offers a retry.
                switch (result.getCode()) {
                    case 0:
                        // Each success builds a new adapter from the returned image list and
                        // replaces the pager's previous one.
                        adapter = new VisibilityImagesGallerySpecieAdapter(VisibilityImagesSpeciesActivity.this, result.getResult().getImage());
                        pager.setAdapter(adapter);
                        // Whenever this adapter reports changed data, the whole species is fetched
                        // again, with a new task and dialog; each success attaches a new observer
                        // to its new adapter.
                        adapter.registerDataSetObserver(new DataSetObserver() {
                            @Override
                            public void onChanged() {
                                super.onChanged();
                                new AsyncListImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        // Takes the first popular name, so the response must contain at least one.
                        tvTitle.setText(((PopularNameEntity) result.getResult().getPopularNameEntities().get(0)).getName());
                        break;
                    case 1:
                        Snackbar.make(pager, "Ocorreu um erro carregar as informações da espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                new AsyncListImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                    case 2:
                        // Code 2 shows the message sent by the server and offers no retry.
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Snackbar.make(pager, "Ocorreu um erro carregar as informações da espécie.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                new AsyncListImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                }
            }
        }
    }
}
