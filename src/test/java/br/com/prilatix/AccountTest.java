/*
 * Robolectric tests for e-mail and Facebook login, sign-up with terms, profiles and city, the main
 * screen's drawer and home tiles, logout and the server version check. Each test drives the real
 * activities and answers their launched screens by hand, because Robolectric does not run them. A
 * Facebook login is faked by building the SDK's login result through reflection and returning it
 * to WelcomeActivity as an activity result. Activities that start others are followed with next(),
 * and backend effects are checked on server.store(). The static helpers pickCity, shown and prefs
 * are also used by AccountProfileTest.
 */
package br.com.prilatix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.Profile;

import org.junit.Test;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import backend.User;
import br.com.prilatix.activity.ChooseProfileActivity;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.NewProfessionalActivity;
import br.com.prilatix.activity.NewUserActivity;
import br.com.prilatix.activity.ShoppingMyGardenActivity;
import br.com.prilatix.activity.TermsUserActivity;
import br.com.prilatix.activity.WelcomeActivity;
import br.com.prilatix.fragment.GardenCollectionFragment;
import br.com.prilatix.fragment.HomeFragment;
import br.com.prilatix.fragment.ProfessionalRequestFragment;
import br.com.prilatix.fragment.RegionProfessionalFragment;
import br.com.prilatix.fragment.SearchSpecieFragment;
import br.com.prilatix.fragment.SuggestionClaimFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Login (e-mail, Facebook), sign-up, the main screen's navigation, logout and the version check. */
public class AccountTest extends AppTest {

    @Test
    public void loginWithEmailAndPasswordShowsTheUserInTheDrawer() {
        MainActivity main = login();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ana Souza", text(header, R.id.tvNickName));
        assertEquals(EMAIL, text(header, R.id.tvEmail));
        // tvFirstLetter shows the first letter of the user's name, here "A" for "Ana Souza".
        assertEquals("A", text(main.getWindow().getDecorView(), R.id.tvFirstLetter));
        // The token saved under "userToken" maps on the backend to this user, so the session is
        // one the server issued.
        assertEquals(EMAIL, server.store().userByToken(prefs().getString("userToken", null)).email);
    }

    @Test
    public void loginRefusalsShowTheirErrorAndStay() {
        // The account is created on the backend directly with city id 1, so only login itself is
        // tested.
        server.store().createUser("Ana Souza", EMAIL, PASSWORD, 1);
        WelcomeActivity welcome = (WelcomeActivity) startApp();
        welcome.findViewById(R.id.btLogin).performClick();
        // With both fields empty, both errors appear from a single click.
        assertEquals("E-mail é obrigatório.", text(welcome.getWindow().getDecorView(), R.id.tvErrorEmail));
        assertEquals("Senha é obrigatória.", text(welcome.getWindow().getDecorView(), R.id.tvErrorPassword));

        ((EditText) welcome.findViewById(R.id.etEmail)).setText("ana@");
        ((EditText) welcome.findViewById(R.id.etPassword)).setText(PASSWORD);
        welcome.findViewById(R.id.btLogin).performClick();
        // "ana@" fails the local format check, so no request is made for it.
        assertEquals("E-mail inválido. Tente novamente!", text(welcome.getWindow().getDecorView(), R.id.tvErrorEmail));

        ((EditText) welcome.findViewById(R.id.etEmail)).setText(EMAIL);
        ((EditText) welcome.findViewById(R.id.etPassword)).setText("errada");
        welcome.findViewById(R.id.btLogin).performClick();
        // A wrong password is checked by the server, so its error reaches the password label
        // asynchronously.
        waitUntil(() -> "E-mail ou senha incorretos.".equals(text(welcome.getWindow().getDecorView(), R.id.tvErrorPassword)));
        assertNull(Shadows.shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.isFinishing());
        // After a refused login, no screen is started, welcome does not finish and no token is
        // stored.
        assertNull(prefs().getString("userToken", null));
    }

