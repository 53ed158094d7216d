/*
 * Shows a list of vegetable species, each row with its image, popular names and scientific name,
 * and lets the user add a species to a kitchen garden. Tapping a row opens its details, tapping
 * the image opens its image gallery, and tapping the add icon opens a dialog for planting place,
 * quantity and planting date. The dialog's views, the chosen place and the picked date are kept in
 * adapter fields, so validateFields and the confirm handler read whichever dialog was opened last.
 * On confirm, an AsyncTask posts the form with the stored user token and reports the server's
 * result code, offering a retry when it fails.
 */
package br.com.prilatix.adapter;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.activity.DetailsSpecieActivity;
import br.com.prilatix.activity.NewSpecieActivity;
import br.com.prilatix.activity.NewVegetableActivity;
import br.com.prilatix.activity.VisibilityImagesSpeciesActivity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.SpecieVegetable.PopularNameEntity;
import br.com.prilatix.entity.SpecieVegetable.ResultVegetable;
import br.com.prilatix.util.Utilities;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AddVegetableAdapter extends BaseAdapter {

    /**
     * Host activity, used to inflate rows, start activities, show dialogs and read resources.
     */
    private Activity act;
    /**
     * The caller's list is held by reference, not copied, so clearList empties the caller's list
     * too.
     */
    private List<ResultVegetable.VegetableEntity> vegetableEntities;
    /**
     * Taken once in the constructor from the image library's global instance and used to load row
     * images.
     */
    private ImageLoader imageLoader;
    private SharedPreferences preferences;
    /**
     * Session token read from shared preferences on every getView and sent as the Authentication
     * header; it is null when no "userToken" is stored.
     */
    private String token;
    /**
     * Label of the spinner item last chosen in the add dialog, "Chão" or "Vaso"; the confirm
     * handler maps it to a place id.
     */
    private String selectionLocale;
    /**
     * Quantity input of the currently open add dialog; it is reassigned each time the add icon is
     * tapped.
     */
    private EditText etQuantity;
    /**
     * Created when the date field is tapped and then set to the picked day; its time is later
     * formatted and sent as the planting date.
     */
    private Calendar calendar;
    /**
     * Date field and error labels of the open dialog, shared between the confirm handler and
     * validateFields.
     */
    private TextView tvDatePlantation, tvErrorQuantity, tvErrorDate;

    public AddVegetableAdapter(Activity act, List<ResultVegetable.VegetableEntity> vegetableEntities) {
        this.act = act;
        this.vegetableEntities = vegetableEntities;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Empties the backing list and asks the list view to redraw, leaving zero rows.
     */
    public void clearList() {
        vegetableEntities.clear();
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return vegetableEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return vegetableEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A new row is inflated on every call instead of reusing the passed view, so each row gets
        // its own listeners bound to this position.
        View v = act.getLayoutInflater().inflate(R.layout.layout_adapter_add_specie, null);

        // The token is re-read each time a row is built, so a later request uses whatever was
        // stored when the last row was drawn.
        preferences = act.getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        token = preferences.getString("userToken", null);

        final ImageView cimSpecie = (ImageView) v.findViewById(R.id.cimSpecie);
        TextView tvPopularName = (TextView) v.findViewById(R.id.tvPopularName);
        TextView tvScientificName = (TextView) v.findViewById(R.id.tvScientificName);
        final ImageView ivAddSpecie = (ImageView) v.findViewById(R.id.ivAddSpecie);
        LinearLayout llSpecie = (LinearLayout) v.findViewById(R.id.llSpecie);
        String popularName = "";

        // Joins popular names by prefixing each with ", " and then dropping the first prefix. For
        // names Alface and Couve this builds ", Alface, Couve" and then "Alface, Couve"; with no
        // names the text stays empty.
        for (PopularNameEntity popularNameEntitie : vegetableEntities.get(position).getPopularName()) {
            popularName += ", " + popularNameEntitie.getName();
        }

        popularName = popularName.replaceFirst(", ", "");
        tvPopularName.setText(popularName);
        tvScientificName.setText(vegetableEntities.get(position).getScientificName());
        // An image is loaded only when the URL is non-null and non-empty; otherwise the layout's
        // default image stays.
        if (vegetableEntities.get(position).getImage() != null && !vegetableEntities.get(position).getImage().isEmpty()){
            imageLoader.displayImage(vegetableEntities.get(position).getImage(),cimSpecie);
        }

        // Tapping the row body opens the species details, passing the species id and its
        // popular-name list as a serializable extra.
        llSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(act, DetailsSpecieActivity.class);
                i.putExtra("CODIGO", vegetableEntities.get(position).getIdVegetable());
                i.putExtra("POPULARNAME", (Serializable) vegetableEntities.get(position).getPopularName());
                act.startActivity(i);
                act.overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
            }
        });


        // Opens the image gallery only when the species has a non-empty image URL; a null or empty
        // URL shows the same message instead.
        cimSpecie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vegetableEntities.get(position).getImage() != null) {
                    if (!vegetableEntities.get(position).getImage().isEmpty()) {
                        Intent intent = new Intent(act, VisibilityImagesSpeciesActivity.class);
                        intent.putExtra("idSpecie", vegetableEntities.get(position).getIdVegetable());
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
                // The dialog has no title and cannot be cancelled by back or an outside touch, so
                // it closes only through Cancel or a valid confirm.
                final Dialog dialog = new Dialog(act);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_dialog_add_vegetable);

                // A transparent window background lets the layout's own shape form the dialog's
                // edges.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.show();
                final Spinner spLocalePlantation = (Spinner) dialog.findViewById(R.id.spLocalePlantation);
                etQuantity = (EditText) dialog.findViewById(R.id.etQuantity);
                tvErrorQuantity = (TextView) dialog.findViewById(R.id.tvErrorQuantity);
                tvErrorDate = (TextView) dialog.findViewById(R.id.tvErrorDate);
                tvDatePlantation = (TextView) dialog.findViewById(R.id.tvDatePlantation);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
                final Button btConfirm = (Button) dialog.findViewById(R.id.btConfirm);

                // These labels must match the "Chão" check in the confirm handler, which sends
                // place id 1 for it and 2 for anything else.
                List<String> filterType = new ArrayList<>();
                filterType.add("Chão");
                filterType.add("Vaso");
                final ArrayAdapter<String> adFilterType = new ArrayAdapter<>(act, android.R.layout.simple_dropdown_item_1line, filterType);
                spLocalePlantation.setAdapter(adFilterType);
                spLocalePlantation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // Stores the chosen label in the adapter field that the confirm handler
                        // reads.
                        selectionLocale = adFilterType.getItem(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });


                tvDatePlantation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new calendar starts at the current time, so the picker opens on today.
                        calendar = Calendar.getInstance();
                        int mYear = calendar.get(Calendar.YEAR);
                        int mMonth = calendar.get(Calendar.MONTH);
                        int mDay = calendar.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(act,
                                new DatePickerDialog.OnDateSetListener() {

                                    @Override
                                    public void onDateSet(DatePicker view, int year,
                                                          int monthOfYear, int dayOfMonth) {

                                        // DatePickerDialog gives a zero-based month, the same
                                        // convention as Calendar.MONTH, so the value is set
                                        // unchanged; the field then shows the day as dd/MM/yyyy.
                                        calendar.set(Calendar.YEAR, year);
                                        calendar.set(Calendar.MONTH, monthOfYear);
                                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        tvDatePlantation.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date(calendar.getTimeInMillis())));
                                    }
                                }, mYear, mMonth, mDay);
                        datePickerDialog.show();
                    }
                });


                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });


                btConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Planting place id sent to the server: "1" for ground, "2" for pot
                        String locale = "";
                        if (selectionLocale.equals("Chão")) {
                            locale = "1";
                        } else {
                            locale = "2";
                        }
                        // When validation fails the dialog stays open and the error labels are
                        // shown.
                        if (validateFields()) {
                            if (Utilities.verifyConnection(act)) {
                                // The picked day is sent as yyyy-MM-dd while the field shows
                                // dd/MM/yyyy; both come from the same calendar.
                                String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(calendar.getTimeInMillis()));
                                // Runs on the thread pool executor, so the request can run
                                // alongside other AsyncTasks instead of queuing behind them.
                                new AsyncAddVegetableOnKitchenGarden(vegetableEntities.get(position).getIdVegetable(),
                                        locale, etQuantity.getText().toString(), date).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                Toast.makeText(act, act.getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                            }
                            // Once the fields are valid the dialog closes, whether or not the
                            // request was sent.
                            dialog.dismiss();
                            // Hides the soft keyboard left open by the quantity field, using the
                            // focused view's window token.
                            View view1 = act.getCurrentFocus();
                            if (view1 != null) {
                                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                            }

                        }


                    }
                });

            }
        });


        return v;
    }


    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable as list items; taps reach only the listeners on the row's inner
        // views.
        return false;
    }

    /**
     * Flags every empty field at once instead of stopping at the first one, and returns true only
     * when both quantity and date have text. Quantity is checked only for being empty, not for
     * being a number.
     */
    private boolean validateFields() {
        boolean success = true;

        String quantity = etQuantity.getText().toString();
        String date = tvDatePlantation.getText().toString();


        if (quantity.equals("") || quantity.isEmpty()) {
            success = false;
            tvErrorQuantity.setVisibility(View.VISIBLE);
            tvErrorQuantity.setText("Quantidade é obrigatório.");
            etQuantity.setBackgroundResource(R.drawable.shape_edit_text_error);
        }

        if (date.equals("") || date.isEmpty()) {
            success = false;
            tvErrorDate.setVisibility(View.VISIBLE);
            tvErrorDate.setText("Data da plantação é obrigatório.");
            tvDatePlantation.setBackgroundResource(R.drawable.shape_edit_text_error);
        }


        // Three seconds later both fields get back their normal background and their error labels
        // are hidden and cleared, whether or not any error was shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                etQuantity.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorQuantity.setVisibility(View.INVISIBLE);
                tvErrorQuantity.setText("");

                tvDatePlantation.setBackgroundResource(R.drawable.shape_edit_text);
                tvErrorDate.setVisibility(View.INVISIBLE);
                tvErrorDate.setText("");
            }
        }, 3000);

        return success;

    }

    /**
     * Sends one add request for the values it was built with. An AsyncTask can execute only once,
     * so each retry builds a new instance from the same fields.
     */
    class AsyncAddVegetableOnKitchenGarden extends AsyncTask<Void, Void, SimpleResultEntity> {

        String idVegetable, plantingPlace, quantity, datePlantation;
        ProgressDialog pd;

        public AsyncAddVegetableOnKitchenGarden(String idVegetable, String plantingPlace, String quantity, String datePlantation) {
            this.idVegetable = idVegetable;
            this.plantingPlace = plantingPlace;
            this.quantity = quantity;
            this.datePlantation = datePlantation;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A blocking progress dialog is shown on the UI thread before the request and
            // dismissed in onPostExecute.
            pd = new ProgressDialog(act);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Adicionando hortaliça...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... voids) {
            SimpleResultEntity entity = null;
            try {

                OkHttpClient client = new OkHttpClient();
                // The values go as form fields: place id, quantity text and the yyyy-MM-dd date.
                RequestBody formBody = new FormBody.Builder()
                        .add("idLocalPlantio", plantingPlace)
                        .add("quantidade", quantity)
                        .add("data", datePlantation + "")
                        .build();

                // The URL is the base from the string resource, then the kitchen garden id held
                // statically by NewVegetableActivity, then "/hortalica/" and the species id.
                Request request = new Request.Builder()
                        .url(act.getResources().getString(R.string.addVegetableKitchenGarden) + NewVegetableActivity.kitchenGardenId + "/hortalica/" + idVegetable)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response == null) {
                    entity = null;
                } else {
                    try {
                        // Parses the body as JSON into the result entity; the finally closes the
                        // response even when parsing throws.
                        InputStreamReader json = new InputStreamReader(response.body().byteStream());
                        entity = new Gson().fromJson(json, SimpleResultEntity.class);
                    } finally {
                        response.close();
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
        protected void onPostExecute(SimpleResultEntity entity) {
            super.onPostExecute(entity);

            // The progress dialog is dismissed before any result is shown.
            Utilities.dismissDialog(pd);

            if (entity == null) {
                // A null result shows a snackbar whose action starts a fresh task with the same
                // species id, place, quantity and date.
                Snackbar.make(act.findViewById(android.R.id.content), "Ocorreu um erro ao adicionar hortaliça na horta.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AsyncAddVegetableOnKitchenGarden(idVegetable, plantingPlace, quantity, datePlantation)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                // Code 0 marks success and sets NewVegetableActivity.isAdded. Codes 1 and 2 offer a
                // retry with the same values. Any other code shows nothing.
                switch (entity.getCode()) {
                    case 0:
                        Toast.makeText(act, "Hortaliça adicionada com sucesso!", Toast.LENGTH_LONG).show();
                        // Sets the static flag in NewVegetableActivity; nothing in this adapter
                        // resets it.
                        NewVegetableActivity.isAdded = true;
                        break;
                    case 1:
                        Snackbar.make(act.findViewById(android.R.id.content), "Ocorreu um erro ao adicionar hortaliça na horta.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncAddVegetableOnKitchenGarden(idVegetable, plantingPlace, quantity, datePlantation)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                    case 2:
                        Snackbar.make(act.findViewById(android.R.id.content), "Ocorreu um erro ao adicionar hortaliça na horta.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        new AsyncAddVegetableOnKitchenGarden(idVegetable, plantingPlace, quantity, datePlantation)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                }
            }
        }
    }


}
