/*
 * Shows one suggestion's message thread fetched from a server, and lets the user post a text reply
 * with an optional image attached. onCreate wires the views and starts
 * AsyncListSuggestionsDetailed, which GETs the thread for idSuggestion and refills the list behind
 * the adapter. Picking an image runs through onActivityResult (pick, an optional read permission,
 * crop, a size check) into AsyncLoadBitMapToBase64, which stores a data URI in the shared image
 * field and a preview in bitmap. The send button wraps the text and that image field into
 * AsyncSendAnswer. Its success path clears the attachment and starts a fresh list load that
 * scrolls to the newest row.
 */
package br.com.prilatix.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.prilatix.R;
import br.com.prilatix.adapter.SuggestionDetailsAdapter;
import br.com.prilatix.entity.ResultDefault.ResultWithContentArrayEntity;
import br.com.prilatix.entity.ResultDefault.SimpleResultEntity;
import br.com.prilatix.entity.Suggestion.SuggestionAnswerEntity;
import br.com.prilatix.entity.Suggestion.SuggestionDetailsEntity;
import br.com.prilatix.util.Constants;
import br.com.prilatix.util.ImageUtil;
import br.com.prilatix.util.Utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * All three AsyncTask inner classes read and write this activity's fields. Their onPreExecute and
 * onPostExecute steps run on the main thread, so field updates made there do not race with the
 * view code.
 */
public class DetailsSuggestionActivity extends AppCompatActivity {
    private EditText etMessage;
    private ImageView ivCamera, ivSend, ivVisibilityImage;
    private ListView lvChat;
    private SwipeRefreshLayout srlChat;
    private LinearLayout llTransparenceLoad;
    private SharedPreferences preferences;
    /**
     * image holds either null or a "data:image/jpeg;base64,..." string built in
     * AsyncLoadBitMapToBase64; the send button copies it into each new answer, and a successful
     * send or the preview's delete action resets it to null.
     */
    private String token, idSuggestion, image;
    /**
     * Remembers the picked URI while read permission is being requested, so
     * onRequestPermissionsResult can start cropping afterwards.
     */
    private Uri cropImageUri;
    private Tracker tracker;
    /**
     * The adapter keeps this same list instance, so reloads must clear and refill it in place
     * rather than assign a new list.
     */
    private List<SuggestionDetailsEntity> suggestionDetailsEntities;
    private SuggestionDetailsAdapter adapter;
    /**
     * Decoded preview of the current attachment, shown only in the preview dialog; it is replaced
     * on each successful image load and never cleared.
     */
    private Bitmap bitmap;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with CalligraphyContextWrapper, the library's hook for its font
        // handling in inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_suggestions);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        preferences = getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
        // The stored token is sent unchanged as the Authentication header by both network tasks.
        token = preferences.getString("userToken", null);
        // The extra is appended directly to the suggestion URL resource by both the GET and the
        // POST, so both requests address the same server path.
        idSuggestion = getIntent().getStringExtra("idSuggestion");
        tracker = Utilities.getTrackerGA(getApplicationContext(), "SUGESTÕES E RECLAMAÇÕES");
        srlChat = (SwipeRefreshLayout) findViewById(R.id.srlChat);
        lvChat = (ListView) findViewById(R.id.lvChat);
        etMessage = (EditText) findViewById(R.id.etMessage);
        ivCamera = (ImageView) findViewById(R.id.ivCamera);
        ivSend = (ImageView) findViewById(R.id.ivSend);
        llTransparenceLoad = (LinearLayout) findViewById(R.id.llTransparenceLoad);
        ivVisibilityImage = (ImageView) findViewById(R.id.ivVisibilityImage);
        suggestionDetailsEntities = new ArrayList<>();
        adapter = new SuggestionDetailsAdapter(this, suggestionDetailsEntities);
        lvChat.setAdapter(adapter);

