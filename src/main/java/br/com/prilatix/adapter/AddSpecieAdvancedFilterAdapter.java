/*
 * Shows a list of species as rows with their popular names, scientific name and image, and lets
 * the user add one species to a garden. Tapping the image opens an image viewer and tapping the
 * row opens the details screen. In garden mode each row's add icon opens a dialog for planting
 * place, garden and quantity; validate checks those inputs and AsyncAddSpecieOnGarden posts them
 * to the server. Garden choices come from AsyncDropdownGarden, which fills gardenEntities behind
 * gardenAdapter. The token, selectionLocale, selectionGarden and etQuantity live in fields shared
 * by every row, the dialog and both tasks, so the task that fills the list must finish before a
 * garden can be chosen.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsSpecieActivity;
import br.com.prilatix.activity.NewSpecieActivity;
import br.com.prilatix.activity.VisibilityImagesSpeciesActivity;
import br.com.prilatix.adapter.SpinnerDropdown.SpinnerDropdownAdapter;
import br.com.prilatix.entity.ResultDefault.DropdownEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.ResultDropdownEntity;
import br.com.prilatix.entity.SpecieVegetable.PopularNameEntity;
import br.com.prilatix.entity.SpecieVegetable.ResultSpecie;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Rows report themselves disabled through isEnabled, so every tap is handled by listeners set on
 * child views inside getView rather than by the list's item click.
 */
public class AddSpecieAdvancedFilterAdapter extends BaseAdapter {

    private Activity act;
    /**
     * Read from the app's private preferences on each getView and sent as the Authentication
     * header by both tasks; it is null when no token was saved.
     */
    private String token;
    private List<ResultSpecie.SpecieEntity> specieEntities;
    private boolean isGarden;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private SharedPreferences preferences;
    /**
     * Rebuilt with a new adapter on every getView, so the dialog always binds whatever list and
     * adapter the most recent getView created.
     */
    private List<DropdownEntity> gardenEntities;
    private SpinnerDropdownAdapter gardenAdapter;
    /**
     * Assigned when a dialog opens; validate reads this field, so validate only works after the
     * add dialog has been shown.
     */
    private EditText etQuantity;
    //Layer filter
    private String selectionLocale;
    /**
     * Starts as "0", the same id as the garden placeholder entry, which validate treats as no
     * garden chosen; opening a new dialog does not reset it, only the garden spinner listener
     * changes it.
     */
    private String selectionGarden = "0";

    /**
     * The list is kept by reference and read by position on every bind and click; isGarden decides
     * whether the add icon is shown.
     */
    public AddSpecieAdvancedFilterAdapter(Activity act, List<ResultSpecie.SpecieEntity> specieEntities, boolean isGarden) {

        this.act = act;
        this.specieEntities = specieEntities;
        this.isGarden = isGarden;
    }

    @Override
    public int getCount() {

        return specieEntities.size();
    }

    @Override
    public Object getItem(int position) {

        return specieEntities.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, since the rows have no stable ids of their own.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused, so each row's
        // listeners capture only its own position.
        View view = act.getLayoutInflater().inflate(R.layout.layout_adapter_add_specie, null);

        preferences = act.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        // The dropdown task started after the view lookups fills this new list asynchronously and
        // then notifies this new adapter.
        gardenEntities = new ArrayList<>();
        gardenAdapter = new SpinnerDropdownAdapter(act, gardenEntities);

        ImageView cimSpecie = (ImageView) view.findViewById(R.id.cimSpecie);
        TextView tvPopularName = (TextView) view.findViewById(R.id.tvPopularName);
        TextView tvScientificName = (TextView) view.findViewById(R.id.tvScientificName);
        ImageView ivAddSpecie = (ImageView) view.findViewById(R.id.ivAddSpecie);
        LinearLayout llSpecie = (LinearLayout) view.findViewById(R.id.llSpecie);

        //Filter
        new AsyncDropdownGarden().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        imageLoader = ImageLoader.getInstance();
        // Every loading, failed and empty-URI case shows the same placeholder, and images are
        // cached in memory and on disk so scrolling back does not refetch them.
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.nao_disponivel)
                .showImageOnFail(R.mipmap.nao_disponivel)
                .showImageForEmptyUri(R.mipmap.nao_disponivel)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Each name is appended with a leading separator, then the first separator is removed:
        // names Ipê and Pau build ", Ipê, Pau" and become "Ipê, Pau"; an empty list leaves "".
        String popularName = "";

