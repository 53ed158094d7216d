/*
 * Robolectric tests for the signed-in user's profile screen, password dialog, notification list
 * and push handling, run against the test backend reached through `server`. Most tests begin with
 * login(), then click views and poll with waitUntil until asynchronous replies reach the views,
 * the toasts or the backend's User record. Robolectric does not pass results between activities,
 * so the tests deliver them with receiveResult. The helpers at the end open screens from the
 * top-right popup, and pickCity, prefs and shown are shared with AccountTest.
 */
package br.com.prilatix;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.User;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.NotificationActivity;
import br.com.prilatix.activity.ProfileActivity;
import br.com.prilatix.activity.ShowAttachImageActivity;
import br.com.prilatix.activity.SplashScreenActivity;
import br.com.prilatix.fragment.GardenCollectionFragment;
import br.com.prilatix.fragment.SuggestionClaimFragment;
import br.com.prilatix.service.FireBaseMessaging;

import static br.com.prilatix.AccountTest.pickCity;
import static br.com.prilatix.AccountTest.prefs;
import static br.com.prilatix.AccountTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The user's profile, notifications and push. */
public class AccountProfileTest extends AppTest {

    @Test
    public void profileLoadsAndSavesNameAndCityAndTheDrawerHeaderRefreshes() {
        MainActivity main = login();
        ProfileActivity profile = openProfile(main);
        View root = profile.getWindow().getDecorView();
        assertEquals(EMAIL, text(root, R.id.etEmail));
        // The city field is filled from the user's stored city, which for the seeded user reads
        // "São Paulo - SP".
        assertEquals("São Paulo - SP", text(root, R.id.etCity));

        ((EditText) profile.findViewById(R.id.etName)).setText("");
        // With the name blank, saving stops at validation and sets the error label, so the profile
        // stays open.
        profile.findViewById(R.id.btSave).performClick();
        assertEquals("Campo obrigatório.", text(root, R.id.tvErrorName));
        ((EditText) profile.findViewById(R.id.etName)).setText("Ana Lima");
        // pickCity goes through the suggestion list, so the field holds a city chosen from the
        // adapter rather than typed text.
        pickCity(this, (AutoCompleteTextView) profile.findViewById(R.id.etCity), "Curitiba - PR");
        profile.findViewById(R.id.btSave).performClick();
        // Saving is asynchronous and the profile finishes only after the server replies, so the
        // backend record is read only after this wait.
        waitUntil(profile::isFinishing);
        User user = user();
        assertEquals("Ana Lima", user.name);
        // Picking "Curitiba - PR" stores city id 4, the same mapping the Facebook sign-up test
        // checks.
        assertEquals(4, user.cityId);

        // The profile's result code is handed back to main by hand. That result is what makes main
        // reload the drawer header.
        Shadows.shadowOf(main).receiveResult(profile.getIntent(), Shadows.shadowOf(profile).getResultCode(), null);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        waitUntil(() -> text(header, R.id.tvNickName).equals("Ana Lima"));
    }

