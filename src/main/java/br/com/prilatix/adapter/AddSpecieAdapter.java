/*
 * Shows a list of plant species and lets the user add one to the current garden. For each row,
 * getView fills in the joined popular names, the scientific name and an image loaded through
 * Universal Image Loader, then attaches three tap handlers. Tapping the image opens an image
 * viewer. Tapping the row body opens a details screen. Tapping the add icon opens a dialog that
 * asks for a planting place and a quantity. Once validate accepts the input, an
 * AsyncAddSpecieOnGarden task posts a form, using the token read from shared preferences, and
 * reports the server's result code through a toast or a retry snackbar. The dialog, validate and
 * the task share state through the fields etQuantity, selectionLocale and token, so a dialog must
 * be opened before validate or the task reads them.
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
import br.com.prilatix.activity.GardenActivity;
import br.com.prilatix.activity.NewSpecieActivity;
import br.com.prilatix.activity.VisibilityImagesSpeciesActivity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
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
import okhttp3.RequestBody;
import okhttp3.Response;

public class AddSpecieAdapter extends BaseAdapter {

    /**
     * Activity used to inflate rows, start screens, read resources and host dialogs, toasts and
     * snackbars.
     */
    private Activity act;
    private List<ResultSpecie.SpecieEntity> specieEntities;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private EditText etQuantity;
    /**
     * Text of the spinner entry last selected in the dialog. The confirm handler maps it to the
     * place code sent to the server.
     */
    private String selectionLocale;
    private SharedPreferences preferences;
    /**
     * Re-read from preferences on every getView call and sent as the Authentication header by
     * AsyncAddSpecieOnGarden.
     */
    private String token;

    /**
     * The list reference is stored as given, so clearList and the rows work on the caller's own
     * list.
     */
    public AddSpecieAdapter(Activity act, List<ResultSpecie.SpecieEntity> specieEntities) {
        super();
        this.act = act;
        this.specieEntities = specieEntities;
    }

    public void clearList() {
        specieEntities.clear();
        this.notifyDataSetChanged();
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
        return position;
    }

    /**
     * Every row reports itself disabled, so the ListView ignores row clicks. All taps go to the
     * listeners that getView sets on child views.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, final View v, ViewGroup parent) {

        // A new row is inflated on every call and the recycled view v is not used, so every
        // listener below captures this call's position.
        View view = act.getLayoutInflater().inflate(R.layout.layout_adapter_add_specie, null);

        preferences = act.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        ImageView cimSpecie = (ImageView)view.findViewById(R.id.cimSpecie);
        TextView tvPopularName = (TextView) view.findViewById(R.id.tvPopularName);
        TextView tvScientificName = (TextView) view.findViewById(R.id.tvScientificName);
        ImageView ivAddSpecie = (ImageView) view.findViewById(R.id.ivAddSpecie);
        LinearLayout llSpecie = (LinearLayout) view.findViewById(R.id.llSpecie);

        imageLoader = ImageLoader.getInstance();
        displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.nao_disponivel)
                .showImageOnFail(R.mipmap.nao_disponivel)
                .showImageForEmptyUri(R.mipmap.nao_disponivel)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Each name is prefixed with ", " and the first prefix is then removed. For names A and B
        // this builds ", A, B", which becomes "A, B". An empty list leaves "".
        String popularName = "";
        for (PopularNameEntity popularNameEntity : specieEntities.get(position).getPopularName()) {
            popularName += ", "+popularNameEntity.getName();
        }

        popularName = popularName.replaceFirst(", ", "");

        tvPopularName.setText(popularName);
        tvScientificName.setText(specieEntities.get(position).getScientificName());

        // The image is requested only for a non-null, non-empty URL. The loader options show the
        // placeholder while loading, on failure and for an empty URI.
        if (specieEntities.get(position).getImage() != null && !specieEntities.get(position).getImage().isEmpty())
            imageLoader.displayImage(specieEntities.get(position).getImage(), cimSpecie, displayImageOptions);

        cimSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer opens with the species id only when an image URL exists. A null URL
                // and an empty URL both show the same toast.
                if (specieEntities.get(position).getImage() != null) {
                    if (!specieEntities.get(position).getImage().isEmpty()) {
                        Intent intent = new Intent(act, VisibilityImagesSpeciesActivity.class);
                        intent.putExtra("idSpecie", specieEntities.get(position).getId());
                        act.startActivity(intent);
                        act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
                    } else
                        Toast.makeText(act, "Esta espécie não possui imagem.", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(act, "Esta espécie não possui imagem.", Toast.LENGTH_LONG).show();
            }
        });

        ivAddSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled by back or outside touch, so it closes only
                // through tvCancel or a valid confirm.
                final Dialog dialog = new Dialog(act);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_dialog_add_specie);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();

                final Spinner spLocalePlantation = (Spinner) dialog.findViewById(R.id.spLocalePlantation);
                // Kept in a field because validate() restyles it, so it always refers to the
                // quantity field of the most recently opened dialog.
                etQuantity = (EditText) dialog.findViewById(R.id.etQuantity);
                final TextView tvErrorQuantity = (TextView) dialog.findViewById(R.id.tvErrorQuantity);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

                // The first entry is a prompt, not a place. validate rejects it by comparing
                // against this exact text, so the two literals must match.
                List<String> filterType = new ArrayList<String>();
                filterType.add("Onde será plantada?");
                filterType.add("Chão");
                filterType.add("Vaso");

                final ArrayAdapter<String> adFilterType = new ArrayAdapter<String>(act, android.R.layout.simple_dropdown_item_1line, filterType);
                spLocalePlantation.setAdapter(adFilterType);
                spLocalePlantation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Here position is the spinner index, not the row position captured by
                        // getView.
                        selectionLocale = adFilterType.getItem(position);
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

                btConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When validation passes, "Chão" becomes place code "1". Every other
                        // selection becomes "2"; since the prompt is rejected, only "Vaso" can
                        // reach that branch.
                        if (validate(etQuantity.getText().toString(), tvErrorQuantity, selectionLocale, spLocalePlantation)) {
                            String locale = "";
                            String quantity = etQuantity.getText().toString();

                            if (selectionLocale.equals("Chão"))
                                locale = "1";
                            else
                                locale = "2";

                            // The garden id is read from the static GardenActivity.idGarden at
                            // confirm time. Without a connection only a toast is shown, but the
                            // dialog is still dismissed below.
                            if (Utilities.verifyConnection(act))
                                new AsyncAddSpecieOnGarden(specieEntities.get(position).getId(), locale, quantity, GardenActivity.idGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                Toast.makeText(act, act.getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();

                            dialog.dismiss();

                            // The keyboard is hidden using the window token of whichever view now
                            // has focus in the activity. If no view has focus, this step is
                            // skipped.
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
                Intent intent = new Intent(act, DetailsSpecieActivity.class);
                // The details screen receives the species id under "CODIGO" and the popular-name
                // list, cast to Serializable, under "POPULARNAME".
                intent.putExtra("CODIGO", specieEntities.get(position).getId());
                intent.putExtra("POPULARNAME", (Serializable)specieEntities.get(position).getPopularName());
                act.startActivity(intent);
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });
        return view;
    }

    /**
     * Both checks always run, so both errors can show at once; the method returns false if either
     * check fails. Every call also schedules a reset of all error styling after 3000 ms, even when
     * both fields are valid.
     */
    private boolean validate(String quantity, final TextView tvErrorQuantity, String selectionLocale, final Spinner spLocale) {
        boolean valido = true;

        //quantity
        if (quantity.equals("")) {
            tvErrorQuantity.setVisibility(View.VISIBLE);
            tvErrorQuantity.setText("Campo obrigatório.");
            etQuantity.setBackgroundResource(R.drawable.shape_edit_text_error);
            valido = false;
        }

        //plantingPlace
        if (selectionLocale.equals("Onde será plantada?")) {
            spLocale.setBackgroundResource(R.drawable.layer_dropdown_error);
            valido = false;
        }

        // The Handler binds to the calling thread's looper. Here that is the main thread, since
        // the method runs from a click listener, so the reset can touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                etQuantity.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorQuantity.setVisibility(View.INVISIBLE);
                tvErrorQuantity.setText("");
                spLocale.setBackgroundResource(R.drawable.layer_dropdown);
            }
        }, 3000);

        return valido;
    }

    /**
     * onPreExecute shows a blocking progress dialog, doInBackground posts the form and parses the
     * reply, and onPostExecute dismisses the dialog and reports the outcome. The constructor
     * arguments are kept in fields so a retry can build a fresh task with the same values, because
     * an AsyncTask instance can only be executed once.
     */
    class AsyncAddSpecieOnGarden extends AsyncTask<Void, Void, SimpleResultEntity> {
        ProgressDialog pd;
        String idSpecie, plantingPlace, quantity, idGarden;

        public AsyncAddSpecieOnGarden(String idSpecie, String plantingPlace, String quantity, String idGarden) {
            this.idSpecie = idSpecie;
            this.plantingPlace = plantingPlace;
            this.quantity = quantity;
            this.idGarden = idGarden;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(act);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Adicionando espécie...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {
            // entity stays null when any exception is thrown, and onPostExecute treats null as a
            // failure that can be retried.
            SimpleResultEntity entity = null;

            try {
                OkHttpClient okHttpClient = new OkHttpClient();

                // Sends the garden id, the species id, the place code ("1" or "2") and the
                // quantity text as form fields.
                RequestBody requestBody = new FormBody.Builder()
                        .add("idJardim", idGarden)
                        .add("idEspecie", idSpecie)
                        .add("idLocalPlantio", plantingPlace)
                        .add("quantidade", quantity)
                        .build();

                // The endpoint URL comes from the specieGarden string resource, and the token is
                // sent in the Authentication header.
                Request request = new Request.Builder()
                        .url(act.getResources().getString(R.string.specieGarden))
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(requestBody)
                        .build();

                Response response = okHttpClient.newCall(request).execute();
                if (response == null) {
                    return null;
                } else {
                    try {
                        // The reply body is read as JSON into SimpleResultEntity. The finally
                        // block closes the body even when parsing throws.
                        InputStreamReader reader = new InputStreamReader(response.body().byteStream());
                        entity = new Gson().fromJson(reader, SimpleResultEntity.class);
                    } finally {
                        response.body().close();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return entity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity resultEntity) {
            super.onPostExecute(resultEntity);
            Utilities.dismissDialog(pd);
            // A null result shows the error snackbar, whose action starts a new task with the same
            // four values.
            if (resultEntity == null) {
                Snackbar.make(act.findViewById(android.R.id.content), "Ocorreu um erro ao adicionar espécie no jardim.", Snackbar.LENGTH_LONG).setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AsyncAddSpecieOnGarden(idSpecie, plantingPlace, quantity, idGarden).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
            } else {
                // Code 0 shows success and sets NewSpecieActivity.isAdded. Codes 1 and 2 show the
                // same retry snackbar as a null result. Any other code only dismisses the progress
                // dialog.
                switch (resultEntity.getCode()) {
                    case 0:
                        Toast.makeText(act, "Espécie adicionada com sucesso!", Toast.LENGTH_LONG).show();
                        NewSpecieActivity.isAdded = true;
                        break;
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
