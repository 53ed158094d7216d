package br.com.prilatix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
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
}
