package br.com.prilatix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.ProRoutes;
import backend.User;
import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.SplashScreenActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Base of the tests: the backend replacement runs in the test JVM, emptied before each test, and the
 * app is driven from its start as a person would, one started screen after another.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;

    @Before
    public void startBackend() {
        server = BackendServer.start(Integer.getInteger("backend.port", 8089));
        server.reset();
        // An installed app is signed; Robolectric's package has no signatures unless given some.
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
    }

    /** Launches the splash, lets its delay pass and returns the screen it opens. */
    protected Activity startApp() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2600, java.util.concurrent.TimeUnit.MILLISECONDS);
        return next(splash);
    }

    /** A user the backend knows: e-mail {@link #EMAIL}, password {@link #PASSWORD}, city 1. */
    protected static final String EMAIL = "ana@exemplo.com", PASSWORD = "segredo1";

    /** Starts the app and logs in through the login screen as a user of the backend; returns the main screen. */
    protected MainActivity login() {
        server.store().createUser("Ana Souza", EMAIL, PASSWORD, 1);
        final Activity welcome = startApp();
        ((EditText) welcome.findViewById(R.id.etEmail)).setText(EMAIL);
        ((EditText) welcome.findViewById(R.id.etPassword)).setText(PASSWORD);
        welcome.findViewById(R.id.btLogin).performClick();
        waitUntil(() -> Shadows.shadowOf(welcome).peekNextStartedActivity() != null);
        MainActivity main = (MainActivity) next(welcome);
        settle();
        return main;
    }

    /** Builds the screen that {@code from} started last, as Android would. */
    protected Activity next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    protected Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks talk to the backend on real threads). */
    protected void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    /** Lets pending background work finish and its results reach the screen. */
    protected void settle() {
        for (int i = 0; i < 25; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a view tree, in order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The backend's record of the user {@link #EMAIL} (the first one, where there are two). */
    protected User user() {
        return server.store().userByEmail(EMAIL);
    }

    /** A registered physical-person professional, user {@link #EMAIL}, serving the cities, with R$ 50,00. */
    protected ProRoutes.Professional seedPro(int... cities) {
        User u = server.store().createUser("Ana Souza", EMAIL, PASSWORD, 1);
        ProRoutes.Professional p = new ProRoutes.Professional();
        p.userId = u.id;
        p.physical = true;
        p.name = "Ana";
        p.lastName = "Souza";
        p.document = "12345678901";
        p.ddd = 11;
        p.number = 987654321L;
        for (int c : cities) p.cityIds.add(c);
        server.store().<ProRoutes.Professional>table("professionals").put(u.id, p);
        u.fields.put("idProfissional", String.valueOf(u.id));
        ProRoutes.move(server.store(), u, new BigDecimal("50.00"), "Bônus de cadastro");
        return p;
    }

    /** Waits until the screen's loading overlay is gone. */
    protected void loaded(Activity screen) {
        waitUntil(() -> screen.findViewById(R.id.llTransparenceLoad).getVisibility() == View.GONE);
    }

    /** Taps an item of the main screen's drawer and lets the screen it opens load. */
    protected void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle();
    }

    /** The screen's fragment of the given type. */
    protected static <T extends Fragment> T find(Activity activity, Class<T> type) {
        T found = find(((FragmentActivity) activity).getSupportFragmentManager(), type);
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    /** The fragment of the given type in this manager or in its fragments' child managers. */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T child = f.getHost() == null ? null : find(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    /** The content of the popup menu shown last. */
    protected static View popup() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The row of a list as shown now (laid out first). */
    protected static View row(AbsListView lv, int i) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 720, 2000);
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    /** The rows of a list, without its header and footer. */
    protected static int count(ListView lv) {
        ListAdapter a = lv.getAdapter();
        return (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a).getCount();
    }

    /** The text of a screen's TextView. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of a TextView inside a view. */
    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The drawable resource a view's background was made from. */
    protected static int bgRes(View v) {
        return Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** A pull-to-refresh gesture on a SwipeRefreshLayout. */
    protected static void refresh(View srl) {
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands {@code to} the result code of the screen it started last for a result, as when that one finishes. */
    protected static void result(Activity to, int code) {
        Shadows.shadowOf(to).receiveResult(Shadows.shadowOf(to).getNextStartedActivityForResult().intent, code, null);
    }

    /** The user allows these permissions, as the app's prompts ask. */
    protected static void grant(String... permissions) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The user allows storage and camera. */
    protected static void grantStorage() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** A 40x30 JPEG of one colour. */
    protected static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Picks a gallery photo of one colour in the chooser the screen started; the CropImage stand-in hands it back. */
    protected void pick(Activity screen, int color) {
        final byte[] photo = jpeg(color);
        Uri uri = Uri.parse("content://media/external/images/media/" + Integer.toHexString(color));
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull("no chooser", chooser);
        Shadows.shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        Intent crop = Shadows.shadowOf(screen).getNextStartedActivity();
        Activity cropper = open(crop);
        Shadows.shadowOf(screen).receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(),
                Shadows.shadowOf(cropper).getResultIntent());
    }
}