    @Test
    public void changedPhotoIsUploadedAndShownFullScreen() throws Exception {
        ProfileActivity profile = openProfile(login());
        profile.findViewById(R.id.fabAddPhoto).performClick();                  // asks for storage
        // With empty permission and result arrays, the screen shows its refusal toast instead of
        // opening the picker.
        profile.onRequestPermissionsResult(4000, new String[0], new int[0]);    // the prompt is interrupted
        assertEquals("Para adicionar fotos do seu jardim, você precisa liberar o acesso à câmera", ShadowToast.getTextOfLatestToast());
        grantStorage();
        profile.findViewById(R.id.ivProfile).performClick();
        // Once access is granted, tapping a profile that has no photo yet shows a prompt instead
        // of opening the viewer.
        assertEquals("Adicione uma foto sua para o perfil Meu Jardim!", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.fabAddPhoto).performClick();
        pick(profile, Color.RED);
        User user = user();
        // Both the new photo name on the record and the success toast must appear before the
        // stored file is read.
        waitUntil(() -> user.photo != null && "Imagem de perfil atualizada com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        byte[] stored = server.store().file(user.photo);
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The upload is read back from the backend store and decoded, and it must be 40 pixels
        // wide.
        assertEquals(40, uploaded.getWidth());

        // The profile reloads with the new photo; tapping it opens the full-screen viewer on it.
        waitUntil(() -> {
            // The tap is retried inside waitUntil because the profile reloads asynchronously.
            // Until then a tap may start nothing, or start an intent for the old photo, so the
            // loop ends only when the "IMAGEM" extra names the new photo.
            profile.findViewById(R.id.ivProfile).performClick();
            Intent viewer = Shadows.shadowOf(profile).getNextStartedActivity();
            return viewer != null && user.photo.equals(viewer.getStringExtra("IMAGEM"))
                    && open(viewer) instanceof ShowAttachImageActivity;
        });
    }

    @Test
    public void passwordChangeChecksTheCurrentPassword() {
        ProfileActivity profile = openProfile(login());
        // A blank current password and a mismatched confirmation are both flagged in one pass, and
        // the dialog stays open.
        Dialog dialog = passwordDialog(profile, "", "nova123", "nova124");
        assertEquals("Campo obrigatório.", text(dialog.getWindow().getDecorView(), R.id.tvErrorActual));
        assertEquals("Informações não conferem.", text(dialog.getWindow().getDecorView(), R.id.tvErrorConfirmNew));
        assertTrue(dialog.isShowing());
        // Dismissing this dialog lets the next call's getLatestDialog find the new one.
        dialog.dismiss();

        passwordDialog(profile, "errada", "nova123", "nova123");
        // The server rejects the wrong current password, and the stored password stays PASSWORD.
        waitUntil(() -> "A senha atual está incorreta.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(PASSWORD, user().password);

        passwordDialog(profile, PASSWORD, "nova123", "nova123");
        waitUntil(() -> "Senha redefinida com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("nova123", user().password);
    }

    @Test
    public void notificationsListRefreshAndEmptyState() {
        MainActivity main = login();
        User user = user();
        NotificationActivity list = (NotificationActivity) openFromMenu(main, R.id.llNotification);
        View empty = list.findViewById(R.id.llNotSuggestion);
        // The empty-state view appears once the first load returns no notifications.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        ListView listView = (ListView) list.findViewById(R.id.lvNotification);
        assertEquals(0, listView.getAdapter().getCount());

        server.store().notify(user, "Rega", "Regue as samambaias hoje.", null);
        server.store().notify(user, "Poda", "Hora de podar as roseiras.", null);
        android.support.v4.widget.SwipeRefreshLayout refresh = (android.support.v4.widget.SwipeRefreshLayout) list.findViewById(R.id.srlRefresh);
        refresh.setRefreshing(true); // the pull, as SwipeRefreshLayout does it
        refresh(refresh);
        // The pull reloads from the server, which now holds two notifications for this user.
        waitUntil(() -> listView.getAdapter().getCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        View first = listView.getAdapter().getView(0, null, listView);
        // "Poda" was added second but is row 0, so the newest notification is listed first.
        assertEquals("Poda", text(first, R.id.tvTitle));
        assertEquals("Hora de podar as roseiras.", text(first, R.id.tvDescription));

        // The server's list empties; a refresh leaves no old row on the list.
        user.table("notifications").clear();
        refresh.setRefreshing(true);
        refresh(refresh);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        // settle lets the layout pass finish, so the child count shows the rows actually drawn,
        // not only the adapter's count.
        settle();
        assertEquals(0, listView.getCount());
        assertEquals(0, listView.getChildCount());
    }

    @Test
    public void pushOpensTheSplashWithItsCategoryAndMainOpensThatScreen() {
        MainActivity main = login(), notified = null;
        // There are two pushes: category "3" with an empty id, and category "2" with garden id
        // "7".
        for (String[] push : new String[][]{{"3", ""}, {"2", "7"}}) {
            Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("category", push[0]).putExtra("id", push[1])
                    .putExtra("title", "Aviso").putExtra("message", "Veja as novidades.");
            // The service is started with the intent as Firebase would deliver it, and it posts
            // the notification that is then read as id 0.
            Robolectric.buildService(FireBaseMessaging.class, message).create().startCommand(0, 1);
            NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = Shadows.shadowOf(manager).getNotification(0);
            assertEquals("Aviso", notification.extras.getString(Notification.EXTRA_TITLE));
            Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(push[0], tap.getStringExtra("category"));

            Activity splash = open(tap);
            // The splash moves on only after its timer runs, and 2600 ms of main-looper time lets
            // it start MainActivity.
            ShadowLooper.idleMainLooper(2600, java.util.concurrent.TimeUnit.MILLISECONDS);
            notified = (MainActivity) next(splash);
            settle();
            // Category "2" shows the garden collection, and the other category here, "3", shows
            // suggestions.
            assertEquals(push[0].equals("2") ? GardenCollectionFragment.class : SuggestionClaimFragment.class, shown(notified).getClass());
            // An empty id arrives as no extra (null), while "7" is passed on to main.
            assertEquals(push[1].isEmpty() ? null : push[1], notified.getIntent().getStringExtra("id"));
        }
        // The notified garden opens once; the drawer's "Jardins e Hortas" later opens just the collection.
        assertEquals("7", Shadows.shadowOf(notified).getNextStartedActivity().getStringExtra("JARDIM"));
        ((NavigationView) notified.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.meusJardins, 0);
        settle();
        assertTrue(shown(notified) instanceof GardenCollectionFragment);
        // Once the notified garden's intent is used, opening the collection from the drawer starts
        // no further activity.
        assertNull(Shadows.shadowOf(notified).getNextStartedActivity());
    }

    @Test
    public void refreshedPushTokenIsSentByMainAndTheFlagCleared() throws Exception {
        // At the app's start Android creates the declared providers (Robolectric leaves that to the test):
        // the Firebase one makes the token and asks for the app's token service.
        Application app = RuntimeEnvironment.getApplication();
        // The provider is found by the authority it declares in the manifest, not by naming its
        // class.
        ProviderInfo provider = app.getPackageManager().resolveContentProvider("br.com.prilatix.firebaseinitprovider", 0);
        // Creating the provider makes the token and asks for the token-refresh service, which
        // shows up as the next started service.
        Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider.authority);
        Intent refresh = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", refresh.getAction());
        String serviceClass = app.getPackageManager().resolveService(refresh, 0).serviceInfo.name;
        // Running that service stores the token under "userFCMID" and sets "userFCMIDMustChange"
        // to true.
        Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class), refresh).create().startCommand(0, 1);
        String token = prefs().getString("userFCMID", null);
        assertNotNull(token);
        assertTrue(prefs().getBoolean("userFCMIDMustChange", false));

        login();
        User user = user();
        // The check reads the flag with a default of true, so it passes only when the key is
        // present and false, meaning main has cleared it after sending the token.
        waitUntil(() -> token.equals(user.fcmId) && !prefs().getBoolean("userFCMIDMustChange", true));
    }

    // ---- helpers ----

    private Activity openFromMenu(MainActivity main, int item) {
        // popup() gives the opened menu, and next(main) returns the activity that the tapped item
        // started.
        main.findViewById(R.id.llMenuTopRight).performClick();
        popup().findViewById(item).performClick();
        return next(main);
    }

    /** Opens "Perfil" from the top-right menu and waits for the profile to load. */
    private ProfileActivity openProfile(MainActivity main) {
        ProfileActivity profile = (ProfileActivity) openFromMenu(main, R.id.llPerfil);
        // Waiting for the seeded name "Ana Souza" makes sure the profile has loaded before tests
        // read or edit its fields.
        waitUntil(() -> text(profile.getWindow().getDecorView(), R.id.etName).equals("Ana Souza"));
        return profile;
    }

    private Dialog passwordDialog(ProfileActivity profile, String current, String fresh, String confirm) {
        // This link opens the password-change dialog that the fields below belong to.
        profile.findViewById(R.id.tvForgotPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etActualPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.etNewPassword)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.etConfirmNew)).setText(confirm);
        // The dialog is returned even when validation keeps it open, so callers can read its error
        // labels.
        dialog.findViewById(R.id.btConfirm).performClick();
        return dialog;
    }
}
