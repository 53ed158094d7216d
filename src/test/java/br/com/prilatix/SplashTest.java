/*
 * Robolectric tests of where the splash screen leads. With no saved login it reaches the welcome
 * screen. With a saved token and user it starts the main screen and passes on the push extras it
 * was launched with.
 */
package br.com.prilatix;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


import br.com.prilatix.activity.MainActivity;
import br.com.prilatix.activity.SplashScreenActivity;
import br.com.prilatix.activity.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SplashTest extends AppTest {

    @Test
    public void withoutSavedLoginOpensWelcome() {
        assertTrue(startApp() instanceof WelcomeActivity);
    }

    @Test
    public void withSavedLoginOpensMainAndForwardsThePush() {
        // A token and an empty user JSON are written under the preference names the splash reads.
        // commit() stores them before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("prilaTixPreferences", Context.MODE_PRIVATE).edit()
                .putString("userToken", "t").putString("userOnline", "{}").commit();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
                .putExtra("category", "2").putExtra("id", "7");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
        // Advancing the main looper 2600 ms runs the splash's delayed start. The delay must stay
        // below that figure for this test to see the intent.
        ShadowLooper.idleMainLooper(2600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The push extras category and id must reach the main screen unchanged.
        assertEquals("2", next.getStringExtra("category"));
        assertEquals("7", next.getStringExtra("id"));
    }
}
