/*
 * Checks where Splash leads: InstalacionSimple while INSTALACION is unset, and FragmentoPrincipal
 * once it is 1.
 */
package newap.msg.com.apdlet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    static Intent nextScreen() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The 800 ms sleep outlasts Splash's wait on its own thread. The idle then runs the
        // activity start it posted to the main looper.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensSetupAndLaterRunsOpenTheMainScreen() throws Exception {
        assertEquals(InstalacionSimple.class.getName(), nextScreen().getComponent().getClassName());
        // Setting the flag before building a second Splash changes only where that new Splash
        // leads.
        Prefs.putIntPref("INSTALACION", 1, RuntimeEnvironment.getApplication());
        assertEquals(FragmentoPrincipal.class.getName(), nextScreen().getComponent().getClassName());
    }
}