        // The first load happens only with a connection; otherwise the list stays empty until a
        // swipe refresh, which runs the task without this check.
        if (Utilities.verifyConnection(getApplicationContext())) {
            new AsyncListSuggestionsDetailed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.noInternet), Toast.LENGTH_LONG).show();
        }

        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the text is checked, so a reply with an image but no text is rejected. The
                // analytics event is sent when the task starts, before the server answers.
                if (!etMessage.getText().toString().isEmpty()) {
                    SuggestionAnswerEntity s = new SuggestionAnswerEntity();
                    s.setMessage(etMessage.getText().toString());
                    // image is null when nothing is attached; Gson's default serializer leaves
                    // null fields out of the JSON.
                    s.setImage(image);
                    new AsyncSendAnswer(s).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("TELA DETALHES DA SUGESTÃO")
                            .setAction("ADICIONAR RESPOSTA")
                            .setLabel("REALIZAR NOVOS COMENTARIOS NA SUGESTÃO")
                            .setValue(1)
                            .build());
                } else {
                    Toast.makeText(getApplicationContext(), "Digite uma mensagem para concluir.", Toast.LENGTH_LONG).show();
                }
            }
        });

        srlChat.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped right away; the task's own loading overlay shows
                // progress instead.
                new AsyncListSuggestionsDetailed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                srlChat.setRefreshing(false);
            }
        });

        // Opens a preview of the attached image, with options to close it or to drop the
        // attachment.
        ivVisibilityImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(DetailsSuggestionActivity.this);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // A window feature must be requested before setContentView, so this call has to
                // stay above the next line.
                dialog.requestWindowFeature(DetailsSuggestionActivity.this.getWindow().FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.layout_dialog_visibility_image);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                dialog.show();
                ImageView ivSuggestion = (ImageView) dialog.findViewById(R.id.ivSuggestion);
                TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
                Button btClose = (Button) dialog.findViewById(R.id.btClose);
                // bitmap is the preview stored by the last successful image load.
                ivSuggestion.setImageBitmap(bitmap);
                btClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Clearing the field means the next send carries no image; the icons swap
                        // back so a new image can be picked.
                        image = null;
                        ivCamera.setVisibility(View.VISIBLE);
                        ivVisibilityImage.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Imagem removida com sucesso!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, it is only requested. onRequestPermissionsResult
                // does not act on this request code, so the user taps the camera again after
                // granting.
                if (Utilities.isStoragePermissionGranted(DetailsSuggestionActivity.this.getApplicationContext())) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("TELA DETALHES DA SUGESTÃO")
                            .setAction("ADICIONAR IMAGEM")
                            .setLabel("ADICIONAR IMAGEM PARA RESPOSTA DA SUGESTÃO")
                            .setValue(1)
                            .build());
                    // The chooser result comes back to onActivityResult with
                    // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                    CropImage.startPickImageActivity(DetailsSuggestionActivity.this);

                } else {
                    ActivityCompat.requestPermissions(DetailsSuggestionActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_STORAGE_PERMISSION);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen-view hit is sent each time the activity becomes visible, not only on creation.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, is handled as going back.
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
        return true;
    }

    @Override
    public void onBackPressed() {
        backScreen(Constants.RESULT_CODE_BACK_NOTHING);
    }

    /**
     * Returns the given result code to the caller, then finishes. The transition override runs
     * right after finish so the custom exit animation replaces the default one.
     */
    private void backScreen(int resultCode) {
        setResult(resultCode);
        finish();
        overridePendingTransition(R.anim.animation_transition_1, R.anim.animation_transition_2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image flow, step one: the chosen image goes to the crop screen. If the URI needs read
        // access first, permission is requested with code 201 and cropping starts once granted.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                cropImageUri = imageUri;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                startCropImageActivity(imageUri);
            }
        }
        // Step two: the crop screen's result. A cropped file goes on to size checking and
        // compression; an error only shows a toast.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The crop library returns a file URI, so its path can be opened directly as a
                // File.
                File file = new File(resultUri.getPath());
                // The cropped file's size is checked before compression. An oversized image gets
                // an explanatory dialog and is not attached, so the previous attachment state
                // stays as it was.
                if (file.length() > Constants.MAX_SIZE_IMAGE) {
                    final Dialog dialog = Utilities.getDialogMessage(DetailsSuggestionActivity.this, "Imagem Muito Grande", "Você pode enviar imagens de até 3 megas para o aplicativo, considere diminuir a qualidade da sua câmera.");
                    dialog.show();
                    TextView tvOK = (TextView) dialog.findViewById(R.id.tvOk);
                    tvOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Compression and Base64 encoding run off the main thread; the result is
                    // applied in that task's onPostExecute.
                    new AsyncLoadBitMapToBase64(resultUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the crop library's screen; its result returns to onActivityResult with
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri).start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cropping resumes only for the pick-time permission request, when a URI was saved at that
        // point and the first permission was granted; a denial leaves the image flow stopped.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE && cropImageUri != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(cropImageUri);
        }
    }


    /**
     * Loads the whole thread for idSuggestion and replaces the list contents. It runs on start, on
     * swipe refresh and after a successful send.
     */
    class AsyncListSuggestionsDetailed extends AsyncTask<Void, Void, ResultWithContentArrayEntity<SuggestionDetailsEntity>> {
        /**
         * Stays false unless the caller sets it before execute; only the reload after a successful
         * send sets it, so manual refreshes keep the current scroll position.
         */
        boolean scrollToLast;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay is hidden again in onPostExecute on every outcome, including failures.
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected ResultWithContentArrayEntity<SuggestionDetailsEntity> doInBackground(Void... params) {
            // Declared as a raw type, which is why the method suppresses unchecked warnings when
            // returning it.
            ResultWithContentArrayEntity resultEntity = null;

            try {
                OkHttpClient client = new OkHttpClient();
                // No method is set on the builder, so this is a GET to the suggestion resource URL
                // followed by the id.
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.suggestion) + idSuggestion)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .build();

                Response response = client.newCall(request).execute();
                if (response == null) {
                    resultEntity = null;
                } else {
                    try {
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        // The anonymous TypeToken keeps the full generic type, so Gson builds
                        // SuggestionDetailsEntity elements instead of generic maps.
                        Type collectionType = new TypeToken<ResultWithContentArrayEntity<SuggestionDetailsEntity>>() {
                        }.getType();
                        // Date fields must match this exact pattern; a value that does not parse
                        // throws, is caught below, and the load reports a generic error.
                        resultEntity = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(streamReader, collectionType);
                    } finally {
                        // Closing in finally releases the connection even when parsing throws.
                        response.close();
                    }
                }
            } catch (IOException e) {
                // Every failure, network or parsing, becomes a null result, which onPostExecute
                // shows as the generic error toast.
                resultEntity = null;
                e.printStackTrace();
            } catch (Exception e) {
                resultEntity = null;
                e.printStackTrace();
            }
            return resultEntity;
        }

        @Override
        protected void onPostExecute(ResultWithContentArrayEntity<SuggestionDetailsEntity> result) {
            super.onPostExecute(result);
            llTransparenceLoad.setVisibility(View.GONE);
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao exibir sua sugestão. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
            } else {
                // Code 0 is success, code 2 shows the server's own message, and code 1 or any
                // other code shows the generic error.
                switch (result.getCode()) {
                    case 0:
                        // Clear and refill keep the adapter's list instance. For example, a reload
                        // returning 4 rows leaves exactly those 4 rows, not the old rows plus 4.
                        suggestionDetailsEntities.clear();
                        for (SuggestionDetailsEntity suggestion : result.getResult()) {
                            suggestionDetailsEntities.add(suggestion);
                        }
                        adapter.notifyDataSetChanged();
                        if (scrollToLast) {
                            // Selects the last row. With 5 rows this selects index 4, so the
                            // newest reply is visible after sending.
                            lvChat.setSelection(adapter.getCount() - 1);
                        }
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao exibir sua sugestão. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(), result.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Ocorreu um erro ao exibir sua sugestão. Tente novamente mais tarde!", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Posts one reply. It keeps its entity so that a retry resends the same text and image, even
     * if the input field has changed since.
     */
    class AsyncSendAnswer extends AsyncTask<Void, Void, SimpleResultEntity> {
        SuggestionAnswerEntity suggestionAnswerEntity;
        ProgressDialog pd;

        public AsyncSendAnswer(SuggestionAnswerEntity suggestionAnswerEntity) {
            this.suggestionAnswerEntity = suggestionAnswerEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks further taps, including another send, until the
            // request finishes.
            pd = new ProgressDialog(DetailsSuggestionActivity.this);
            pd.setCanceledOnTouchOutside(false);
            pd.setCancelable(false);
            pd.setMessage("Aguarde...");
            pd.show();
        }

        @Override
        protected SimpleResultEntity doInBackground(Void... params) {
            SimpleResultEntity resultEntity = null;
            try {
                // Unlike the list load, this client gets long timeouts because the body may carry
                // a Base64 image.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();
                // The entity is serialized to JSON and posted to the same URL the list load reads
                // from.
                String json = new Gson().toJson(suggestionAnswerEntity);
                RequestBody formBody = RequestBody.create(Constants.JSON, json);
                Request request = new Request.Builder()
                        .url(getResources().getString(R.string.suggestion) + idSuggestion)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authentication", token)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();
                if (response == null) {
                    resultEntity = null;
                } else {
                    try {
                        InputStreamReader streamReader = new InputStreamReader(response.body().byteStream());
                        // Only the result code is used below; a body that does not parse leaves
                        // the result null and leads to the retry Snackbar.
                        resultEntity = new Gson().fromJson(streamReader, SimpleResultEntity.class);
                    } finally {
                        response.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultEntity;
        }

        @Override
        protected void onPostExecute(SimpleResultEntity result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before any branch, so it closes on success and on
            // failure alike.
            Utilities.dismissDialog(pd);
            if (result == null) {
                // A retry builds a new task, because an AsyncTask instance can run only once.
                Snackbar.make(ivCamera, "Ocorreu um erro ao tentar responder esta sugestão.", Snackbar.LENGTH_LONG)
                        .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AsyncSendAnswer(suggestionAnswerEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
            } else {
                switch (result.getCode()) {
                    case 0:
                        Toast.makeText(getApplicationContext(), "Resposta enviada com sucesso!", Toast.LENGTH_LONG).show();
                        // Resets the composer: the text, the attachment, and the camera and
                        // preview icons go back to their empty state.
                        etMessage.setText("");
                        image = null;
                        ivCamera.setVisibility(View.VISIBLE);
                        ivVisibilityImage.setVisibility(View.GONE);
                        // Reloads the thread so the new reply appears, then scrolls to the last row.
                        AsyncListSuggestionsDetailed reload = new AsyncListSuggestionsDetailed();
                        reload.scrollToLast = true;
                        reload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The keyboard is hidden using the focused view's window token; when
                        // nothing has focus, the step is skipped.
                        View view = DetailsSuggestionActivity.this.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;
                    default:
                        // Any non-zero code gets the same retry Snackbar as a network failure,
                        // using the same stored entity.
                        Snackbar.make(ivCamera, "Ocorreu um erro ao tentar responder esta sugestão.", Snackbar.LENGTH_LONG)
                                .setAction("TENTAR NOVAMENTE", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new AsyncSendAnswer(suggestionAnswerEntity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }).show();
                        break;
                }
            }
        }
    }

    /**
     * Compresses the cropped file and Base64-encodes it off the main thread, then publishes the
     * data URI and the preview on the main thread.
     */
    class AsyncLoadBitMapToBase64 extends AsyncTask<Void, Void, String> {
        Uri uri;
        /**
         * Kept as a field so that onPostExecute can hand the compressed bitmap to the activity's
         * preview.
         */
        Bitmap decoded;

        public AsyncLoadBitMapToBase64(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llTransparenceLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // This local variable hides the activity's image field. The field itself is written
            // only in onPostExecute, on the main thread.
            String image = null;
            try {
                // Scales the image to fit within 1280 by 720 at quality 80 before encoding, which
                // keeps the posted body small.
                decoded = new Compressor.Builder(DetailsSuggestionActivity.this)
                        .setMaxWidth(1280)
                        .setMaxHeight(720)
                        .setQuality(80)
                        .build()
                        .compressToBitmap(new File(uri.getPath()));
                // The string returned here is used as the Base64 payload of the data URI built in
                // onPostExecute.
                image = ImageUtil.convert(decoded);
            } catch (Exception e) {
                e.printStackTrace();
                image = null;
            }
            return image;
        }

        @Override
        protected void onPostExecute(String base64) {
            super.onPostExecute(base64);
            llTransparenceLoad.setVisibility(View.GONE);
            // On a null or empty result, only a toast is shown, and the image field and icons keep
            // their previous state.
            if (base64 == null || base64.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Ocorreu um erro ao processar a imagem, tente novamente!", Toast.LENGTH_LONG).show();
            } else {
                // The data URI prefix is added here, so the server receives the full data URI in
                // the answer's image field.
                image = "data:image/jpeg;base64," + base64;
                ivCamera.setVisibility(View.GONE);
                ivVisibilityImage.setVisibility(View.VISIBLE);
                Snackbar.make(ivCamera, "Imagem inserida com sucesso. Para vê-la, clique no item de visualização.", Snackbar.LENGTH_LONG).show();
                // The preview is updated only on success, so the dialog always shows the image
                // that is actually attached.
                bitmap = decoded;
            }
        }
    }
}
