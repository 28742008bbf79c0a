/*
 * Launches SplashActivity from the package's launch intent with a url extra. It checks that the
 * splash shows the app name, then opens MainActivity with that extra plus notification=true, and
 * finishes itself.
 */
package br.com.norbeto.cifras.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.norbeto.cifras.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsSplashThenOpensMainWithExtras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("url", "cifra/a/b");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The content view's first child is the splash layout, and its second child is expected to
        // be the TextView holding the app name.
        ViewGroup screen = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) screen.getChildAt(1)).getText().toString());

        Intent next = null;
        // Waits for the first started intent for up to 50 rounds, each a 100 ms real sleep plus a
        // main-looper drain, about 5 s in all; if none arrives, next stays null and the class
        // check throws.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cifra/a/b", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("notification", false));
        assertTrue(splash.isFinishing());
    }
}
