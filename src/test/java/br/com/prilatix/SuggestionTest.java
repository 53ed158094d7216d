/*
 * Robolectric tests of the suggestions and claims screens: the list, the form that creates a
 * suggestion, and the thread of messages. Each test is checked against what the backend stored for
 * the logged user. A suggestion is either created through the form or put straight into the user's
 * table by seed(). An answer is added with SuggestionRoutes.answer, so the app sees it on its next
 * load. Photos are supplied as solid colours and read back by sampling the centre pixel, which
 * tells a replaced photo from the first one.
 */
package br.com.prilatix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import backend.SuggestionRoutes;
import backend.SuggestionRoutes.Suggestion;
import backend.User;
import br.com.prilatix.activity.DetailsSuggestionActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.ShowAttachImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Suggestions and claims: the list, a new one with its photo, a thread with its replies and photos. */
public class SuggestionTest extends AppTest {

    @Before
    public void storageAllowed() {
        // Runs before each test, so every photo pick in the class has storage permission.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void emptyListThenANewSuggestionWithAReplacedPhotoIsListed() {
        MainActivity main = login();
        View list = openList(main);
        assertEquals(View.VISIBLE, list.findViewById(R.id.llNotSuggestion).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.srlSuggestion).getVisibility());

        list.findViewById(R.id.fabSuggestion).performClick();
        final Activity form = next(main);
        // The type spinner holds five entries. Position 2, chosen below, is stored as typeId "2"
        // and listed as "Reclamação".
        waitUntil(() -> ((Spinner) form.findViewById(R.id.spTypeSuggestion)).getCount() == 5);
        ((Spinner) form.findViewById(R.id.spTypeSuggestion)).setSelection(2);
        ((EditText) form.findViewById(R.id.etDescription)).setText("O mapa não abre");
        form.findViewById(R.id.llImage).performClick();
        pick(form, Color.RED);
        waitUntil(() -> form.findViewById(R.id.ivPicture).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.llImage).getVisibility());
        // The more-info menu's change option swaps the red photo for a blue one. The stored centre
        // pixel later proves the blue one was sent.
        form.findViewById(R.id.ivMoreInfo).performClick();
        popup().findViewById(R.id.llChangeImage).performClick();
        pick(form, Color.BLUE);
        settle();
        form.findViewById(R.id.btSend).performClick();
        waitUntil(form::isFinishing);
        assertEquals("Sugestão cadastada com sucesso!", ShadowToast.getTextOfLatestToast());

        Suggestion sent = suggestions().values().iterator().next();
        assertEquals("2", sent.typeId);
        // device carries Build.MODEL of the environment running the test.
        assertEquals(android.os.Build.MODEL, sent.device);
        assertEquals("O mapa não abre", sent.messages.get(0).get("mensagem").getAsString());
        int photo = centre(sent.messages.get(0).get("imagemMensagem").getAsString());
        assertTrue(Color.blue(photo) > 200 && Color.red(photo) < 50);

        // The new row is expected in the list only after the main screen is paused and resumed.
        resume(main);
        waitUntil(() -> ((ListView) list.findViewById(R.id.lvSuggestionClaim)).getCount() == 1);
        assertEquals(View.GONE, list.findViewById(R.id.llNotSuggestion).getVisibility());
        List<String> row = texts(row(list.findViewById(R.id.lvSuggestionClaim), 0));
        assertEquals("Reclamação", row.get(0));
        assertEquals("Aberta", row.get(1));
        // The date column is compared with today's date in dd/MM/yyyy, so this check follows the
        // clock of the test run.
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()), row.get(2));
    }

    @Test
    public void aMissingTypeOrDescriptionIsShownAndNothingIsSent() {
        MainActivity main = login();
        openList(main).findViewById(R.id.fabSuggestion).performClick();
        final Activity form = next(main);
        waitUntil(() -> ((Spinner) form.findViewById(R.id.spTypeSuggestion)).getCount() == 5);
        TextView error = form.findViewById(R.id.tvErrorDescription);

        // With neither type nor text, both errors show: the required-field text under the
        // description and the error background on the type spinner.
        form.findViewById(R.id.btSend).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Campo obrigatório", error.getText().toString());
        assertEquals(R.drawable.layer_dropdown_error, bgRes(form.findViewById(R.id.spTypeSuggestion)));

        ((EditText) form.findViewById(R.id.etDescription)).setText("Falta o tipo");
        form.findViewById(R.id.btSend).performClick();
        // With text but no type the spinner keeps its error background. After settling, the form
        // is still open and nothing was stored.
        assertEquals(R.drawable.layer_dropdown_error, bgRes(form.findViewById(R.id.spTypeSuggestion)));
        settle();
        assertFalse(form.isFinishing());
        assertTrue(suggestions().isEmpty());
    }

    @Test
    public void aRemovedPhotoIsNotSent() {
        MainActivity main = login();
        openList(main).findViewById(R.id.fabSuggestion).performClick();
        final Activity form = next(main);
        waitUntil(() -> ((Spinner) form.findViewById(R.id.spTypeSuggestion)).getCount() == 5);
        ((Spinner) form.findViewById(R.id.spTypeSuggestion)).setSelection(1);
        ((EditText) form.findViewById(R.id.etDescription)).setText("Sem foto");
        form.findViewById(R.id.llImage).performClick();
        pick(form, Color.RED);
        waitUntil(() -> form.findViewById(R.id.ivPicture).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.ivMoreInfo).performClick();
        // Deleting the photo hides it and restores the add area. The sent message then has no
        // imagemMensagem key at all.
        popup().findViewById(R.id.llDeleteImage).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.ivPicture).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.llImage).getVisibility());
        form.findViewById(R.id.btSend).performClick();
        waitUntil(form::isFinishing);
        assertFalse(suggestions().values().iterator().next().messages.get(0).has("imagemMensagem"));
    }

    @Test
    public void theListIsRefreshedBySwipe() throws Exception {
        MainActivity main = login();
        User ana = user();
        Suggestion s = seed(ana, "Elogio", "Ótimo app");
        View list = openList(main);
        ListView lv = list.findViewById(R.id.lvSuggestionClaim);
        waitUntil(() -> lv.getCount() == 1);
        assertEquals("Aberta", texts(row(lv, 0)).get(1));

        // The answer is written after the first load, so only a refresh can bring it into the
        // list.
        SuggestionRoutes.answer(server.store(), ana, s.id, "Obrigado!", null);
        SwipeRefreshLayout srl = list.findViewById(R.id.srlSuggestion);
        // The refresh listener is read from the private mListener field by reflection and called
        // directly, standing in for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        // The row's status changes from "Aberta" to "Respondida" once the reload reflects the
        // answer.
        waitUntil(() -> texts(row(lv, 0)).contains("Respondida"));
    }

    @Test
    public void aReplyWithAPhotoJoinsTheThread() {
        final Activity thread = openThread(login());
        final ListView chat = thread.findViewById(R.id.lvChat);
        assertEquals("Ótimo app", texts(row(chat, 0)).get(0));
        // Only the dd/MM/yyyy HH:mm format is checked. The seeded dataEnvio is a UTC instant, and
        // the local time it shows depends on the time zone.
        assertTrue(texts(row(chat, 0)).get(1).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));

        thread.findViewById(R.id.ivCamera).performClick();
        pick(thread, Color.GREEN);
        // While a photo is attached, the camera icon is hidden and a preview icon takes its place.
        // The preview dialog must hold a drawable.
        waitUntil(() -> thread.findViewById(R.id.ivVisibilityImage).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, thread.findViewById(R.id.ivCamera).getVisibility());
        thread.findViewById(R.id.ivVisibilityImage).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) preview.findViewById(R.id.ivSuggestion)).getDrawable());
        preview.findViewById(R.id.btClose).performClick();

        ((EditText) thread.findViewById(R.id.etMessage)).setText("Veja a foto");
        thread.findViewById(R.id.ivSend).performClick();
        // Sending adds a second chat row, empties the text and shows the camera icon again. The
        // reply's stored image must be green at the centre.
        waitUntil(() -> chat.getCount() == 2);
        assertEquals("Resposta enviada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(thread, R.id.etMessage));
        assertEquals(View.VISIBLE, thread.findViewById(R.id.ivCamera).getVisibility());
        View reply = row(chat, 1);
        assertEquals("Veja a foto", texts(reply).get(0));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.ivImageMessage).getVisibility());
        String url = suggestions().values().iterator().next().messages.get(1).get("imagemMensagem").getAsString();
        assertTrue(Color.green(centre(url)) > 200);
    }

    @Test
    public void anEmptyReplyIsRefusedAndARemovedPhotoIsNotSent() {
        final Activity thread = openThread(login());
        thread.findViewById(R.id.ivCamera).performClick();
        pick(thread, Color.GREEN);
        waitUntil(() -> thread.findViewById(R.id.ivVisibilityImage).getVisibility() == View.VISIBLE);
        thread.findViewById(R.id.ivVisibilityImage).performClick();
        // Delete in the preview dialog drops the photo, shows its toast and brings the camera icon
        // back.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDelete).performClick();
        assertEquals("Imagem removida com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, thread.findViewById(R.id.ivCamera).getVisibility());

        // An empty text is refused with a toast. The text-only reply that follows stores no
        // imagemMensagem.
        thread.findViewById(R.id.ivSend).performClick();
        assertEquals("Digite uma mensagem para concluir.", ShadowToast.getTextOfLatestToast());
        ((EditText) thread.findViewById(R.id.etMessage)).setText("Só texto");
        thread.findViewById(R.id.ivSend).performClick();
        final ListView chat = thread.findViewById(R.id.lvChat);
        waitUntil(() -> chat.getCount() == 2);
        List<com.google.gson.JsonObject> messages = suggestions().values().iterator().next().messages;
        assertEquals("Só texto", messages.get(1).get("mensagem").getAsString());
        assertFalse(messages.get(1).has("imagemMensagem"));
    }

    @Test
    public void aPhotoOfTheAnswerOpensFullScreen() {
        MainActivity main = login();
        User ana = user();
        Suggestion s = seed(ana, "Sugestão", "Mais plantas");
        // A yellow JPEG is saved in the store and its url becomes the answer's photo.
        String url = server.store().saveFile(jpeg(Color.YELLOW), "jpg");
        SuggestionRoutes.answer(server.store(), ana, s.id, "Veja como fazer", url);
        final Activity thread = openThread(main);
        final ListView chat = thread.findViewById(R.id.lvChat);
        waitUntil(() -> chat.getCount() == 2);
        View answer = row(chat, 1);
        assertEquals("Veja como fazer", texts(answer).get(0));
        answer.findViewById(R.id.ivImageMessageAdmin).performClick();
        Intent full = Shadows.shadowOf(thread).peekNextStartedActivity();
        // The full-screen screen receives the url in the IMAGEM extra.
        assertEquals(url, full.getStringExtra("IMAGEM"));
        final ShowAttachImageActivity shown = (ShowAttachImageActivity) next(thread);
        // The image loads asynchronously, so the check waits until the view holds a BitmapDrawable
        // with a yellow centre: red and green high, blue low.
        waitUntil(() -> {
            android.graphics.drawable.Drawable d = ((ImageView) shown.findViewById(R.id.ivAttach)).getDrawable();
            if (!(d instanceof android.graphics.drawable.BitmapDrawable)) return false;
            Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
            int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 80;
        });
    }

    @Test
    public void anotherUsersThreadIsNotShown() {
        // The other user's thread is opened directly by id, bypassing the list. It must produce
        // only the not-found toast and an empty chat.
        User other = server.store().createUser("Bia", "bia@exemplo.com", "x", 1);
        Suggestion theirs = seed(other, "Sugestão", "Segredo");
        MainActivity main = login();
        Activity thread = open(new Intent(main, DetailsSuggestionActivity.class).putExtra("idSuggestion", String.valueOf(theirs.id)));
        waitUntil(() -> "Sugestão não encontrada.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) thread.findViewById(R.id.lvChat)).getCount());
    }

    // ---- navigation and helpers ----

    /** The drawer's "Sugestões e Reclamações"; returns the fragment's view once its first load ended. */
    private View openList(MainActivity main) {
        drawer(main, R.id.suggestions);
        // The fragment is found in frameContainer after the drawer pick.
        final View view = main.getSupportFragmentManager().findFragmentById(R.id.frameContainer).getView();
        // llTransparence going GONE marks the end of the first load. Settling afterwards lets the
        // list render.
        waitUntil(() -> view.findViewById(R.id.llTransparence).getVisibility() == View.GONE);
        settle();
        return view;
    }

    /** A suggestion "Ótimo app" of the logged user, opened from the list. */
    private Activity openThread(MainActivity main) {
        User ana = user();
        // A suggestion is seeded only when the user has none, so a test that seeded its own, such
        // as "Mais plantas", opens that one instead.
        if (suggestions().isEmpty()) seed(ana, "Elogio", "Ótimo app");
        ListView lv = openList(main).findViewById(R.id.lvSuggestionClaim);
        waitUntil(() -> lv.getCount() == 1);
        row(lv, 0).findViewById(R.id.card_view).performClick();
        final Activity thread = next(main);
        // Returns only once the chat has at least one row and the loading overlay is gone.
        waitUntil(() -> ((ListView) thread.findViewById(R.id.lvChat)).getCount() > 0
                && thread.findViewById(R.id.llTransparenceLoad).getVisibility() == View.GONE);
        return thread;
    }

    /** A suggestion as the backend keeps one the app sent. */
    private Suggestion seed(User user, String type, String message) {
        Suggestion s = new Suggestion();
        // The id comes from the store's suggestion counter and is also the table key. The message
        // id is "m" plus that id, for example "m3" for id 3.
        s.id = server.store().nextId("suggestion");
        s.title = type;
        com.google.gson.JsonObject m = new com.google.gson.JsonObject();
        m.addProperty("idSugestaoMensagem", "m" + s.id);
        m.addProperty("mensagem", message);
        m.addProperty("dataEnvio", "2024-05-01T10:00:00.000Z");
        s.messages.add(m);
        user.<Suggestion>table("suggestion").put(s.id, s);
        return s;
    }

    private Map<Integer, Suggestion> suggestions() {
        // Reads the table of the user returned by user(), which holds suggestions sent by the app
        // as well as seeded ones.
        return user().table("suggestion");
    }

    /** The colour at the centre of a photo the backend stores. */
    private int centre(String url) {
        byte[] bytes = server.store().file(url);
        // The stored bytes are decoded with BitmapFactory and the pixel at width/2, height/2 is
        // sampled, for example (50, 50) for a 100×100 photo.
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** The main screen goes to the background and comes back, as when a started screen finishes. */
    private static void resume(Activity a) {
        // Both calls run together on the main thread through the instrumentation, so the activity
        // goes through pause and then resume with nothing run in between.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        });
    }
}