        for (PopularNameEntity popularNameEntity : specieEntities.get(position).getPopularName()) {
            popularName += ", " + popularNameEntity.getName();
        }

        popularName = popularName.replaceFirst(", ", "");
        tvPopularName.setText(popularName);
        tvScientificName.setText(specieEntities.get(position).getScientificName());

        // The loader is only asked to display a non-empty URL; otherwise the view keeps whatever
        // image the layout gives it.
        if (specieEntities.get(position).getImage() != null && !specieEntities.get(position).getImage().isEmpty()) {

            imageLoader.displayImage(specieEntities.get(position).getImage(), cimSpecie, displayImageOptions);
        }

        // Outside garden mode the add icon is removed from the layout, so the add dialog cannot be
        // opened.
        if (!isGarden) {

            ivAddSpecie.setVisibility(View.GONE);
        }

        cimSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null image and an empty image both end in the same toast; only a non-empty
                // value opens the viewer.
                if (specieEntities.get(position).getImage() != null) {

                    if (!specieEntities.get(position).getImage().isEmpty()) {

                        Intent intent = new Intent(act, VisibilityImagesSpeciesActivity.class);
                        // The viewer receives just the species id under "idSpecie".
                        intent.putExtra("idSpecie", specieEntities.get(position).getId());
                        act.startActivity(intent);
                        act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);

                    } else {

                        Toast.makeText(act, "Esta espécie não possui imagem.", Toast.LENGTH_LONG).show();
                    }

                } else {

                    Toast.makeText(act, "Esta espécie não possui imagem.", Toast.LENGTH_LONG).show();
                }
            }
        });

        ivAddSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog cannot be cancelled by back or outside touches, so it closes only
                // through tvCancel or a confirm that passes validation.
                final Dialog dialog = new Dialog(act);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_dialog_add_specie_advanced_filter);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

                Spinner spLocalePlantation = (Spinner) dialog.findViewById(R.id.spLocalePlantation);
                Spinner spGarden = (Spinner) dialog.findViewById(R.id.spGarden);
                etQuantity = (EditText) dialog.findViewById(R.id.etQuantity);
                final TextView tvErrorQuantity = (TextView) dialog.findViewById(R.id.tvErrorQuantity);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                final Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

                //GardenAdapter
                spGarden.setAdapter(gardenAdapter);

                // The first entry is a prompt, not a real place; validate rejects it by its exact
                // text.
                List<String> filterType = new ArrayList<>();
                filterType.add("Onde será plantada?");
                filterType.add("Chão");
                filterType.add("Vaso");

                final ArrayAdapter<String> adFilterType = new ArrayAdapter<>(act, android.R.layout.simple_dropdown_item_1line, filterType);
                spLocalePlantation.setAdapter(adFilterType);
                // Spinners report their initial selection once laid out, so selectionLocale
                // normally holds the prompt text until the user picks a place.
                spLocalePlantation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        selectionLocale = adFilterType.getItem(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                spGarden.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Before the dropdown task finishes the list is empty and there is nothing
                        // to read; once filled, position 0 is the placeholder and sets
                        // selectionGarden back to "0".
                        if (gardenEntities.size() > 0) {

                            DropdownEntity d = (DropdownEntity) gardenAdapter.getItem(spGarden.getSelectedItemPosition());
                            selectionGarden = d.getId();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                // Final copies let the confirm listener's inner class pass the spinners to
                // validate.
                final Spinner finalSpLocalePlantation = spLocalePlantation;
                final Spinner finalSpGarden = spGarden;
                btConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (validate(etQuantity.getText().toString(), selectionLocale, tvErrorQuantity, finalSpLocalePlantation, finalSpGarden)) {

                            String quantity = etQuantity.getText().toString();
                            String locale;

                            // The label is turned into the place code the server expects: "Chão"
                            // becomes "1" and any other label, which after validation can only be
                            // "Vaso", becomes "2".
                            if (selectionLocale.equals("Chão")) {

                                locale = "1";

                            } else {

                                locale = "2";
                            }

                            // Without a connection only a toast is shown, and the dialog is still
                            // dismissed below, so the entered values are lost.
                            if (Utilities.verifyConnection(act)) {

                                new AsyncAddSpecieOnGarden(specieEntities.get(position).getId(), locale, quantity, selectionGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            } else {

                                Toast.makeText(act, act.getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                            }

                            // The dialog is closed before hiding the keyboard; the focused view is
                            // read from the activity, and with no focused view the keyboard is
                            // left as it is.
                            dialog.dismiss();
                            View view = act.getCurrentFocus();

                            if (view != null) {

                                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                    }
                });
            }
        });

        llSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The details screen receives the id under "CODIGO" and the popular-name list
                // under "POPULARNAME", cast to Serializable so it can travel in the intent.
                Intent intent = new Intent(act, DetailsSpecieActivity.class);
                intent.putExtra("CODIGO", specieEntities.get(position).getId());
                intent.putExtra("POPULARNAME", (Serializable) specieEntities.get(position).getPopularName());
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });


        return view;
    }

    /**
     * Every check runs even after one fails, so several fields can be marked at once; for example
     * an empty quantity with garden "0" returns false and marks both the quantity box and the
     * garden spinner.
     */
    public boolean validate(String qtd, String locale, TextView tvErrorQuantity, Spinner spLocalePlantation, Spinner spGarden) {

        boolean validate = true;

        if (qtd.equals("")) {

            tvErrorQuantity.setVisibility(View.VISIBLE);
            tvErrorQuantity.setText("Quantidade é obrigatório.");
            etQuantity.setBackgroundResource(R.drawable.shape_edit_text_error);
            validate = false;
        }

        if (locale.equals("Onde será plantada?")) {

            spLocalePlantation.setBackgroundResource(R.drawable.layer_dropdown_error);
            validate = false;
        }

        // Uses the shared selectionGarden field, not a parameter, so the value set by the garden
        // spinner listener is what gets checked.
        if (selectionGarden.equals("0")) {

            spGarden.setBackgroundResource(R.drawable.layer_dropdown_error);
            validate = false;
        }

        // Three seconds after any call, whether or not it failed, all error backgrounds and the
        // quantity message are restored, using the views passed in and the etQuantity field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                etQuantity.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorQuantity.setVisibility(View.INVISIBLE);
                tvErrorQuantity.setText("");
                spLocalePlantation.setBackgroundResource(R.drawable.layer_dropdown);
                spGarden.setBackgroundResource(R.drawable.layer_dropdown);
            }
        }, 3000);


        return validate == true ? true : false;
    }

    /**
     * Get Garden
     */
    class AsyncDropdownGarden extends AsyncTask<Void, Void, ResultDropdownEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ResultDropdownEntity doInBackground(Void... params) {

            ResultDropdownEntity entity = null;

            try {

                OkHttpClient client = new OkHttpClient();

                // Sends a GET to the URL stored in the dropdownGarden string resource, using the
                // token read in getView.
                Request request = new Request.Builder()
                        .url(act.getResources().getString(R.string.dropdownGarden))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {

                    entity = null;

                } else {

                    try {
                        InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        entity = gson.fromJson(reader, ResultDropdownEntity.class);
                    } finally {
                        // The body is closed in finally, so it is released even when Gson throws
                        // while reading it.
                        response.body().close();
                    }
                }

            } catch (IOException e) {

                e.printStackTrace();
                entity = null;

            } catch (Exception e) {

                e.printStackTrace();
                entity = null;
            }

            return entity;
        }

        @Override
        protected void onPostExecute(ResultDropdownEntity result) {

            super.onPostExecute(result);

            if (result != null) {

                // Only code 0 replaces the list; any other code keeps the current entries, which
                // in a fresh getView means an empty list.
                if (result.getCode() == 0) {

                    gardenEntities.clear();
                    // The placeholder with id "0" goes first so the spinner starts on it and
                    // validate can tell that no real garden was picked.
                    DropdownEntity d = new DropdownEntity("0", "Escolha seu jardim");
                    gardenEntities.add(d);

                    for (DropdownEntity dropdownEntity : result.getResult()) {

                        gardenEntities.add(dropdownEntity);
                    }

                    // Without this notify the spinner would keep showing the old, possibly empty,
                    // list even though the shared list changed.
                    gardenAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {

        // Disables the whole row as a list item, so taps go to the child listeners set in getView.
        return false;
    }

    /**
     * AddSpecieOnGarden
     */
    class AsyncAddSpecieOnGarden extends AsyncTask<Void, Void, SimpleResultEntity> {

        /**
         * The constructor arguments are kept so the retry actions in onPostExecute can start an
         * identical task.
         */
        ProgressDialog pd;
        String idSpecie;
        String plantingPlace;
        String quantity;
        String idGarden;

        public AsyncAddSpecieOnGarden(String idSpecie, String plantingPlace, String quantity, String idGarden) {

            this.idSpecie = idSpecie;
            this.plantingPlace = plantingPlace;
            this.quantity = quantity;
            this.idGarden = idGarden;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The progress dialog cannot be dismissed by the user and stays up until onPostExecute
            // closes it.
            pd = new ProgressDialog(act);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Adicionando espécie...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {

            SimpleResultEntity entity = null;

            try {

                OkHttpClient client = new OkHttpClient();

                // Sends the garden id, species id, place code and quantity as form fields in a
                // POST to the specieGarden URL.
                FormBody formBody = new FormBody.Builder()
                        .add("idJardim", idGarden)
                        .add("idEspecie", idSpecie)
                        .add("idLocalPlantio", plantingPlace)
                        .add("quantidade", quantity)
                        .build();

                Request request = new Request.Builder()
                        .url(act.getResources().getString(R.string.specieGarden))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                // As in the dropdown task, any failure yields null, which onPostExecute reports
                // with a retry snackbar.
                if (response == null) {

                    entity = null;

                } else {

                    try {
                        InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                        Gson gson = new Gson();
                        entity = gson.fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }


            } catch (IOException e) {

                e.printStackTrace();
                entity = null;

            } catch (Exception e) {

                e.printStackTrace();
                entity = null;
            }

            return entity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {

            super.onPostExecute(result);

            // The progress dialog is closed before any result is shown, so it never stays up after
            // the task ends.
            Utilities.dismissDialog(pd);

            if (result == null) {

                // The retry action starts a new task with the same four values, because an
                // AsyncTask instance can only be executed once.
                Snackbar.make(act.findViewById(android.R.id.content), "Ocorreu um erro ao adicionar espécie no jardim.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new AsyncAddSpecieOnGarden(idSpecie, plantingPlace, quantity, idGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();

            } else {

                switch (result.getCode()) {

                    // Success sets the static isAdded flag on NewSpecieActivity in addition to
                    // showing a toast.
                    case 0:

                        Toast.makeText(act, "Espécie adicionada com sucesso!", Toast.LENGTH_LONG).show();
                        NewSpecieActivity.isAdded = true;
                        break;

                    // Codes 1 and 2 get the same retry snackbar as a null result; any other code
                    // shows nothing.
                    case 1:

                        Snackbar.make(act.findViewById(android.R.id.content), "Ocorreu um erro ao adicionar espécie no jardim.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                new AsyncAddSpecieOnGarden(idSpecie, plantingPlace, quantity, idGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;

                    case 2:

                        Snackbar.make(act.findViewById(android.R.id.content), "Ocorreu um erro ao adicionar espécie no jardim.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                new AsyncAddSpecieOnGarden(idSpecie, plantingPlace, quantity, idGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                        break;
                }
            }
        }
    }
}