    @Test
    public void facebookLoginOfANewUserPicksProfilesAndCityAndRegisters() throws Exception {
        WelcomeActivity welcome = (WelcomeActivity) startApp();
        facebookLogin(welcome, "fb-77");
        // An unknown Facebook id leads to profile choice instead of main.
        ChooseProfileActivity choose = (ChooseProfileActivity) next(welcome);
        // Choose is started with request id 1337 and later answers with result code 1338.
        assertEquals(1337, choose.getIntent().getIntExtra("requestId", 0));
        // The Facebook profile is set by hand, and its name "Bia Reis" becomes the registered
        // user's name.
        Profile.setCurrentProfile(new Profile("fb-77", "Bia", null, "Reis", "Bia Reis", null));
        // Ticking rows 0 and 1 gives the stored profiles "1" and "2".
        chooseProfiles(choose, 0, 1);
        choose.findViewById(R.id.btStart).performClick();
        pickCity(this, (AutoCompleteTextView) choose.findViewById(R.id.etCityDialog), "Curitiba - PR");
        choose.findViewById(R.id.btConfirm).performClick();
        assertTrue(choose.isFinishing());
        // The result goes back to welcome by hand with choose's result intent. Only then does
        // welcome register the user and start main.
        Shadows.shadowOf(welcome).receiveResult(choose.getIntent(), 1338, Shadows.shadowOf(choose).getResultIntent());
        waitUntil(() -> Shadows.shadowOf(welcome).peekNextStartedActivity() != null);

        MainActivity main = (MainActivity) next(welcome);
        // Index 0 is the only user, because the store started empty in this test.
        User user = server.store().users().get(0);
        assertEquals("fb-77", user.facebookId);
        assertEquals("Bia Reis", user.name);
        assertEquals(4, user.cityId);
        assertEquals(Arrays.asList("1", "2"), user.profiles);
        assertEquals("Bia Reis", text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), R.id.tvNickName));

        // Known now: the next Facebook login goes straight in.
        WelcomeActivity again = (WelcomeActivity) open(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        facebookLogin(again, "fb-77");
        assertEquals(MainActivity.class, next(again).getClass());
        assertEquals(1, server.store().users().size());
    }

    @Test
    public void facebookSignUpLeftByBackDropsTheSessionAndLeavesOneWelcome() throws Exception {
        WelcomeActivity welcome = (WelcomeActivity) startApp();
        facebookLogin(welcome, "fb-78");
        ChooseProfileActivity choose = (ChooseProfileActivity) next(welcome);
        choose.onBackPressed();
        // Back on choose opens a welcome again. Its canceled result then finishes the original
        // welcome and drops the Facebook token, and no user is registered.
        assertTrue(next(choose) instanceof WelcomeActivity);
        Shadows.shadowOf(welcome).receiveResult(choose.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(welcome.isFinishing());
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(server.store().users().isEmpty());
    }

    @Test
    public void signUpWithTermsAndProfilesOpensMain() {
        NewUserActivity form = openSignUp();
        fillSignUp(form, "Carla Dias", "carla@exemplo.com", "abc123", "abc123");
        // "Recife - PE" is stored as city id 7.
        pickCity(this, (AutoCompleteTextView) form.findViewById(R.id.etCity), "Recife - PE");
        form.findViewById(R.id.btConfirm).performClick();
        ChooseProfileActivity choose = (ChooseProfileActivity) next(form);
        // Row 2 stands for profile "3", which opens the professional sign-up after main starts.
        chooseProfiles(choose, 2);
        choose.findViewById(R.id.btStart).performClick();
        waitUntil(() -> Shadows.shadowOf(choose).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) next(choose);
        // settle lets main finish its startup work before the header and started activities are
        // checked.
        settle();

        User user = server.store().userByEmail("carla@exemplo.com");
        assertEquals("abc123", user.password);
        assertEquals(7, user.cityId);
        assertEquals(Collections.singletonList("3"), user.profiles);
        assertEquals("Carla Dias", text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), R.id.tvNickName));
        // A professional profile was chosen: the professional sign-up opens at once.
        assertEquals(NewProfessionalActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpFormErrorsAndATakenEmail() {
        server.store().createUser("Ana Souza", EMAIL, PASSWORD, 1);
        NewUserActivity form = openSignUp();
        View root = form.getWindow().getDecorView();
        // An empty form reports all five required fields at once.
        form.findViewById(R.id.btConfirm).performClick();
        assertEquals("Nome é obrigatório.", text(root, R.id.tvErrorName));
        assertEquals("E-mail é obrigatório.", text(root, R.id.tvErrorEmail));
        assertEquals("Senha é obrigatória.", text(root, R.id.tvErrorPassword));
        assertEquals("Confirmação de senha é obrigatório.", text(root, R.id.tvErrorConfirmPassword));
        assertEquals("Informe sua cidade.", text(root, R.id.tvErrorCity));

        fillSignUp(form, "Ana", "ana.exemplo.com", "abc123", "abc124");
        ((AutoCompleteTextView) form.findViewById(R.id.etCity)).setText("Cidade Nenhuma");
        form.findViewById(R.id.btConfirm).performClick();
        assertEquals("E-mail inválido. Tente novamente!", text(root, R.id.tvErrorEmail));
        assertEquals("As senhas não são iguais. Tente novamente!", text(root, R.id.tvErrorConfirmPassword));
        assertEquals("Informe sua cidade.", text(root, R.id.tvErrorCity));
        // Validation errors keep the form open and start nothing.
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());

        // The server rejects this address as already registered, as the toast and the unchanged
        // user count show. That rejection comes only after profiles are chosen.
        fillSignUp(form, "Ana Outra", "ANA@exemplo.com", "abc123", "abc123");
        pickCity(this, (AutoCompleteTextView) form.findViewById(R.id.etCity), "Salvador - BA");
        form.findViewById(R.id.btConfirm).performClick();
        ChooseProfileActivity choose = (ChooseProfileActivity) next(form);
        choose.findViewById(R.id.btStart).performClick();
        // With no profile ticked, Start shows a toast and stays on the screen.
        assertEquals("Informe pelo menos um perfil para concluir o cadastro!", ShadowToast.getTextOfLatestToast());
        chooseProfiles(choose, 0);
        choose.findViewById(R.id.btStart).performClick();
        waitUntil(() -> Shadows.shadowOf(choose).peekNextStartedActivity() != null);
        assertEquals("Este e-mail já está cadastrado.", ShadowToast.getTextOfLatestToast());
        // After the rejection, sign-up returns to a welcome screen.
        assertTrue(next(choose) instanceof WelcomeActivity);
        assertEquals(1, server.store().users().size());
    }

    @Test
    public void drawerItemsAndHomeTilesOpenTheirScreensAndBackTwiceLeaves() throws Exception {
        MainActivity main = login();
        assertTrue(shown(main) instanceof HomeFragment);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Each pair holds a menu id and the screen it should open. Fragments replace the one in
        // frameContainer, and activities are started.
        Object[][] drawer = {{R.id.meusJardins, GardenCollectionFragment.class}, {R.id.searchSpecie, SearchSpecieFragment.class},
                {R.id.regionProfessional, RegionProfessionalFragment.class}, {R.id.suggestions, SuggestionClaimFragment.class},
                {R.id.home, HomeFragment.class}, {R.id.AmProfessional, NewProfessionalActivity.class}};
        for (Object[] item : drawer) {
            // performIdentifierAction runs the item as if it were tapped in the drawer.
            nav.getMenu().performIdentifierAction((Integer) item[0], 0);
            assertOpened(main, (Class<?>) item[1]);
        }
        // The blog and the shop: their WebViews load the backend's pages.
        nav.getMenu().performIdentifierAction(R.id.blog, 0);
        settle();
        // The blog fragment's WebView must load the backend's "/blog" page, and that page must
        // contain "Dicas e Blog".
        assertPage(shown(main).getView().findViewById(R.id.wvBlog), "/blog", "Dicas e Blog");
        nav.getMenu().performIdentifierAction(R.id.shopping, 0);
        // The shop opens as an activity, and its page must list the first seeded product's
        // "nomeProduto".
        assertPage(next(main).findViewById(R.id.wvShopping), "/shopping",
                server.store().seedList("products").get(0).get("nomeProduto").getAsString());
        Object[][] tiles = {{R.id.llMyGardens, GardenCollectionFragment.class}, {R.id.llRequestProfessional, ProfessionalRequestFragment.class},
                {R.id.llSearchSpecie, SearchSpecieFragment.class}, {R.id.llIAmProfessional, NewProfessionalActivity.class},
                {R.id.llShoppingMyGarden, ShoppingMyGardenActivity.class}};
        for (Object[] tile : tiles) {
            // The tiles live on HomeFragment, and each tap replaces it, so home is shown again
            // before every tap.
            nav.getMenu().performIdentifierAction(R.id.home, 0);
            settle();
            shown(main).getView().findViewById((Integer) tile[0]).performClick();
            assertOpened(main, (Class<?>) tile[1]);
        }

        main.onBackPressed();
        // The first back press only warns with a toast, and the second one finishes main.
        assertEquals("Aperte voltar novamente para fechar o aplicativo!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutFromTheMenuClearsTheSessionAndOpensWelcome() {
        MainActivity main = login();
        main.findViewById(R.id.llMenuTopRight).performClick();
        popup().findViewById(R.id.llSair).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the confirmation and keeps the session and main open.
        dialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(main.isFinishing());
        main.findViewById(R.id.llMenuTopRight).performClick();
        popup().findViewById(R.id.llSair).performClick();
        // OK clears "userToken" and "userOnline" and returns to welcome.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOk).performClick();

        assertTrue(main.isFinishing());
        assertNull(prefs().getString("userToken", null));
        assertNull(prefs().getString("userOnline", null));
        assertTrue(next(main) instanceof WelcomeActivity);
        // A new start goes to the login screen again.
        assertTrue(startApp() instanceof WelcomeActivity);
    }

    @Test
    public void aServerVersionOtherThanTheAppsOpensTheUpdateDialog() {
        // "1.7" differs from the version the app checks against, so the update dialog opens after
        // login.
        server.store().settings.put("version", "1.7");
        login();
        waitUntil(() -> updateDialog() != null);
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(dialog.isShowing());

        // With "1.6", no dialog appears on a new main, so this is the value the check treats as
        // current.
        server.store().settings.put("version", "1.6");
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        settle();
        // Settling twice gives a late version reply time to show a dialog before the null check.
        settle();
        assertNull(updateDialog());
    }

    // ---- helpers ----

    private Dialog updateDialog() {
        // This matches any showing dialog that has both tvOk and tvCancel. Callers therefore rely
        // on no other such dialog, like the logout confirmation, being open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.tvOk) != null && dialog.findViewById(R.id.tvCancel) != null) return dialog;
        }
        return null;
    }

    /** Taps "Facebook" and answers the SDK's login screen with a token for the given Facebook user. */
    private void facebookLogin(WelcomeActivity welcome, String facebookId) throws Exception {
        welcome.findViewById(R.id.btFacebook).performClick();
        // Tapping Facebook starts the SDK's login activity, and its intent is kept so the result
        // can be sent back as its answer.
        Intent facebookScreen = Shadows.shadowOf(welcome).getNextStartedActivity();
        // The token lasts one hour (3600000 ms), belongs to the given user id and carries the
        // public_profile and email permissions.
        AccessToken token = new AccessToken("token-" + facebookId, "app", facebookId, Arrays.asList("public_profile", "email"),
                null, null, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        // The SDK's request and result classes are not public, so they are reached by reflection.
        Class<?> requestClass = Class.forName("com.facebook.login.LoginClient$Request");
        Constructor<?> requestConstructor = requestClass.getDeclaredConstructors()[0];
        // The six-argument constructor is chosen when present, and the first declared one is the
        // fallback.
        for (Constructor<?> c : requestClass.getDeclaredConstructors()) if (c.getParameterTypes().length == 6) requestConstructor = c;
        requestConstructor.setAccessible(true);
        Object request = requestConstructor.newInstance(com.facebook.login.LoginBehavior.NATIVE_WITH_FALLBACK,
                new HashSet<>(Arrays.asList("public_profile", "email")), com.facebook.login.DefaultAudience.FRIENDS, "rerequest", "app", "auth");
        Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", requestClass, AccessToken.class);
        create.setAccessible(true);
        // The result goes under the extra key the SDK reads from its login activity's result.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, request, token));
        Shadows.shadowOf(welcome).receiveResult(facebookScreen, Activity.RESULT_OK, data);
        // The wait ends when welcome has started its next screen, whether choose or main, after
        // the backend replies.
        waitUntil(() -> Shadows.shadowOf(welcome).peekNextStartedActivity() != null);
    }

    private NewUserActivity openSignUp() {
        Activity welcome = startApp();
        welcome.findViewById(R.id.btNewUser).performClick();
        NewUserActivity form = (NewUserActivity) next(welcome);
        Button confirm = (Button) form.findViewById(R.id.btConfirm);
        CheckBox terms = (CheckBox) form.findViewById(R.id.ckUseTerms);
        // Leaving the terms unaccepted keeps the box unchecked.
        terms.setChecked(true);
        TermsUserActivity termsScreen = (TermsUserActivity) next(form);
        termsScreen.onBackPressed();
        // Coming back with result code 3000 and no data unchecks the box and leaves confirm
        // disabled.
        Shadows.shadowOf(form).receiveResult(termsScreen.getIntent(), 3000, null);
        assertFalse(terms.isChecked());
        assertFalse(confirm.isEnabled());
        terms.setChecked(true);
        termsScreen = (TermsUserActivity) next(form);
        termsScreen.findViewById(R.id.btYes).performClick();
        // Answering yes comes back with code 2525 and the terms screen's result intent, which
        // checks the box and enables confirm.
        Shadows.shadowOf(form).receiveResult(termsScreen.getIntent(), 2525, Shadows.shadowOf(termsScreen).getResultIntent());
        assertTrue(terms.isChecked());
        assertTrue(confirm.isEnabled());
        return form;
    }

    private static void fillSignUp(Activity form, String name, String email, String password, String confirm) {
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
        ((EditText) form.findViewById(R.id.etPassword)).setText(password);
        ((EditText) form.findViewById(R.id.etConfirmPassword)).setText(confirm);
    }

    /** Waits for the profile list and ticks the rows at the given positions. */
    private void chooseProfiles(ChooseProfileActivity choose, int... rows) {
        ListView list = (ListView) choose.findViewById(R.id.lvProfileList);
        // The wait for all four profile rows makes sure the list has loaded before rows are
        // ticked.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        for (int row : rows) {
            ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.ckProfile)).setChecked(true);
        }
    }

    /** Types the start of the city's name and taps its suggestion, as the user does. */
    static void pickCity(AppTest test, AutoCompleteTextView field, String name) {
        // Only the first four characters are typed, so "Curitiba - PR" becomes "Curi". Names
        // shorter than four characters throw.
        field.setText(name.substring(0, 4));
        // The wait ends only when exactly one suggestion is left and it matches the full name.
        test.waitUntil(() -> field.getAdapter().getCount() == 1 && field.getAdapter().getItem(0).toString().equals(name));
        // The item listener is called directly for position 0, with null for the view and the
        // parent, as a tap on that suggestion.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(name, field.getText().toString());
    }

    private void assertPage(View webView, String path, String text) throws Exception {
        String url = Shadows.shadowOf((WebView) webView).getLastLoadedUrl();
        // The WebView must have loaded the backend's base URL plus the path.
        assertEquals(server.baseUrl() + path, url);
        // The page is then fetched with OkHttp, which checks that the backend actually serves the
        // expected text at that URL.
        assertTrue(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string().contains(text));
    }

    private void assertOpened(MainActivity main, Class<?> screen) {
        settle();
        // A fragment is checked in frameContainer. An activity is checked through its started
        // intent and then opened so its creation runs.
        if (Fragment.class.isAssignableFrom(screen)) {
            assertEquals(screen, shown(main).getClass());
        } else {
            // getNextStartedActivity removes the intent it returns, so each check uses one started
            // activity.
            Intent started = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(screen.getName(), started.getComponent().getClassName());
            open(started);
        }
    }

    static Fragment shown(MainActivity main) {
        // The fragment in frameContainer is the one main is currently showing.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    static SharedPreferences prefs() {
        // This is the private preference file whose "userToken" the login and logout tests check,
        // so the tests read the same values the app stores.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE);
    }
}
